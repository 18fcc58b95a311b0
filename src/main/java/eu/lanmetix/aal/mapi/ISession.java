package eu.lanmetix.aal.mapi;

/**
 * Session request.
 *
 */
public interface ISession extends IRequest {

	/**
	 * Returns the communication Id.
	 *
	 * @return the commId
	 */
	public String getCommId();

}
