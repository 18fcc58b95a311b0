/*
 * Parses a status request block: a header of type 11 and version 4, a four-byte cid, a count byte,
 * then exactly that many request bytes. The request bytes must fill the rest of the buffer, so any
 * trailing data rejects the block. getRequests returns null until a parse succeeds.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import android.util.Log;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class MtStatusRequestBlock implements IMtStatusRequestBlock {

    private static final String TAG = "MtStatusRequestBlock";

    private int mCid;
    private List<Byte> mRequests;

    @Override
    public int getCid () {
        return mCid;
    }

    @Override
    public QfvCommConstants.ApplicationId getApplicationId () {
        return QfvCommConstants.ApplicationId.CONFIGURATION;
    }

    @Override
    public boolean parseData (ByteBuffer buffer) {
        byte headerByte = buffer.get();
        if (! QfvCommTools.isBlockType(headerByte, 11)) {
            Log.w(TAG, "Data to parse is not a status request block");
            return false;
        }
        if (! QfvCommTools.isBlockVersion(headerByte, 4)) {
            Log.w(TAG, "Data to parse has a not supported version");
            return false;
        }
        // getInt is signed and follows the buffer's byte order.
        mCid = buffer.getInt();
        byte nSolicitedDataTypes = buffer.get();
        int remainingLength = buffer.remaining();
        // The count is a signed byte, so a count above 127 reads as negative, never equals the
        // remaining length, and the block is rejected.
        if (nSolicitedDataTypes != remainingLength) {
            Log.w(TAG, "Block claims to include " + nSolicitedDataTypes +
                    " type request but it has " + buffer.remaining() + " bytes remaining");
            return false;
        }
        mRequests = new ArrayList<Byte>(remainingLength);
        for (int i = 0; i < remainingLength; i++) {
            mRequests.add(buffer.get());
        }
        return true;
    }


    @Override
    public List<Byte> getRequests() { return mRequests; }
}
