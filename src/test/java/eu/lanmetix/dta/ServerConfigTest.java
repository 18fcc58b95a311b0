package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.os.Process;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.dta.activities.LoadingActivity;
import eu.lanmetix.dta.database.DtaDatabase;
import eu.lanmetix.dta.database.FileSyncOperationDataLayer;
import eu.lanmetix.dta.database.daos.FileSyncOperationDao;
import eu.lanmetix.dta.notification.LocationNotificationManager;
import eu.lanmetix.dta.preference.GenericPreference;

/**
 * Configuration blocks from the MAP stand-in: a status request and a service setting are
 * answered, and a deactivation request is confirmed to the server and resets the app; then what
 * the reset leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    private static final QfvCommConstants.ApplicationId CONFIGURATION = QfvCommConstants.ApplicationId.CONFIGURATION;
    private static final int MACRO_STATUS_BLOCK = 5;
    private static final int DEACTIVATION_REQUEST_BLOCK = 8;
    private static final int STATUS_REQUEST_BLOCK = 11;
    private static final int SERVICE_SETTING_BLOCK = 12;

    @Before
    public void setUp() throws Exception {
        TestApp.standIns();
        shadowOf(DTAApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestApp.activate();
    }

    // the loop runs, and what the app sends at its start is through
    private static void startLoop() {
        TestApp.startCommunication();
        TestApp.awaitMo(CONFIGURATION, MACRO_STATUS_BLOCK);
        for (File file : TestApp.MO_OUT.listFiles()) {
            file.delete();
        }
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stopCommunication();
        // A reset closes the database, and then the app's process ends. The next test's app runs in
        // this one, where the file-sync data layer would keep the closed database: it gets the
        // open one that a new process has.
        Field dao = FileSyncOperationDataLayer.class.getDeclaredField("mDao");
        dao.setAccessible(true);
        dao.set(FileSyncOperationDataLayer.getInstance(),
                new FileSyncOperationDao(DtaDatabase.getDbHelper().getWritableDatabase()));
    }

    // An MT configuration block (version 4) of the type, with room for its fields (little-endian,
    // as ConfigManager reads them)
    private static ByteBuffer block(int type, int fieldBytes) {
        return ByteBuffer.allocate(1 + fieldBytes).order(ByteOrder.LITTLE_ENDIAN)
                .put(QfvCommTools.setBlockVersion(QfvCommTools.setBlockType((byte) 0, type), 4));
    }

    private static long seconds32(byte[] packet, int offset) {
        return ByteBuffer.wrap(packet, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }

    @Test
    public void statusRequestAndServiceSettingAreAnswered() throws Exception {
        startLoop();
        // cid 42 asks for the status of the macros (reference 2) ...
        Files.write(new File(TestApp.MT_IN, "status-request").toPath(), TestApp.mtPayload(CONFIGURATION,
                block(STATUS_REQUEST_BLOCK, 6).putInt(42).put((byte) 1).put((byte) 2).array()));
        // ... and the workflow service setting has assignments expire after 72 hours (options 0)
        long now = DateUtils.getSecondsFromLanmetixEpochToDate(new Date());
        TestApp.putMt(TestApp.mtPayload(CONFIGURATION, block(SERVICE_SETTING_BLOCK, 8).putInt((int) now)
                .putShort((short) (QfvCommConstants.ServiceSetting.WORKFLOW_SERVICE_SETTINGS.toInt() << 10 | 2))
                .put((byte) 0).put((byte) 72).array()));

        TestApp.awaitMo(CONFIGURATION, MACRO_STATUS_BLOCK);
        assertEquals(72, GenericPreference.getExpirationWorkflowHours());
        byte[] response = TestApp.awaitMo(CONFIGURATION, SERVICE_SETTING_BLOCK);
        // the response's time (after the block's type) counts seconds from 2002, as every MO time
        assertEquals(now, seconds32(response, 4), 60);
        assertEquals(72, response[3 + 8]);
    }

    @Test
    public void deactivationIsConfirmedAndTheAppIsNoLongerActivated() throws Exception {
        startLoop();
        TestApp.putMt(TestApp.mtPayload(CONFIGURATION, block(DEACTIVATION_REQUEST_BLOCK, 8)
                .putInt(77).putInt(42).array()));
        TestApp.await("the deactivation sent", () -> TestApp.MO_OUT.list((dir, name) -> name.endsWith("-deactivation.bin")).length == 1);
        File sent = TestApp.MO_OUT.listFiles((dir, name) -> name.endsWith("-deactivation.bin"))[0];
        // it carries the confirmation block (type 7): not an activation, of operation 77
        byte[] confirmation = Files.readAllBytes(sent.toPath());
        assertTrue(QfvCommTools.isBlockType(confirmation[3], 7));
        assertEquals(0, confirmation[4]);
        assertEquals(77, ByteBuffer.wrap(confirmation, 5, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());

        TestApp.await("the app reset and ended", () -> ShadowProcess.wasKilled(Process.myPid()));
        // started again, the app asks for an activation
        Robolectric.buildActivity(LoadingActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(DTAApplication.getInstance().getString(R.string.error_activation_no_key_present),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void resetWhileDeactivatingLeavesNoDataNorPositioning() {
        DTAApplication app = DTAApplication.getInstance();
        LocationManager location = app.getSystemService(LocationManager.class);
        assertEquals(1, shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertTrue(rows("mobile_originated") > 0);

        // as on a deactivation request, before the loop confirms it and resets the app
        GenericPreference.setAppDeactivating(true);
        app.resetApplicationStatus();

        assertEquals(0, rows("mobile_originated"));
        assertTrue(shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // positioning ends without the notice that it is off
        assertNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(LocationNotificationManager.NOTIFICATION_ID_LOCATION_DISABLED));
        assertFalse(GenericPreference.getAppActivated());
        assertFalse(GenericPreference.getAppDeactivating());
    }

    private static long rows(String table) {
        return DatabaseUtils.queryNumEntries(DtaDatabase.getDbHelper().getReadableDatabase(), table);
    }
}
