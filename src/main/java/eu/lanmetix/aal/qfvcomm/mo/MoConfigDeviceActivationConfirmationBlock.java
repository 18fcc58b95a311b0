/*
 * Encodes a 9-byte device activation confirmation. It holds a header byte with block type 7 and
 * version 4, an activation flag, four bytes of the operation id, then one byte each for major,
 * minor and build. The bytes are built on the first getData call, and later calls return the same
 * array.
 */
package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.QfvCommTools;

class MoConfigDeviceActivationConfirmationBlock extends MoConfigBaseBlock implements
		IMoBlock
{

	private final boolean mIsActivation;

	private final long mOperationId;
	
	private final int mMajor;

	private final int mMinor;

	private final int mBuild;

	private byte[] mData;

	public MoConfigDeviceActivationConfirmationBlock(boolean isActivation,
			long operationId, int major, int minor, int build)
	{
		// Negative ids are rejected, while zero passes.
		if (operationId < 0)
		{
			throw new IllegalArgumentException("OperationId must be > 0");
		}
		if (major < 0)
		{
			throw new IllegalArgumentException("Major must be >= 0");
		}
		if (minor < 0)
		{
			throw new IllegalArgumentException("Minor must be >= 0");
		}
		if (build < 0)
		{
			throw new IllegalArgumentException("Build must be >= 0");
		}
		mIsActivation = isActivation;
		mOperationId = operationId;
		mMajor = major;
		mMinor = minor;
		mBuild = build;
		mData = null;
	}

	@Override
	public byte[] getData()
	{
		if (mData == null)
		{
			mData = new byte[9];
			mData[0] = QfvCommTools.setBlockType((byte) 0, 7);
			mData[0] = QfvCommTools.setBlockVersion(mData[0], 4);
			if (mIsActivation)
			{
				mData[1] = 1;
			}
			else
			{
				mData[1] = 0;
			}

			// Only the first four bytes of the converted id are written, so a value above 32 bits
			// keeps just those bytes.
			final byte[] idInBinary = QfvCommTools.longToLeByteArray(mOperationId);
			mData[2] = idInBinary[0];
			mData[3] = idInBinary[1];
			mData[4] = idInBinary[2];
			mData[5] = idInBinary[3];
			mData[6] = (byte) mMajor;
			mData[7] = (byte) mMinor;
			mData[8] = (byte) mBuild;
		}
		return mData;
	}

}
