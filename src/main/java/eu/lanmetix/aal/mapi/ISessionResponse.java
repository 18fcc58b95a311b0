package eu.lanmetix.aal.mapi;

/**
 * Response to a Session request.
 *
 */
public interface ISessionResponse extends IResponse {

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

}
