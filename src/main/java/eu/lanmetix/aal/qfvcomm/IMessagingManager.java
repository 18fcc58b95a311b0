package eu.lanmetix.aal.qfvcomm;

import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtBlock;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Interface for high level messaging management.
 */
public interface IMessagingManager {

    /**
     * Parses the application data into MT blocks.
     *
     * @param pData application data value from an MT message
     * @return list of blocks or null if it is not possible to extract MT blocks
     */
    List<IMtBlock> parseApplicationData(byte[] pData);

    /**
     * Creates a new message status block to be included in an MO message.
     *
     * @param pMessageId Message id to include in the block
     * @param pText      Text to include in the block
     * @param pSolicited Unsolicited message or not
     * @return Messaging message status block
     */
    IMoBlock getNewMoMessagingMessageStatusBlock(long pMessageId, String pText, boolean pSolicited);

    /**
     * Creates a new text message to be included in an MO message.
     *
     * @param pMessageId Message id to include in the block
     * @param pText      Text to include in the block
     * @return Messaging text message block
     */
    IMoBlock getNewMoMessagingTextMessageBlock(long pMessageId, String pText) throws UnsupportedEncodingException;

    /**
     * Creates a new text message to be included in an MO message.
     *
     * @param pMessageId Message id to include in the block
     * @param pText      Text to include in the block
     * @param pLat       Location - Latitude
     * @param pLon       Location - Longitude
     * @return Messaging text message block
     */
    IMoBlock getNewMoMessagingTextMessageBlock(long pMessageId, String pText, double pLat, double pLon) throws UnsupportedEncodingException;

}
