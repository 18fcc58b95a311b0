package eu.lanmetix.dta.validator.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.TestApp;
import eu.lanmetix.dta.datatypes.Position;
import eu.lanmetix.dta.modules.positioning.PositioningModule;
import eu.lanmetix.dta.preference.GenericPreference;

/**
 * Fixes reach PositionValidator as the location APIs deliver them to PositioningModule; only a
 * valid one is stored as the last position (and sent).
 */
@RunWith(RobolectricTestRunner.class)
public class PositionValidatorTest {

    private static Location fix(double lat, double lon, double altitude, float metersPerSecond, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(altitude);
        location.setSpeed(metersPerSecond);
        location.setBearing(bearing);
        return location;
    }

    @Test
    public void onlyFixesTheMaximumPositionBlockCanCarryAreStored() {
        TestApp.activate();
        // the task that stores and sends a fix runs at once, so each fix is done before the next
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PositioningModule positioning = DTAApplication.getInstance().getPositioningModule();

        Location[] rejected = {
                fix(90.5, 16.37, 171, 10, 90),      // latitude beyond the pole
                fix(48.2, -180.5, 171, 10, 90),     // longitude beyond the date line
                fix(Double.NaN, 16.37, 171, 10, 90), // no coordinates
                fix(0, 0, 171, 10, 90),             // what a location without coordinates holds
                fix(48.2, 16.37, 32768, 10, 90),    // height beyond two bytes
                fix(48.2, 16.37, -32768, 10, 90),
                fix(48.2, 16.37, 171, 142.2f, 90),  // 512 km/h: the doubled speed needs 11 bits
                fix(48.2, 16.37, 171, -1, 90),      // a negative speed
        };
        for (Location location : rejected) {
            positioning.onLocationChanged(location);
            assertNull(location.toString(), GenericPreference.getLastPosition());
        }

        // 511 km/h, and a bearing that rounds to 360, which is north
        positioning.onLocationChanged(fix(48.2, 16.37, -32767, 141.9f, 359.6f));
        Position stored = GenericPreference.getLastPosition();
        assertEquals(48.2, stored.getLatitude(), 1e-5);
        assertEquals(16.37, stored.getLongitude(), 1e-5);
        assertEquals(-32767, stored.getAltitude());
        assertEquals(511, stored.getSOG());
        assertEquals(0, stored.getCOG());
    }
}
