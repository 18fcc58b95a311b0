/*
 * Decodes a macro-deletion request: after checking the header for type 6 and version 4, it reads
 * one byte as the macro id.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import android.util.Log;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;

import java.nio.ByteBuffer;

class MtMacroDeletionBlock implements IMtMacroDeletionBlock {

	private static final String TAG = "MtMacroDeletionBlock";
	private int mId;

	@Override
	public boolean isMoType() {
		// Ids from 0x80 upward count as MO, e.g. 0x85 is MO and 0x12 is not.
		return mId >= 0x0080;
	}
	
	@Override
	public int getMacroId() {
		return mId;
	}
	
	@Override
	public QfvCommConstants.ApplicationId getApplicationId() {
		return QfvCommConstants.ApplicationId.CONFIGURATION;
	}
	
	@Override
	public boolean parseData(ByteBuffer dataBlock) {
		final byte headerByte = dataBlock.get();
		if (!QfvCommTools.isBlockType(headerByte, 6)) {
			Log.w(TAG, "Data to parse is not a Macro Deletion block");
			return false;
		}

		if (!QfvCommTools.isBlockVersion(headerByte, 4)) {
			Log.w(TAG, "Data to parse has a not supported version");
			return false;
		}

		mId = QfvCommTools.unsignedByteToInt(dataBlock.get());
		
		return true;
	}
	
}
