package eu.lanmetix.aal.mapi;

/**
 * Response to an Activation request.
 *
 */
public interface IActivationResponse extends IResponse {

	/**
	 * Returns the session key.
	 *
	 * @return the session key
	 */
	public String getKey();

	/**
	 * Returns the session expiration.
	 *
	 * @return the expiration time
	 */
	public long getExpiration();

	/**
	 * Returns the error code.
	 *
	 * @return the error code
	 */
	public MAPIConstants.ActivationErrorCode getErrorCode();

}
