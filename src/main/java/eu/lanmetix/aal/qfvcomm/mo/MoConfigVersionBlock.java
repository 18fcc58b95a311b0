package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.QfvCommTools;

/**
 * The basic config MO Block of QFV Communication
 */
class MoConfigVersionBlock extends MoConfigBaseBlock implements IMoBlock
{

	/**
	 * At what time this was submitted, represented in minutes
	 */
	private final long mTimestampInMinutes;

	/**
	 * The major version number, must be greater than or equal to 0
	 */
	private final int mMajor;

	/**
	 * The minor version number, must be greater than or equal to 0
	 */
	private final int mMinor;

	/**
	 * The build version number, must be greater than or equal to 0
	 */
	private final int mBuild;

	/**
	 * Data array for the block, if null it hasn't been initialized yet
	 */
	private byte[] mData;

	/**
	 * currentTime is treated as seconds and divided down to whole minutes. For example, 3600 gives
	 * 60.
	 */
	public MoConfigVersionBlock(final long currentTime, final int major,
			final int minor, final int build)
	{
		if (major < 0)
			throw new IllegalArgumentException("Major must be >= 0");
		if (minor < 0)
			throw new IllegalArgumentException("Minor must be >= 0");
		if (build < 0)
			throw new IllegalArgumentException("Build must be >= 0");

		mTimestampInMinutes = currentTime / 60;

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
			mData = new byte[10];

			mData[0] = QfvCommTools.setBlockType((byte) 0, 8);
			// Block type 8 uses protocol version 5, while the other config blocks use 4.
			mData[0] = QfvCommTools.setBlockVersion(mData[0], 5);

			setSubmitDt();
			setDTASoftware();
			setInfo();
		}
		return mData;
	}

	private void setSubmitDt()
	{
		// Only the low three bytes of the minute count are sent, so counts of 2^24 and above wrap.
		final byte[] minutesInBinary = QfvCommTools.longToLeByteArray(mTimestampInMinutes);
		// in the protocol, this is Byte 2, 3 and 4 of the block data
		mData[1] = minutesInBinary[0];
		mData[2] = minutesInBinary[1];
		mData[3] = minutesInBinary[2];
	}

	/**
	 * This uses major and minor only, with no build. For example, 2.15 gives 215.
	 */
	private void setDTASoftware()
	{
		// Convert the major and minor to the numerical value required by the protocol.
		// Due to the fact that it is a little- endian byte array over the wire.
		final byte[] versionInBinary = QfvCommTools.intToLeByteArray(mMajor * 100 + mMinor);

		// In the protocol, this is Byte 5 and 6 of the block data
		mData[4] = versionInBinary[0];
		mData[5] = versionInBinary[1];
	}

	/**
	 * For example, 2.15.7 gives 21507. The 20-bit mask fits the three sent bytes, and byte 9 stays
	 * 0.
	 */
	private void setInfo()
	{
		// Convert the major, minor and build to the numerical value required by the protocol.
		// Due to the fact that it is a little- endian byte array over the wire.
		final byte[] versionInBinary = QfvCommTools.longToLeByteArray((long) (mMajor * 10000
				+ mMinor * 100 + mBuild) & 0x000FFFFF);

		// In the protocol, this is Byte 7, 8, and 9 of the block data
		mData[6] = versionInBinary[0];
		mData[7] = versionInBinary[1];
		mData[8] = versionInBinary[2];
		mData[9] = 0;
	}

}
