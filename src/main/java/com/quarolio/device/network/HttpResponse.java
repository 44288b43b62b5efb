package com.quarolio.device.network;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status code and body of an HTTP reply, handed to a Handler in a message's data.
 */
public class HttpResponse implements Parcelable {
    private final int mStatusCode;
    private final String mBody;

    public HttpResponse(int statusCode, String body) {
        mStatusCode = statusCode;
        mBody = body;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * A top-level value of the JSON body as text, or "" when the body has no such value.
     */
    public String getValue(String key) {
        try {
            return new JSONObject(mBody).optString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mStatusCode);
        dest.writeString(mBody);
    }

    public static final Creator<HttpResponse> CREATOR = new Creator<HttpResponse>() {
        @Override
        public HttpResponse createFromParcel(Parcel in) {
            return new HttpResponse(in.readInt(), in.readString());
        }

        @Override
        public HttpResponse[] newArray(int size) {
            return new HttpResponse[size];
        }
    };
}
