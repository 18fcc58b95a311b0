/*
 * Receives Firebase Cloud Messaging callbacks and turns them into local broadcasts inside the app.
 * A new token is saved in GenericPreference with status REGISTRATION_READY_TO_SEND before the
 * registration-id broadcast goes out, so receivers reacting to it can read the token from
 * preferences. A downstream message from the expected sender triggers only a get-data broadcast
 * with none of the message payload.
 */
package eu.lanmetix.dta.pushnotifications.firebase;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.pushnotifications.PushNotificationConstants;

public class FirebaseListenerService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseListenerService";

    @SuppressWarnings("unused")
    public FirebaseListenerService() {
        // Runs each time the system creates the service; when checkPlayServices reports false, the
        // service asks to stop itself.
        if (!DTAApplication.getInstance().checkPlayServices()) {
            Log.w(TAG, "Killing FirebaseMessagingService because device is a non play service one");
            stopSelf();
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        Log.d(TAG, "Received registration id from Firebase Cloud Messaging: " + refreshedToken);
        GenericPreference.setPushNotificationRegistrationId(refreshedToken);
        GenericPreference.setPushNotificationIdRegistrationStatus(PushNotificationConstants.REGISTRATION_READY_TO_SEND);
        Intent registrationIdIntent = new Intent("eu.lanmetix.dta.intent.action.ACTION_PUSH_NOTIFICATION_REGISTRATION_ID");
        LocalBroadcastManager.getInstance(DTAApplication.getInstance()).sendBroadcast(registrationIdIntent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d(TAG, "Received downstream message from Firebase with senderId: " + message.getFrom());
        if (!message.getFrom().equals(PushNotificationConstants.DEFAULT_FIREBASE_SENDER_ID)) {
            // if senderId is not equal to default sender id, ignore the message
            return;
        }
        // No extras are copied from the RemoteMessage into this intent.
        Intent getDataIntent = new Intent("eu.lanmetix.dta.intent.action.ACTION_PUSH_NOTIFICATION_GET_DATA");
        LocalBroadcastManager.getInstance(DTAApplication.getInstance()).sendBroadcast(getDataIntent);
    }
}
