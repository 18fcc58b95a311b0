/*
 * Decoded text message: priority, guid, read-receipt flag, timestamp and text.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

public interface IMtMessagingTextMessageBlock extends IMtBlock {
	QfvCommConstants.Priority getPriority();
	String getGuid();
	boolean getRequiresReadReceipt();
	long getTimestamp();
	String getText();
}
