/*
 * Runs the update flow on a tablet landscape configuration set up as the navigation device,
 * against the release files of the update server. release() writes a release JSON and the apk it
 * names into TestApp.UPDATES. check() calls LastReleaseGetter directly and waits for its
 * background work. The first test goes from the alarm through the announcement dialog and the
 * download to the install intent; the second tests which answers set the dialog flag and which
 * versions UpdateChecker accepts. @Before saves sIsBridge and @After restores it, because that
 * static is shared by the tests of one sandbox.
 */
package eu.lanmetix.dta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import eu.lanmetix.dta.activities.tablet.MainTabletActivity;
import eu.lanmetix.dta.filesystem.AppFileSystem;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.updates.LastReleaseGetter;
import eu.lanmetix.dta.updates.UpdateChecker;

/** On the navigation device, releases of the update stand-in are announced and installed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-land")
public class UpdatesTest {

    // the version code the app compares releases with
    private static final int INSTALLED = 30203;
    private static final byte[] APK = "a newer apk".getBytes(StandardCharsets.UTF_8);

    /**
     * sIsBridge as it was before this test, put back by backToTheDeviceOfTheSandbox().
     */
    private boolean mWasBridge;

    @Before
    public void onTheNavigationDevice() throws Exception {
        // Build is set for code that reads it at run time; sIsBridge is set separately below.
        ShadowBuild.setBrand("TomTom");
        ShadowBuild.setModel("TomTom Bridge");
        // DTAApplication reads Build once, when its class loads: in a shared sandbox that was earlier
        mWasBridge = ReflectionHelpers.getStaticField(DTAApplication.class, "sIsBridge");
        ReflectionHelpers.setStaticField(DTAApplication.class, "sIsBridge", true);
        // Makes sure the update server is running before a test writes its release files.
        TestApp.standIns();
    }

    @After
    public void backToTheDeviceOfTheSandbox() {
        ReflectionHelpers.setStaticField(DTAApplication.class, "sIsBridge", mWasBridge);
    }

    @Test
    public void newerReleaseIsAnnouncedDownloadedAndOfferedAfterTheListStopsAndStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One above the installed code: 30204, which release() writes with versionName "3.2.4".
        release(INSTALLED + 1, "update-30204.apk");
        ActivityController<MainTabletActivity> main = TestApp.openMain(MainTabletActivity.class);
        // The main screen stops and starts before the alarm fires, so the announcement is checked
        // on a restarted screen.
        main.pause().stop().restart().resume();

        // the update alarm goes off
        TestApp.fireAlarms(LastReleaseGetter.class);
        View update = main.get().findViewById(R.id.update);
        // The release is fetched in the background, so await() polls while running the main
        // looper, for up to 20 s.
        TestApp.await("the update button shown", update::isShown);
        main.pause().resume();
        // The announcement's text comes from the JSON's notes, "Release 30204".
        Dialog announced = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) announced.findViewById(android.R.id.message)).getText().toString()
                .contains("Release 30204"));

        update.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the system downloads the file and tells the apps
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // The id the app stored when it queued the download, used to find the request.
        long id = GenericPreference.getOngoingDownloadId();
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals(AppFileSystem.getUpdateApkPath(), request.getDestination().getPath());
        // The shadow download manager only records the request, so the test fetches the URI from
        // the update server itself and writes the destination file.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.write(new File(request.getDestination().getPath()).toPath(), in.readAllBytes());
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // setPackage limits delivery of the completion broadcast to this app.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(APK, Files.readAllBytes(new File(AppFileSystem.getUpdateApkPath()).toPath()));
        // The install screen must be opened with the apk's MIME type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the download manager's own uri, which the installer is let read
        assertEquals(app.getSystemService(DownloadManager.class).getUriForDownloadedFile(id), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void onlyAChangedReleaseIsAnnouncedAndOnlyAHigherVersionIsOffered() throws Exception {
        // Activated without opening any screen; only the preferences and UpdateChecker are
        // checked.
        TestApp.activate();
        // an answer that is no release, as a proxy's page, is not kept or announced
        TestApp.UPDATES.mkdirs();
        // A non-JSON answer must leave the dialog flag unset and give UpdateChecker nothing to
        // accept.
        Files.write(new File(TestApp.UPDATES, "last_release.json").toPath(), "<html>Sign in</html>".getBytes(StandardCharsets.UTF_8));
        check();
        assertFalse(GenericPreference.getShowUpdateAvailableDialog());
        assertFalse(new UpdateChecker().check(INSTALLED));

        // A release equal to the installed code is announced as a change but not offered.
        release(INSTALLED, "update-30203.apk");
        check();
        assertTrue(GenericPreference.getShowUpdateAvailableDialog());
        assertFalse(new UpdateChecker().check(INSTALLED));

        // With the flag cleared, the same release checked again does not set it, so only a changed
        // release is announced.
        GenericPreference.setShowUpdateAvailableDialog(false);
        check();
        assertFalse(GenericPreference.getShowUpdateAvailableDialog());

        // A lower release is a change and is announced, but is still not offered.
        release(INSTALLED - 1, "update-30202.apk");
        check();
        assertTrue(GenericPreference.getShowUpdateAvailableDialog());
        assertFalse(new UpdateChecker().check(INSTALLED));
        release(INSTALLED + 1, "update-30204.apk");
        check();
        // Only a code above INSTALLED makes check() return true.
        assertTrue(new UpdateChecker().check(INSTALLED));
    }

    /** The update stand-in's release: its JSON and the apk it names. */
    private static void release(int versionCode, String apk) throws Exception {
        File dir = TestApp.UPDATES;
        assertTrue(dir.isDirectory() || dir.mkdirs());
        Files.write(new File(dir, apk).toPath(), APK);
        // versionName is derived from the code: 30203 gives "3.2.3", 30202 gives "3.2.2".
        Files.write(new File(dir, "last_release.json").toPath(), ("{\"name\": \"DTA\", \"versionName\": \"3.2."
                + (versionCode - 30200) + "\", \"versionCode\": " + versionCode + ", \"notes\": \"Release "
                + versionCode + "\", \"path\": \"" + apk + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** The update alarm's receiver runs, and its background check ends. */
    private static void check() throws Exception {
        // The receiver runs directly with an empty intent, as if the alarm had gone off.
        new LastReleaseGetter().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so the latch is counted down only
        // after tasks queued earlier there have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The background check gets at most 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
