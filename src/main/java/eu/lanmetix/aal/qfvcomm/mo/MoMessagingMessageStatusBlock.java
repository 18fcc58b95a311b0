/*
 * Encodes a 22-byte message status block for the messaging application. It holds a header byte
 * with block type 4 and version 1, the 16-byte guid, the low four bytes of the timestamp in
 * little-endian order, and a final flag byte. The constructor validates and converts the guid
 * once; getData builds the array on its first call and returns the same array afterwards.
 */
package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.aal.utils.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class MoMessagingMessageStatusBlock extends MoMessagingBaseBlock implements
		IMoBlock
{

	private final long mTimestamp;

	private final boolean mIsReadReceipt;

	private final byte[] mGuid;

	private byte[] mData;

	public MoMessagingMessageStatusBlock(long timestamp, String guid,
			boolean isReadReceipt)
	{
		if (timestamp <= 0)
		{
			throw new IllegalArgumentException("Timestamp must be > 0");
		}
		if (guid == null || guid.trim().isEmpty())
		{
			throw new IllegalArgumentException("Status must have a guid");
		}
		// The guid must pass the hex check and convert to exactly 16 bytes, because getData copies
		// a fixed 16 bytes into positions 1 to 16.
		if (!StringUtils.checkHexadecimal(guid))
		{
			throw new IllegalArgumentException("Guid must be a valid Hexadecimal string");
		}
		mGuid = StringUtils.toByteArray(guid);
		if (mGuid.length != 16)
		{
			throw new IllegalArgumentException("Guid must have the right size");
		}
		mTimestamp = timestamp;
		mIsReadReceipt = isReadReceipt;
		mData = null;
	}

	@Override
	public byte[] getData()
	{
		if (mData == null)
		{
			mData = new byte[22];
			mData[0] = QfvCommTools.setBlockType((byte) 0, 4);
			mData[0] = QfvCommTools.setBlockVersion(mData[0], 1);
			System.arraycopy(mGuid, 0, mData, 1, 16);
			byte[] timeStampBytes = ByteBuffer
					.allocate(Long.SIZE / Byte.SIZE)
					.order(ByteOrder.LITTLE_ENDIAN).putLong(mTimestamp)
					.array();
			mData[17] = timeStampBytes[0];
			mData[18] = timeStampBytes[1];
			mData[19] = timeStampBytes[2];
			mData[20] = timeStampBytes[3];
			// The flag is inverted: a read receipt writes 0, and anything else writes 1.
			mData[21] = !mIsReadReceipt ? (byte) 1 : 0;
		}
		return mData;
	}

}
