package eu.lanmetix.dta;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * MT blocks as the server sends them, in the layouts that MtBlockFactory's parsers and
 * ConfigManager read (little-endian): the CONFIGURATION blocks that carry macros and the WORKFLOW
 * macro data block. A header byte holds the block type in its low nibble and the version in its
 * high nibble.
 */
public final class MtBlocks {

    /** Field options: bit 4 required, mode (bits 2-3) 0 editable, 1 read-only. */
    public static final int REQUIRED = 0x10;
    public static final int OPTIONAL = 0;
    public static final int READ_ONLY = 0x04;

    private static final int WORKFLOW_APP = 12;

    private MtBlocks() {
    }

    /** The macro id on the wire: bit 7 is the type, set for a reply (RETURN) macro. */
    public static int reply(int id) {
        return id | 0x80;
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    // ---- field definitions: id, type, length byte (high nibble: bytes after these three; low
    // nibble: the value's length code, 0 for a zero-terminated text), options, source

    private static ByteBuffer field(int id, int type, int valueLength, int options, int size) {
        return buffer(size).put((byte) id).put((byte) type).put((byte) ((size - 3) << 4 | valueLength))
                .put((byte) options).put((byte) 0);
    }

    public static byte[] textField(int id, int options, int minLength, int maxLength) {
        return field(id, 2, 0, options, 7).put((byte) minLength).put((byte) maxLength).array();
    }

    /** min and max are scaled by 10^decimals. */
    public static byte[] numericField(int id, int options, int min, int max, int decimals) {
        return field(id, 1, 4, options, 14).putInt(min).putInt(max).put((byte) decimals).array();
    }

    public static byte[] durationField(int id, int options, int minSeconds, int maxSeconds) {
        return field(id, 5, 3, options, 14).putInt(minSeconds).putInt(maxSeconds).put((byte) 0).array();
    }

    public static byte[] dateTimeField(int id, int options) {
        return field(id, 6, 5, options, 14).array();
    }

    /** The options are the texts firstText.. of the text definition's field texts. */
    public static byte[] selectionField(int id, int options, int firstText, int texts) {
        return field(id, 8, 1, options, 7).put((byte) firstText).put((byte) texts).array();
    }

    /** A text field's value in macro data: its id, the UTF-8 text, a zero. */
    public static byte[] textValue(int id, String text) {
        return concat(new byte[] {(byte) id}, utf8(text), new byte[] {0});
    }

    // ---- CONFIGURATION blocks (version 4)

    /**
     * Type 5. A forward macro's workflow definition names its fields: version, time, name, type,
     * position, address; a reply macro's: version, icon, status bitmap (bit 6: job completed),
     * activity, activity field, flags (bit 0: unsolicited).
     */
    public static byte[] fieldDefinition(int wireId, int version, byte[] appDefinition, byte[]... fields) {
        byte[] definitions = concat(fields);
        return buffer(7 + appDefinition.length + definitions.length).put((byte) 0x45).put((byte) wireId)
                .put((byte) version).put((byte) WORKFLOW_APP).put((byte) appDefinition.length).put(appDefinition)
                .putShort((short) definitions.length).put(definitions).array();
    }

    /**
     * Type 4, default language. In the static text a tab marks a field and a carriage return ends
     * a line; the field texts are "text\tvalue\0" entries (the selection options); each position
     * is {line, character, width, field id}.
     */
    public static byte[] textDefinition(int wireId, int fieldVersion, int textVersion, String name,
                                        String staticText, String fieldTexts, int[]... positions) {
        byte[] nameBytes = utf8(name);
        byte[] staticBytes = utf8(staticText);
        byte[] fieldBytes = utf8(fieldTexts);
        ByteBuffer block = buffer(11 + nameBytes.length + staticBytes.length + fieldBytes.length + 4 * positions.length)
                .put((byte) 0x44).put((byte) wireId).put((byte) fieldVersion).put((byte) textVersion).put((byte) 0)
                .put(nameBytes).put((byte) 0)
                .putShort((short) staticBytes.length).put(staticBytes)
                .putShort((short) fieldBytes.length).put(fieldBytes)
                .put((byte) positions.length);
        for (int[] position : positions) {
            for (int value : position) {
                block.put((byte) value);
            }
        }
        return block.array();
    }

    /** Type 7: a reply macro version offered for a forward macro version; pairs of {reply field, forward field}. */
    public static byte[] prefill(int replyWireId, int forwardWireId, int version, int replyVersion, int forwardVersion,
                                 int... fieldPairs) {
        ByteBuffer block = buffer(7 + fieldPairs.length).put((byte) 0x47).put((byte) replyWireId)
                .put((byte) forwardWireId).put((byte) version).put((byte) replyVersion).put((byte) forwardVersion)
                .put((byte) (fieldPairs.length / 2));
        for (int id : fieldPairs) {
            block.put((byte) id);
        }
        return block.array();
    }

    /** Type 6: delete every version of the macro. */
    public static byte[] deletion(int wireId) {
        return new byte[] {0x46, (byte) wireId};
    }

    /** Type 11: a status request (2: macros); it has to be the packet's last block. */
    public static byte[] macroStatusRequest(int cid) {
        return buffer(7).put((byte) 0x4B).putInt(cid).put((byte) 1).put((byte) 2).array();
    }

    // ---- WORKFLOW blocks (version 1)

    /**
     * Type 1, the assignment's macro data, followed by a type 2 message id, which asks for a read
     * receipt. The time is in seconds since 2002-01-01.
     */
    public static byte[] workflow(byte[] jobGuid, long seconds, int macroId, int version, byte[] fields,
                                  byte[] messageGuid) {
        return buffer(25 + fields.length + 17).put((byte) 0x11).put(jobGuid).putInt((int) seconds)
                .put((byte) macroId).put((byte) version).putShort((short) fields.length).put(fields)
                .put((byte) 0x12).put(messageGuid).array();
    }

    /** A 16-byte GUID made of one repeated byte. */
    public static byte[] guid(int b) {
        byte[] guid = new byte[16];
        java.util.Arrays.fill(guid, (byte) b);
        return guid;
    }
}
