/*
 * Holds the outcome of a push request: a result type and an error text, both null until their
 * setters are called, while the response type is always PUSH_INFO_RESPONSE.
 */
package eu.lanmetix.aal.mapi;

class PushInfoResponse implements IPushInfoResponse {
	private String mErrorDesc = null;
	@Override
	public String getErrorDescription() {return mErrorDesc;}

	private MAPIConstants.ResultType mResultType = null;
	@Override
	public MAPIConstants.ResultType getResultType() {return mResultType;}
	@Override
	public MAPIConstants.ResponseType getResponseType() {return MAPIConstants.ResponseType.PUSH_INFO_RESPONSE;}
	
	public void setErrorDescription(String pError) {mErrorDesc = pError;}
	public void setResultType(MAPIConstants.ResultType pType) {mResultType = pType;}

	public PushInfoResponse() {}
}
