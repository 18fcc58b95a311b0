package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.QfvCommTools;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Text message datablock, known as block type 1 and block type 2
 * See block structure description for details.
 * Contains the message string as UTF8 and optionally the GPS position
 * (only present when the GPS fix is valid)
 */
class MoMessagingTextMessageBlock extends MoMessagingBaseBlock implements IMoBlock {
    /**
     * The layout below keeps a type and version byte, then a four-byte timestamp, optional
     * position, UTF-8 text and one terminating zero byte.
     */
    private final long mTimestamp;
    private final double mLatitude;
    private final double mLongitude;
    private final boolean mIsGpsValid;
    private final String mText;

    private int mDriverId;
    private final boolean mIsValidThreadData;
    private String mThreadGuid;
    private int mPriority;

    private byte[] mData;

    /**
     * Creates a text message without thread id, only gps data
     * @param timestamp UTC timestamp in ms
     * @param text text message for driver
     * @param latitude gps latitude
     * @param longitude gps longitude
     * @param isGpsValid if the gps fix is valid
     * @throws UnsupportedEncodingException if UTF-8 encoding is not supported
     */
    public MoMessagingTextMessageBlock(long timestamp ,String text, double latitude, double longitude, boolean isGpsValid) throws UnsupportedEncodingException {
        if (timestamp <=0) throw new IllegalArgumentException("Timestamp must be > 0");
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("Message must have text");
        // Encoding once here makes a missing UTF-8 charset fail at construction instead of in
        // getData.
        text.getBytes("UTF-8"); //Check to avoid broken strings later

        this.mTimestamp =timestamp;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mIsGpsValid = isGpsValid;
        this.mText = text;

        this.mIsValidThreadData = false;
        this.mData = null;
    }

    /**
     * Gets the block data ready to introduce in a QFVComm message
     * @return bock data bytes
     */
    @Override
    public byte[] getData() {
        // Built once and cached, so every call returns the same array instance.
        if (mData == null) {
            // CRLF is replaced before a lone CR, otherwise each CRLF would become two line feeds.
            // Trailing line feeds are then dropped, so text made only of line breaks yields an
            // empty body.
            String sanitizedString = mText
                    .replace("\r\n", "\n")
                    .replace('\r', '\n')
                    .replaceAll("\\n+$", "");

            //Internal encoding is UTF-8
            byte[] textBytes;
            try {
                textBytes = sanitizedString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("UnsupportedEncodingException while creating UTF-8 message");
            }

            // Five bytes hold the type byte and four timestamp bytes; a valid fix adds two
            // three-byte coordinates.
            int headerSize = 5;
            if (mIsGpsValid) headerSize += 6;
            int bodySize = textBytes.length;
            // The extra byte is the zero terminator. For example, "Hi" gives 5 + 2 + 1 = 8 bytes
            // without GPS and 11 + 2 + 1 = 14 with it.
            int totalSize = (headerSize + bodySize + 1);
            if (mIsValidThreadData) totalSize += 21;

            mData = new byte[totalSize];

            if (mIsGpsValid){
                //Create block with type 2 (message + position)
                mData[0] = QfvCommTools.setBlockType((byte) 0, 2);
            }else{
                //Create block with type1 (only message)
                mData[0] = QfvCommTools.setBlockType((byte) 0, 1);
            }
            // The version is applied to the byte that already holds the type, so both share byte
            // 0.
            mData[0] = QfvCommTools.setBlockVersion(mData[0], 1);

            byte[] timestampBytes = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).putLong(mTimestamp).array();
            // Only the lowest four bytes of the little-endian millisecond value are written.
            mData[1] = timestampBytes[0];
            mData[2] = timestampBytes[1];
            mData[3] = timestampBytes[2];
            mData[4] = timestampBytes[3];

            if (mIsGpsValid){
                byte[] latitudeBytes = QfvCommTools.gpsTo24(mLatitude);
                mData[5] = latitudeBytes[0];
                mData[6] = latitudeBytes[1];
                mData[7] = latitudeBytes[2];

                byte[] longitudeBytes = QfvCommTools.gpsTo24(mLongitude);
                mData[8] = longitudeBytes[0];
                mData[9] = longitudeBytes[1];
                mData[10] = longitudeBytes[2];

                System.arraycopy(textBytes,0, mData,11, textBytes.length);
                mData[11+textBytes.length] = 0;
            }
            else {
                System.arraycopy(textBytes,0, mData,5, textBytes.length);
                mData[5+textBytes.length] = 0;
            }
        }
        return mData;
    }
}
