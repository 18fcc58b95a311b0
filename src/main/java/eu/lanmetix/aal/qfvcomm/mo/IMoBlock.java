package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

/**
 * Interface for all Blocks in a QFV Response
 */
public interface IMoBlock
{

	/**
	 * Get the application ID for this block
	 */
	public QfvCommConstants.ApplicationId getApplicationId();

	/**
	 * Gives the data for the Block as a byte array. This can be transmitted
	 * directly
	 */
	public byte[] getData();

}
