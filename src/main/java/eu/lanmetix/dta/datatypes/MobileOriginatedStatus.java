/*
 * Integer status codes for mobile-originated records, held as constants.
 */
package eu.lanmetix.dta.datatypes;

public class MobileOriginatedStatus {
    
    
    public static final int NOT_SENT = 0;
    public static final int SENT = 1;
    public static final int RECEIVED = 2;
    public static final int ERROR = 418;
}
