package eu.lanmetix.aal.mapi;

/**
 * Response to an Activation request.
 *
 */
class ActivationResponse implements IActivationResponse {

	@Override
	public String getKey() {
		return mKey;
	}

	@Override
	public long getExpiration() {
		return mExpiration;
	}

	@Override
	public MAPIConstants.ActivationErrorCode getErrorCode() {
		return mErrorCode;
	}

	@Override
	public MAPIConstants.ResultType getResultType() {
		return mResultType;
	}

	@Override
	public MAPIConstants.ResponseType getResponseType() {
		// Constant whatever was set, so a parsed response can be identified without instanceof.
		return MAPIConstants.ResponseType.ACTIVATION_RESPONSE;
	}

	/**
	 * Initializes the session key.
	 *
	 * @param key the session key
	 */
	public void setKey(final String key) {
		mKey = key;
	}

	/**
	 * Initializes the session expiration.
	 *
	 * @param expiration the session expiration time
	 */
	public void setExpiration(final long expiration) {
		mExpiration = expiration;
	}

	/**
	 * Initializes the session error code.
	 *
	 * @param errorCode the error code, or <code>NONE</code> if none
	 */
	public void setError(final MAPIConstants.ActivationErrorCode errorCode) {
		mErrorCode = errorCode;
	}

	/**
	 * Initializes the session result type.
	 *
	 * @param resultType the result type
	 */
	public void setResultType(final MAPIConstants.ResultType resultType) {
		mResultType = resultType;
	}

	/**
	 * Creates a new ActivationResponse instance.
	 */
	public ActivationResponse() {
	}

	// members

	private String mKey;
	/**
	 * Until the setters run, expiration is 0 and the key, error code and result type are null, so
	 * getters may return these defaults.
	 */
	private long mExpiration = 0;
	private MAPIConstants.ActivationErrorCode mErrorCode = null;
	private MAPIConstants.ResultType mResultType = null;

}
