package eu.lanmetix.aal.mapi;

/**
 * Response to a CheckPlatform request.
 *
 */
public interface ICheckPlatformResponse extends IResponse {

	/**
	 * Returns the error description.
	 *
	 * @return the error description
	 */
	public String getErrorDescription();

}
