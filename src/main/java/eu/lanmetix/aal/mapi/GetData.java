package eu.lanmetix.aal.mapi;

/**
 * Get Data request.
 *
 */
class GetData extends Request implements IGetData {

	/**
	 * Creates a new GetData instance.
	 *
	 * @param application the application name
	 * @param device the device name
	 * @param firmware the firmware version
	 */
	public GetData(final String application, final String device, final String firmware) {
		super(application, device, firmware);
	}

	@Override
	public String toXML() {
		final StringBuffer aSB = new StringBuffer(500);
		aSB.append("<").append(MAPIConstants.GET_DATA_TAG).append(" ");
		addBasicXMLAttributes(aSB);
		// Like CheckPlatform, only the basic attributes and a self-closing tag.
		aSB.append("/>");
		return aSB.toString();
	}

}
