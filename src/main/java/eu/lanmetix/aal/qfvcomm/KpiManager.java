/*
 * Encodes one macro field as a fixed 48-byte little-endian KPI record. Byte 0 holds a type code
 * chosen from the field's definition type. Next comes the caller's text as ASCII, cut to 40 bytes
 * and followed by a zero byte. A 32-bit integer taken from the field's typed value sits at offset
 * 44. The type code becomes ASCII when numeric output is requested, and becomes an empty marker
 * when the field has no data or holds empty text.
 */
package eu.lanmetix.aal.qfvcomm;

import eu.lanmetix.aal.exceptions.ProtocolParseException;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Key Point Indicators (KPI) Manager implementation.
 * <p>
 * Supports conversion from macro field representation to bytes for transport to a KPI capable terminal.
 */
class KpiManager implements IKpiManager {

    /**
     * Offset into the text field for numeric representation.
     */
    private static final int NUMERIC_VALUE_OFFSET = 44;
    /**
     * Worked layout: the type byte, up to 40 text bytes and one terminator end at index 41 at
     * most, so they never reach the integer at offset 44.
     */
    private static final int MAX_TEXT_SIZE = NUMERIC_VALUE_OFFSET - 4;

    @Override
    public byte[] macroFieldToKpiFieldData(final IMacroField pField, final String pValue, final boolean pNumeric) throws ProtocolParseException {
        // 48 bytes is the 44-byte offset plus the 4-byte integer; any bytes not written stay zero
        // from allocation.
        final ByteBuffer lFieldData = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        KpiFieldDataType lType;
        switch (pField.getType()) {
            case TEXT:
            case DATETIME:
            case NUMERIC:
                lType = KpiFieldDataType.ASCII_FIELD;
                break;
            case CHECKBOX:
            case CHECKLIST:
            case DATE:
            case DURATION:
                lType = KpiFieldDataType.INTEGER_FIELD;
                break;
            case SELECTION:
                lType = KpiFieldDataType.SELECT_FIELD;
                break;
            case DIGITS:
                lType = KpiFieldDataType.FIXED_FIELD;
                break;
            default:
                lType = KpiFieldDataType.NO_FIELD;
                break;
        }
        // A numeric request turns every recognised type into ASCII, while NO_FIELD stays as it is.
        if (pNumeric && lType != KpiFieldDataType.NO_FIELD) {
            lType = KpiFieldDataType.ASCII_FIELD;
        }
        // The text value is read only for TEXT fields, so other types are judged empty only by
        // null data.
        if (pField.getData() == null || (pField.getType() == QfvCommConstants.FieldDefinitionType.TEXT && pField.getTextValue().isEmpty())) {
            // Empty markers keep the text or number kind: ASCII and FIXED become EMPTYA, INTEGER
            // and SELECT become EMPTYN, and NO_FIELD is left alone.
            if (lType == KpiFieldDataType.ASCII_FIELD || lType == KpiFieldDataType.FIXED_FIELD) {
                lType = KpiFieldDataType.EMPTYA_FIELD;
            } else if (lType == KpiFieldDataType.INTEGER_FIELD || lType == KpiFieldDataType.SELECT_FIELD) {
                lType = KpiFieldDataType.EMPTYN_FIELD;
            }
        }
        lFieldData.put(lType.getValue());
        byte[] lTextValue = new byte[0];
        try {
            lTextValue = pValue.getBytes("US-ASCII");
        } catch (final UnsupportedOperationException ignore) {
            // Text is left empty
        } catch (final UnsupportedEncodingException ignore) {
            throw new ProtocolParseException("Cannot convert to ASCII");
        }
        // For a 50-byte text, only bytes 0 to 39 are copied, to positions 1 to 40, and the
        // terminator lands at 41.
        lFieldData.put(lTextValue, 0, Math.min(KpiManager.MAX_TEXT_SIZE, lTextValue.length));
        lFieldData.put((byte) 0);
        ((Buffer) lFieldData).position(KpiManager.NUMERIC_VALUE_OFFSET);
        int lNumericValue = 0;
        if (pField.getData() != null) {
            switch (pField.getType()) {
                case NUMERIC:
                    // These casts to int drop any fraction, and a long value keeps only its low 32
                    // bits.
                    lNumericValue = (int) pField.getNumericValue();
                    break;
                case DURATION:
                    lNumericValue = (int) pField.getDurationValue();
                    break;
                case DATE:
                    lNumericValue = (int) pField.getDateValue();
                    break;
                case DATETIME:
                    lNumericValue = (int) pField.getDateTimeValue();
                    break;
                case SELECTION:
                    lNumericValue = pField.getSelectionValue();
                    break;
                case CHECKBOX:
                    lNumericValue = pField.getCheckboxValue() ? 1 : 0;
                    break;
                case FILE_ATTACHMENT:
                    lNumericValue = pField.getFileAttachmentNumberValue();
                    break;
                default:
                    break;
            }
        }
        // Because of the little-endian order set at allocation, the value 1 is written as 01 00 00
        // 00.
        lFieldData.putInt(lNumericValue);
        return lFieldData.array();
    }

    /**
     * Data type of KPI field.
     */
    private enum KpiFieldDataType {
        NO_FIELD(0x00),
        CONSTANT_FIELD(0x01),
        ASCII_FIELD(0x02),
        FIXED_FIELD(0x03),
        INTEGER_FIELD(0x04),
        SELECT_FIELD(0x05),
        EMPTYA_FIELD(0x06),
        EMPTYN_FIELD(0x07);

        private final byte value;

        /**
         * Creates a new field.
         *
         * @param pValue value
         */
        KpiFieldDataType(int pValue) {
            value = (byte) pValue;
        }

        /**
         * Gets the value.
         *
         * @return field value as a byte
         */
        byte getValue() {
            return value;
        }
    }

}
