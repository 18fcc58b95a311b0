package eu.lanmetix.dta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.dta.activities.ExternalAlertActivity;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.database.MobileOriginatedDataLayer;
import eu.lanmetix.dta.modules.positioning.PositioningModule;
import eu.lanmetix.dta.notification.LocationNotificationManager;
import eu.lanmetix.dta.preference.GenericPreference;

/**
 * Behind the check, a GPS fix reaches the MAP stand-in as an MO position block; then the
 * rules PositioningModule sends by (interval, distance, Private mode) and the alert shown when
 * location is switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionsTest {

    private static final int MAXIMUM_POSITION_BLOCK = 1;

    private LocationManager mLocationManager;
    private long mGpsMinutes;

    @Before
    public void setUp() throws Exception {
        TestApp.standIns();
        shadowOf(DTAApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mLocationManager = DTAApplication.getInstance().getSystemService(LocationManager.class);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stopCommunication();
    }

    // a GPS fix, 10 min of the receiver's clock after the one before (the system drops fixes
    // faster than the app asked for); the app's intervals go by the wall clock
    private Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(mGpsMinutes += 10));
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(171);
        location.setSpeed(10);
        location.setBearing(90);
        return location;
    }

    // the system's GPS delivers a fix to the listeners the app registered
    private void gps(Location location) {
        shadowOf(mLocationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int positionsQueued() {
        return MobileOriginatedDataLayer.getInstance()
                .readAllMobileOriginatedForApplication(QfvCommConstants.ApplicationId.POSITIONS.toInt()).size();
    }

    @Test
    public void gpsFixReachesTheServerAsPositionBlock() throws Exception {
        TestApp.activate();
        TestApp.startCommunication();
        // the wake-up alarm that the app scheduled keeps the device awake until a fix comes
        TestApp.fireAlarms(PositioningModule.PositioningReceiver.class);
        PowerManager.WakeLock awake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(awake.isHeld());

        gps(fix(48.2, 16.37));
        assertFalse(awake.isHeld());
        byte[] packet = TestApp.awaitMo(QfvCommConstants.ApplicationId.POSITIONS, MAXIMUM_POSITION_BLOCK);
        // block data from byte 3: type, seconds32 time, latitude and longitude in 24 bits each
        assertArrayEquals(QfvCommTools.gpsTo24(48.2), Arrays.copyOfRange(packet, 8, 11));
        assertArrayEquals(QfvCommTools.gpsTo24(16.37), Arrays.copyOfRange(packet, 11, 14));
    }

    @Test
    public void fixesTooSoonOrTooNearAreNotSent() {
        TestApp.activate();
        // the task that stores and sends a fix runs at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PositioningModule positioning = DTAApplication.getInstance().getPositioningModule();

        gps(fix(48.2, 16.37));
        assertEquals(1, positionsQueued());
        // within the movement interval (10 min), even 1 km away: dropped, not even stored
        gps(fix(48.209, 16.37));
        assertEquals(1, positionsQueued());
        assertEquals(48.2, GenericPreference.getLastPosition().getLatitude(), 1e-5);

        // past the movement interval but within the static one: 30 m away is only stored ...
        positioning.setNewIntervals(0, 3600);
        gps(fix(48.20027, 16.37));
        assertEquals(1, positionsQueued());
        assertEquals(48.20027, GenericPreference.getLastPosition().getLatitude(), 1e-5);
        // ... 100 m from the last one sent is sent
        gps(fix(48.2009, 16.37));
        assertEquals(2, positionsQueued());
        // past the static interval, a fix is sent wherever it is
        positioning.setNewIntervals(0, 0);
        gps(fix(48.2009, 16.37));
        assertEquals(3, positionsQueued());
    }

    @Test
    public void privateModeStopsPositionsAndBusinessResumesThem() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainMobileActivity main = TestApp.openMain(MainMobileActivity.class).get();
        DTAApplication.getInstance().getPositioningModule().setNewIntervals(0, 0);

        main.findViewById(R.id.rbPrivate).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GenericPreference.getPositioningEnabled());
        gps(fix(48.2, 16.37));
        assertEquals(0, positionsQueued());

        main.findViewById(R.id.rbBusiness).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GenericPreference.getPositioningEnabled());
        gps(fix(48.2, 16.37));
        assertEquals(1, positionsQueued());
    }

    @Test
    public void locationSwitchedOffShowsTheAlert() throws Exception {
        MainMobileActivity main = TestApp.openMain(MainMobileActivity.class).get();
        main.findViewById(R.id.rbPrivate).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();

        // the user taps the notification that positioning is off
        Notification notification = shadowOf(DTAApplication.getInstance().getSystemService(NotificationManager.class))
                .getNotification(LocationNotificationManager.NOTIFICATION_ID_LOCATION_DISABLED);
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent alert = TestApp.nextStarted(ExternalAlertActivity.class);
        ExternalAlertActivity activity = Robolectric.buildActivity(ExternalAlertActivity.class, alert).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.location_services_disabled_gps), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
