package eu.lanmetix.aal.mapi;

/**
 * Activation request.
 *
 */
public interface IActivation extends IRequest {

	/**
	 * Returns the communication Id.
	 *
	 * @return the commId
	 */
	public String getCommId();

	/**
	 * Returns the host name.
	 *
	 * @return the host
	 */
	public String getHost();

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
	 * Returns the activation data.
	 *
	 * @return the data
	 */
	public String getData();

}
