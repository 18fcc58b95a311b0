/*
 * Builds a session request that renders as one self-closing SS element, with the CommId value
 * written as the C attribute after the D, A and F attributes.
 */
package eu.lanmetix.aal.mapi;

class Session extends Request implements ISession {
	private final String mCommId;
	@Override
	public String getCommId() {return mCommId;}
	
	public Session(String pDevice, String pApplication, String pFirmware, String pCommId) {
		super(pDevice, pApplication, pFirmware);
		// This check runs only after Request has validated the other three values.
		if (pCommId == null || pCommId.trim().equals(""))
			throw new IllegalArgumentException("CommId not provided");

		mCommId = pCommId;
	}
	
	@Override
	public String toXML() {
		StringBuffer x = new StringBuffer(500);
		final String LINE_SEPARATOR = ""; 
		x.append(LINE_SEPARATOR);
		x.append("<");
		x.append("SS");
		x.append(" ");
		
		super.addBasicXMLAttributes(x);

		x.append(" ");
		x.append("C");
		x.append("=\"");
		x.append(mCommId);
		x.append("\"");
		
		x.append("/>");
		
		return x.toString();
	}
}
