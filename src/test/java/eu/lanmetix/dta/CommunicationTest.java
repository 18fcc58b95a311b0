package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.dta.providers.MessageContract;
import eu.lanmetix.dta.services.CommunicationService;
import eu.lanmetix.dta.services.MAPIComm;
import standin.MapServer;

/**
 * Behind the check, CommunicationService runs MAPIComm's loop against the MAP stand-in; then
 * the session and back-off rules the loop rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    private static final QfvCommConstants.ApplicationId CONFIGURATION = QfvCommConstants.ApplicationId.CONFIGURATION;
    private static final int VERSION_BLOCK = 8;
    private static final int CAPABILITIES_BLOCK = 14;
    private static final int MACRO_STATUS_BLOCK = 5;

    private MapServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestApp.standIns();
        TestApp.activate();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stopCommunication();
        mServer.setSessionSeconds(3600);
    }

    // An MT text message, in the layout the app's own MO text block has
    private static byte[] message(String text) throws Exception {
        return TestApp.mtPayload(QfvCommConstants.ApplicationId.MESSAGING, QfvProtocolManager.getMessagingManager()
                .getNewMoMessagingTextMessageBlock(1000, text).getData());
    }

    private static boolean messageStored(String text) {
        try (Cursor cursor = DTAApplication.getInstance().getContentResolver().query(
                MessageContract.MessageEntry.CONTENT_URI, null, "data = ?", new String[] {text}, null)) {
            return cursor.getCount() == 1;
        }
    }

    @Test
    public void loopSendsQueuedRowsAndFetchesMt() throws Exception {
        int sessions = mServer.sessionsOpened();
        TestApp.startCommunication();

        TestApp.awaitMo(CONFIGURATION, VERSION_BLOCK);
        TestApp.awaitMo(CONFIGURATION, CAPABILITIES_BLOCK);
        TestApp.awaitMo(CONFIGURATION, MACRO_STATUS_BLOCK);
        assertEquals(sessions + 1, mServer.sessionsOpened());

        TestApp.putMt(message("Load at gate 4"));
        TestApp.await("message stored", () -> messageStored("Load at gate 4"));
    }

    @Test
    public void aliveCheckRestartsADeadLoop() throws Exception {
        TestApp.startCommunication();
        TestApp.awaitMo(CONFIGURATION, VERSION_BLOCK);
        MAPIComm comm = ReflectionHelpers.getStaticField(CommunicationService.class, "sMAPIComm");
        comm.stop(); // its thread ends while the service stays

        // the 15-minute check that the service scheduled
        TestApp.fireAlarms(CommunicationService.CommThreadAliveReceiver.class);
        assertTrue(comm.isThreadRunning());
    }

    @Test
    public void mtBeyondOneGetDataIsFetchedWithoutPush() throws Exception {
        // the stand-in hands out 10 a GetData and says that it holds more
        for (int i = 0; i < 11; i++) {
            Files.write(new File(TestApp.MT_IN, "more-" + (10 + i)).toPath(), message("More " + i));
        }
        TestApp.startCommunication();
        TestApp.await("all MT payloads acknowledged", () -> TestApp.MT_IN.list().length == 0);
        TestApp.await("the last one stored", () -> messageStored("More 10"));
    }

    @Test
    public void notAuthorizedReplyOpensOneNewSession() throws Exception {
        TestApp.startCommunication();
        TestApp.awaitMo(CONFIGURATION, VERSION_BLOCK);
        int sessions = mServer.sessionsOpened();

        mServer.expireSessions();
        TestApp.putMt(message("After NA"));
        assertEquals(sessions + 1, mServer.sessionsOpened());
    }

    @Test
    public void expiredSessionKeyIsRenewed() throws Exception {
        // the client renews a key 30 s before its end: these keys are due at once, while the
        // server still takes them
        mServer.setSessionSeconds(30);
        TestApp.startCommunication();
        TestApp.awaitMo(CONFIGURATION, VERSION_BLOCK);
        int sessions = mServer.sessionsOpened();

        TestApp.putMt(message("Renewed"));
        assertTrue(mServer.sessionsOpened() > sessions);
    }

    @Test
    public void transportFailureSwitchesToCheckPlatformBackOff() throws Exception {
        TestApp.startCommunication();
        TestApp.awaitMo(CONFIGURATION, VERSION_BLOCK);

        mServer.stop();
        try {
            // the GetData fails, and so does the CheckPlatform that the loop turns to at once
            TestApp.await("a failed CheckPlatform", () -> {
                TestApp.getDataNow();
                return ShadowLog.getLogsForTag("MAPIComm").stream()
                        .anyMatch(item -> item.msg.startsWith("Check platform mapConnectionResponse no ok"));
            });
        } finally {
            mServer.start(TestApp.MT_IN, TestApp.MO_OUT);
        }
        // only a CheckPlatform let through by the back-off (each push wakes one of its waits)
        // brings back GetData
        int before = mServer.submitted().size();
        TestApp.putMt(message("Back"));
        List<String> after = mServer.submitted().subList(before, mServer.submitted().size());
        assertEquals("C", after.get(0));
        assertTrue(after.contains("G"));
    }
}
