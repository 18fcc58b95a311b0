package eu.lanmetix.aal.mapi;

/**
 * PushInfo request.
 *
 */
public interface IPushInfo extends IRequest {

	/**
	 * Returns the registration id.
	 *
	 * @return the id
	 */
	public String getRegistrationId();

}
