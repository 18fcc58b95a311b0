package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.QfvCommTools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Maximum position block, known as block type 1
 * See block structure description for details.
 * Contains a gps position
 */
class MoPositionMaximumPositionBlock extends MoPositionBaseBlock implements IMoBlock {
    /**
     * The layout is a fixed 16 bytes: type byte, timestamp, two coordinates, height, and then
     * speed, ignition and course packed into bytes 13 to 15.
     */
    private final long mTimestamp;
    private final double mLatitude;
    private final double mLongitude;
    private final int mHeight;
    private final int mSpeed;
    private int mIgnitionStatus;
    private final int mCourse;

    private byte[] mData;

    /**
     * Creates a maximum position block
     * @param timestamp UTC timestamp in ms
     * @param latitude lateitude in double
     * @param longitude longitude in double
     * @param height height above sea level in meters (-32767 .. +32767)
     * @param speed speed in km/h (stored doubled)
     * @param ignitionStatus 0 for off, 1 for on, -1 for not set/not known
     * @param course course in 0..359
     */
    public MoPositionMaximumPositionBlock(long timestamp ,double latitude, double longitude, int height, int speed, int ignitionStatus, int course) {
        if (timestamp <=0) throw new IllegalArgumentException("Timestamp must be > 0");
        // This limit keeps the height within the two bytes written at offsets 11 and 12.
        if (height<-32767 || height >32767) throw new IllegalArgumentException("Height must be between -32767..+32767");
        if (course<0 || course >= 360) throw new IllegalArgumentException("Course must be between 0..359");

        this.mTimestamp = timestamp;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mHeight = height;
        this.mSpeed = speed;

        if (ignitionStatus==1 || ignitionStatus ==0)
            mIgnitionStatus = ignitionStatus;
        else mIgnitionStatus = -1;
        this.mCourse = course;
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
            mData = new byte[16];
            mData[0] = QfvCommTools.setBlockType((byte) 0, 1);
            mData[0] = QfvCommTools.setBlockVersion(mData[0], 1);

            byte[] timestampBytes = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).putLong(mTimestamp).array();
            mData[1] = timestampBytes[0];
            mData[2] = timestampBytes[1];
            mData[3] = timestampBytes[2];
            mData[4] = timestampBytes[3];

            byte[] latitudeBytes = QfvCommTools.gpsTo24(mLatitude);
            mData[5] = latitudeBytes[0];
            mData[6] = latitudeBytes[1];
            mData[7] = latitudeBytes[2];

            byte[] longitudeBytes = QfvCommTools.gpsTo24(mLongitude);
            mData[8] = longitudeBytes[0];
            mData[9] = longitudeBytes[1];
            mData[10] = longitudeBytes[2];

            byte[] heightBytes = QfvCommTools.intToLeByteArray(mHeight);
            mData[11] =  heightBytes[0];
            mData[12] = heightBytes[1];

            // The doubled speed keeps 10 bits: byte 13 holds the low eight and bits 0-1 of byte 14
            // hold the next two. For example, 300 km/h gives 600 = 0x258, so byte 13 is 0x58 and
            // byte 14 gets 0x02.
            byte[] speedBytes = QfvCommTools.intToLeByteArray(mSpeed*2);
            byte[] courseBytes = QfvCommTools.intToLeByteArray(mCourse);

            mData[13] = speedBytes[0];

            // The mask stops higher speed bits from landing on the ignition or course bits.
            mData[14] = (byte) (speedBytes[1] & 0x03);
            // 0x10 means on and 0x20 means off; with neither bit set the status is unknown. Bits
            // 2-3 stay zero.
            if (this.mIgnitionStatus==1)
                mData[14] |= 0x10;
            else if (this.mIgnitionStatus==0)
                mData[14] |= 0x20;

            // Course takes 9 bits: bits 0-1 go to bits 6-7 of byte 14, bits 2-7 go to bits 0-5 of
            // byte 15, and bit 8 goes to bit 6 of byte 15. For example, 359 = 0x167 gives 0xC0 in
            // byte 14 and 0x59 in byte 15.
            mData[14] |= (courseBytes[0] & 0x3) << 6;
            mData[15] = (byte) ((courseBytes[0] & 0xfC) >>> 2 | (courseBytes[1] << 6));
        }
        return mData;
    }
}
