/*
 * Immutable position with latitude and longitude in decimal degrees, altitude, speed over ground
 * and course over ground. newPositionFromFvForMapsFormat builds one from a fixed-width
 * degrees-minutes-seconds string and leaves the other three values at zero.
 */
package eu.lanmetix.dta.datatypes;

public class Position {
    private final double mLatitude;
    private final double mLongitude;
    private final int mAltitude;
    private final int mSOG; // Speed over ground
    private final int mCOG; // Course over ground

    public Position(double latitude, double longitude, int altitude, int sog, int cog) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mSOG = sog;
        mCOG = cog;
    }

    /**
     * Needs at least 22 characters: latitude digits at indexes 0-9, a hemisphere letter at 10,
     * longitude digits at 11-20 and a letter at 21. Each half splits into fields of 3, 2, 2 and 3
     * digits, divided by 1, 60, 3600 and 360000. For example, 0453015250N0132000000E gives
     * latitude 45 + 0.5 + 0.004167 + 0.000694 = 45.504861 and longitude 13.333333.
     */
    public static Position newPositionFromFvForMapsFormat(String mapsAlignedPosition) {
        try {
            double lat_1 = Double.parseDouble(mapsAlignedPosition.substring(0, 3));
            double lat_2 = Double.parseDouble(mapsAlignedPosition.substring(3, 5));
            double lat_3 = Double.parseDouble(mapsAlignedPosition.substring(5, 7));
            double lat_4 = Double.parseDouble(mapsAlignedPosition.substring(7, 10));

            double lon_1 = Double.parseDouble(mapsAlignedPosition.substring(11, 14));
            double lon_2 = Double.parseDouble(mapsAlignedPosition.substring(14, 16));
            double lon_3 = Double.parseDouble(mapsAlignedPosition.substring(16, 18));
            double lon_4 = Double.parseDouble(mapsAlignedPosition.substring(18, 21));

            char northSouth = mapsAlignedPosition.charAt(10);
            // Only 'S' and 'W' flip the sign; any other letter counts as north or east.
            int north = northSouth == 'S' ? -1 : 1;
            double latitude = north * (lat_1 + (lat_2 / 60) + (lat_3 / 3600) + (lat_4 / 360000));

            char eastWest = mapsAlignedPosition.charAt(21);
            int east = eastWest == 'W' ? -1 : 1;
            double longitude = east * (lon_1 + (lon_2 / 60) + (lon_3 / 3600) + (lon_4 / 360000));

            return new Position(latitude, longitude, 0, 0, 0);
        } catch (Exception ex) {
            throw new RuntimeException(
                    "Error parsing Fleet Visor assignment position: " + mapsAlignedPosition, ex);
        }
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getAltitude() {
        return mAltitude;
    }

    public int getSOG() {
        return mSOG;
    }

    public int getCOG() {
        return mCOG;
    }
    
    @Override
    public String toString() {
        return "Position[" + 
            "mLatitude=" + mLatitude + 
            ", mLongitude=" + mLongitude + 
            ", mAltitude=" + mAltitude + 
            ", mSOG=" + mSOG + 
            ", mCOG=" + mCOG + "]";
    }
}
