package eu.lanmetix.aal.qfvcomm;

import eu.lanmetix.aal.datatypes.position.IRoute;
import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;

/**
 * Interface for high level position management.
 */
public interface IPositionManager {

    /**
     * Gets a new MO maximum position block.
     * <p>
     * Fields within this group are optional (but should be included if available).
     * In case any of the fields are not included or could not be delivered due to some reason then the associated field shall be filled with the
     * maximum allowed value/range.
     * In case of string type representation the field data shall be filled with '#' characters (ASCII 35/0x23).
     *
     * @param pDateTime         Date and time as seconds since January 01, 1980 unless the DGPS Offset Time field = 0x0080 in which
     *                          case time will show seconds elapsed since the last Unix Epoch
     * @param pLatitude         Latitude
     * @param pLongitude        Longitude
     * @param pSpeed            Speed
     * @param pCourse           Course
     * @param pAltitude         Above mean sea level height of the terminal. The height is not HAE (Height Above Ellipsoid)! This means that the
     *                          height is not relative the mathematical ellipsoid but relative the surface of the sea.
     * @param pError            Maximum error in meters
     * @return MO block containing maximum position
     */
    IMoBlock getNewMoPositionMaximumPositionBlock(long pDateTime, double pLatitude, double pLongitude, int pSpeed, int pCourse, int pAltitude, int pError);

    /**
     * Parses routing container data
     *
     * @param pData routing container data
     * @return route instance
     */
    IRoute parseRouteContainer(byte[] pData) throws ProtocolParseException;
}
