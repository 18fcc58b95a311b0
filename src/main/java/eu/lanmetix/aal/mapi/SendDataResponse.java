/*
 * Holds the reply to a data upload: a completion flag, an overall result and error, per-item
 * results and a pending-MT flag, all filled through setters. The result type and error are exposed
 * only after the response is marked complete.
 */
package eu.lanmetix.aal.mapi;

import java.util.ArrayList;

class SendDataResponse implements ISendDataResponse {
	private boolean mIsComplete = false;
	@Override
	public boolean getIsComplete() {return mIsComplete;}

	private MAPIConstants.ResultType mResultType;
	@Override
	public MAPIConstants.ResultType getResultType() {if (mIsComplete) return mResultType; else return null;}

	private String mError = null;
	@Override
	public String getError() {if (mIsComplete) return mError; else return null;}
	
	private ArrayList<IResult> mResults = null;
	@Override
	public ArrayList<IResult> getResults() {return mResults;}
	
	private boolean mHasPendingMT = false;
	@Override
	public boolean getHasPendingMT() {return mHasPendingMT;}
	
	@Override
	public MAPIConstants.ResponseType getResponseType() {return MAPIConstants.ResponseType.SEND_DATA_RESPONSE;}
	
	public void setIsComplete(boolean pIsComplete) {mIsComplete = pIsComplete;}
	public void setResultType(MAPIConstants.ResultType pType) {mResultType = pType;} 
	public void setError(String pError) {mError = pError;} 
	public void setPendingMT(boolean pHasPendingMT) {mHasPendingMT = pHasPendingMT;}
	
	public SendDataResponse() {}
	
	/**
	 * The list is created on the first add, so getResults returns null until a result is added.
	 */
	public void addResult(IResult pResult) {
		if (mResults == null)
			mResults = new ArrayList<IResult>();
		mResults.add(pResult);
	}
}
