/*
 * Base class for outgoing requests: it stores the device, application and firmware values that
 * each subclass sends. Subclasses call addBasicXMLAttributes from their own toXML, between the tag
 * name and their specific attributes.
 */
package eu.lanmetix.aal.mapi;

class Request implements IRequest {
	private final String mDevice;
	@Override
	public String getDevice() {return mDevice;}
	
	private final String mApplication;
	@Override
	public String getApplication() {return mApplication;}

	private final String mFirmware;
	@Override
	public String getFirmware() {return mFirmware;}
	
	public Request(final String pDevice, final String pApplication, final String pFirmware) {
		// Each value must be non-null and contain a non-whitespace character, otherwise the
		// constructor throws before any field is set.
		if (pDevice == null || pDevice.trim().equals(""))
			throw new IllegalArgumentException("Device not provided");
		if (pApplication == null || pApplication.trim().equals(""))
			throw new IllegalArgumentException("Application not provided");
		if (pFirmware == null || pFirmware.trim().equals(""))
			throw new IllegalArgumentException("Firmware not provided");
		
		mDevice = pDevice;
		mApplication = pApplication;
		mFirmware = pFirmware;
	}
	
	/**
	 * Writes D="…" A="…" F="…" with single spaces between the attributes but none at either end,
	 * so callers add the separators around it.
	 */
	protected void addBasicXMLAttributes(StringBuffer pStringBuffer) {
		if (pStringBuffer == null)
			throw new IllegalArgumentException("StringBuffer not provided");

		pStringBuffer.append("D");
		pStringBuffer.append("=\"");
		pStringBuffer.append(mDevice);
		pStringBuffer.append("\" ");

		pStringBuffer.append("A");
		pStringBuffer.append("=\"");
		pStringBuffer.append(mApplication);
		pStringBuffer.append("\" ");

		pStringBuffer.append("F");
		pStringBuffer.append("=\"");
		pStringBuffer.append(mFirmware);
		pStringBuffer.append("\"");
	}

	@Override
	public String toXML() {
		return null;
	}
}
