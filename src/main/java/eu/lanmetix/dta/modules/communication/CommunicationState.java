package eu.lanmetix.dta.modules.communication;

import java.util.Date;

public class CommunicationState {
	
	// Date (in the future) for retry sending server the Registration ID
	private Date mSendRegistrationIdRetryDate;
	public Date getSendRegistrationIdRetryDate() {
		return mSendRegistrationIdRetryDate;
	}
	public void setSendRegistrationIdRetryDate(long numberOfMilliseconds) { 
		// 0 clears the retry date, otherwise it is set that many milliseconds from now
		if (numberOfMilliseconds == 0) {
			mSendRegistrationIdRetryDate = null;
		} else {
			mSendRegistrationIdRetryDate = new Date();
			mSendRegistrationIdRetryDate.setTime(
				mSendRegistrationIdRetryDate.getTime() + numberOfMilliseconds);
		}
	}

	// Date when last data was sent successfully
	private Date mLastSendDataDate;
	public Date getLastSendDataDate() {
		if (mLastSendDataDate != null) {
			if (mLastSendDataDate.getTime() > new Date().getTime()) {
				return null;  // clock has been set in the past
			} else {
				return mLastSendDataDate;
			}
		} else {
			return null;
		}
	}
	public void setLastSendDataDate(Date lastSendDataDate) {
		mLastSendDataDate = lastSendDataDate;
	}

	// Date when last data was get successfully
	private Date mLastGetDataDate;
	public Date getLastGetDataDate() {
		if (mLastGetDataDate != null) {
			if (mLastGetDataDate.getTime() > new Date().getTime()) {
				return null;  // clock has been set in the past
			} else {
				return mLastGetDataDate;
			}
		} else {
			return null;
		}
	}
	public void setLastGetDataDate(Date lastGetDataDate) {
		mLastGetDataDate = lastGetDataDate;
	}

	public CommunicationState() { }
	
	public CommunicationState copy() {
		
		CommunicationState communicationState = new CommunicationState();
		if (mLastSendDataDate != null) {
		    communicationState.mLastSendDataDate = new Date(mLastSendDataDate.getTime());
		}
	    if (mLastGetDataDate != null) {
		    communicationState.mLastGetDataDate = new Date(mLastGetDataDate.getTime());
	    }
	    if (mSendRegistrationIdRetryDate != null) {
		    communicationState.mSendRegistrationIdRetryDate =
		    	new Date(mSendRegistrationIdRetryDate.getTime());
	    }
	    return communicationState;
	    
	};
	
}
