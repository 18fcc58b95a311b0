/*
 * Holds a session reply's key and expiration, which are null and 0 until set; the result type is
 * always OK and the response type is always SESSION_RESPONSE.
 */
package eu.lanmetix.aal.mapi;

class SessionResponse implements ISessionResponse {
	private String mKey = null;
	@Override
	public String getKey() {return mKey;}

	private long mExpiration = 0;
	@Override
	public long getExpiration() {return mExpiration;}

	@Override
	public MAPIConstants.ResponseType getResponseType() {return MAPIConstants.ResponseType.SESSION_RESPONSE;}

	@Override
	public MAPIConstants.ResultType getResultType() {return MAPIConstants.ResultType.OK;}

	public void setKey(String pKey) {mKey = pKey;}
	public void setExpiration(long pExpiration) {mExpiration = pExpiration;}

	public SessionResponse() {}
}
