/*
 * Logs each incoming broadcast, then sends a bare local get-data broadcast. This is the same
 * action the Firebase listener sends, so both push channels reach the same in-app receivers.
 */
package eu.lanmetix.dta.pushnotifications.pushy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PushyGetDataReceiver extends BroadcastReceiver {

    private static final String TAG = "PushyGetDataReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received downstream message from Pushy with intent: " + intent.toUri(0));
        Intent getDataIntent = new Intent("eu.lanmetix.dta.intent.action.ACTION_PUSH_NOTIFICATION_GET_DATA");
        LocalBroadcastManager.getInstance(context).sendBroadcast(getDataIntent);
    }
}
