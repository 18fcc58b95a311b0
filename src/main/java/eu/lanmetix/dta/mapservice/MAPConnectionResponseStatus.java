/*
 * Integer status codes 0 to 3, with a method that maps a code to its constant's name.
 */
package eu.lanmetix.dta.mapservice;

public class MAPConnectionResponseStatus {
	public static final int OK = 0;
	public static final int COMM_ERROR = 1;
	public static final int SECURITY_ERROR = 2;
	public static final int INTERNAL_ERROR = 3;
	
	public static String statusToString(int status) {
		String result;
		switch (status) {
		case OK:
			result = "OK";
			break;
		case COMM_ERROR:
			result = "COMM_ERROR";
			break;
		case SECURITY_ERROR:
			result = "SECURITY_ERROR";
			break;
		// Any value other than 0, 1 or 2 maps here, including 3 itself and unknown codes such as
		// -1.
		default:
			result = "INTERNAL_ERROR";
		}
		return result;
	}
}
