/*
 * Static helpers for the binary protocol. They convert between little-endian byte arrays and
 * numbers, encode and decode timestamp fields counted in days or seconds from a fixed epoch
 * offset, and handle 24-bit sign-magnitude coordinates, delta-coded position updates, block header
 * nibbles and a complement checksum. No state is shared. Each method depends only on its
 * arguments, except readStringUntilByteZero, which advances the buffer it is given.
 */
package eu.lanmetix.aal.qfvcomm;

import eu.lanmetix.aal.datatypes.position.StandardPosition;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Will store utility static methods
 *
 */
public class QfvCommTools {

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private QfvCommTools() {

    }

    /**
     * Will parse date and time fields, they are 16 bits, and the values are quantity of days since january 1
     * of 2002
     */
    public static final long days16ToTimeStamp(byte[] source) {
        // The count is multiplied by the milliseconds in a day and the epoch offset is added. For
        // example, a field value of 10 yields the offset plus 864000000 ms.
        return leByteArrayToLong(source) * 86400000L +
                1009843200000L;
    }

    /**
     * Will parse date and time fields, they are 32 bits, and the values are quantity of seconds since january 1
     * of 2002
     */
    public static final long seconds32ToTimeStamp(byte[] source) {
        // Seconds become milliseconds before the offset is added, so a value of 60 yields the
        // offset plus 60000 ms.
        return leByteArrayToLong(source) * 1000L + 1009843200000L;
    }

    public static final long leByteArrayToLong(byte[] source) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(source);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // getLong reads the first eight bytes and ignores any extra ones. A shorter array throws
        // BufferUnderflowException.
        return byteBuffer.getLong();
    }

    public static final byte[] longToLeByteArray(long number) {
        // The result is eight bytes with the least significant first, so 1 becomes
        // {1,0,0,0,0,0,0,0}.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(number).array();
    }

    public static final int unsignedByteToInt(byte source) {
        // Masking removes sign extension, so (byte) 0xF0 gives 240 instead of -16.
        return source & 0xFF;
    }

    /**
     * Will return a timestamps in days (16 bits notation) from a timestamp in absolute milliseconds since 1970.
     */
    public static final byte[] timestampToDays16(long source) {
        // Floor on a double division rounds times before the offset down, so one millisecond
        // before it gives day -1 rather than 0.
        long daysSince = (long) Math.floor((source - 1009843200000L) / (double)
                86400000L);
        byte[] daysByteArray = longToLeByteArray(daysSince);
        // Only the two low little-endian bytes are kept, so the day count is taken modulo 65536,
        // and -1 becomes FF FF.
        byte[] resultingDaysByteArray = new byte[2];
        resultingDaysByteArray[0] = daysByteArray[0];
        resultingDaysByteArray[1] = daysByteArray[1];
        return resultingDaysByteArray;
    }

    /**
     * Will return a timestamps in seconds (32 bits notation) from a timestamp in absolute milliseconds since 1970.
     */
    public static final byte[] timestampToSeconds32(long source) {
        // Integer division truncates toward zero, so 500 ms before the offset gives 0 seconds,
        // unlike the floor used for days.
        long secondsSince = (source - 1009843200000L) / 1000;
        byte[] secondsByteArray = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(secondsSince).array();
        byte[] resultingSecondsByteArray = new byte[4];
        resultingSecondsByteArray[0] = secondsByteArray[0];
        resultingSecondsByteArray[1] = secondsByteArray[1];
        resultingSecondsByteArray[2] = secondsByteArray[2];
        resultingSecondsByteArray[3] = secondsByteArray[3];

        return resultingSecondsByteArray;
    }

    public static final int leByteArrayToInt(byte[] source) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(source);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The first four bytes are read little-endian. Fewer than four throws
        // BufferUnderflowException.
        return byteBuffer.getInt();
    }

    public static final byte[] intToLeByteArray(int number) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(number).array();
    }

    /**
     * The terminating zero is consumed but not returned, leaving the buffer just past it. With no
     * zero byte, get() eventually throws BufferUnderflowException.
     */
    public static String readStringUntilByteZero(ByteBuffer source) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte currentByte = source.get();
        while (currentByte != 0x00) {
            out.write(currentByte & 0xFF);
            currentByte = source.get();
        }
        return new String(out.toByteArray(), Charset.forName("UTF-8"));
    }

    public static StandardPosition positionFromBytes(byte[] source) {
        // Each coordinate is three little-endian bytes holding a 23-bit magnitude, and bit 7 of
        // the third byte is the sign. For example, 0A 00 80 decodes to -10.
        int latitude = (((source[0] & 0xFF) |
                (source[1] & 0xFF) << 8 |
                (source[2] & 0x7F) << 16) & 0xFFFFFF);
        int longitude = (((source[3] & 0xFF) |
                (source[4] & 0xFF) << 8 |
                (source[5] & 0x7F) << 16) & 0xFFFFFF);

        if ((source[2] & 0x80) != 0) {
            latitude = -latitude;
        }

        if ((source[5] & 0x80) != 0) {
            longitude = -longitude;
        }
        return new StandardPosition(latitude, longitude);
    }

    public static StandardPosition newPositionFromDelta(StandardPosition previousPosition,
                                                        int type, byte[] source) {
        long latitudeDelta = 0;
        long longitudeDelta = 0;

        // Working on a copy leaves previousPosition unchanged.
        StandardPosition newPos = new StandardPosition(previousPosition.getLatitude(), previousPosition.getLongitude());

        // The type selects the delta width: 0 gives 6-bit deltas in two bytes, 1 gives 10-bit in
        // three, 2 gives 14-bit in four, and any other value gives 18-bit in five. Bits 0-1 of
        // byte 0 are never read, and each delta is sign-magnitude.
        switch (type) {
            case 0:
                // For example, bytes 0x14 0x0B give a latitude magnitude of 5 and a longitude of
                // 5. Bit 0 of the second byte is set, so the latitude becomes -5.
                latitudeDelta = (source[0] & 0xFF) >> 2;
                longitudeDelta = (source[1] & 0xFF) >> 1 & 0x3F;

                if ((source[1] & 0x01) > 0) {
                    latitudeDelta = -latitudeDelta;
                }

                if ((source[1] & 0x80) > 0) {
                    longitudeDelta = -longitudeDelta;
                }

                break;
            case 1:
                // Latitude takes six bits of byte 0 and four of byte 1, with its sign in byte 1
                // bit 4. Longitude takes the top three bits of byte 1 and seven of byte 2.
                latitudeDelta = (source[0] & 0xFF) >> 2 | (source[1] & 0x0F) << 6;
                longitudeDelta = (source[1] & 0xFF) >> 5 | (source[2] & 0x7F) << 3;

                if ((source[1] & 0x10) > 0) {
                    latitudeDelta = -latitudeDelta;
                }

                if ((source[2] & 0x80) > 0) {
                    longitudeDelta = -longitudeDelta;
                }

                break;
            case 2:
                latitudeDelta = (source[0] & 0xFF) >> 2 | (source[1] & 0xFF) << 6;
                longitudeDelta = (source[2] & 0xFF) >> 1 | (source[3] & 0x7F) << 7;

                if ((source[2] & 0x01) > 0) {
                    latitudeDelta = -latitudeDelta;
                }

                if ((source[3] & 0x80) > 0) {
                    longitudeDelta = -longitudeDelta;
                }

                break;
            default:
                // Latitude spans 6+8+4 bits with its sign in byte 2 bit 4. Longitude spans the top
                // three bits of byte 2, all of byte 3 and seven bits of byte 4.
                latitudeDelta = (source[0] & 0xFF) >> 2 | (source[1] & 0xFF) << 6
                        | (source[2] & 0x0F) << 14;
                longitudeDelta = (source[2] & 0xE0) >> 5 | (source[3] & 0xFF) << 3
                        | (source[4] & 0x7F) << 11;

                if ((source[2] & 0x10) > 0) {
                    latitudeDelta = -latitudeDelta;
                }

                if ((source[4] & 0x80) > 0) {
                    longitudeDelta = -longitudeDelta;
                }
        }

        // Deltas are added to the copied coordinates without any scaling.
        newPos.setLatitude(newPos.getLatitude() + ((double) latitudeDelta));
        newPos.setLongitude(newPos.getLongitude() + ((double) longitudeDelta));

        return newPos;
    }

    public static final boolean getBit(byte data, int bitPosition) {
        // The byte is sign-extended and then shifted, and the result is masked to one bit, so
        // positions 0-7 are read correctly.
        return (data >> bitPosition & 1) == 1;
    }

    public static boolean isBlockType(byte data, int blockType) {
        // The low nibble holds the block type, so 0x12 is type 2.
        return (data & 0xF) == blockType;
    }

    public static boolean isBlockVersion(byte data, int blockType) {
        // The high nibble holds the version, so 0x12 is version 1.
        return (data & 0xF0) >>> 4 == blockType;
    }

    public static byte setBlockType(byte data, int blockType) {
        // The version nibble is kept and the low nibble is replaced by blockType masked to four
        // bits, so data 0x10 with type 3 gives 0x13.
        byte value = (byte) ((byte) (data & 0xF0) | (byte) blockType & 0xF);
        return value;
    }

    public static byte setBlockVersion(byte data, int blockVersion) {
        // The type nibble is kept and the high nibble is replaced by blockVersion masked to four
        // bits.
        byte value = (byte) ((byte) (data & 0x0F) | (((byte) blockVersion & 0xF) << 4));
        return value;
    }

    public static byte calculateC1Checksum(byte[] buffer, int initialIndex, int finalIndex) {
        byte i8Sum = 0x00;
        // Both indices are inclusive, and the byte sum wraps modulo 256.
        for (int byteIndex = initialIndex; byteIndex <= finalIndex; byteIndex++) {
            i8Sum += buffer[byteIndex];
        }
        // The result is the bitwise complement of the sum, so bytes 01 02 sum to 03 and give 0xFC.
        byte i8Complement = (byte) ~i8Sum;
        return i8Complement;
    }

    public static byte[] gpsTo24(double source){
        // The magnitude is round(36000*|source|), written little-endian, and its three low bytes
        // are kept. For example, -1.5 gives 54000 = 0xD2F0, encoded as F0 D2 80.
        byte[] lengthArray = intToLeByteArray((int) Math.round(36000.0 * (Math.abs(source))));
        byte[] resultingArray = new byte[3];

        resultingArray[0] = lengthArray[0];
        resultingArray[1] = lengthArray[1];

        if(source >= 0){
            resultingArray[2] = lengthArray[2];
        }else{
            resultingArray[2] = (byte) (lengthArray[2] | (byte) 0x80);
        }
        return resultingArray;
    }
}
