/*
 * Parses a messaging text block followed by the linked blocks that may come after it in the same
 * buffer. parseData checks the header, then reads a four-byte unsigned timestamp and a
 * zero-terminated text. It then loops over the following headers. A type 2 block supplies a
 * 16-byte id stored as hex and turns on the read receipt. A type 4 block is skipped over 6 bytes.
 * A type 5 block skips 19 bytes and reads a priority byte. The loop stops at an unknown header, an
 * unsupported version or an exception. The buffer is then rewound to the end of the last block
 * that was fully processed, leaving the rest for the caller.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import android.util.Log;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.aal.utils.StringUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class MtMessagingTextMessageBlock implements IMtMessagingTextMessageBlock {

    private static final String TAG = "MtMessagingTextMessageBlock";

    private long mTimestamp;
    /**
     * These defaults hold until linked blocks override them: empty text, no read receipt and
     * priority 0. mGuid stays null when no id block is present.
     */
    private String mText = "";
    private String mGuid;
    private boolean mRequiresReadReceipt = false;
    private int mPriority = 0;

    @Override
    public long getTimestamp () {
        return mTimestamp;
    }

    @Override
    public String getText () {
        return mText;
    }

    @Override
    public String getGuid () {
        return mGuid;
    }

    @Override
    public boolean getRequiresReadReceipt () {
        return mRequiresReadReceipt;
    }

    /**
     * The stored int is mapped through Priority.fromInt only when it is requested.
     */
    @Override
    public QfvCommConstants.Priority getPriority() {
        return QfvCommConstants.Priority.fromInt(mPriority);
    }

    @Override
    public QfvCommConstants.ApplicationId getApplicationId () {
        return QfvCommConstants.ApplicationId.MESSAGING;
    }

    @Override
    public boolean parseData (ByteBuffer buffer) {
        byte headerByte = buffer.get();
        if (! QfvCommTools.isBlockType(headerByte, 1)) {
            Log.w(TAG, "Data to parse is not a Message Text block");
            return false;
        }
        if (! QfvCommTools.isBlockVersion(headerByte, 1)) {
            Log.w(TAG, "Data to parse has a not supported version");
            return false;
        }
        // four bytes unsigned
        mTimestamp = buffer.getInt() & 0xffffffffL;
        // take all the remaining bytes until a byte = 0 is found
        mText = QfvCommTools.readStringUntilByteZero(buffer);
        Log.v(TAG, "Text message processed properly");
        // try to process other blocks for the same gsdm message
        boolean tryToParse = true;
        // lastPos always marks the end of the last accepted data, and the final rewind goes back
        // to it.
        int lastPos = buffer.position();
        Log.v(TAG, "Checking if there is more data associated to the message");
        while (tryToParse) {
            if (buffer.hasRemaining()) {
                headerByte = buffer.get();
                if (QfvCommTools.isBlockType(headerByte, 2)) {
                    Log.v(TAG, "There is a message id block linked");
                    try {
                        if (QfvCommTools.isBlockVersion(headerByte, 1)) {
                            byte[] bytes = new byte[16];
                            buffer.get(bytes);
                            mGuid = StringUtils.toHexString(bytes);
                            // The presence of an id block alone turns on the read receipt.
                            mRequiresReadReceipt = true;
                            lastPos = buffer.position();
                            Log.v(TAG, "Linked Message id block processed");
                        }
                        else {
                            Log.w(TAG, "Linked Message id block not processed, version not supported");
                            tryToParse = false;
                        }
                    }
                    catch (Exception e) {
                        // When fewer than 16 bytes remain, for example, buffer.get throws. The
                        // rewind to lastPos then leaves this block's header byte unread.
                        Log.e(TAG, "Linked Message id block processed with errors [" + e.getMessage() + "]");
                        tryToParse = false;
                    }
                }
                else if (QfvCommTools.isBlockType(headerByte, 4)) {
                    Log.v(TAG, "There is a message route block linked, not used now");
                    try {
                        if (QfvCommTools.isBlockVersion(headerByte, 1)) {
                            // skip the route data
                            ((Buffer) buffer).position(buffer.position() + 6);
                            lastPos = buffer.position();
                        }
                        else {
                            Log.w(TAG, "Linked Message route block not processed, version not supported");
                            tryToParse = false;
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Linked Message route block processed with errors [" + e.getMessage() + "]");
                        tryToParse = false;
                    }
                }
                else if (QfvCommTools.isBlockType(headerByte, 5)) {
                    Log.v(TAG, "There is a message thread block linked");
                    try {
                        if (QfvCommTools.isBlockVersion(headerByte, 1)) {
                            // skip unneeded stuff
                            ((Buffer) buffer).position(buffer.position() + 19);
                            // priority
                            mPriority = QfvCommTools.unsignedByteToInt(buffer.get());
                            lastPos = buffer.position();

                        }
                        else {
                            Log.w(TAG, "Linked Message thread block not processed, version not supported");
                            tryToParse = false;
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Linked Message thread block processed with errors [" + e.getMessage() + "]");
                        tryToParse = false;
                    }
                }
                else {
                    ((Buffer) buffer).position(buffer.position() - 1);
                    tryToParse = false;
                }
            }
            else {
                tryToParse = false;
            }
        }
        ((Buffer) buffer).position(lastPos);

        // Returns true even when a linked block failed, because the text block itself was parsed.
        return true;
    }

}
