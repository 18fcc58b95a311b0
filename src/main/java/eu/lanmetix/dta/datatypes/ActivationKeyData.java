/*
 * Serializable holder for the fields of an activation key: host, operation, customer, phone,
 * license, a TTL and an activation flag. Setters store values directly, except setPhone, which
 * ignores empty input and blanks numbers with a leading prefix. isValidActivation decides whether
 * the object can be used by testing every field except the TTL. Numeric identifiers start at -1
 * and strings at null, so an object whose setters were never called is never valid.
 */
package eu.lanmetix.dta.datatypes;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * The activation key data contains information about what the activation key
 * should activate.
 */

public class ActivationKeyData implements Serializable {
    private static final long SERIAL_VERSION_UID = 1;
    private String mHostId;
    /**
     * The -1 starting values mark operation, customer and license as unset; isValidActivation
     * rejects any value at or below zero, so it also rejects 0.
     */
    private long mOperationId = -1;
    private int mCustomerId = -1;
    private String mCustomerName;
    private String mPhone;
    private int mLicense = -1;
    private long mTtl = 0;
    private boolean mIsActivation;

    public String getHostId() {
        return mHostId;
    }

    public long getOperationId() {
        return mOperationId;
    }

    public int getCustomerId() {
        return mCustomerId;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public String getPhone() {
        return mPhone;
    }

    public int getLicense() {
        return mLicense;
    }

    public long getTTL() {
        return mTtl;
    }

    public boolean getIsActivation() {
        return mIsActivation;
    }

    public void setHostId(String hostId) {
        mHostId = hostId;
    }

    public void setOperationId(long operationId) {
        mOperationId = operationId;
    }

    public void setCustomerId(int customerId) {
        mCustomerId = customerId;
    }

    public void setCustomerName(String customerName) {
        mCustomerName = customerName;
    }

    public void setPhone(String phone) {
        // Null or empty input keeps whatever phone was stored before, which may still be null.
        if (TextUtils.isEmpty(phone)) {
            return;
        }

        // "+4512345" or "012345" becomes "", while "12345" is stored as given. The empty string is
        // not null, so it still passes the phone check in isValidActivation.
        if (phone.startsWith("+") || phone.startsWith("0")) {
            mPhone = "";
        } else {
            mPhone = phone;
        }
    }

    public void setLicense(int license) {
        mLicense = license;
    }

    public void setTTL(long ttl) {
        mTtl = ttl;
    }

    public void setIsActivation(boolean isActivation) {
        mIsActivation = isActivation;
    }

    /**
     * Check if this object contains a valid activation information
     * @return whether this object contains a valid activation information
     */
    public boolean isValidActivation() {
        // Checks run in order and return at the first failure. The TTL is never checked, and the
        // object is invalid unless mIsActivation is true.
        if(null == mHostId) return false;
        if(mOperationId <= 0) return false;
        if(mCustomerId <= 0) return false;
        if(null == mCustomerName) return false;
        if(null == mPhone) return false;
        if(mLicense <= 0) return false;
        return mIsActivation;
    }

    @Override
    public String toString() {
        return "ActivationKeyData[" +
                "mHostId='" + mHostId + '\'' +
                ", mOperationId=" + mOperationId +
                ", mCustomerId=" + mCustomerId +
                ", mCustomerName='" + mCustomerName + '\'' +
                ", mPhone='" + mPhone + '\'' +
                ", mLicense=" + mLicense +
                ", mTtl=" + mTtl +
                ", mIsActivation=" + mIsActivation +
                ']';
    }
}
