package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.dta.activities.LoadingActivity;
import eu.lanmetix.dta.database.DtaDatabase;
import eu.lanmetix.dta.database.MobileTerminatedDataLayer;
import eu.lanmetix.dta.datatypes.ActivationKeyData;
import eu.lanmetix.dta.datatypes.MobileTerminated;
import eu.lanmetix.dta.modules.communication.CommunicationModule;
import eu.lanmetix.dta.modules.communication.CommunicationState;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.services.CommunicationService;
import eu.lanmetix.dta.services.MAPIComm;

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

    private static final long WAIT_MS = 20000;

    private static MapServer sMapServer;
    private static FileUploadServer sUploadServer;

    private TestApp() {
    }

    /**
     * Starts the stand-ins the app talks to, once per JVM, and empties the MAP server's MT and MO
     * folders; returns the MAP server. Servers already started by another sandbox of this JVM are
     * used as they are (the returned handle then controls nothing: read the folders).
     */
    public static synchronized MapServer standIns() throws IOException {
        if (sMapServer == null) {
            sMapServer = new MapServer();
            try {
                sMapServer.start(MT_IN, MO_OUT);
                sUploadServer = new FileUploadServer();
                sUploadServer.start(UPLOADS);
                new UpdateServer().start(UPDATES);
            } catch (BindException e) {
                System.err.println("TestApp: stand-ins already running in this JVM: " + e.getMessage());
            }
        }
        for (File dir : new File[] {MT_IN, MO_OUT}) {
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
        return sMapServer;
    }

    /** The file-upload stand-in that standIns() started (the same holds as for its MAP server). */
    public static FileUploadServer uploadServer() {
        return sUploadServer;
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
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(DTAApplication.getInstance());
        forgetEarlierApps(broadcasts);
        broadcasts.sendBroadcast(new Intent("activationSuccess"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The LocalBroadcastManager is a static that outlives a test's app: the activation receiver
     * of an earlier test's app that was never activated would build that app too. On a phone
     * there is one app a process.
     */
    private static void forgetEarlierApps(LocalBroadcastManager broadcasts) {
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(broadcasts, "mReceivers");
        for (BroadcastReceiver receiver : new ArrayList<>(receivers.keySet())) {
            if (receiver.getClass().getEnclosingClass() == DTAApplication.class
                    && ReflectionHelpers.getField(receiver, "this$0") != DTAApplication.getInstance()) {
                broadcasts.unregisterReceiver(receiver);
            }
        }
    }

    /** The activation data ActivationChecker stores from a valid key (no key is made here). */
    public static void storeActivationData() {
        phoneIdentity();
        // The database helper is a static of the app that outlives a test of this sandbox: begin
        // with empty tables, as a new install does
        SQLiteDatabase db = DtaDatabase.getDbHelper().getWritableDatabase();
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)) {
            while (tables.moveToNext()) {
                db.delete(tables.getString(0), null, null);
            }
        }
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

    /**
     * Runs the CommunicationService that the app asked to start, as the system would: MAPIComm's
     * loop then runs on its own thread, from the fresh state of a new process. End it with
     * stopCommunication().
     */
    public static void startCommunication() {
        CommunicationModule.getInstance().setCommunicationState(new CommunicationState());
        Intent intent;
        while ((intent = shadowOf(DTAApplication.getInstance()).getNextStartedService()) != null) {
            if (CommunicationService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(CommunicationService.class, intent).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError("the app started no CommunicationService");
    }

    /** Ends the loop that startCommunication() set going (on a phone the process ends it). */
    public static void stopCommunication() throws ReflectiveOperationException {
        Field field = CommunicationService.class.getDeclaredField("sMAPIComm");
        field.setAccessible(true);
        MAPIComm comm = (MAPIComm) field.get(null);
        if (comm != null) {
            comm.stop();
            field.set(null, null);
        }
    }

    /** The push that makes the loop fetch at once ("get data"), as PushyGetDataReceiver sends it. */
    public static void getDataNow() {
        LocalBroadcastManager.getInstance(DTAApplication.getInstance()).sendBroadcast(
                new Intent("eu.lanmetix.dta.intent.action.ACTION_PUSH_NOTIFICATION_GET_DATA"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An MT payload as the server frames it: delimiter 49, one block of the application's data
     * (2-byte header with the application id and the length), checksum.
     */
    public static byte[] mtPayload(QfvCommConstants.ApplicationId app, byte[] data) {
        byte[] payload = new byte[data.length + 4];
        payload[0] = 49;
        payload[1] = (byte) (app.toInt() << 4 | data.length & 0x0F);
        payload[2] = (byte) (data.length >>> 4);
        System.arraycopy(data, 0, payload, 3, data.length);
        payload[payload.length - 1] = QfvCommTools.calculateC1Checksum(payload, 0, payload.length - 2);
        return payload;
    }

    /**
     * Puts an MT payload in the MAP server's folder and pushes "get data" until the app has
     * fetched and acknowledged it (the server then deletes the file).
     */
    public static void putMt(byte[] payload) throws IOException {
        File file = new File(MT_IN, System.nanoTime() + ".mt");
        Files.write(file.toPath(), payload);
        await("MT payload acknowledged", () -> {
            getDataNow();
            return !file.exists();
        });
    }

    /**
     * Waits for an MO packet of the application and the block type (of its first block) to reach
     * the MAP server; returns its payload.
     */
    public static byte[] awaitMo(QfvCommConstants.ApplicationId app, int blockType) {
        return awaitMo("MO block " + app + "/" + blockType, app, payload -> (payload[3] & 0x0F) == blockType);
    }

    /** Waits for an MO packet of the application that matches to reach the MAP server; returns its payload. */
    public static byte[] awaitMo(String what, QfvCommConstants.ApplicationId app, Predicate<byte[]> match) {
        byte[][] found = new byte[1][];
        await(what, () -> {
            for (File file : MO_OUT.listFiles((dir, name) -> name.matches("\\d+-mo-.*"))) {
                try {
                    byte[] payload = Files.readAllBytes(file.toPath());
                    if (payload.length > 3 && (payload[1] & 0xF0) >>> 4 == app.toInt() && match.test(payload)) {
                        found[0] = payload;
                        return true;
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return false;
        });
        return found[0];
    }

    /** Fires the alarms that the app scheduled for the receiver, as the system does once they are due. */
    public static void fireAlarms(Class<? extends BroadcastReceiver> receiver) {
        ShadowAlarmManager alarms = shadowOf(DTAApplication.getInstance().getSystemService(AlarmManager.class));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                fired++;
            }
        }
        assertNotEquals("alarms for " + receiver.getName(), 0, fired);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls the condition (running the main looper) until it holds, for at most 20 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Hands one application's MT data to the app as MAPIGetDataResponseProcessor stores a fetched
     * packet, without the communication loop: the modules listening for that application get it.
     */
    public static void storeMt(QfvCommConstants.ApplicationId app, byte[] data) {
        MobileTerminatedDataLayer.getInstance().saveMobileTerminated(
                Collections.singletonList(new MobileTerminated(app.toInt(), data, System.nanoTime())));
    }
}
