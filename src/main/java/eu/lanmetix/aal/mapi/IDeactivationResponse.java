package eu.lanmetix.aal.mapi;

/**
 * Response to a Deactivation request.
 *
 */
public interface IDeactivationResponse extends IResponse {

	/**
	 * Returns the error code.
	 *
	 * @return the error code
	 */
	public MAPIConstants.DeactivationErrorCode getErrorCode();

}
