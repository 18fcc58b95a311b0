package eu.lanmetix.aal.mapi;

/**
 * Deactivation request.
 *
 */
public interface IDeactivation extends IRequest {

	/**
	 * Returns the communication Id.
	 *
	 * @return the Id
	 */
	public String getCommId();

	/**
	 * Returns the Id of the message as received from the host.
	 *
	 * @return the Id
	 */
	public long getHostMessageId();

	/**
	 * Returns the company name.
	 *
	 * @return the company name
	 */
	public String getCompany();

	/**
	 * Returns the company Id.
	 *
	 * @return the company id
	 */
	public int getCID();

	/**
	 * Returns the deactivation data.
	 *
	 * @return the data
	 */
	public String getData();

}
