/*
 * Base activity that sets a screen orientation when created and, while alive, listens for two
 * local broadcasts. The orientation comes from the saved-state flags, or else from the tablet
 * resource, and every request passes a theme check first. The two receivers are registered in
 * onCreate and removed in onDestroy. One finishes the whole task affinity when deactivation
 * succeeds. The other repaints the toolbar and status bar, which onResume also does through the
 * overridable updateToolbarColors.
 */
package eu.lanmetix.dta.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.utils.UiUtils;

/**
 * Base activity that clears the back stack above the parent on up navigation, applies the
 * requested or device based orientation, closes the task on deactivation and redraws the
 * toolbar colors on request.
 */
public class UpBugFixAppCompatActivity extends AppCompatActivity {

    /**
     * Keys read as booleans from the saved-state bundle in onCreate; when both are true, landscape
     * wins because it is checked first.
     */
    protected static final String EXTRA_FORCE_LANDSCAPE = "extraForceLandscape";
    protected static final String EXTRA_FORCE_PORTRAIT = "extraForcePortrait";

    private static final String TAG = "UpBugFixAppCompatActivity";

    @Override
    public Intent getParentActivityIntent() {
        // Adding CLEAR_TOP makes up navigation return to an existing parent instance and drop the
        // activities above it, instead of stacking a new parent; a null parent intent is passed
        // back unchanged.
        Intent mainIntent = super.getParentActivityIntent();
        if (mainIntent != null) {
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return mainIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the bundle is null, so the device-based orientation applies; only a
        // recreated activity can reach the forced branches.
        if (savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_FORCE_LANDSCAPE, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_FORCE_PORTRAIT, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setScreenOrientationBasedOnDevice();
        }
        // The receiver fields are initialised at construction, before onCreate runs, so they are
        // ready here; each registration is paired with an unregistration in onDestroy.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mDeactivationCompletedReceiver,
                        new IntentFilter("deactivationSuccess"));
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mRedrawToolbarsReceiver,
                        new IntentFilter("eu.lanmetix.dta.intent.action.ACTION_REDRAW_TOOLBARS"));
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Every orientation request from this class or a subclass is silently dropped when UiUtils
        // rejects the current theme.
        if (UiUtils.isAllowedToSetOrientation(getTheme())) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(mDeactivationCompletedReceiver);
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(mRedrawToolbarsReceiver);
    }

    private final BroadcastReceiver mDeactivationCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The check repeats the filter's action, so only a deactivation-success intent reaches
            // finishAffinity.
            if (intent.getAction().equals("deactivationSuccess")){
                Log.d(TAG, "Complete deactivation success received");
                // finishAffinity finishes this activity and every activity below it in the task
                // that shares its affinity, closing the app's stack.
                finishAffinity();
            }
        }
    };

    private final BroadcastReceiver mRedrawToolbarsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateToolbarColors();
        }
    };

    /**
     * Sets landscape orientation on tablets and portrait orientation on other devices.
     */
    private void setScreenOrientationBasedOnDevice() {
        // isTablet is a boolean resource, so the value can vary by resource qualifiers without
        // code changes; either branch still goes through the theme check.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repainted on each resume, so color changes made while the activity was in the background
        // show up.
        updateToolbarColors();
    }

    /**
     * Overridable hook, called from onResume and from the redraw broadcast; subclasses that
     * override it change both paths.
     */
    protected void updateToolbarColors() {
        UiUtils.setToolBarColor(this, getSupportActionBar());
        UiUtils.setStatusBarColor(this, getWindow());
    }
}
