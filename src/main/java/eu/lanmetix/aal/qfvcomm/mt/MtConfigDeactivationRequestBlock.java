/*
 * Decodes a deactivation request. It first checks the header byte for block type 8 and version 4.
 * It then reads two 4-byte values, an operation id followed by a cid, into long fields that the
 * getters return.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import android.util.Log;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;

import java.nio.ByteBuffer;

class MtConfigDeactivationRequestBlock implements IMtConfigDeactivationRequestBlock {

	private static final String TAG = "MtConfigDeactivationRequestBlock";
	private long mOperationId;
	private long mCid;
	
	@Override
	public long getOperationId() {
		return mOperationId;
	}
	
	@Override
	public long getCid() {
		return mCid;
	}
	
	@Override
	public QfvCommConstants.ApplicationId getApplicationId() {
		return QfvCommConstants.ApplicationId.CONFIGURATION;
	}

	@Override
	public boolean parseData(ByteBuffer dataBlock) {		
		final byte headerByte = dataBlock.get();
		if (!QfvCommTools.isBlockType(headerByte, 8)) {
			Log.w(TAG, "Data to parse is not a Deactivation Request block");
			return false;
		}

		if (!QfvCommTools.isBlockVersion(headerByte, 4)) {
			Log.w(TAG, "Data to parse has a not supported version");
			return false;
		}

		// Only four bytes come from the buffer; the last four are fixed at zero so the eight-byte
		// helper receives a full array.
		final byte[] longBytes = new byte[]{
				dataBlock.get(),
				dataBlock.get(),
				dataBlock.get(),
				dataBlock.get(),
				(byte)0x00,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00
		};
		mOperationId = QfvCommTools.leByteArrayToLong(longBytes);
		// Reusing the array works because indexes 4 to 7 are still zero; only the first four are
		// overwritten with the cid bytes.
		longBytes[0] = dataBlock.get();
		longBytes[1] = dataBlock.get();
		longBytes[2] = dataBlock.get();
		longBytes[3] = dataBlock.get();
		mCid = QfvCommTools.leByteArrayToLong(longBytes);

		return true;
	}
	
}
