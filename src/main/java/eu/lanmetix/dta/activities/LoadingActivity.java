/*
 * Decides on every resume whether to open the main screen or run activation. onResume reads the
 * activated flag from GenericPreference. If it is set, it opens the tablet or mobile main
 * activity, chosen by the isTablet resource, and finishes. If not, handleActivation looks for a
 * challenge first in a VIEW link intent and then in a code returned by EnterCodeActivity. It
 * checks the challenge with ActivationChecker and starts ActivationActivity for a result. Because
 * onResume runs again whenever a child activity returns, the flag is re-checked after each
 * activation attempt, and the dialog shown when nothing is found is built anew each time.
 */
package eu.lanmetix.dta.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;
import eu.lanmetix.dta.notification.DTANotificationManager;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.utils.ActivationChecker;

public class LoadingActivity extends UpBugFixAppCompatActivity {

    private static final String TAG = "LoadingActivity";
    /**
     * Request codes that tell onActivityResult which child activity is returning.
     */
    private static final int REQUEST_ACTIVATION = 1;
    private static final int REQUEST_ENTER_CODE = 2;
    public static final String EXTRA_MANUAL_CODE = "Manual code";
    private String mChallenge;
    /**
     * Set by onActivityResult, which runs before onResume, so the next handleActivation can use
     * it. It stays set until the dialog's enter-code button clears it.
     */
    private String mManualCode;
    /**
     * Kept so onPause can dismiss the dialog; the next onResume shows a new one if the app is
     * still not activated.
     */
    private AlertDialog mFinishActivityDialog;
    private ActivationChecker mActivationChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        mActivationChecker = new ActivationChecker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!GenericPreference.getAppActivated()) {
            Log.v(TAG, "Device is not yet activated, handling activation");
            handleActivation();
        } else {
            Log.v(TAG, "Device has been activated");
            launchMainActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mFinishActivityDialog != null && mFinishActivityDialog.isShowing()) {
            mFinishActivityDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent, so setChallengeFromSmsClickIntent reads a link opened while this
        // instance exists on the following resume.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACTIVATION) {
            // A cancel without data, as from ActivationActivity finishing after success, is
            // ignored; onResume then re-checks the activated flag.
            if (resultCode == RESULT_CANCELED && data != null) {
                if (data.getAction().equals("eu.lanmetix.dta.intent.action.ACTIVATION_BACK_PRESSED")) {
                    Log.d(TAG, "Back button pressed in Activation screen, shutting down..");
                    Toast.makeText(this, getString(R.string.not_activated_information), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } else if (requestCode == REQUEST_ENTER_CODE && resultCode == RESULT_OK) {
            Log.d(TAG, "Manual code received");
            // EnterCodeActivity returns RESULT_OK only with a non-empty code under this key.
            mManualCode = data.getExtras().getString(EXTRA_MANUAL_CODE);
        }
    }

    private void handleActivation() {
        // Cleared first so a challenge from an earlier resume is never reused.
        mChallenge = null;
        // The link is tried first; the manual code is consulted only when the intent holds no
        // usable link.
        if (setChallengeFromSmsClickIntent() || setChallengeFromManualCode()) {
            Log.d(TAG, "Found challenge through clicking on link or manual code");
            DTAApplication.getInstance().getAnalytics().logAction("Activation",
                    "Activation Method",
                    "Click through link");
            handleActivationKey(mActivationChecker.checkIfChallengeIsValid(mChallenge));
        } else {
            // no key present in intent, we may launch activation activity if we previously had the challenge
            Log.d(TAG, "No challenge found through (possibly) clicking on link, checking for one in preferences");
            // check if we received sms activation previously
            if (GenericPreference.getActivationData().getHostId() != null) {
                Log.d(TAG, "Found activation data in preferences, going straight to activation");
                // A stored host id is enough to start ActivationActivity without validating a
                // challenge.
                launchActivationActivity();
            } else {
                Log.d(TAG, "No challenge found, showing activate in FV message");
                showMessageBeforeFinish(getString(R.string.information), getString(R.string.error_activation_no_key_present));
            }
        }
    }

    /**
     * If the challenge is valid, launch ActivationActivity.
     * Otherwise show appropriate error message
     *
     * @param result the result
     */
    private void handleActivationKey(ActivationChecker.ParseResult result) {
        if (result == ActivationChecker.ParseResult.OK) {
            launchActivationActivity();
        } else {
            showError(result);
        }
    }

    private void showError(ActivationChecker.ParseResult result) {
        String message;
        // Only the three error results show a message; OK and any other value fall to default and
        // show nothing. KEY_EXPIRED adds the no-key text after its own message.
        switch (result) {
            case BAD_PHONE:
                message = getString(R.string.error_activation_key_bad_phone);
                showMessageBeforeFinish(getString(R.string.information), message);
                break;
            case KEY_EXPIRED:
                message = getString(R.string.error_activation_key_expired);
                showMessageBeforeFinish(getString(R.string.information), message + " " + getString(R.string.error_activation_no_key_present));
                break;
            case UNPARSEABLE:
                message = getString(R.string.error_activation_key_unparseable);
                showMessageBeforeFinish(getString(R.string.information), message);
                break;
            default:
                break;
        }
    }

    private boolean setChallengeFromSmsClickIntent() {
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Log.d(TAG, "App was resumed by clicking on link through sms/email. Trying to find challenge..");
            // Strips the fixed link prefix, so a link ending in /ABC123 gives ABC123. A link that
            // is only the prefix leaves an empty string, and the method returns false.
            mChallenge = intent.getData().toString().replace("http://activation.example/", "");
            if (mChallenge == null || TextUtils.isEmpty(mChallenge)) {
                mChallenge = null;
                return false;
            } else {
                return true;
            }
        } else {
            Log.v(TAG, "App was NOT resumed through clicking on link in sms/email");
        }
        return false;
    }

    private boolean setChallengeFromManualCode() {
        if (mManualCode != null) {
            // The same prefix is removed, so a pasted full link and a bare code both work. This
            // returns true whenever a manual code is set.
            mChallenge = mManualCode.replace("http://activation.example/", "");
            return true;
        }
        return false;
    }

    private void launchActivationActivity() {
        Intent intent = new Intent(LoadingActivity.this, ActivationActivity.class);
        // Started for a result so ActivationActivity's back press reaches onActivityResult.
        startActivityForResult(intent, REQUEST_ACTIVATION);
        Log.v(TAG, "Launching ActivationActivity");
    }

    private void launchMainActivity() {
        Log.v(TAG, "Launching MainActivity");
        Intent intent = getResources().getBoolean(R.bool.isTablet) ? new Intent(LoadingActivity.this, MainTabletActivity.class) : new Intent(LoadingActivity.this, MainMobileActivity.class);
        startActivity(intent);
        // Finishing keeps this screen out of the back stack behind the main activity.
        finish();
    }

    private void showMessageBeforeFinish(String title, String message) {

        Intent intent = new Intent(LoadingActivity.this, EnterCodeActivity.class);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finishAffinity closes this activity together with those below it that share its
                // affinity.
                finishAffinity();
            }
        };

        DialogInterface.OnClickListener middleListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cleared before asking, so a canceled entry leaves no old code to reuse on the
                // next resume.
                mManualCode = null;
                startActivityForResult(intent, REQUEST_ENTER_CODE);
            }
        };

        mFinishActivityDialog = DTANotificationManager.getInstance().getActivationNotificationManager().getAppNotActivatedDialog(LoadingActivity.this,
                title,
                message,
                android.R.drawable.ic_dialog_info,
                false,
                getString(android.R.string.ok),
                positiveListener,
                 getString(R.string.enter_activation),
                middleListener);

        DTANotificationManager.getInstance().showDialogWithButtons(mFinishActivityDialog);
    }

}
