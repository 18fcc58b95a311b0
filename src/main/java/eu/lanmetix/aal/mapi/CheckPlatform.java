package eu.lanmetix.aal.mapi;

/**
 * Platform check request.
 *
 */
class CheckPlatform extends Request implements ICheckPlatform {

	/**
	 * Creates a new CheckPlatform instance.
	 *
	 * @param application the application name
	 * @param device the device name
	 * @param firmware the firmware version
	 */
	public CheckPlatform(final String application, final String device, final String firmware) {
		super(application, device, firmware);
	}

	@Override
	public String toXML() {
		final StringBuffer aSB = new StringBuffer(500);
		aSB.append("<").append(MAPIConstants.CHECK_PLATFORM_TAG).append(" ");
		addBasicXMLAttributes(aSB);
		// No attributes beyond the basic ones and no body, so the element closes itself, e.g. <C
		// .../>.
		aSB.append("/>");
		return aSB.toString();
	}

}
