/*
 * Shows the activation screen while ActivationService runs, and turns the service's outcome into
 * this activity's result. onCreate registers a local receiver for the two result actions and
 * enqueues the service only on a fresh start; onDestroy removes the receiver. Success just
 * finishes, while failure shows a dialog whose OK button goes through onBackPressed, which returns
 * RESULT_CANCELED with the ACTIVATION_BACK_PRESSED action that LoadingActivity checks in
 * onActivityResult.
 */
package eu.lanmetix.dta.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.notification.DTANotificationManager;
import eu.lanmetix.dta.services.ActivationService;

public class ActivationActivity extends UpBugFixAppCompatActivity {

    private static final String TAG = "ActivationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        IntentFilter filter = new IntentFilter("activationSuccess");
        filter.addAction("activationFailed");
        // Registered before the service is enqueued below, so a result the service broadcasts has
        // a receiver waiting.
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivationResultReceiver, filter);
        // Once per screen: a recreated instance waits for the run already enqueued.
        if (savedInstanceState == null) {
            ActivationService.enqueueWork(this, new Intent(this, ActivationService.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the LocalBroadcastManager would keep
        // a reference to the destroyed activity and its receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActivationResultReceiver);
    }

    /**
     * On success LoadingActivity resumes, finds the app activated and opens the main screen. A
     * failure shows the service's message; its button leaves the way back does.
     */
    private final BroadcastReceiver mActivationResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only these two actions, so getAction is never null here.
            if (intent.getAction().equals("activationSuccess")) {
                Log.d(TAG, "Activation success received");
                // Finishing without a result gives the caller RESULT_CANCELED with null data,
                // which LoadingActivity ignores before re-checking activation in onResume.
                finish();
            } else if (intent.getAction().equals("activationFailed")) {
                Log.d(TAG, "Activation failed received");
                DTANotificationManager.getInstance().showDialogWithButtons(
                        DTANotificationManager.getInstance().getActivationNotificationManager().getAppNotActivatedDialog(ActivationActivity.this,
                                getString(R.string.information),
                                intent.getStringExtra(ActivationService.EXTRA_ERROR_MESSAGE),
                                android.R.drawable.ic_dialog_alert,
                                false,
                                getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onBackPressed();
                                    }
                                },
                                null,
                                null));
            }
        }
    };

    @Override
    public void onBackPressed() {
        Intent intent = new Intent("eu.lanmetix.dta.intent.action.ACTIVATION_BACK_PRESSED");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // LoadingActivity matches this action on a canceled result with non-null data, and then
        // shows a toast and finishes.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

}
