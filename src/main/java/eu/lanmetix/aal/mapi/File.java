package eu.lanmetix.aal.mapi;

/**
 * Component of a packet.
 *
 */
class File implements IFile {

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public long getCID() {
		return mCID;
	}

	@Override
	public int getSequence() {
		return mSequence;
	}

	@Override
	public MAPIConstants.FileType getFileType() {
		return mFileType;
	}

	@Override
	public MAPIConstants.ContentType getContentType() {
		return mContentType;
	}

	@Override
	public String getBody() {
		return mBody;
	}

	/**
	 * Initializes the ID.
	 *
	 * @param id the ID
	 */
	public void setId(final long id) {
		mId = id;
	}

	/**
	 * Initializes the company CID.
	 *
	 * @param cid the CID
	 */
	public void setCompany(final long cid) {
		// Stores the numeric company CID, written as the C attribute.
		mCID = cid;
	}

	/**
	 * Initializes the packet sequence number.
	 *
	 * @param sequence the sequence number
	 */
	public void setSequence(final int sequence) {
		mSequence = sequence;
	}

	/**
	 * Initializes the file type.
	 *
	 * @param fileType the file type
	 */
	public void setFileType(final MAPIConstants.FileType fileType) {
		mFileType = fileType;
	}

	/**
	 * Initializes the content type.
	 *
	 * @param contentType the content type
	 */
	public void setContentType(final MAPIConstants.ContentType contentType) {
		mContentType = contentType;
	}

	/**
	 * Initializes the body, that is the text of the file.
	 *
	 * @param body the file body
	 */
	public void setBody(final String body) {
		mBody = body;
	}

	/**
	 * Returns the XML representation of this data file.
	 *
	 * @return the String containing the XML representation
	 */
	@Override
	public String toXML() {
		final StringBuffer aSB = new StringBuffer(1000);
		aSB.append("");
		aSB.append("<").append(MAPIConstants.FILE_TAG);
		aSB.append(" ").append(MAPIConstants.FILE_ID_ATT).append("=\"").append(mId).append("\"");
		aSB.append(" ").append(MAPIConstants.FILE_COMPANY_ATT).append("=\"").append(mCID).append("\"");
		aSB.append(" ").append(MAPIConstants.FILE_SEQUENCE_ATT).append("=\"").append(mSequence).append("\"");
		// toInt gives the wire code, so both the content type and the file type must be set before
		// this runs, or a NullPointerException is thrown. Example: PNG is written as FT="2".
		aSB.append(" ").append(MAPIConstants.FILE_CONTENT_TYPE_ATT).append("=\"").append(mContentType.toInt()).append("\"");
		aSB.append(" ").append(MAPIConstants.FILE_TYPE_ATT).append("=\"").append(mFileType.toInt()).append("\"");
		aSB.append(">");
		// The body is appended without encoding, so it must already be valid XML text. A null body
		// appends the text null.
		aSB.append(mBody);
		aSB.append("</").append(MAPIConstants.FILE_TAG).append(">");
		return aSB.toString();
	}

	// members

	private long mId;
	private long mCID;
	private int mSequence;
	private MAPIConstants.FileType mFileType;
	private MAPIConstants.ContentType mContentType;
	private String mBody;

}
