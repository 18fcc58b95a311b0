/*
 * Decodes a macro field definition in a fixed order. It checks the header for type 5 and version
 * 4, then reads the macro id, version and application id. Next come a run of
 * application-definition bytes behind a one-byte count and a run of field-definition bytes behind
 * a two-byte count. Both raw runs are kept for the hex getters. The field run is also passed to
 * the config manager, which builds the parsed field list.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import android.util.Log;

import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.aal.utils.StringUtils;

import java.nio.ByteBuffer;
import java.util.List;

class MtMacroFieldDefinitionBlock implements IMtMacroFieldDefinitionBlock {

	private static final String TAG = "MtMacroFieldDefinitionBlock";
	private int mMacroId;
	private int mVersion;
	private byte[] mAppDefinitionBytes;
	private byte[] mFieldDefinitionBytes;
	private List<IMacroFieldDefinition> mFieldDefinitions;
	private QfvCommConstants.ApplicationId mApp;


	@Override
	public boolean isMoType() {
		// Ids of 0x80 and above are MO type.
		return mMacroId>=0x80;
	}

	@Override
	public int getMacroId() {
		return mMacroId;
	}

	@Override
	public int getVersion() {
		return mVersion;
	}

	@Override
	public QfvCommConstants.ApplicationId getApplicationIdWhichUsesThisMacro() {
		return mApp;
	}

	@Override
	public List<IMacroFieldDefinition> getFieldDefinitions() {
		return mFieldDefinitions;
	}

	@Override
	public String getFieldHEX() {
		return StringUtils.toHexString(mFieldDefinitionBytes);
	}

	@Override
	public String getAppDefHEX() {
		return StringUtils.toHexString(mAppDefinitionBytes);
	}

	@Override
	public QfvCommConstants.ApplicationId getApplicationId() {
		return QfvCommConstants.ApplicationId.CONFIGURATION;
	}

	@Override
	public boolean parseData(ByteBuffer dataBlock) {

		final byte headerByte = dataBlock.get();
		if (!QfvCommTools.isBlockType(headerByte, 5)) {
			Log.w(TAG, "Data to parse is not a Macro Field Definition block");
			return false;
		}

		if (!QfvCommTools.isBlockVersion(headerByte, 4)) {
			Log.w(TAG, "Data to parse has a not supported version");
			return false;
		}

		try {
			mMacroId = QfvCommTools.unsignedByteToInt(dataBlock.get());
			mVersion = QfvCommTools.unsignedByteToInt(dataBlock.get());

			final int appId = QfvCommTools.unsignedByteToInt(dataBlock.get());
			mApp = QfvCommConstants.ApplicationId.fromInt(appId);

			final int appDefCount = QfvCommTools.unsignedByteToInt(dataBlock.get());
			// The count sizes the array exactly, so the bulk get fills it completely or throws
			// when fewer bytes remain.
			mAppDefinitionBytes = new byte[appDefCount];
			dataBlock.get(mAppDefinitionBytes);

			// Two length bytes padded with two zero bytes let the four-byte helper produce a
			// 16-bit count.
			final byte dataCountBytes[] = {dataBlock.get(), dataBlock.get(), (byte)0x00, (byte)0x00};
			final int fieldDefCount = QfvCommTools.leByteArrayToInt(dataCountBytes);
			mFieldDefinitionBytes = new byte[fieldDefCount];
			dataBlock.get(mFieldDefinitionBytes);

			mFieldDefinitions = QfvProtocolManager.getConfigManager().parseMacroFieldsDefinition(mFieldDefinitionBytes);

		} catch (ProtocolParseException e) {
			// On a protocol error the ids, version and raw byte runs stay set and only the parsed
			// list is cleared. Other exceptions, such as buffer underflow, are not caught here.
			mFieldDefinitions = null;
			return false;
		}
		return true;
	}
}
