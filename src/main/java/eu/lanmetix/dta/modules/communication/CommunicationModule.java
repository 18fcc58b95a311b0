/*
 * Lazily creates one process-wide instance on the first getInstance call and attaches a new
 * CommunicationState to it. The state field is volatile, so a state swapped in through
 * setCommunicationState is seen by other threads that read it.
 */
package eu.lanmetix.dta.modules.communication;

import java.util.Date;

public class CommunicationModule {

	private static CommunicationModule mInstance;
	
	private volatile CommunicationState mCommunicationState;
	
	// Singleton
	public static synchronized CommunicationModule getInstance() {
		// The static method is synchronized, so concurrent first calls cannot create two
		// instances.
		if (mInstance == null) {
			mInstance = new CommunicationModule();
			CommunicationState communicationState = new CommunicationState();
			mInstance.setCommunicationState(communicationState);
		}
		return mInstance;
	}
	
	public CommunicationState getCommunicationState() {
		return mCommunicationState;
	}

	public void setCommunicationState(CommunicationState communicationState) {
		mCommunicationState = communicationState;
	}
	
	public void cleanSessionInfo(Date now) {
	}

}
