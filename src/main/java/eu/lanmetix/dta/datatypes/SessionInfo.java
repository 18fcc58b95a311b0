/*
 * Mutable record of a session's id, integer process status and creation time, with named constants
 * for the status values.
 */
package eu.lanmetix.dta.datatypes;

public class SessionInfo {
    
    /**
     * OK, RETRY and FAIL use non-negative codes, while ERROR and UNKNOWN use negative ones.
     */
    public static final int PROCESS_STATUS_OK = 0;
    public static final int PROCESS_STATUS_RETRY = 1;
    public static final int PROCESS_STATUS_FAIL = 2;
    public static final int PROCESS_STATUS_ERROR = -2;
    public static final int PROCESS_STATUS_UNKNOWN = -1;
    
    private long mId;
    private int mStatus;
    private long mDateCreated;
    
    public SessionInfo(long id, int status, long dataCreated){
        mId = id;
        mStatus = status;
        mDateCreated = dataCreated;
    }
    
    /**
     * Stamps the creation time in whole seconds since the Unix epoch. The division truncates, so
     * 5999 ms gives 5.
     */
    public SessionInfo(long id, int status){
        mId = id;
        mStatus = status;
        mDateCreated = System.currentTimeMillis()/1000;
    }
    
    public long getId() {
        return mId;
    }
    
    public void setId(long id) {
        mId = id;
    }
    
    public int getStatus() {
        return mStatus;
    }
    
    public void setStatus(int status) {
        mStatus = status;
    }
    
    public long getDateCreated() {
        return mDateCreated;
    }
    
    public void setDateCreated(long dateCreated) {
        mDateCreated = dateCreated;
    }
    
    @Override
    public String toString() {
        return "SessionInfo{" + "mId=" + mId + ", mStatus=" + mStatus + ", mDateCreated=" +
                mDateCreated + '}';
    }
}
