package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.QfvCommTools;

/**
 * The current mobile features supported MO Block of QFV Communication
 */
class MoConfigCurrentMobileFeaturesSupportedBlock extends MoConfigBaseBlock implements
		IMoBlock
{

	/**
	 * The protocol version implemented in this class
	 */
	public static final int PROTOCOL_VERSION = 4;

	/**
	 * The length of the block
	 */
	private static final int CURRENT_MOBILE_FEATURES_SUPPORTED_BLOCK_LENGTH = 7;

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
	private byte[] mData = null;

	/**
	 * Only negative parts are rejected. Upper bounds are not checked.
	 */
	public MoConfigCurrentMobileFeaturesSupportedBlock(final int major,
			final int minor, final int build)
	{
		if (major < 0)
			throw new IllegalArgumentException("Major must be >= 0");
		if (minor < 0)
			throw new IllegalArgumentException("Minor must be >= 0");
		if (build < 0)
			throw new IllegalArgumentException("Build must be >= 0");

		mMajor = major;
		mMinor = minor;
		mBuild = build;

	}

	@Override
	public byte[] getData()
	{
		// The data is built once on the first call. Later calls return the same array, so a caller
		// writing into it changes the block.
		if (mData == null)
		{
			mData = new byte[CURRENT_MOBILE_FEATURES_SUPPORTED_BLOCK_LENGTH];

			setTypeAndProtocol();
			setVersion();
			setFeatures();
		}
		return mData;
	}

	private void setTypeAndProtocol()
	{
		mData[0] = QfvCommTools.setBlockType((byte) 0, 14);
		mData[0] = QfvCommTools.setBlockVersion(mData[0], PROTOCOL_VERSION);
	}

	private void setVersion()
	{
		// Convert the version to the numerical value required by the protocol.
		// Due to the fact that it is a little- endian byte array over the wire.
		final byte[] versionInBinary = QfvCommTools.intToLeByteArray(
				mMajor * 10000 + mMinor * 100 + mBuild);

		// In the protocol, this is Byte 2 and 3 of the block data
		mData[1] = versionInBinary[0];
		// For example, 1.2.3 gives 10203. Only two bytes are kept, so values above 65535 wrap.
		mData[2] = versionInBinary[1];
	}

	private void setFeatures()
	{
		// Fixed feature flags
		mData[3] = 0;
		mData[4] = 0;
		// The flags are fixed and depend on no constructor argument.
		mData[5] = 2;
		mData[6] = 0;
	}

}
