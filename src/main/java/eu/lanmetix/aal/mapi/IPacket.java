package eu.lanmetix.aal.mapi;

/**
 * Component of a response.
 *
 */
public interface IPacket {

	/**
	 * Returns the packet id.
	 *
	 * @return the packet id
	 */
	public long getId();

	/**
	 * Returns the company CID.
	 *
	 * @return the company CID
	 */
	public long getCID();

	/**
	 * Returns the packet priority.
	 *
	 * @return the packet priority
	 */
	public int getPriority();

	/**
	 * Returns the packet sequence number.
	 *
	 * @return the sequence number
	 */
	public int getSequence();

	/**
	 * Returns the body of the packet.
	 *
	 * @return the packet body
	 */
	public String getBody();

	/**
	 * Returns the XML representation of this packet.
	 *
	 * @return the String containing the XML representation
	 */
	public String toXML();

}
