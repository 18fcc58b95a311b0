/*
 * Contract for decoded blocks: the owning application, plus parsing from a byte buffer that
 * reports success.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

import java.nio.ByteBuffer;

public interface IMtBlock {

	QfvCommConstants.ApplicationId getApplicationId();

	boolean parseData(ByteBuffer dataBlock);

}
