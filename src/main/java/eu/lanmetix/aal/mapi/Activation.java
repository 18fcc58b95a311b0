package eu.lanmetix.aal.mapi;

/**
 * Activation request.
 *
 */
class Activation extends Request implements IActivation {

	@Override
	public String getCommId() {
		return mCommId;
	}

	@Override
	public String getHost() {
		return mHost;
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
	 * Creates a new Activation instance.
	 *
	 * @param app the application name
	 * @param dev the device name
	 * @param fw the firmware version
	 * @param commId the communication id
	 * @param host the host name
	 * @param company the company name
	 * @param cid the company ID
	 * @param data the activation data
	 * @exception IllegalArgumentException the commId, the host, the company or the data was null or blank
	 */
	public Activation(final String app, final String dev, final String fw, final String commId, final String host, final String company, final int cid, final String data) {
		super(app, dev, fw);
		// Blank means empty after trim, so a value made only of spaces is rejected just like null.
		// The cid is never checked, so zero or a negative value is accepted.
		if (commId == null || commId.trim().equals(""))
			throw new IllegalArgumentException("CommId not provided");
		if (host == null || host.trim().equals(""))
			throw new IllegalArgumentException("Host not provided");
		if (company == null || company.trim().equals(""))
			throw new IllegalArgumentException("Company not provided");
		if (data == null || data.trim().equals(""))
			throw new IllegalArgumentException("Data not provided");

		mCommId = commId;
		mHost = host;
		mCompany = company;
		mCid = cid;
		mData = data;
	}

	@Override
	public String toXML() {
		final StringBuffer aSB = new StringBuffer(500);
		aSB.append("<").append(MAPIConstants.ACTIVATION_TAG).append(" ");
		addBasicXMLAttributes(aSB);
		aSB.append(" ").append(MAPIConstants.ACTIVATION_COMMID_ATT).append("=\"").append(mCommId).append("\"");
		// Host and company go inside quoted attributes, so they are passed through
		// toXMLEncodedString first.
		aSB.append(" ").append(MAPIConstants.ACTIVATION_HOST_ATT).append("=\"").append(MAPITools.toXMLEncodedString(mHost)).append("\"");
		aSB.append(" ").append(MAPIConstants.ACTIVATION_COMPANY_ATT).append("=\"").append(MAPITools.toXMLEncodedString(mCompany)).append("\"");
		// The int is written in decimal, e.g. cid 42 becomes CI="42".
		aSB.append(" ").append(MAPIConstants.ACTIVATION_CID_ATT).append("=\"").append(mCid).append("\"");
		aSB.append(">");
		// The data is appended as element content without encoding, so it must already be valid
		// XML text.
		aSB.append(mData);
		aSB.append("</").append(MAPIConstants.ACTIVATION_TAG).append(">");
		return aSB.toString();
	}

	// Members

	private final String mCommId;
	private final String mHost;
	private final String mCompany;
	private final int mCid;
	private final String mData;

}
