package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.dta.activities.LoadingActivity;
import eu.lanmetix.dta.database.MobileOriginatedDataLayer;
import eu.lanmetix.dta.database.MobileTerminatedDataLayer;
import eu.lanmetix.dta.datatypes.ActivationKeyData;
import eu.lanmetix.dta.datatypes.MobileTerminated;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.providers.MessageContract;
import eu.lanmetix.dta.providers.WorkflowContract;
import standin.FileUploadServer;
import standin.MapServer;
import standin.UpdateServer;

/**
 * What the tests share: the stand-in servers (one set per JVM), the way tests begin behind the
 * activation check, and running a JobIntentService's pending job.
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
        storeActivationData();
        GenericPreference.setAppActivated(true);
        GenericPreference.setUsingNewCommId(true);
        LocalBroadcastManager.getInstance(DTAApplication.getInstance())
                .sendBroadcast(new Intent("activationSuccess"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activation data ActivationChecker stores from a valid key (no key is made here). */
    public static void storeActivationData() {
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
    }

    /**
     * Runs the pending job of a JobIntentService as the system does (Robolectric's JobScheduler only
     * keeps it): binds the service, starts the job through the service's job engine, hands it its
     * work to dequeue and, once the queue is empty, ends it. Robolectric drops the enqueued work
     * item, so the work is an empty intent for the service, as every enqueuer in the app sends.
     * Returns false when no job of that service is pending.
     */
    public static boolean runPendingJob(Class<? extends JobIntentService> service) throws Exception {
        JobScheduler scheduler = DTAApplication.getInstance().getSystemService(JobScheduler.class);
        JobInfo job = null;
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            if (pending.getService().getClassName().equals(service.getName())) {
                job = pending;
            }
        }
        if (job == null) {
            return false;
        }
        scheduler.cancel(job.getId());
        AtomicReference<JobWorkItem> queue =
                new AtomicReference<>(new JobWorkItem(new Intent().setComponent(job.getService())));
        CountDownLatch emptied = new CountDownLatch(1);
        // the scheduler's side of the job: dequeueWork/completeWork, every other call acknowledged
        IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[] { IJobCallback.class }, (proxy, method, args) -> {
                    if (method.getName().equals("dequeueWork")) {
                        JobWorkItem work = queue.getAndSet(null);
                        if (work == null) {
                            emptied.countDown();
                        }
                        return work;
                    }
                    return method.getName().equals("completeWork") ? Boolean.TRUE : null;
                });
        Binder callbackBinder = new Binder();
        callbackBinder.attachInterface(callback, IJobCallback.class.getName());
        ServiceController<? extends JobIntentService> controller = Robolectric.buildService(service).create();
        Intent bind = new Intent().setComponent(job.getService());
        IJobService.Stub.asInterface(controller.get().onBind(bind)).startJob(new JobParameters(callbackBinder,
                null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0, false, false, false,
                null, null, null));
        long deadline = System.currentTimeMillis() + 30000;
        while (!emptied.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(service.getSimpleName() + " did not finish its work");
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        return true;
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

    /**
     * Hands one application's MT data to the app as MAPIGetDataResponseProcessor stores a fetched
     * packet, without the communication loop: the modules listening for that application get it.
     */
    public static void storeMt(QfvCommConstants.ApplicationId app, byte[] data) {
        MobileTerminatedDataLayer.getInstance().saveMobileTerminated(
                Collections.singletonList(new MobileTerminated(app.toInt(), data, System.nanoTime())));
    }

    /**
     * The app's database outlives a test (DtaDatabase's helper is static, so every test's app opens
     * the first one's): empties the tables the modules fill.
     */
    public static void emptyDatabase() {
        DTAApplication.getInstance().getContentResolver().delete(WorkflowContract.WorkflowEntry.CONTENT_URI, null, null);
        DTAApplication.getInstance().getContentResolver().delete(MessageContract.MessageEntry.CONTENT_URI, null, null);
        MobileOriginatedDataLayer.getInstance().emptyMobileOriginatedTable();
        MobileTerminatedDataLayer.getInstance().emptyMobileTerminatedTable();
    }
}
