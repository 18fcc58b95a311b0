package eu.lanmetix.aal.qfvcomm;

import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * Each getter returns a new manager instance on every call.
 */
public class QfvProtocolManager {

    public static IConfigManager getConfigManager() {
        return new ConfigManager();
    }

    public static IMessagingManager getMessagingManager() {
        return new MessagingManager();
    }

    public static IPositionManager getPositionManager() {
        return new PositionManager();
    }

    public static IKpiManager getKpiManager() {
        return new KpiManager();
    }

    public static IWorkflowManager getWorkflowManager() {
        return new WorkflowManager();
    }

    /**
     * Will verify the MT message structure.
     *
     * @param pPayload Mobile Terminated payload
     * @return 0 OK<br>1 ERROR = Payload is NULL or bad size<br>2 ERROR = Bad payload checksum<br>3 ERROR = Not 49
     * Delimiter<br>
     */
    public static int validateMTStructure(byte[] pPayload) {
        // The checks run in order size, checksum, delimiter, so a corrupt payload reports 2 even
        // when its first byte is also wrong.
        if (pPayload == null || pPayload.length < 5) {
            return 1;
        }
        // The checksum covers the delimiter and every block byte, i.e. everything except the last
        // byte.
        byte checksum = QfvCommTools.calculateC1Checksum(pPayload, 0, pPayload.length - 2);
        if (checksum != pPayload[pPayload.length - 1]) {
            return 2;
        }
        if (pPayload[0] != 49) {
            return 3;
        }
        return 0;
    }

    /**
     * Parse an MT structure into separated byte[] for each block.
     *
     * @param pPayload Mobile Terminated payload
     * @return Null pointer = ERROR. IDataBlock list = content of each block inside pMTStructure
     */
    public static List<IDataBlock> parseMtStructure(byte[] pPayload) {
        List<IDataBlock> result = new ArrayList<IDataBlock>();
        // Index 0 is the delimiter, so blocks start at 1.
        int byteIndex = 1;
        //The -1 is to prevent reading the checksum byte
        try {
            while (byteIndex < pPayload.length - 1) {
                // The block header is 2 bytes. The application id is the high nibble of the first
                // byte. Length is (b0 & 0x0F) | (b1 << 4), 12 bits. For example 25 03 gives
                // application 2 with 53 data bytes.
                int applicationId = (pPayload[byteIndex] & 0xF0) >>> 4;
                byte lenghtMsb = (byte) ((pPayload[byteIndex + 1] >>> 4) & 0x0F);
                byte lengthLsb = (byte) ((pPayload[byteIndex] & 0x0F)
                        | pPayload[byteIndex + 1] << 4);
                int dataLenght = (lengthLsb & 0xFF) + (lenghtMsb << 8);
                byte[] data = new byte[dataLenght];
                System.arraycopy(pPayload, byteIndex + 2, data, 0, data.length);
                result.add(new DataBlock(QfvCommConstants.ApplicationId.fromInt(applicationId), data));
                byteIndex = byteIndex + dataLenght + 2;
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Assemble the MO structure from the blockList provided as parameter.
     *
     * @param pBlockList MoBlock list
     * @return Null pointer = ERROR. Otherwise output structure as a byte[]
     * @throws IllegalArgumentException
     */
    public static byte[] getMoStructure(List<IMoBlock> pBlockList) {
        // All blocks are merged behind one shared header, so they must share an application id.
        if (pBlockList == null || pBlockList.size() == 0) {
            throw new IllegalArgumentException("BlockList can not be null or empty");
        }
        byte[] result = null;
        int dataLength = 0;
        int applicationId = -1;
        for (IMoBlock moBlock : pBlockList) {
            if (applicationId != -1) {
                if (applicationId != moBlock.getApplicationId().toInt()) {
                    throw new IllegalArgumentException(
                            "BlockList can contain just elements for one application id");
                }
            } else {
                applicationId = moBlock.getApplicationId().toInt();
            }
            dataLength += moBlock.getData().length;
        }
        // When every block's data is empty, no structure is built and null is returned.
        if (dataLength > 0) {
            // Layout is delimiter 48, 2 header bytes, data, then checksum. One 3-byte block gives
            // 7 bytes.
            result = new byte[1 + 2 + dataLength + 1];
            result[0] = 48;
            result[1] = (byte) (pBlockList.get(0).getApplicationId().toInt() << 4);
            // The low nibble is zero after the shift, so the addition acts as an OR. This matches
            // the 12-bit length that parseMtStructure reads.
            result[1] += (dataLength & 0x0F);
            result[2] = (byte) (dataLength >>> 4);
            int targetIndex = 3;
            for (IMoBlock moBlock : pBlockList) {
                System.arraycopy(moBlock.getData(), 0, result, targetIndex, moBlock.getData().length);
                targetIndex += moBlock.getData().length;
            }

            result[result.length - 1] = QfvCommTools.calculateC1Checksum(result, 0, result.length - 2);
        }
        return result;
    }

    /**
     * Assemble the MO structure from the Block provided as parameter.
     *
     * @param pBlock MoBlock
     * @return Null pointer = ERROR. Otherwise output structure as a byte[]
     * @throws IllegalArgumentException
     */
    public static byte[] getMoStructure(IMoBlock pBlock) {
        if (pBlock == null) {
            throw new IllegalArgumentException("Block can not be null or empty");
        }
        List<IMoBlock> blocks = new ArrayList<IMoBlock>();
        blocks.add(pBlock);
        return getMoStructure(blocks);
    }
}
