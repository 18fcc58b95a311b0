/*
 * Parses a macro text definition block and keeps its raw sections so they can be interpreted
 * later, on demand. parseData reads a header byte, the id, field version, text version and
 * language bytes, and a zero-terminated name. It then reads two sections, each preceded by a
 * two-byte length, and a counted list of four-byte field position records.
 * getTextDefinitionElements splits the static section into labels, line breaks and field slots,
 * and getTextDefinitionFieldPositions decodes the position records. getCompleteLayout combines the
 * two into rows, attaching a position to each field slot. The full constructor copies each array
 * it is given, so later changes to the caller's arrays do not reach this object.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import android.util.Log;

import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionFieldPosition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.aal.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance is filled either by the no-argument constructor followed by parseData, or directly
 * by the full constructor.
 */
class MtMacroTextDefinitionBlock implements IMtMacroTextDefinitionBlock {

    private static final String TAG = "MtMacroTextDefinitionBlock";

    private int mId;
    private int mFieldVersion;
    private int mTextVersion;
    private QfvCommConstants.TextDefinitionLanguage mLanguage;
    private String mName;
    /**
     * Raw static text. It is null when its length was zero or none was given, and then
     * getTextDefinitionElements and getCompleteLayout throw.
     */
    private byte[] mStaticDefBytes;
    /**
     * Zero-terminated field entries. When this is null, getFieldText and getFieldValue return
     * null.
     */
    private byte[] mFieldDefBytes;
    /**
     * Four bytes per field: starting line, starting character, length, field number.
     */
    private byte[] mFieldPosBytes;

    private byte[] mStream = null;

    @Override
    public boolean isMoType () {
        // After unsignedByteToInt the id lies in 0–255, so ids 128–255 count as MO type and ids
        // 0–127 do not.
        return mId >= 128;
    }

    @Override
    public int getMacroId () {
        return mId;
    }

    @Override
    public int getFieldVersion () {
        return mFieldVersion;
    }

    @Override
    public int getTextVersion () {
        return mTextVersion;
    }

    @Override
    public QfvCommConstants.TextDefinitionLanguage getLanguage () {
        return mLanguage;
    }

    @Override
    public String getName () {
        return mName;
    }

    @Override
    public String getStaticDefHex () {
        // Each hex getter returns null, not an empty string, when its section is absent.
        if (mStaticDefBytes == null) {
            return null;
        }
        return StringUtils.toHexString(mStaticDefBytes);
    }

    public byte[] getStream() {
        return mStream;
    }


    @Override
    public String getFieldDefHex () {
        if (mFieldDefBytes == null) {
            return null;
        }
        return StringUtils.toHexString(mFieldDefBytes);
    }

    @Override
    public String getFieldPosHex () {
        if (mFieldPosBytes == null) {
            return null;
        }
        return StringUtils.toHexString(mFieldPosBytes);
    }

    @Override
    public QfvCommConstants.ApplicationId getApplicationId () {
        return QfvCommConstants.ApplicationId.CONFIGURATION;
    }

    @Override
    public boolean parseData (ByteBuffer buffer) {
        // Reads forward from the buffer's current position. If the header is rejected, only the
        // header byte has been consumed. A buffer that runs short makes ByteBuffer.get throw
        // BufferUnderflowException, and that exception propagates out of this method.
        byte headerByte = buffer.get();
        // The header must match block type 4 and version 4, as checked by QfvCommTools.
        if (! QfvCommTools.isBlockType(headerByte, 4)) {
            Log.w(TAG, "Data to parse is not a Macro Text Definition block");
            return false;
        }
        if (! QfvCommTools.isBlockVersion(headerByte, 4)) {
            Log.w(TAG, "Data to parse has a not supported version");
            return false;
        }

        // one byte unsigned
        mId = QfvCommTools.unsignedByteToInt(buffer.get());
        // one byte unsigned
        mFieldVersion = QfvCommTools.unsignedByteToInt(buffer.get());
        // one byte unsigned
        mTextVersion = QfvCommTools.unsignedByteToInt(buffer.get());
        // one byte unsigned
        mLanguage = QfvCommConstants.TextDefinitionLanguage.fromInt(QfvCommTools.unsignedByteToInt(buffer.get()));
        // dynamic
        mName = QfvCommTools.readStringUntilByteZero(buffer);
        // two bytes unsigned
        byte[] bytes = new byte[] { buffer.get(), buffer.get(), (byte) 0, (byte) 0 };
        // The two read bytes are padded with two zero bytes so leByteArrayToInt can decode a
        // four-byte array. The zero padding keeps the length within 0–65535.
        int len = QfvCommTools.leByteArrayToInt(bytes);
        // A zero length stores null rather than an empty array, which the hex getters and the
        // parsing methods treat as absent.
        if (len > 0) {
            mStaticDefBytes = new byte[len];
            buffer.get(mStaticDefBytes);
        }
        else {
            mStaticDefBytes = null;
        }
        // two bytes unsigned
        bytes = new byte[] { buffer.get(), buffer.get(), (byte) 0, (byte) 0 };
        len = QfvCommTools.leByteArrayToInt(bytes);
        if (len > 0) {
            mFieldDefBytes = new byte[len];
            buffer.get(mFieldDefBytes);
        }
        else {
            mFieldDefBytes = null;
        }
        // one byte unsigned
        int fieldPosCount = QfvCommTools.unsignedByteToInt(buffer.get());
        // Each record takes four bytes, so a count of 3 reads 12 bytes, and the largest count of
        // 255 reads 1020 bytes.
        len = 4 * fieldPosCount;
        if (len > 0) {
            mFieldPosBytes = new byte[len];
            buffer.get(mFieldPosBytes);
        }
        else {
            mFieldPosBytes = null;
        }

        return true;
    }

    public MtMacroTextDefinitionBlock () {
    }

    /**
     * Null arrays stay null. Non-null arrays are copied into new arrays of the same length.
     */
    public MtMacroTextDefinitionBlock (int id, int fieldVersion, int textVersion,
                                       QfvCommConstants.TextDefinitionLanguage language,
                                       String name, byte[] staticDefBytes, byte[] fieldDefBytes,
                                       byte[] fieldPosBytes) {

        mStream = null;

        mId = id;
        mFieldVersion = fieldVersion;
        mTextVersion = textVersion;
        mLanguage = language;
        mName = name;

        if (staticDefBytes != null) {
            mStaticDefBytes = new byte[staticDefBytes.length];
            System.arraycopy(staticDefBytes, 0, mStaticDefBytes, 0, staticDefBytes.length);
        }
        else {
            mStaticDefBytes = null;
        }

        if (fieldDefBytes != null) {
            mFieldDefBytes = new byte[fieldDefBytes.length];
            System.arraycopy(fieldDefBytes, 0, mFieldDefBytes, 0, fieldDefBytes.length);
        }
        else {
            mFieldDefBytes = null;
        }

        if (fieldPosBytes != null) {
            mFieldPosBytes = new byte[fieldPosBytes.length];
            System.arraycopy(fieldPosBytes, 0, mFieldPosBytes, 0, fieldPosBytes.length);
        }
        else {
            mFieldPosBytes = null;
        }

    }

    @Override
    public List<ITextDefinitionElement> getTextDefinitionElements () {
        if (mStaticDefBytes == null) {
            throw new RuntimeException("Static Definition can't be null");
        }

        List<ITextDefinitionElement> elements = new ArrayList<ITextDefinitionElement>();

        // Tab (9) marks a field and carriage return (13) ends a line. For example, "Name:\tOK\rX"
        // yields LABEL "Name:", FIELD, LABEL "OK", CR, LABEL "X".
        int aux = 0;
        int lastPos = 0;
        while (aux <= mStaticDefBytes.length - 1) {
            // carriage return ends a line
            if (mStaticDefBytes[aux] == 13) {
                // Text between two adjacent separators is empty and produces no label, so "\t\t"
                // yields just two FIELD elements.
                if (aux > lastPos) {
                    byte[] bytes2 = new byte[aux - lastPos];
                    System.arraycopy(mStaticDefBytes, lastPos, bytes2, 0, bytes2.length);
                    String str = null;
                    try {
                        // In UTF-8, bytes 9 and 13 never occur inside a multi-byte sequence, so
                        // splitting on them never cuts a character in half.
                        str = new String(bytes2, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e) {
                        throw new RuntimeException("Error parsing static Definition: " + e.getMessage(), e);
                    }

                    TextDefinitionElement tde = new TextDefinitionElement(QfvCommConstants.TextDefinitionElementType.LABEL);
                    tde.setText(str);
                    elements.add(tde);
                }

                TextDefinitionElement tde = new TextDefinitionElement(QfvCommConstants.TextDefinitionElementType.CR);
                elements.add(tde);

                // Starting the next scan at lastPos skips the separator byte itself, so it never
                // appears inside a label.
                lastPos = aux + 1;
                aux = lastPos;
            }
            // tab marks a field
            else if (mStaticDefBytes[aux] == 9) {
                if (aux > lastPos) {
                    byte[] bytes2 = new byte[aux - lastPos];
                    System.arraycopy(mStaticDefBytes, lastPos, bytes2, 0, bytes2.length);
                    String str = null;
                    try {
                        str = new String(bytes2, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e) {
                        throw new RuntimeException("Error parsing static Definition: " + e.getMessage(), e);
                    }

                    TextDefinitionElement tde = new TextDefinitionElement(QfvCommConstants.TextDefinitionElementType.LABEL);
                    tde.setText(str);
                    elements.add(tde);
                }

                TextDefinitionElement tde = new TextDefinitionElement(QfvCommConstants.TextDefinitionElementType.FIELD);
                elements.add(tde);

                lastPos = aux + 1;
                aux = lastPos;
            }
            else {
                aux = aux + 1;
            }
        }
        // Text after the last separator becomes a final label. No CR element is added after it.
        if (aux > lastPos) {
            byte[] bytes2 = new byte[aux - lastPos];
            System.arraycopy(mStaticDefBytes, lastPos, bytes2, 0, bytes2.length);
            String str = null;
            try {
                str = new String(bytes2, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Error parsing static Definition: " + e.getMessage(), e);
            }

            TextDefinitionElement tde = new TextDefinitionElement(QfvCommConstants.TextDefinitionElementType.LABEL);
            tde.setText(str);
            elements.add(tde);
        }

        return elements;
    }

    @Override
    public List<ITextDefinitionFieldPosition> getTextDefinitionFieldPositions () {
        if (mFieldPosBytes == null) {
            throw new RuntimeException("Field Position Definition can't be null");
        }

        // The full constructor accepts an array of any length, so lengths that are not a multiple
        // of four are rejected here.
        if (mFieldPosBytes.length % 4 != 0) {
            throw new RuntimeException("Error parsing Field Pos, mod 4 is not 0");
        }

        List<ITextDefinitionFieldPosition> positions = new ArrayList<ITextDefinitionFieldPosition>();

        int fieldCount = mFieldPosBytes.length / 4;
        for (int aux = 0; aux <= fieldCount - 1; aux ++) {
            // The bytes are stored in the order line, character, length, number. The
            // TextDefinitionFieldPosition constructor takes the field number first.
            int startingLine = QfvCommTools.unsignedByteToInt(mFieldPosBytes[aux * 4]);
            int startingCharacter = QfvCommTools.unsignedByteToInt(mFieldPosBytes[aux * 4 + 1]);
            int fieldLength = QfvCommTools.unsignedByteToInt(mFieldPosBytes[aux * 4 + 2]);
            int fieldNumber = QfvCommTools.unsignedByteToInt(mFieldPosBytes[aux * 4 + 3]);
            ITextDefinitionFieldPosition fp = new TextDefinitionFieldPosition(fieldNumber, startingLine, startingCharacter, fieldLength);
            positions.add(fp);
        }

        return positions;
    }

    @Override
    public String getFieldText (int fieldNumber) {
        // Returns the part of the entry before its tab. getFieldValue returns the part after the
        // tab.
        if (mFieldDefBytes == null) {
            return null;
        }

        return getFieldDefElement(fieldNumber, true);
    }

    @Override
    public String getFieldValue (int fieldNumber) {
        if (mFieldDefBytes == null) {
            return null;
        }

        return getFieldDefElement(fieldNumber, false);
    }

    // elements are zero terminated and numbered from 1; text and value are separated by a tab
    private String getFieldDefElement (int elementNumber, boolean text) {
        if (mFieldDefBytes == null) {
            return null;
        }

        // elementCount counts the zero terminators already passed. The loop stops at the
        // terminator of the requested entry. For "A\t1\0B\0", entry 1 gives text "A" and value
        // "1", while entry 2 has no tab, so both text and value are "B".
        boolean hayElemento = false;
        int elementCount = 0;
        int startText = 0;
        int auxElem = 0;
        int auxTab = -1;
        while (auxElem <= mFieldDefBytes.length - 1) {
            if (mFieldDefBytes[auxElem] != 0) {
                // auxTab keeps the last tab seen in the current entry, so if an entry holds
                // several tabs, its text runs up to the last one.
                if (mFieldDefBytes[auxElem] == 0x09) {
                    auxTab = auxElem;
                }
                auxElem = auxElem + 1;
            }
            else if (elementCount != elementNumber - 1) {
                elementCount = elementCount + 1;
                startText = auxElem + 1;
                auxElem = startText;
                // The tab position is reset for each new entry, so a tab found in an earlier entry
                // cannot split this one.
                auxTab = -1;
            }
            else {
                hayElemento = true;
                break;
            }
        }
        if (!hayElemento) {
            return null;
        }

        byte[] bytes = null;
        // Without a tab, both text and value are the whole entry.
        if (auxTab != -1) {
            if (text) {
                bytes = new byte[auxTab - startText];
                System.arraycopy(mFieldDefBytes, startText, bytes, 0, bytes.length);
            }
            else {
                bytes = new byte[auxElem - (auxTab + 1)];
                System.arraycopy(mFieldDefBytes, auxTab + 1, bytes, 0, bytes.length);
            }
        }
        else {
            bytes = new byte[auxElem - startText];
            System.arraycopy(mFieldDefBytes, startText, bytes, 0, bytes.length);
        }

        try {
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Error executing getFieldValue: " + e.getMessage(), e);
        }
    }

    @Override
    public List<List<ITextDefinitionElement>> getCompleteLayout () {
        // Both sections are needed because the layout merges elements with positions.
        if ((mStaticDefBytes == null) || (mFieldPosBytes == null)) {
            throw new RuntimeException("Static Definition and Field Position Definition can't be null");
        }

        List<ITextDefinitionElement> elements = getTextDefinitionElements();
        List<ITextDefinitionFieldPosition> positions = getTextDefinitionFieldPositions();
        List<List<ITextDefinitionElement>> layout = new ArrayList<List<ITextDefinitionElement>>();
        // The first pass groups elements into rows. Each CR stays as the last element of the row
        // it ends.
        int auxLine = 0;
        List<ITextDefinitionElement> currentLine = new ArrayList<ITextDefinitionElement>();
        while (auxLine <= elements.size() - 1) {
            currentLine.add(elements.get(auxLine));
            if (elements.get(auxLine).getElementType() == QfvCommConstants.TextDefinitionElementType.CR) {
                layout.add(currentLine);
                currentLine = new ArrayList<ITextDefinitionElement>();
            }
            auxLine ++;
        }
        // Elements after the last CR form a final row without a CR.
        if (currentLine.size() > 0) {
            layout.add(currentLine);
        }

        int row = 0;
        while (row <= layout.size() - 1) {
            int column = 0;
            while (column <= layout.get(row).size() - 1) {
                if (layout.get(row).get(column).getElementType() == QfvCommConstants.TextDefinitionElementType.FIELD) {
                    int aux = 0;
                    int auxPos = -1;
                    ITextDefinitionFieldPosition minPosition = null;
                    while (aux <= positions.size() - 1) {
                        if (positions.get(aux).getStartingLine() == row + 1) {
                            if (minPosition != null) {
                                if (positions.get(aux).getStartingCharacter() < minPosition.getStartingCharacter()) {
                                    minPosition = positions.get(aux);
                                    auxPos = aux;
                                }
                            }
                            else {
                                minPosition = positions.get(aux);
                                auxPos = aux;
                            }
                        }
                        aux ++;
                    }
                    // A field with no remaining position on its line is left without one.
                    if (minPosition != null) {
                        // The used position is removed so the next field on the same row takes the
                        // next smallest character. positions is a fresh list built for this call,
                        // so removing from it affects nothing else.
                        positions.remove(auxPos);
                        layout.get(row).get(column).setFieldPosition(minPosition);
                    }
                }
                column = column + 1;
            }
            row = row + 1;
        }

        return layout;
    }

}
