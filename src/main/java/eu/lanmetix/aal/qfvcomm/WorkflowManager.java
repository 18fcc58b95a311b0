/*
 * Builds MO workflow blocks by delegating to MoBlockFactory, and splits MT application data into
 * IMtBlock objects. Parsing walks one little-endian buffer, reading a header byte whose low nibble
 * is the block type and high nibble the version. Macro data blocks are handed to MtBlockFactory.
 * Message id, route and tripflow blocks of version 1 are skipped. Anything else ends parsing
 * early.
 */
package eu.lanmetix.aal.qfvcomm;

import android.util.Log;

import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;
import eu.lanmetix.aal.qfvcomm.mo.MoBlockFactory;
import eu.lanmetix.aal.qfvcomm.mt.IMtBlock;
import eu.lanmetix.aal.qfvcomm.mt.MtBlockFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class WorkflowManager implements IWorkflowManager {
    private final static String TAG = "WorkflowManager";

    @Override
    public IMoBlock getNewMoWorkflowMacroDataBlock(long messageIdentifier, final byte[] macroDefinitionBlock,
                                                   int version, int transactionIdentifier, String onFailureMessage) {
        // A zero position is passed with false, so no position is included; the overload below
        // passes its coordinates with true.
        return MoBlockFactory.createMoWorkflowMacroDataBlock(messageIdentifier, macroDefinitionBlock, version,
                transactionIdentifier, onFailureMessage, 0, 0, false);
    }

    @Override
    public IMoBlock getNewMoWorkflowMacroDataBlock(long messageIdentifier, final byte[] macroDefinitionBlock,
                                                   int version, int transactionIdentifier, String onFailureMessage, double latitude, double longitude) {
        return MoBlockFactory.createMoWorkflowMacroDataBlock(messageIdentifier, macroDefinitionBlock, version,
                transactionIdentifier, onFailureMessage, latitude, longitude, true);
    }

    @Override
    public IMoBlock getNewMoWorkflowMessageStatusBlock(long messageIdentifier, final String source, final boolean compressed) {
        return MoBlockFactory.createMoWorkflowMessageStatusBlock(messageIdentifier, source, compressed);
    }

    @Override
    public IMoBlock getNewMoWorkflowMessageIdBlock(UUID messageIdentifier) {
        return MoBlockFactory.createMoWorkflowMessageIdBlock(messageIdentifier);
    }

    /**
     * Parse the mtData and create the list of MtBlock's.
     *
     * @param mtData To parse
     * @return List of MtBlock
     */
    @Override
    public List<IMtBlock> parseApplicationData(byte[] mtData) {
        if (mtData == null || mtData.length == 0) {
            throw new IllegalArgumentException("SourceData can not be null or empty");
        }

        // The byte order set here governs multi-byte reads made on this buffer.
        final ByteBuffer sourceData = ByteBuffer.wrap(mtData).order(ByteOrder.LITTLE_ENDIAN);

        List<IMtBlock> blockList = new ArrayList<IMtBlock>();
        boolean continueProcessing = true;
        // Parsing stops at the end of the data or at the first failure. The blocks gathered so far
        // are still returned.
        while (continueProcessing && sourceData.hasRemaining()) {
            byte data = sourceData.get();
            int bypassBytes = 0;
            if (QfvCommTools.isBlockType(data, 1)) {
                Log.v(TAG, "Macro Data detected");
                ((Buffer) sourceData).position(sourceData.position() - 1);
                IMtBlock tmpBlock = MtBlockFactory.getMtWorkflowMacroDataBlock(sourceData);
                if (tmpBlock != null) {
                    blockList.add(tmpBlock);
                } else {
                    Log.w(TAG, "Problem while parsing macro data, will stop processing complete packet");
                    continueProcessing = false;
                }
            } else if (QfvCommTools.isBlockType(data, 2)) {
                Log.v(TAG, "Message id detected, bypassing");
                // For example, header 0x12 (type 2, version 1) skips 16 bytes, while 0x22 stops
                // parsing.
                if (QfvCommTools.isBlockVersion(data, 1)) {
                    bypassBytes = 16;
                } else {
                    Log.w(TAG, "Problem while bypassing message id, will stop processing complete packet");
                    continueProcessing = false;
                }
            } else if (QfvCommTools.isBlockType(data, 3)) {
                Log.v(TAG, "Message route detected, bypassing");
                if (QfvCommTools.isBlockVersion(data, 1)) {
                    bypassBytes = 6;
                } else {
                    Log.w(TAG, "Problem while bypassing message route, will stop processing complete packet");
                    continueProcessing = false;
                }
            } else if (QfvCommTools.isBlockType(data, 4)) {
                Log.v(TAG, "TripFlow detected, bypassing");
                if (QfvCommTools.isBlockVersion(data, 1)) {
                    // A version 1 tripflow is a zero-terminated string that is read and discarded
                    // just to move past it.
                    QfvCommTools.readStringUntilByteZero(sourceData);
                } else {
                    Log.w(TAG, "Problem while bypassing tripflow, will stop processing complete packet");
                    continueProcessing = false;
                }
            } else {
                Log.w(TAG, "Block not supported, will stop processing complete packet");
                // With an unknown type, the rest of the packet is ignored.
                continueProcessing = false;
            }

            // The skip is applied only when the new position stays at or before the end of the data.
            // Otherwise the position is not moved.
            if (sourceData.position() + bypassBytes <= mtData.length) {
                ((Buffer) sourceData).position(sourceData.position() + bypassBytes);
            }

        }

        // The list may be empty if the first header is unsupported.
        return blockList;
    }
}
