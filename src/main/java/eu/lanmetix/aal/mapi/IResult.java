package eu.lanmetix.aal.mapi;

/**
 * Result of getting or processing a {@link IPacket} on the platform.
 *
 */
public interface IResult {

	/**
	 * Returns the packet id.
	 *
	 * @return the packet id
	 */
	public long getId();

	/**
	 * Returns the result type.
	 *
	 * @return the result type
	 */
	public MAPIConstants.ResultType getType();

	/**
	 * Returns the error description.
	 *
	 * @return the error information
	 */
	public String getError();

	/**
	 * Returns the XML representation of this result.
	 *
	 * @return the String containing the XML representation
	 */
	public String toXML();

}
