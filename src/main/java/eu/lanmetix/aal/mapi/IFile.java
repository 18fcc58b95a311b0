package eu.lanmetix.aal.mapi;

/**
 * Component of a packet.
 *
 */
public interface IFile {

	/**
	 * Returns the file id.
	 *
	 * @return the file id
	 */
	public long getId();

	/**
	 * Returns the company CID.
	 *
	 * @return the company CID
	 */
	public long getCID();

	/**
	 * Returns the packet sequence number.
	 *
	 * @return the sequence number
	 */
	public int getSequence();

	/**
	 * Returns the file type.
	 *
	 * @return the file type
	 */
	public MAPIConstants.FileType getFileType();

	/**
	 * Returns the content type.
	 *
	 * @return the content type
	 */
	public MAPIConstants.ContentType getContentType();

	/**
	 * Returns the body, that is the text of the file.
	 *
	 * @return the file body
	 */
	public String getBody();

	/**
	 * Returns the XML representation of this file.
	 *
	 * @return the String containing the XML representation
	 */
	public String toXML();

}
