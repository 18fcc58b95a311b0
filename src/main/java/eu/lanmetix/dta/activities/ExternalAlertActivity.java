package eu.lanmetix.dta.activities;

import android.os.Bundle;
import android.util.Log;

import eu.lanmetix.dta.DTAApplication;

/**
 * Small activity that shows an alert chosen by the extras of its launch intent.
 * It expects EXTRA_LOCATION_NOTIFICATION, which is used to determine the kind of notification to show.
 * Without it, the activity finishes itself right away so the user is not left in an empty screen.
 */
public class ExternalAlertActivity extends UpBugFixAppCompatActivity {

    private static final String TAG = "ExternalAlertActivity";
    public static final String EXTRA_LOCATION_NOTIFICATION = "locationNotification";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(EXTRA_LOCATION_NOTIFICATION, false)) {
            Log.d(TAG, "Launching external location alert notification");
            DTAApplication.getInstance().getPositioningModule().showLocationServiceErrorIfPositioningEnabled(this);
            // Returning here skips finish(), so the activity stays open while the location alert
            // is shown.
            return;
        } else {
            Log.w(TAG, "Initialized ExternalAlertActivity without extra, finishing..");
        }
        // Reached only when the extra is missing or false.
        finish();
    }
}
