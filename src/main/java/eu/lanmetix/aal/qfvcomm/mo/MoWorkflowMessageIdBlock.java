package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.aal.utils.UuidUtils;

import java.util.UUID;

/**
 * Basic Message id block, known as block type 5
 * See block structure description for details.
 * Always contains a guid for the message
 */
class MoWorkflowMessageIdBlock extends MoWorkflowBaseBlock implements IMoBlock {
    private final byte[] mGuid ;
    private byte[] mData;

    /**
     * Creates a message id block with the needed message guid
     * @param guid GUID for the message
     */
    public MoWorkflowMessageIdBlock(UUID guid) {
        if (guid == null) throw new IllegalArgumentException("MessageId must have a guid");
        // The length is checked after conversion because the 17-byte layout copies exactly 16 guid
        // bytes.
        this.mGuid = UuidUtils.fromUUIDtoGuidByteArray(guid);
        if (mGuid.length != 16) throw new IllegalArgumentException("Guid must have the right size");
        this.mData = null;
    }

    /**
     * Gets the block data ready to introduce in a QFVComm message
     * @return bock data bytes
     */
    @Override
    public byte[] getData() {
        if (mData == null) {
            // 17 bytes = type byte + 16 guid bytes; the array is built once and cached.
            mData = new byte[17];
            mData[0] = QfvCommTools.setBlockType( (byte) 0, 5);
            mData[0] = QfvCommTools.setBlockVersion( mData[0], 1);
            System.arraycopy(mGuid,0,mData,1,16);
        }
        return mData;
    }

}
