package eu.lanmetix.aal.mapi;

/**
 * Deactivation request.
 *
 */
class Deactivation extends Request implements IDeactivation {

	@Override
	public String getCommId() {
		return mCommId;
	}

	@Override
	public long getHostMessageId() {
		return mHostMessageId;
	}

	@Override
	public String getCompany() {
		return mCompany;
	}

	@Override
	public int getCID() {
		return mCid;
	}

	@Override
	public String getData() {
		return mData;
	}

	/**
	 * Creates a new Deactivation instance.
	 *
	 * @param app the application name
	 * @param dev the device name
	 * @param fw the firmware version
	 * @param commId the communication id
	 * @param company the company name
	 * @param cid the company ID
	 * @param hostMessageId the host message id
	 * @param data the deactivation data
	 * @exception IllegalArgumentException the commId, the company or the data was null or blank
	 */
	public Deactivation(final String app, final String dev, final String fw, final String commId, final String company, final int cid, final long hostMessageId, final String data) {
		super(app, dev, fw);
		// Same blank rule as Activation: null or whitespace only is rejected. Neither cid nor
		// hostMessageId is checked, so zero or negative values pass.
		if (commId == null || commId.trim().equals(""))
			throw new IllegalArgumentException("CommId not provided");
		if (company == null || company.trim().equals(""))
			throw new IllegalArgumentException("Company not provided");
		if (data == null || data.trim().equals(""))
			throw new IllegalArgumentException("Data not provided");

		mCommId = commId;
		mCompany = company;
		mCid = cid;
		mData = data;
		mHostMessageId = hostMessageId;
	}

	@Override
	public String toXML() {
		final StringBuffer aSB = new StringBuffer(500);
		aSB.append("<").append(MAPIConstants.DEACTIVATION_TAG).append(" ");
		addBasicXMLAttributes(aSB);
		aSB.append(" ").append(MAPIConstants.DEACTIVATION_COMMID_ATT).append("=\"").append(mCommId).append("\"");
		// Only the company attribute is XML-encoded here.
		aSB.append(" ").append(MAPIConstants.DEACTIVATION_COMPANY_ATT).append("=\"").append(MAPITools.toXMLEncodedString(mCompany)).append("\"");
		aSB.append(" ").append(MAPIConstants.DEACTIVATION_CID_ATT).append("=\"").append(mCid).append("\"");
		// Written as a decimal long, e.g. 123456789012 gives M="123456789012".
		aSB.append(" ").append(MAPIConstants.DEACTIVATION_MESSAGE_ATT).append("=\"").append(mHostMessageId).append("\"");
		aSB.append(">");
		// The data is inserted as element content without encoding, so it must already be valid
		// XML text.
		aSB.append(mData);
		aSB.append("</").append(MAPIConstants.DEACTIVATION_TAG).append(">");
		return aSB.toString();
	}

	// Members

	private final String mCommId;
	private final String mCompany;
	private final int mCid;
	private final String mData;
	private final long mHostMessageId;

}
