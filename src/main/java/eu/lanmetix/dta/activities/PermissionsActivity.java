/*
 * Runs a fixed sequence. onCreate may finish a duplicate instance, hands over at once when nothing
 * needs asking, and otherwise builds an explanatory list. The Next button requests the required
 * permissions. If any is still missing afterwards, a dialog ends the activity with finishAffinity.
 * Otherwise file logging starts, and the recommended permissions are requested once, tracked by a
 * GenericPreference flag, before LoadingActivity starts. Every handover goes through
 * startLoadingActivityAndFinishCurrent, which forwards a link intent's data so LoadingActivity can
 * read the activation challenge.
 */
package eu.lanmetix.dta.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.notification.DTANotificationManager;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.utils.PermissionUtils;

/**
 * Explains and requests the runtime permissions DTA needs, then hands over to LoadingActivity.
 * Finishes right away when it is not the task root and the activated app needs no permission requests.
 */
public class PermissionsActivity extends UpBugFixAppCompatActivity {

    private static final String TAG = "PermissionsActivity";
    /**
     * Request codes that tell onRequestPermissionsResult which of the two permission batches
     * answered.
     */
    private static final int REQUEST_REQUIRED_PERMISSIONS = 1;
    private static final int REQUEST_RECOMMENDED_PERMISSIONS = 2;

    @BindView(R.id.permissionList)
    LinearLayout mPermissionList;
    /**
     * Kept so onPause can dismiss the shutdown dialog.
     */
    private AlertDialog mFinishActivityDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        // Logs the same decision that the SDK test below acts on.
        Log.d(TAG, "Need to request permissions: " + (!shouldDiscardPermissionRequests() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M));

        // A launcher or link start can create a second instance on top of an existing task;
        // finishing it returns the user to the activity beneath.
        if (!isTaskRoot()) { // PermissionsActivity is not root
            if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
                // && binds tighter than ||, so this reads: activated, and either below M, or M and
                // above with nothing to request.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldDiscardPermissionRequests()) && GenericPreference.getAppActivated()
                        || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && GenericPreference.getAppActivated())) {
                    // an activated app with nothing left to request needs no extra non-root PermissionsActivity
                    Log.v(TAG, "PermissionsActivity is not the root.  Finishing PermissionsActivity instead of launching.");
                    finish();
                    return;
                }
            } else if (getIntent().hasCategory(Intent.CATEGORY_BROWSABLE) && Intent.ACTION_VIEW.equals(getIntent().getAction())) { // opened through a link
                // Same test as above, applied to a link opened while the task already exists.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldDiscardPermissionRequests()) && GenericPreference.getAppActivated()
                        || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && GenericPreference.getAppActivated())) {
                    Log.v(TAG, "PermissionsActivity is not the root.  Finishing PermissionsActivity instead of launching.");
                    finish();
                    return;
                }
            }
        }

        // nothing to request, hand over to LoadingActivity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || shouldDiscardPermissionRequests()) {
            // No return follows, so the rest of onCreate still runs and builds the list on the
            // finishing activity.
            startLoadingActivityAndFinishCurrent();
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Must follow setContentView so mPermissionList can be found before fillPermissionList
        // uses it.
        ButterKnife.bind(this);

        fillPermissionList();
    }

    /**
     * Adds, in order: intro text, a large gap, the required header with location and storage, a
     * small gap, then the recommended header with phone.
     */
    private void fillPermissionList() {
        TextView introText = new TextView(this);
        introText.setText(getString(R.string.permission_intro));
        mPermissionList.addView(introText);

        // spacing before the list starts
        mPermissionList.addView(addSpacing((int) getResources().getDimension(R.dimen.item_workflow_margin_large)));

        mPermissionList.addView(addHeader(getString(R.string.permission_required)));
        mPermissionList.addView(addPermission(getString(R.string.permission_location), getString(R.string.permission_location_explanation)));
        mPermissionList.addView(addPermission(getString(R.string.permission_storage), getString(R.string.permission_storage_explanation)));
        // spacing between required and recommended
        mPermissionList.addView(addSpacing((int) getResources().getDimension(R.dimen.item_workflow_margin_small)));
        mPermissionList.addView(addHeader(getString(R.string.permission_recommended)));
        mPermissionList.addView(addPermission(getString(R.string.permission_phone), getString(R.string.permission_phone_explanation)));
    }

    private View addHeader(String header) {
        TextView textView = new TextView(this);
        // toUpperCase uses the default locale, so headers follow the device's language rules.
        textView.setText(header.toUpperCase());
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Color.BLACK);
        return textView;
    }

    private View addPermission(String permission, String description) {
        TextView textView = new TextView(this);
        String text = permission + ": " + description;
        Spannable spannable = new SpannableString(text);
        // Index of the first colon, which ends the bold title: for "Phone: ..." it is 5, bolding
        // characters 0 to 4. A colon inside the permission name would end the bold part there.
        int permissionTitleNumChars = spannable.toString().indexOf(":");
        StyleSpan boldStyleSpan = new StyleSpan(Typeface.BOLD);
        spannable.setSpan(boldStyleSpan, 0, permissionTitleNumChars, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        return textView;
    }

    private View addSpacing(int height) {
        Space space = new Space(this);
        // Full width; the caller's cast truncates getDimension's pixel value to an int.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        space.setLayoutParams(params);
        return space;
    }

    /**
     * Request all required permissions for DTA to run
     */
    @OnClick(R.id.next)
    public void requestRequiredPermissions() {
        // The answers arrive in onRequestPermissionsResult with REQUEST_REQUIRED_PERMISSIONS.
        PermissionUtils.requestRequiredPermissions(this, REQUEST_REQUIRED_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_REQUIRED_PERMISSIONS) {
            // grantResults runs parallel to permissions. An interrupted request gives empty
            // arrays, so nothing is logged, but the check below still reads the real state.
            for (int i = 0; i < permissions.length; i++) {
                logPermissionToGoogleAnalytics(permissions[i], grantResults[i]);
            }

            // Checks the current grants rather than grantResults, so permissions granted earlier
            // also count.
            if (!PermissionUtils.areAllRequiredPermissionsGranted()) {
                showPermissionDialogAndShutDown();
            } else {
                // Write access is granted now: start what DTAApplication.onCreate could not
                DTAApplication.getInstance().initAcraAndFileLogging();

                // Recommended permissions are asked only until the flag is set in the branch
                // below.
                if (!GenericPreference.getPermissionsAsked()) {
                    PermissionUtils.requestRecommendedPermissions(this, REQUEST_RECOMMENDED_PERMISSIONS);
                } else {
                    startLoadingActivityAndFinishCurrent();
                }
            }

        } else if (requestCode == REQUEST_RECOMMENDED_PERMISSIONS) {
            for (int i = 0; i < permissions.length; i++) {
                logPermissionToGoogleAnalytics(permissions[i], grantResults[i]);
            }
            // Set whatever the answers were, so recommended permissions are not asked again.
            GenericPreference.setPermissionsAsked(true);

            startLoadingActivityAndFinishCurrent();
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
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes this activity; finishAffinity also closes those beneath it with the same
        // affinity, so back does not reveal an earlier screen of that affinity.
        finishAffinity();
    }

    private void logPermissionToGoogleAnalytics(String permission, int grantResult) {
        Log.d(TAG, permission + (grantResult == PackageManager.PERMISSION_DENIED ? " = DENIED" : " = GRANTED"));
        // Anything other than PERMISSION_GRANTED is reported as denied.
        DTAApplication.getInstance().getAnalytics().logAction("Runtime permissions", PermissionUtils.getGoogleAnalyticsActionForPermission(permission), grantResult == PackageManager.PERMISSION_GRANTED ? "allowed" : "denied");
    }

    /**
     * Returns {@code true} when the permission requests can be discarded:
     * the permissions were asked before and all required permissions are granted.
     *
     * @return {@code true} if we don't need to request permissions
     */
    private boolean shouldDiscardPermissionRequests() {
        // Example: with the flag set but location revoked in system settings this gives false, so
        // the screen is shown again.
        return GenericPreference.getPermissionsAsked() && PermissionUtils.areAllRequiredPermissionsGranted();
    }

    private void startLoadingActivityAndFinishCurrent() {
        Intent loadingActivityIntent = new Intent(this, LoadingActivity.class);
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // opened through a link, pass its data on
            loadingActivityIntent.setAction(Intent.ACTION_VIEW);
            loadingActivityIntent.setData(getIntent().getData());
        }
        startActivity(loadingActivityIntent);
        // Closes this activity and those beneath it that share its affinity, so
        // PermissionsActivity does not stay behind LoadingActivity.
        finishAffinity();
    }

    /**
     * Shows dialog before actually finishing the activity
     */
    private void showPermissionDialogAndShutDown() {
        // OK is the dialog's only listener here and ends the activity with finishAffinity.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finishAffinity();
            }
        };

        mFinishActivityDialog = DTANotificationManager.getInstance().getMiscNotificationManager().getRequiredPermissionsDialog(PermissionsActivity.this,
                getString(R.string.information),
                getString(R.string.permission_location_required),
                android.R.drawable.ic_dialog_info,
                false,
                getString(android.R.string.ok),
                positiveListener);
        DTANotificationManager.getInstance().showDialogWithButtons(mFinishActivityDialog);
    }

    @Override
    protected void onNewIntent(Intent intent) { // Called when a new intent is delivered to the activity instance.
        super.onNewIntent(intent);
        // Stores the new intent so the link forwarding in startLoadingActivityAndFinishCurrent
        // reads the latest one.
        setIntent(intent);
    }
}
