package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.lanmetix.dta.activities.LoadingActivity;
import eu.lanmetix.dta.datatypes.ActivationKeyData;
import eu.lanmetix.dta.preference.GenericPreference;
import standin.FileUploadServer;
import standin.MapServer;
import standin.UpdateServer;

/**
 * What the tests share: the stand-in servers (one set per JVM) and the way tests begin behind the
 * activation check.
 */
public final class TestApp {

    public static final File STANDIN_DIR = new File("target/standin");
    public static final File MT_IN = new File(STANDIN_DIR, "mt");
    public static final File MO_OUT = new File(STANDIN_DIR, "mo");
    public static final File UPLOADS = new File(STANDIN_DIR, "uploads");
    public static final File UPDATES = new File(STANDIN_DIR, "updates");

    private static MapServer sMapServer;

    private TestApp() {
    }

    /** Starts the stand-ins the app talks to, once per JVM; returns the MAP server. */
    public static synchronized MapServer standIns() throws IOException {
        if (sMapServer == null) {
            sMapServer = new MapServer();
            sMapServer.start(MT_IN, MO_OUT);
            new FileUploadServer().start(UPLOADS);
            new UpdateServer().start(UPDATES);
        }
        return sMapServer;
    }

    /** The device's ANDROID_ID, which the app sends as its COMM ID (a phone always has one). */
    public static void phoneIdentity() {
        Settings.Secure.putString(DTAApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /**
     * Behind the check: stores the activation data and flags as ActivationService does on success
     * and sends the "activationSuccess" broadcast, on which DTAApplication builds the database,
     * modules and services.
     */
    public static void activate() {
        phoneIdentity();
        ActivationKeyData data = new ActivationKeyData();
        data.setHostId("host-1");
        data.setOperationId(1);
        data.setCustomerId(42);
        data.setCustomerName("Test Customer");
        data.setPhone("34600000000");
        data.setLicense(1);
        data.setIsActivation(true);
        GenericPreference.saveActivationData(data);
        GenericPreference.setAppActivated(true);
        GenericPreference.setUsingNewCommId(true);
        LocalBroadcastManager.getInstance(DTAApplication.getInstance())
                .sendBroadcast(new Intent("activationSuccess"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * From the app's start behind the check: LoadingActivity opens the main screen and finishes,
     * and the main screen shows.
     */
    public static <T extends Activity> ActivityController<T> openMain(Class<T> main) {
        activate();
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent next = nextStarted(main);
        loading.pause();
        ActivityController<T> controller = Robolectric.buildActivity(main, next).setup();
        loading.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The intent of the activity the app started last: the expected one, declared in the manifest. */
    public static Intent nextStarted(Class<? extends Activity> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0));
        return next;
    }

    /** Idles the main looper until the condition holds (background threads post to it), or 10 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
