/*
 * Checks the permission screen reached from the launcher: granting both required permissions, then
 * answering the next request whatever the answer, leads to LoadingActivity, while refusing them
 * shows a dialog. launch() resolves the launcher intent, asserts that it targets
 * PermissionsActivity and builds that activity. Each test clicks Next and then calls
 * onRequestPermissionsResult by hand, since Robolectric only records the request. The @After
 * method idles the main looper once more.
 */
package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.lanmetix.dta.activities.LoadingActivity;
import eu.lanmetix.dta.activities.PermissionsActivity;

/** The launcher opens the permissions screen; granted, the app goes on to LoadingActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    private static final String[] REQUIRED = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION };

    // ButterKnife turns clicks back on through the main looper; run that before the looper is reset,
    // or later tests in this sandbox find their clicks ignored
    @After
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PermissionsActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("eu.lanmetix.dta");
        // Fails early if the manifest's launcher stops being PermissionsActivity.
        assertEquals(PermissionsActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<PermissionsActivity> controller =
                Robolectric.buildActivity(PermissionsActivity.class, launcher).setup();
        return controller.get();
    }

    @Test
    public void grantedPermissionsLeadToLoadingActivity() {
        PermissionsActivity activity = launch();
        LinearLayout list = activity.findViewById(R.id.permissionList);
        // The screen lists the permissions before asking for any.
        assertTrue(list.getChildCount() > 0);

        activity.findViewById(R.id.next).performClick();
        // One request covers both required permissions.
        assertEquals(REQUIRED.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // Granted in the shadow too, so the activity's own later checks see them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(REQUIRED);
        // Request code 1 is passed as a literal, unlike StartApp, which reads the code from the
        // recorded request.
        activity.onRequestPermissionsResult(1, REQUIRED,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        // the recommended permission is asked next; its answer, whatever it is, goes on
        String[] recommended = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Only the first entry of the second request is checked.
        assertEquals(Manifest.permission.READ_PHONE_STATE, recommended[0]);
        // Denied with code 2, yet the app still goes on, as the next assertions show.
        activity.onRequestPermissionsResult(2, recommended, new int[] { PackageManager.PERMISSION_DENIED });

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsShowTheShutdownDialog() {
        PermissionsActivity activity = launch();
        activity.findViewById(R.id.next).performClick();
        // Nothing is granted in the shadow here, so the permissions stay refused for any check the
        // activity makes.
        activity.onRequestPermissionsResult(1, REQUIRED,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // the last screen opened is the system's permission request, not LoadingActivity
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
