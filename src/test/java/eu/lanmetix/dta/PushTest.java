package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.pushnotifications.PushNotificationConstants;
import eu.lanmetix.dta.pushnotifications.firebase.FirebaseListenerService;
import eu.lanmetix.dta.pushnotifications.pushy.PushyRegistrationIntentService;

/**
 * Without Play services the app registers with Pushy, the token reaches the MAP stand-in in a
 * PushInfo, and a push makes the loop fetch at once; Firebase messages do the same from the
 * configured sender only.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void tearDown() throws Exception {
        TestApp.stopCommunication();
    }

    @Test
    public void pushyTokenIsSentAndPushFetchesAtOnce() throws Exception {
        // JobIntentService keeps, per process, the JobScheduler of the app that first enqueued
        // work; this test's app is a new process
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        TestApp.standIns();
        TestApp.activate();
        assertTrue(TestApp.runPendingJob(PushyRegistrationIntentService.class));
        TestApp.startCommunication();

        TestApp.await("the token sent", () -> TestApp.MO_OUT.list((dir, name) -> name.endsWith("-push-token.txt")).length == 1);
        File sent = TestApp.MO_OUT.listFiles((dir, name) -> name.endsWith("-push-token.txt"))[0];
        assertEquals(GenericPreference.getPushNotificationRegistrationId(),
                new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8));
        // the first cycle is over: the next GetData is due in an hour
        TestApp.await("a cycle done", () -> ShadowLog.getLogsForTag("MAPIComm").stream()
                .anyMatch(item -> item.msg.equals("Finishing doCommunication cycle")));

        File mt = new File(TestApp.MT_IN, "push.mt");
        Files.write(mt.toPath(), TestApp.mtPayload(QfvCommConstants.ApplicationId.MESSAGING,
                QfvProtocolManager.getMessagingManager().getNewMoMessagingTextMessageBlock(1000, "Pushed").getData()));
        // Pushy delivers a push as this broadcast
        DTAApplication.getInstance().sendBroadcast(new Intent("pushy.me").setPackage(DTAApplication.getInstance().getPackageName()));
        TestApp.await("the MT fetched", () -> !mt.exists());
    }

    @Test
    public void firebaseMessageFromTheConfiguredSenderOnlyAsksForData() {
        TestApp.activate();
        AtomicInteger getData = new AtomicInteger();
        LocalBroadcastManager.getInstance(DTAApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getData.incrementAndGet();
            }
        }, new IntentFilter("eu.lanmetix.dta.intent.action.ACTION_PUSH_NOTIFICATION_GET_DATA"));
        FirebaseListenerService service = Robolectric.buildService(FirebaseListenerService.class).get();

        service.onMessageReceived(message("another-sender"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, getData.get());
        service.onMessageReceived(message(PushNotificationConstants.DEFAULT_FIREBASE_SENDER_ID));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, getData.get());
    }

    // a message as Firebase hands it over, with the extras of its intent
    private static RemoteMessage message(String from) {
        Bundle extras = new Bundle();
        extras.putString("from", from);
        return new RemoteMessage(extras);
    }
}
