package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.aal.utils.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Basic Message status block, known as block type 4
 * See block structure description for details.
 *
 * Used to tell back to the sender if a message has
 * been properly received or read
 */
class MoWorkflowMessageStatusBlock extends MoWorkflowBaseBlock implements IMoBlock {
    private final byte[] mGuid;
    private final long mTimestamp;
    private final boolean mIsReadReceipt;
    private byte[] mData;

    /**
     * Create a state message
     * @param timestamp timestamp of the message in seconds from the Lanmetix epoch
     * @param guid message guid to respond to
     * @param isReadReceipt true if is a read receipt, false if is delivery receipt
     */
    public MoWorkflowMessageStatusBlock(long timestamp, String guid, boolean isReadReceipt) {
        if (timestamp <= 0) throw new IllegalArgumentException("Timestamp must be > 0");
        if (guid == null || guid.trim().isEmpty())
            throw new IllegalArgumentException("Status must have a guid");
        // The hex check runs before conversion, and the length check then requires 32 hex digits,
        // giving 16 bytes.
        if (!(StringUtils.checkHexadecimal(guid)))
            throw new IllegalArgumentException("Guid must be a valid Hexadecimal string");

        mGuid = StringUtils.toByteArray(guid) ;
        if (mGuid.length != 16) throw new IllegalArgumentException("Guid must have the right size");

        this.mTimestamp = timestamp;
        this.mIsReadReceipt = isReadReceipt;
        this.mData = null;
    }

    /**
     * Gets the block data ready to introduce in a QFVComm message
     * @return bock data bytes
     */
    @Override
    public byte[] getData() {
        if (mData == null) {
            // 22 bytes = type byte + 16 guid bytes + 4 timestamp bytes + receipt flag; the array
            // is built once and cached.
            mData = new byte[22];
            mData[0] = QfvCommTools.setBlockType( (byte) 0, 4);
            mData[0] = QfvCommTools.setBlockVersion( mData[0], 1);
            System.arraycopy(mGuid,0,mData,1,16);

            byte[] timestampBytes = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).putLong(mTimestamp).array();
            // Only the lowest four bytes of the little-endian seconds value are written.
            mData[17] = timestampBytes[0];
            mData[18] = timestampBytes[1];
            mData[19] = timestampBytes[2];
            mData[20] = timestampBytes[3];

            //1 for a delivery receipt, 0 for a read receipt
            mData[21] = this.mIsReadReceipt ? (byte) 0:  (byte) 1;
        }
        return mData;
    }
}
