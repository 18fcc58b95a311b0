/*
 * Registers the device with Pushy on a JobIntentService background thread and stores the token as
 * ready to send. It then announces the token with the registration-id local broadcast that the
 * Firebase path also uses. Finally it enables direct connectivity and starts the Pushy listener.
 */
package eu.lanmetix.dta.pushnotifications.pushy;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.pushnotifications.PushNotificationConstants;

import me.pushy.sdk.Pushy;

public class PushyRegistrationIntentService extends JobIntentService {

    private static final String TAG = "PushyRegistrationIntentService";

    public static void enqueueWork(Context context, Intent work) {
        // Job id 200 identifies this work to JobIntentService. Every enqueue for this class must
        // use the same id, and other JobIntentService classes must not reuse it.
        enqueueWork(context, PushyRegistrationIntentService.class, 200, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // register in background
        try {
            // request id
            String deviceToken = Pushy.register(getApplicationContext());
            Log.d(TAG, "Pushy device token received: " + deviceToken);
            GenericPreference.setPushNotificationRegistrationId(deviceToken);
            GenericPreference.setPushNotificationIdRegistrationStatus(PushNotificationConstants.REGISTRATION_READY_TO_SEND);

            // notify listeners with the new token
            Intent registrationIntent = new Intent("eu.lanmetix.dta.intent.action.ACTION_PUSH_NOTIFICATION_REGISTRATION_ID");
            LocalBroadcastManager.getInstance(DTAApplication.getInstance()).sendBroadcast(registrationIntent);

            Pushy.toggleDirectConnectivity(true, getApplicationContext());
            Pushy.listen(getApplicationContext());

        } catch (Exception e){
            Log.e(TAG, "Failed to register Pushy token: " + e.getMessage());
        }
    }
}
