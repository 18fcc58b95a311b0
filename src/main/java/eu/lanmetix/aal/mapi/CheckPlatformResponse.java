package eu.lanmetix.aal.mapi;

/**
 * Response to a CheckPlatform request.
 *
 */
class CheckPlatformResponse implements ICheckPlatformResponse {

	@Override
	public String getErrorDescription() {
		return mErrorDesc;
	}

	@Override
	public MAPIConstants.ResultType getResultType() {
		return mResultType;
	}

	@Override
	public MAPIConstants.ResponseType getResponseType() {
		// Constant, so the response kind is known after parsing.
		return MAPIConstants.ResponseType.CHECK_PLATFORM_RESPONSE;
	}

	/**
	 * Initializes the error description.
	 *
	 * @param errorDesc the error description
	 */
	public void setErrorDescription(final String errorDesc) {
		mErrorDesc = errorDesc;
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
	 * Creates a new CheckPlatformResponse instance.
	 */
	public CheckPlatformResponse() {
	}

	// members

	private String mErrorDesc = null;
	/**
	 * Both fields stay null until their setters run, so either getter may return null.
	 */
	private MAPIConstants.ResultType mResultType = null;

}
