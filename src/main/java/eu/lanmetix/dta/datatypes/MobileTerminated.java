/*
 * Mutable holder for a received payload: application id, raw bytes, a count of parsed segments, a
 * creation date and a packet id. Its setters return this, so calls can be chained. The creation
 * date can be read or written either as a Date or as epoch milliseconds.
 */
package eu.lanmetix.dta.datatypes;

import java.util.Arrays;
import java.util.Date;

public class MobileTerminated {
    
    private long mId;
    
    private int mApplicationId;
    
    private byte[] mData;
    
    private int mSegmentsParsed;
    
    private Date mDateCreated;
    
    private long mPacketId;
    
    
    /**
     * Id and segment count start at zero and the creation date at null. The data array is kept
     * without copying.
     */
    public MobileTerminated(int applicationId, byte[] data, long packetId){
        mApplicationId = applicationId;
        mData = data;
        mPacketId = packetId;
    }
    
    
    public MobileTerminated(){}
    
    public long getId() {
        return mId;
    }
    
    public MobileTerminated setId(long id) {
        mId = id;
        return this;
    }
    
    public int getApplicationId() {
        return mApplicationId;
    }
    
    public MobileTerminated setApplicationId(int applicationId) {
        mApplicationId = applicationId;
        return this;
    }
    
    public byte[] getData() {
        return mData;
    }
    
    public MobileTerminated setData(byte[] data) {
        mData = data;
        return this;
    }
    
    public int getSegmentsParsed() {
        return mSegmentsParsed;
    }
    
    public MobileTerminated setSegmentsParsed(int segmentsParsed) {
        mSegmentsParsed = segmentsParsed;
        return this;
    }
    
    public Date getDateCreated() {
        return mDateCreated;
    }
    
    /**
     * Returns 0 when no date is set, so a zero result cannot be told apart from a date at the
     * epoch itself.
     */
    public long getDateCreatedMillis() {
        if(mDateCreated != null){
            return mDateCreated.getTime();
        }
        return 0;
    }
    
    public MobileTerminated setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
        return this;
    }
    
    /**
     * Wraps epoch milliseconds in a new Date, the inverse of getDateCreatedMillis.
     */
    public MobileTerminated setDateCreated(long dateCreated) {
        mDateCreated = new Date(dateCreated);
        return this;
    }
    
    public long getPacketId() {
        return mPacketId;
    }
    
    public MobileTerminated setPacketId(long packetId) {
        mPacketId = packetId;
        return this;
    }
    
    @Override
    public String toString() {
        return "MobileTerminated{" + "mId=" + mId + ", mApplicationId=" + mApplicationId +
                ", mData=" + Arrays.toString(mData) + ", mSegmentsParsed=" + mSegmentsParsed +
                ", mDateCreated=" + mDateCreated + ", mPacketId=" + mPacketId + '}';
    }
}
