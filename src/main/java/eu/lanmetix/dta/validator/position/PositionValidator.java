package eu.lanmetix.dta.validator.position;

import android.util.Log;

import eu.lanmetix.dta.datatypes.Position;
import eu.lanmetix.dta.modules.positioning.PositioningModule.PositioningType;

/**
 * Checks the values that PositioningModule takes from a location fix before they are stored and
 * sent in an MO maximum position block (MoPositionMaximumPositionBlock), so both need to stay
 * consistent with it.
 */
public class PositionValidator {

    private static final String TAG = "PositionValidator";

    /**
     * The block holds the height in two bytes
     */
    private static final int MAX_ALTITUDE = 32767; // meters

    /**
     * The block holds the doubled speed in 10 bits
     */
    private static final int MAX_SPEED = 511; // km/h

    private static final int FULL_CIRCLE = 360; // degrees

    /**
     * @param positioningType positioning API that delivered the fix
     * @param timeStamp       seconds since the Lanmetix epoch
     * @param lat             latitude in decimal degrees, negative for south
     * @param lon             longitude in decimal degrees, negative for west
     * @param alt             altitude in meters
     * @param speed           speed in km/h
     * @param course          course in whole degrees
     * @return the position, or null if the fix is not valid
     */
    public static Position getValidPosition(PositioningType positioningType, long timeStamp, double lat, double lon, int alt, int speed, int course) {
        // A bearing just under 360 degrees rounds up to 360, which is north again
        if (course == FULL_CIRCLE) {
            course = 0;
        }

        // The range checks are written so that NaN coordinates fail them. 0/0 is what a location
        // without coordinates holds.
        if (timeStamp <= 0
                || !(lat >= -90 && lat <= 90)
                || !(lon >= -180 && lon <= 180)
                || (lat == 0 && lon == 0)
                || alt < -MAX_ALTITUDE || alt > MAX_ALTITUDE
                || speed < 0 || speed > MAX_SPEED
                || course < 0 || course >= FULL_CIRCLE) {
            Log.w(TAG, "Invalid fix from " + positioningType + ": time=" + timeStamp + ", lat=" + lat + ", lon=" + lon
                    + ", alt=" + alt + ", speed=" + speed + ", course=" + course);
            return null;
        }

        return new Position(lat, lon, alt, speed, course);
    }
}
