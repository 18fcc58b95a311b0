/*
 * Encodes a service setting response block for workflow settings. On the first call, getData
 * builds a 9-byte array: a shared header from createMutualPart, followed by the workflow options
 * and hours. The header holds block type 12 and version 4, the low four bytes of the timestamp in
 * little-endian order, and the data length split over bytes 5 and 6 next to the setting type.
 */
package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.IServiceSetting;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.aal.qfvcomm.WorkflowServiceSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Block MO -> representing information about a service setting
 */
class MoConfigServiceSettingResponseBlock extends MoConfigBaseBlock implements
		IMoBlock
{
	private static final int DATA_LENGTH_WORKFLOW = 2;
	
	private final IServiceSetting mSetting;
	private byte[] mData;
	private final long mTimestamp;
	
	public MoConfigServiceSettingResponseBlock(IServiceSetting setting, long timestamp)
	{
		mSetting = setting;
		mTimestamp = timestamp;
	}

	@Override
	public byte[] getData()
	{
		if (mData == null)
		{
			if (mSetting.getType() == QfvCommConstants.ServiceSetting.WORKFLOW_SERVICE_SETTINGS)
			{
				createDataFromWorkflowSetting();
			}
		}
		return mData;
	}

	public void createDataFromWorkflowSetting()
	{
		mData = new byte[9];
		createMutualPart(QfvCommConstants.ServiceSetting.WORKFLOW_SERVICE_SETTINGS, DATA_LENGTH_WORKFLOW);
		// The cast requires a WorkflowServiceSetting whenever the setting reports the workflow
		// type.
		WorkflowServiceSetting setting = (WorkflowServiceSetting) mSetting;
		mData[7] = setting.getOptions();
		mData[8] = (byte) setting.getHours();
	}

	private void createMutualPart(QfvCommConstants.ServiceSetting type, int length)
	{
		mData[0] = QfvCommTools.setBlockType((byte) 0, 12);
		mData[0] = QfvCommTools.setBlockVersion(mData[0], 4);

		byte[] timeStampBytes = ByteBuffer.allocate(Long.SIZE / Byte.SIZE)
				.order(ByteOrder.LITTLE_ENDIAN)
				.putLong(mTimestamp)
				.array();
		mData[1] = timeStampBytes[0];
		mData[2] = timeStampBytes[1];
		mData[3] = timeStampBytes[2];
		mData[4] = timeStampBytes[3];
		// With the workflow length of 2, byte 5 is 2 and the length adds nothing to byte 6. Byte 6
		// therefore holds only the type shifted left by two.
		mData[5] = (byte) (length & 0xF);
		mData[6] = (byte) (type.toInt() << 2);
		mData[6] = (byte) ((length & 0x300) >> 8 | mData[6]);
	}

}
