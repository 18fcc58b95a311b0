package eu.lanmetix.aal.mapi;

/**
 * A basic request.
 *
 */
public interface IRequest {

	/**
	 * Returns the application name.
	 *
	 * @return the name
	 */
	public String getApplication();

	/**
	 * Returns the device name.
	 *
	 * @return the name
	 */
	public String getDevice();

	/**
	 * Returns the firmware version name.
	 *
	 * @return the name
	 */
	public String getFirmware();

	/**
	 * Returns the XML representation of this request.
	 *
	 * @return the String containing the XML representation
	 */
	public String toXML();

}
