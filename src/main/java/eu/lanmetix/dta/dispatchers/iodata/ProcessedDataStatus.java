package eu.lanmetix.dta.dispatchers.iodata;

/**
 * Define statuses for data processing.
 * Ok: packet processed successfully, FAILED: something was wrong with the packet. IGNORED: not processed.
 */
public class ProcessedDataStatus {

    /**
     * Compared as plain ints, and IODataHandler also tests 0 and 1 directly, so the values must
     * stay fixed.
     */
    public final static int OK = 0;
    public final static int FAILED = 1;
    public final static int IGNORED = 2;
}
