package eu.lanmetix.aal.mapi;

/**
 * Response to a Deactivation request.
 *
 */
class DeactivationResponse implements IDeactivationResponse {

	@Override
	public MAPIConstants.DeactivationErrorCode getErrorCode() {
		return mErrorCode;
	}

	@Override
	public MAPIConstants.ResultType getResultType() {
		return mResultType;
	}

	@Override
	public MAPIConstants.ResponseType getResponseType() {
		// Constant, so a parsed response can be dispatched on it.
		return MAPIConstants.ResponseType.DEACTIVATION_RESPONSE;
	}

	/**
	 * Initializes the session error code.
	 *
	 * @param errorCode the error code, or <code>NONE</code> if none
	 */
	public void setError(final MAPIConstants.DeactivationErrorCode errorCode) {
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
	 * Creates a new DeactivationResponse instance.
	 */
	public DeactivationResponse() {
	}

	// members

	private MAPIConstants.DeactivationErrorCode mErrorCode = null;
	/**
	 * Both stay null until set, so getErrorCode and getResultType may return null.
	 */
	private MAPIConstants.ResultType mResultType = null;

}
