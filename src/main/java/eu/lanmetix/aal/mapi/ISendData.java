package eu.lanmetix.aal.mapi;

import java.util.ArrayList;

/**
 * Send Data request.
 *
 */
public interface ISendData extends IRequest {

	/**
	 * Returns the packets.
	 *
	 * @return the packets
	 */
	public ArrayList<IPacket> getPackets();

	/**
	 * Adds a packet to this request.
	 *
	 * @param id the ID
	 * @param company the company CID
	 * @param priority the priority
	 * @param body the packet body
	 */
	public void addPacket(final long id, final long company, final int priority, final String body);

	/**
	 * Adds a data file to this request.
	 *
	 * @param id the ID
	 * @param company the company CID
	 * @param sequence the sequence number
	 * @param contentType the content type
	 * @param fileType the file type
	 * @param body the text of the file
	 */
	public void addFile(final long id, final long company, final int sequence, final MAPIConstants.ContentType contentType, final MAPIConstants.FileType fileType, final String body);

}
