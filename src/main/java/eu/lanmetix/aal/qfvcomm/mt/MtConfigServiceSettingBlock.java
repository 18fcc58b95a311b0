/*
 * Decodes a service-setting block. It checks the header for type 12 and version 4, then reads a
 * 4-byte timestamp and a 16-bit word that packs a setting number and a data length. Only the
 * workflow setting is decoded into mSetting. For any other number the data bytes are skipped, and
 * getSetting returns null.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import android.util.Log;

import eu.lanmetix.aal.qfvcomm.IServiceSetting;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.aal.qfvcomm.WorkflowServiceSetting;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class MtConfigServiceSettingBlock implements IMtConfigServiceSettingBlock {

	private static final String TAG = "MtConfigServiceSettingBlock";
	private IServiceSetting mSetting;
	private long mTimestamp;
	
	@Override
	public QfvCommConstants.ApplicationId getApplicationId() {
		return QfvCommConstants.ApplicationId.CONFIGURATION;
	}

	@Override
	public IServiceSetting getSetting() {
		return mSetting;
	}

	@Override
	public long getTimeStamp() {
		return mTimestamp;
	}

	@Override
	public boolean parseData(ByteBuffer dataBlock) {
		final byte headerByte = dataBlock.get();
		if (!QfvCommTools.isBlockType(headerByte, 12)) {
			Log.w(TAG, "Data to parse is not a Service Setting block");
			return false;
		}

		if (!QfvCommTools.isBlockVersion(headerByte, 4)) {
			Log.w(TAG, "Data to parse has a not supported version");
			return false;
		}
		
		// Masking keeps the value unsigned, e.g. bytes FF FF FF FF give 4294967295 rather than -1;
		// byte order is the buffer's own.
		mTimestamp = dataBlock.getInt() & 0xFFFFFFFFL;

		final short serviceSettingLengthValue = dataBlock.getShort(); 
		// The top 6 bits hold the setting number and the low 10 bits the byte count, e.g. 0x0802
		// gives number 2 and count 2. Sign extension makes the number range -32 to 31.
		final int serviceSettingNr = serviceSettingLengthValue >> 10;
		final int dataBytesCount = serviceSettingLengthValue &0x03FF; //Bytecount of the data within Service Setting
		
		if (serviceSettingNr == QfvCommConstants.ServiceSetting.WORKFLOW_SERVICE_SETTINGS.toInt()) {
			parseWorkflowSetting(dataBlock, dataBytesCount);
		} else {
			// Jumping by the count leaves the buffer at the byte after this setting; the cast
			// binds position(int) to Buffer's method.
			final int newPosition = dataBlock.position() + dataBytesCount;
			((Buffer) dataBlock).position(newPosition);
		}
		

		return true;
	}

	private void parseWorkflowSetting(ByteBuffer dataBlock, int dataBytesCount) {
		// A zero-length workflow setting still yields an object, built with values 0 and -1.
		if (dataBytesCount == 0) mSetting = new WorkflowServiceSetting((byte)0x00, -1);
		else {
			// Only the first two data bytes are read, as the reuse-form and reuse-time values.
			byte reuseFormValue = dataBlock.get();
			byte reuseTimeValue = dataBlock.get();
			mSetting = new WorkflowServiceSetting(reuseFormValue, reuseTimeValue);
		}
		
	}
	
}
