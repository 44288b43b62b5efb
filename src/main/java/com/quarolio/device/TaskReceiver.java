/*
 * Handles the helper-task broadcast. onReceive posts this node's id and a token to the
 * offline-message URL through HttpConnectionTask. A main-looper Handler gets the reply and passes
 * its data field to deliverMessages, which feeds each JSON message into the service held in
 * MainActivity.mCarrierService. Broadcasts without the task extra are ignored.
 */
package com.quarolio.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.quarolio.device.network.HttpConnectionTask;
import com.quarolio.device.network.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Runs the alarm that MainActivity sets: fetches this node's offline messages and hands each to
 * the running service as a received friend message.
 */
public class TaskReceiver extends BroadcastReceiver {
    private static final String TAG = "TaskReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!Constants.EXTRA_VALUE_MSG_CARRIER_HELPER_TASK.equals(intent.getStringExtra(Constants.EXTRA_KEY_TASK_MSG))) {
            return;
        }
        // The application context outlives this onReceive call, so the Handler and the network
        // task can keep using it after the call returns.
        final Context appContext = context.getApplicationContext();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.JSON_KEY_RECEIVER_ID, Constants.nodeUID);
        // A new random token is made for each request.
        params.put(Constants.JSON_KEY_TOKEN_V, Utility.getFakeToken());
        // Bound to the main looper, so the reply is handled on the main thread even though
        // HttpConnectionTask sends it from its own thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Start and no-network messages are ignored; only a finished reply is read.
                if (msg.what == HttpConnectionTask.MSG_TASK_FINISHED) {
                    HttpResponse response = msg.getData().getParcelable("httpResponseParcelable");
                    // getValue gives "" when the body is not a JSON object, e.g. after a failed
                    // connection.
                    if (Constants.RESPONSE_VALUE_STATUS_SUCCESS.equals(response.getValue(Constants.JSON_KEY_RESPONSE_STATUS))) {
                        deliverMessages(appContext, response.getValue(Constants.JSON_KEY_DATA));
                    } else {
                        Log.d(TAG, "offline messages not fetched: " + response.getStatusCode());
                    }
                }
            }
        };
        new HttpConnectionTask(appContext, handler, Constants.URL_GET_OFFLINE_MSG, params).execute();
    }

    private static void deliverMessages(Context context, String data) {
        // Messages are dropped, not kept, when MainActivity holds no service or the service is not
        // running.
        if (MainActivity.mCarrierService == null || !Utility.isMyServiceRunning(context, CarrierService.class)) {
            return;
        }
        try {
            // A JSON error partway through stops the loop, but messages already handed to the
            // service stay delivered; missing keys reach the service as "".
            JSONArray messages = new JSONArray(data);
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                MainActivity.mCarrierService.receiveFriendMessage(message.optString(Constants.JSON_KEY_SENDER_ID),
                        message.optString(Constants.JSON_KEY_OFFLINE_MSG_CONTENT));
            }
        } catch (JSONException e) {
            Log.e(TAG, "offline messages unreadable", e);
        }
    }
}
