/*
 * Decoded workflow macro data: job, message and trip ids, read-receipt flag, timestamp, macro id
 * and version, and raw field bytes.
 */
package eu.lanmetix.aal.qfvcomm.mt;

public interface IMtWorkflowMacroDataBlock extends IMtBlock {
	String getJobGuid();
	String getGuid();
	String getTripId();
	boolean getRequiresReadReceipt();
	long getTimestamp();
	int getMacroId();
	int getMacroVersion();
	byte[] getFields();
}
