/*
 * Immutable holder that pairs an integer status code with a response string, both fixed at
 * construction.
 */
package eu.lanmetix.dta.mapservice;

public class MAPConnectionResponse {

	private final int mStatus;
	public int getStatus() {
		return mStatus;
	}
	
	private final String mResponse;
	public String getResponse() {
		return mResponse;
	}
	
	public MAPConnectionResponse(int status, String response) {

		this.mStatus = status;
		this.mResponse = response;
		
	}
	
}
