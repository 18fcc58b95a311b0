package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.aal.utils.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Basic MacroData block, known as block type 1 and block type 2
 * See block structure description for details.
 * Always has a job guid (all zeros if none given), a timestamp,
 * a macro id and a macro version.
 * There is also a field block that could contain any arbitrary
 * set of bytes
 *
 * Optionally contains a GPS position
 */
class MoWorkflowMacroDataBlock extends MoWorkflowBaseBlock implements IMoBlock {
    private final long mTimestamp;
    private final double mLatitude;
    private final double mLongitude;
    private final int mMacroVersion;
    private final int mMacroId;
    private final boolean mIsGpsValid;
    private final byte[] mFields;


    private byte[] mJobGuid;

    private byte[] mData;


    /**
     * Creates a macro data block
     */
    public MoWorkflowMacroDataBlock(long timestamp, byte[] fields, int macroId, int macroVersion, String jobGuidHex, double latitude, double longitude, boolean isGpsValid) {
        if (timestamp <= 0) throw new IllegalArgumentException("Timestamp must be > 0");
        // The 1..255 range makes the later (byte) casts keep each value's full bit pattern.
        if (macroId <= 0 || macroId > 255)
            throw new IllegalArgumentException("Macro id should be between 1 and 255");
        if (macroVersion <= 0 || macroVersion > 255)
            throw new IllegalArgumentException("Macro version should be between 1 and 255");

        this.mTimestamp = timestamp;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mMacroVersion = macroVersion;
        this.mMacroId = macroId;
        this.mIsGpsValid = isGpsValid;
        // The array is kept as given and only read when getData first runs.
        this.mFields = fields;

        if (jobGuidHex == null || jobGuidHex.trim().isEmpty()) {
            mJobGuid = StringUtils.toByteArray("00000000000000000000000000000000");
        } else {
            mJobGuid = StringUtils.toByteArray(jobGuidHex);
        }
        // This check covers both the default and a caller-supplied guid.
        if (mJobGuid.length != 16)
            throw new IllegalArgumentException("JobGuid must have the right size");

        this.mData = null;
    }

    /**
     * Gets the length of fields safely
     *
     * @return 0 if fields null, else the length of fields
     */
    private int getFieldsLength() {
        return mFields != null ? mFields.length : 0;
    }

    /**
     * Gets the block data ready to introduce in a QFVComm message
     *
     * @return bock data bytes
     */
    @Override
    public byte[] getData() {
        // Built once and cached, so every call returns the same array instance.
        if (mData == null) {
            // 25 bytes = type byte + 16 guid bytes + 4 timestamp bytes + macro id + macro version
            // + 2 length bytes; GPS adds 6. For example, 3 field bytes with GPS make 34 bytes.
            int totalSize = (mIsGpsValid ? 31 : 25) + getFieldsLength();
            mData = new byte[totalSize];

            if (mIsGpsValid) {
                //Create block with type 2 (macro + position + data)
                mData[0] = QfvCommTools.setBlockType((byte) 0, 2);
            } else {
                //Create block with type 1 (macro + data)
                mData[0] = QfvCommTools.setBlockType((byte) 0, 1);
            }
            mData[0] = QfvCommTools.setBlockVersion(mData[0], 1);

            System.arraycopy(mJobGuid, 0, mData, 1, 16);

            byte[] timestampBytes = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).putLong(mTimestamp).array();
            // Only the lowest four bytes of the little-endian millisecond value are written.
            mData[17] = timestampBytes[0];
            mData[18] = timestampBytes[1];
            mData[19] = timestampBytes[2];
            mData[20] = timestampBytes[3];

            // The macro section starts right after the timestamp, or after the coordinates when
            // the fix is valid.
            int fieldStart = 21;
            if (mIsGpsValid) {
                byte[] latitudeBytes = QfvCommTools.gpsTo24(mLatitude);
                mData[21] = latitudeBytes[0];
                mData[22] = latitudeBytes[1];
                mData[23] = latitudeBytes[2];

                byte[] longitudeBytes = QfvCommTools.gpsTo24(mLongitude);
                mData[24] = longitudeBytes[0];
                mData[25] = longitudeBytes[1];
                mData[26] = longitudeBytes[2];

                fieldStart +=6;
            }

            mData[fieldStart] = (byte) mMacroId;
            mData[fieldStart +1] = (byte) mMacroVersion;
            if (getFieldsLength() > 0) {
                // Only two length bytes are written, ahead of the raw field bytes.
                byte[] fieldLengthBytes = QfvCommTools.intToLeByteArray(getFieldsLength());
                mData[fieldStart +2] = fieldLengthBytes[0];
                mData[fieldStart +3] = fieldLengthBytes[1];
                System.arraycopy(mFields, 0, mData, fieldStart +4, getFieldsLength());
            }
            else {
                // With null or empty fields the block ends with a zero length and no field bytes.
                mData[fieldStart +2] = 0;
                mData[fieldStart +3] = 0;
            }
        }
        return mData;
    }
}
