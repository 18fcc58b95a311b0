/*
 * Decodes a prefilled macro definition. After checking the header for type 7 and version 4, it
 * reads six single bytes: MO id, MT id, version, MO version, MT version and entry count. Two fill
 * bytes per entry follow. The raw fill bytes back the array and hex getters and are also passed to
 * the config manager, which builds the prefill field list.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import android.util.Log;

import eu.lanmetix.aal.qfvcomm.IMacroPrefillField;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.aal.utils.StringUtils;

import java.nio.ByteBuffer;
import java.util.List;

class MtMacroPrefilledDefinitionBlock implements IMtMacroPrefilledDefinitionBlock{

	private static final String TAG = "MtMacroPrefilledDefinitionBlock";
	private int mMoId;
	private int mMtId;
	private int mVersion;
	private int mMoVersion;
	private int mMtVersion;
	private int mFieldCount;
	private byte[] mFieldFill;
	private List<IMacroPrefillField> mPrefillFields;

	@Override
	public int getMoId() {
		return mMoId;
	}

	@Override
	public int getMtId() {
		return mMtId;
	}

	@Override
	public int getVersion() {
		return mVersion;
	}


	@Override
	public int getMOVersion() {
		return mMoVersion;
	}

	@Override
	public int getMTVersion() {
		return mMtVersion;
	}

	@Override
	public int getFieldCount() {
		return mFieldCount;
	}

	@Override
	public byte[] getFieldFill() {
		// Returns the field array itself, so a caller's changes to it show up in later calls.
		return mFieldFill;
	}

	@Override
	public String getFieldFillHEX() {
		return StringUtils.toHexString(mFieldFill);
	}

	@Override
	public List<IMacroPrefillField> getMacroPrefilledFields() {
		return mPrefillFields;
	}

	@Override
	public QfvCommConstants.ApplicationId getApplicationId() {
		return QfvCommConstants.ApplicationId.CONFIGURATION;
	}

	@Override
	public boolean parseData(ByteBuffer dataBlock) {

		final byte headerByte = dataBlock.get();
		if (!QfvCommTools.isBlockType(headerByte, 7)) {
			Log.w(TAG, "Data to parse is not a Macro Prefilled Definition block");
			return false;
		}

		if (!QfvCommTools.isBlockVersion(headerByte, 4)) {
			Log.w(TAG, "Data to parse has a not supported version");
			return false;
		}

		try {
			mMoId = QfvCommTools.unsignedByteToInt(dataBlock.get());
			mMtId = QfvCommTools.unsignedByteToInt(dataBlock.get());
			mVersion = QfvCommTools.unsignedByteToInt(dataBlock.get());
			mMoVersion = QfvCommTools.unsignedByteToInt(dataBlock.get());
			mMtVersion = QfvCommTools.unsignedByteToInt(dataBlock.get());
			mFieldCount = QfvCommTools.unsignedByteToInt(dataBlock.get());
			// Each entry takes two bytes, e.g. a count of 3 reads 6 bytes, and a count of 0 gives
			// an empty array.
			mFieldFill = new byte[mFieldCount * 2];
			dataBlock.get(mFieldFill);
			mPrefillFields = QfvProtocolManager.getConfigManager().parsePrefillFieldsDefinition(mFieldFill);

		} catch (Exception e) {
			// Any failure, including a short buffer, is logged and reported as false;
			// String.valueOf prints "null" when the exception has no message.
			Log.e(TAG, String.valueOf(e.getMessage()));
			return false;
		}
		return true;
	}
}
