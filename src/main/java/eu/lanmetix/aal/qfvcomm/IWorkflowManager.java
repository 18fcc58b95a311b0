package eu.lanmetix.aal.qfvcomm;

import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtBlock;

import java.util.List;
import java.util.UUID;

/**
 * Interface for high level workflow management.
 */
public interface IWorkflowManager {

    /**
     * Parses the application data into MT blocks.
     *
     * @param pData application data value from an MT message
     * @return list of blocks or null if it is not possible to extract MT blocks
     */
    List<IMtBlock> parseApplicationData(byte[] pData);

    /**
     * Creates a new message id block to be included in an MO message.
     *
     * @param pMessageId Message id to include in the block
     * @return Workflow message id block
     */
    IMoBlock getNewMoWorkflowMessageIdBlock(UUID pMessageId);

    /**
     * Creates a new message status block to be included in an MO message.
     *
     * @param pMessageId Message id to include in the block
     * @param pText      Text to include in the block
     * @param pSolicited Unsolicited message or not
     * @return Workflow message status block
     */
    IMoBlock getNewMoWorkflowMessageStatusBlock(long pMessageId, String pText, boolean pSolicited);

    /**
     * Creates a new macro reply block to be included in an MO message.
     *
     * @param pMessageId Message id to include in the block
     * @param pMacroId   Macro id to include in the block
     * @param pVersion   Macro version
     * @param pData      Data to include in the block
     * @param pText      Text to include in the block
     * @param pLat       Location - Latitude
     * @param pLon       Location - Longitude
     * @return Workflow macro data block
     */
    IMoBlock getNewMoWorkflowMacroDataBlock(long pMessageId, byte[] pData, int pMacroId, int pVersion, String pText, double pLat, double pLon);

    /**
     * Creates a new macro reply block to be included in an MO message.
     *
     * @param pMessageId Message id to include in the block
     * @param pMacroId   Macro id to include in the block
     * @param pVersion   Macro version
     * @param pData      Data to include in the block
     * @param pText      Text to include in the block
     * @return Workflow macro data block
     */
    IMoBlock getNewMoWorkflowMacroDataBlock(long pMessageId, byte[] pData, int pMacroId, int pVersion, String pText);

}
