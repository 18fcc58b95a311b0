/*
 * Drives the app from its launcher entry through its first screens in a Robolectric sandbox with
 * native graphics, saving a numbered PNG of each screen shown. start() prepares the servers and
 * the device id, builds the launcher activity, clicks Next and answers each permission request as
 * granted until that activity finishes. It then follows started activities with next(), and if a
 * dialog is showing it saves it and takes its negative button. save() idles the main looper, draws
 * a view into a bitmap and writes it under target/screens. mScreen numbers the files in the order
 * of save() calls.
 */
package eu.lanmetix.dta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.lanmetix.dta.activities.PermissionsActivity;

/**
 * The README's start command: starts the stand-in servers, opens the app from its launcher intent
 * as a user does, grants the permissions it asks for and saves a PNG of each screen it shows under
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Resolved against the test JVM's working directory; save() creates it on first use.
     */
    private static final File SCREENS = new File("target/screens");
    /**
     * Incremented before each file name is built, so the first screen is 01.
     */
    private int mScreen;

    @Test
    public void start() throws Exception {
        // Servers and ANDROID_ID are set up before the first activity is built, so the app finds
        // both from its start.
        TestApp.standIns();
        TestApp.phoneIdentity();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // The class comes from the launcher intent, so the screens follow whatever activity the
        // manifest declares as launcher; setup() runs it through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        save(activity.getWindow().getDecorView(), activity);

        // the user taps Next and grants what is asked for
        activity.findViewById(R.id.next).performClick();
        // Each pass answers the latest request, all granted. The loop ends only once the activity
        // finishes itself, so a request it asks after an earlier answer is answered as well.
        while (!activity.isFinishing()) {
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
            // Granting in the shadow application first makes the activity's later permission
            // checks agree with the results passed to the callback.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            int[] granted = new int[asked.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            ((PermissionsActivity) activity).onRequestPermissionsResult(requestCode, asked, granted);
        }
        // Requires that the permission screen started an activity.
        activity = next(activity);
        // The latest dialog may belong to an earlier screen, so it is saved only while it is
        // showing.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), activity);
            // the dialog's second button: enter an activation code by hand
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            activity = next(activity);
        }
        System.out.println("Screens saved in " + SCREENS.getAbsolutePath());
    }

    /**
     * Idles the looper so posted starts take place, then builds the activity that from started and
     * idles again so work posted during setup runs before the screenshot.
     */
    private Activity next(Activity from) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        save(activity.getWindow().getDecorView(), activity);
        return activity;
    }

    private void save(View view, Activity activity) throws Exception {
        // Runs pending main-looper work so layout is done; createBitmap throws if the view's width
        // or height is 0.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertTrue(SCREENS.isDirectory() || SCREENS.mkdirs());
        // E.g. mScreen 3 and "activities.LoadingActivity" give "03-LoadingActivity.png"; a name
        // outside activities keeps its whole local name.
        File png = new File(SCREENS, String.format("%02d-%s.png", ++mScreen, activity.getLocalClassName()
                .replace("activities.", "")));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
