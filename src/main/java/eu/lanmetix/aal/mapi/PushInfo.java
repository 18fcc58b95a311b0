/*
 * Builds a push request that carries a registration id and renders it as one self-closing P
 * element. The Request constructor checks device, application and firmware before the id is
 * checked here. toXML writes those three shared attributes, then one more attribute whose name
 * depends on the push type.
 */
package eu.lanmetix.aal.mapi;

class PushInfo extends Request implements IPushInfo {
	public enum PushNotificationType {GCM, PUSHY, FIREBASE};

	private final String mRegistrationId;
	private final PushNotificationType mType;
	@Override
	public String getRegistrationId() {return mRegistrationId;}
	
	public PushInfo(String pDevice, String pApplication, String pFirmware, String pRegistrationId, PushNotificationType pType) {
		super(pDevice, pApplication, pFirmware);
		// An id that is only whitespace counts as missing. An id that passes is stored with its
		// original spacing.
		if (pRegistrationId == null || pRegistrationId.trim().equals(""))
			throw new IllegalArgumentException("Registration Id not provided");
		
		mRegistrationId = pRegistrationId;
		mType = pType;
	}
	
	@Override
	public String toXML() {
		StringBuffer x = new StringBuffer(500);
		final String LINE_SEPARATOR = ""; 
		x.append(LINE_SEPARATOR);
		x.append("<");
		x.append("P");
		x.append(" ");
		
		super.addBasicXMLAttributes(x);
		
		x.append(" ");
		
		// attribute name depends on the push service
		switch(mType) {
		case GCM:
			x.append("G");
			break;
		case PUSHY:
			x.append("P");
			break;
		case FIREBASE:
			x.append("FT");
			break;
		default:
			break;
		}
		
		// For example, FIREBASE with id abc appends FT="abc" after the F attribute.
		x.append("=\"");
		x.append(mRegistrationId);
		x.append("\"");
		
		x.append("/>");
		
		return x.toString();
	}
}
