package eu.lanmetix.dta.services;

/**
 * Possible result values of a data operation
 */
public class DataResult {

    public static final int DONE = 0;
    /**
     * ERROR_REPEAT asks for a retry; ERROR_NO_REPEAT means the operation must not be repeated.
     */
    public static final int ERROR_REPEAT = 1;
    public static final int ERROR_NO_REPEAT = 2;
}
