/*
 * Mutable holder for a mobile-originated record: application id, linked id, company id, raw
 * payload bytes, an integer status and created and modified dates. It has no logic beyond its
 * accessors and toString.
 */
package eu.lanmetix.dta.datatypes;

import java.util.Arrays;
import java.util.Date;

public class MobileOriginated {
    
    private long mId;
    
    private int mApplicationId;
    
    private long mLinkedId;
    
    private long mCompanyId;
    
    private byte[] mData;
    
    private int mStatus;
    
    private Date mDateCreated;
    
    private Date mDateModified;
    
    /**
     * The third argument is widened from int to long and stored as the linked id. The data array
     * is kept as given, without copying. Id, company id and status stay at zero, and both dates
     * stay null.
     */
    public MobileOriginated(int applicationId, byte[] data, int mtId) {
        mApplicationId = applicationId;
        mData = data;
        mLinkedId = mtId;
    }
    
    public MobileOriginated() {
    }
    
    public long getId() {
        return mId;
    }
    
    public void setId(long id) {
        mId = id;
    }
    
    public int getApplicationId() {
        return mApplicationId;
    }
    
    public void setApplicationId(int applicationId) {
        mApplicationId = applicationId;
    }
    
    public long getLinkedId() {
        return mLinkedId;
    }
    
    public void setLinkedId(long linkedId) {
        mLinkedId = linkedId;
    }
    
    public long getCompanyId() {
        return mCompanyId;
    }
    
    public void setCompanyId(long companyId) {
        mCompanyId = companyId;
    }
    
    /**
     * Returns the stored array itself, so any change made through it alters this object's payload.
     */
    public byte[] getData() {
        return mData;
    }
    
    public void setData(byte[] data) {
        mData = data;
    }
    
    public int getStatus() {
        return mStatus;
    }
    
    public void setStatus(int status) {
        mStatus = status;
    }
    
    public Date getDateCreated() {
        return mDateCreated;
    }
    
    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }
    
    public Date getDateModified() {
        return mDateModified;
    }
    
    public void setDateModified(Date dateModified) {
        mDateModified = dateModified;
    }
    
    @Override
    public String toString() {
        // Arrays.toString prints each byte as a signed number and prints null when no data is set.
        return "MobileOriginated{" + "mId=" + mId + ", mApplicationId=" + mApplicationId +
                ", mLinkedId=" + mLinkedId + ", mCompanyId=" + mCompanyId + ", mData=" +
                Arrays.toString(mData) + ", mStatus=" + mStatus + ", mDateCreated=" + mDateCreated +
                ", mDateModified=" + mDateModified + '}';
    }
    
    
}
