package eu.lanmetix.aal.mapi;

/**
 * Response to a PushInfo request.
 *
 */
public interface IPushInfoResponse extends IResponse {

	/**
	 * Returns the error description.
	 *
	 * @return the error description
	 */
	public String getErrorDescription();

}
