/*
 * Runs one form-encoded POST per execute call and reports through the caller's Handler. execute
 * sends the start message and checks connectivity on the calling thread, then a new thread runs
 * post. post builds the body with encode, reads the reply with read, and the result goes back as
 * an HttpResponse in a message. After the start message the handler gets either the no-network
 * message or the finished one, never both.
 */
package com.quarolio.device.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form-encoded params to a URL off the main thread. The handler gets 1 at the start, 4 when
 * no network is available, and 3 with the HttpResponse under "httpResponseParcelable" when done
 * (status 1001 when the connection fails).
 */
public class HttpConnectionTask {
    private static final String TAG = "HttpConnectionTask";
    public static final int MSG_TASK_START = 1;
    public static final int MSG_TASK_FINISHED = 3;
    public static final int MSG_INTERNET_NOT_AVAILABLE = 4;
    public static final int STATUS_CONNECTION_EXCEPTION = 1001;
    /**
     * Applies both to connecting and to each read, so a stalled server ends in the 1001 reply
     * after about 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    private final Context mContext;
    private final Handler mHandler;
    private final String mUrl;
    private final HashMap<String, String> mParams;

    public HttpConnectionTask(Context context, Handler handler, String url, HashMap<String, String> params) {
        mContext = context;
        mHandler = handler;
        mUrl = url;
        mParams = params;
    }

    public void execute() {
        // Sent before the network check, so the start message also precedes the no-network
        // message.
        mHandler.sendEmptyMessage(MSG_TASK_START);
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected: report it and start no thread.
        if (network == null || !network.isConnected()) {
            mHandler.sendEmptyMessage(MSG_INTERNET_NOT_AVAILABLE);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // obtainMessage takes a pooled message already targeted at this handler; the
                // Bundle key is the one that callers read.
                Message msg = mHandler.obtainMessage(MSG_TASK_FINISHED);
                Bundle data = new Bundle();
                data.putParcelable("httpResponseParcelable", post());
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private HttpResponse post() {
        HttpURLConnection connection = null;
        try {
            // Encoded before connecting, so an encoding failure returns 1001 without opening a
            // connection.
            byte[] form = encode(mParams).getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form);
            out.close();
            int status = connection.getResponseCode();
            // For codes of 400 and above the body is in the error stream, since getInputStream
            // throws for them; getErrorStream can be null when there is no body, which gives "".
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(status, in == null ? "" : read(in));
        } catch (IOException e) {
            Log.e(TAG, "connection to " + mUrl + " failed", e);
            // 1001 lies outside the range of HTTP codes, so callers can tell a failed connection
            // from any server reply.
            return new HttpResponse(STATUS_CONNECTION_EXCEPTION, "");
        } finally {
            if (connection != null) {
                // Runs on success and on failure, after the body has been read in full.
                connection.disconnect();
            }
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        // HashMap order is unspecified, so pair order may vary; e.g. {a="x y", b=null} gives
        // "a=x+y&b=" or "b=&a=x+y".
        for (Map.Entry<String, String> param : params.entrySet()) {
            // '&' goes before every pair except the first.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read gives -1 only at end of stream and may fill less than the buffer, so only n bytes
        // are copied.
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        in.close();
        // Bytes are collected first and decoded once, so a UTF-8 character split across two reads
        // stays whole.
        return body.toString("UTF-8");
    }
}
