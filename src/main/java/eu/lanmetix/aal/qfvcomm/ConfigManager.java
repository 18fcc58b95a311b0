/*
 * Decodes configuration payloads into macro field definitions, prefill entries, filled field
 * values and received blocks, and encodes filled field values back into bytes. Definitions from
 * parseMacroFieldsDefinition are the key that parseMacroFieldsWithData needs: it matches each data
 * record by its leading id byte and uses the low nibble of that definition's length byte to find
 * the record size. parseApplicationData walks a little-endian buffer one block at a time. It skips
 * fixed-size blocks of types 0 to 3, hands the other known types to MtBlockFactory, and stops at
 * the first unknown or failed block. Outbound blocks are built by MoBlockFactory and
 * MtBlockFactory, and the class keeps no state beyond its constants.
 */
package eu.lanmetix.aal.qfvcomm;

import android.util.Log;

import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;
import eu.lanmetix.aal.qfvcomm.mo.MoBlockFactory;
import eu.lanmetix.aal.qfvcomm.mt.IMtBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroTextDefinitionBlock;
import eu.lanmetix.aal.qfvcomm.mt.MtBlockFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Package class to manage parsing of the configuration
 * data of the genuSCOUT system. It is an implementation of the IConfigManager
 * interface to be used for the functionality of the specific features provided
 * and to be a proxy for the access to the configuration data. It will deal
 * with the conversion of block to and from the received or to be sent byte
 * streams.
 *
 */
class ConfigManager implements IConfigManager {

    //--------------------------------------------------------------------------
    // CONSTANTS
    //--------------------------------------------------------------------------
    private static final String TAG = "ConfigManager";
    /**
     * Version that the flags byte of a skipped block of types 0 to 3 must carry, as checked by
     * QfvCommTools.isBlockVersion; a mismatch ends parsing of the whole packet.
     */
    private static final int CONFIG_VERSION = 4;

    //--------------------------------------------------------------------------
    // PUBLIC PRIMARY METHODS
    //--------------------------------------------------------------------------
    @Override
    public List<IMacroFieldDefinition> parseMacroFieldsDefinition(byte[] fDef) throws ProtocolParseException {
        // The null check sits outside the try, so callers get an IllegalArgumentException rather
        // than a wrapped ProtocolParseException.
        if (fDef == null)
            throw new IllegalArgumentException("Field Definition bytes not provided");

        // Any runtime error inside, such as an index past the end of a truncated record, is caught
        // below and rethrown as ProtocolParseException.
        try {
            List<IMacroFieldDefinition> fieldDefList = new ArrayList<IMacroFieldDefinition>();

            // bPos always points at the id byte of the current record; ptLen is refreshed from
            // each record's length byte.
            int bPos = 0; //String buffer position
            int ptLen = 0; //Text Length

            // Records are read only while at least two bytes remain, so a single trailing byte is
            // ignored; an input of zero or one byte yields an empty list.
            while (bPos < (fDef.length - 1)) {
                IMacroFieldDefinition fieldDef;

                byte[] minBytes = null;
                byte[] maxBytes = null;

                QfvCommConstants.FieldDefinitionType dataType = QfvCommConstants.FieldDefinitionType.UNKNOWN;

                // Record layout relative to bPos: 0 id, 1 type, 2 length byte, 3 options, 4
                // source, and from 5 on the type-specific bounds and format.
                int id = QfvCommTools.unsignedByteToInt(fDef[bPos]);
                int options = QfvCommTools.unsignedByteToInt(fDef[bPos + 3]);
                int source = QfvCommTools.unsignedByteToInt(fDef[bPos + 1 + 3]);
                int type = QfvCommTools.unsignedByteToInt(fDef[bPos + 1]);

                // The whole length byte is stored as the field length; parseMacroFieldsWithData
                // later reads its low nibble as the data size code.
                int lenByte = (QfvCommTools.unsignedByteToInt(fDef[bPos + 2]));
                // The high nibble gives how many bytes follow the first three. Example: length
                // byte 0xB2 gives ptLen 11, so the record spans 14 bytes, indices 0 to 13, and the
                // next record starts at bPos + 14.
                ptLen = (lenByte >> 4) & 0x0f;

                // Numeric: four-byte minimum at offset 5, four-byte maximum at offset 9, format
                // byte at offset 13.
                if (type == 1) {
                    dataType = QfvCommConstants.FieldDefinitionType.NUMERIC;

                    // The format byte follows the eight bound bytes and is passed to MacroField as
                    // its format.
                    int fLength = QfvCommTools.unsignedByteToInt(fDef[bPos + 4 + 8 + 1]);

                    //Store min/max for numeric fields
                    minBytes = new byte[4];
                    maxBytes = new byte[4];
                    // Bounds are copied as raw bytes; no byte order is applied here.
                    System.arraycopy(fDef, bPos + 4 + 1, minBytes, 0, 4);
                    System.arraycopy(fDef, bPos + 4 + 4 + 1, maxBytes, 0, 4);

                    fieldDef = new MacroField((int) id, (int) options,
                            (int) lenByte,
                            QfvCommConstants.SourceAutofillType.fromInt(source),
                            dataType, fLength, minBytes, maxBytes);

                    fieldDefList.add(fieldDef);

                } else if (type == 2) {
                    // Text: one-byte minimum at offset 5 and one-byte maximum at offset 6, with no
                    // format, which is marked by -1.
                    dataType = QfvCommConstants.FieldDefinitionType.TEXT;

                    //Text Min
                    minBytes = new byte[1];
                    System.arraycopy(fDef, bPos + 4 + 1, minBytes, 0, 1);

                    //text Max
                    maxBytes = new byte[1];
                    System.arraycopy(fDef, bPos + 4 + 1 + 1, maxBytes, 0, 1);

                    fieldDef = new MacroField((int) id, (int) options,
                            (int) lenByte,
                            QfvCommConstants.SourceAutofillType.fromInt(source),
                            dataType, -1, minBytes, maxBytes);

                    fieldDefList.add(fieldDef);
                } else if (type == 3) {
                    // Digits: no bounds are read, so minimum and maximum stay null and the format
                    // is -1.
                    dataType = QfvCommConstants.FieldDefinitionType.DIGITS;

                    fieldDef = new MacroField((int) id, (int) options,
                            (int) lenByte,
                            QfvCommConstants.SourceAutofillType.fromInt(source),
                            dataType, -1, minBytes, maxBytes);

                    fieldDefList.add(fieldDef);
                } else if (type == 4) {
                    // Date uses the same layout as numeric: two four-byte bounds, then a format
                    // byte at offset 13.
                    dataType = QfvCommConstants.FieldDefinitionType.DATE;

                    int fLength = QfvCommTools.unsignedByteToInt(fDef[bPos + 4 + 8 + 1]);

                    //Store min/max
                    minBytes = new byte[4];
                    maxBytes = new byte[4];
                    System.arraycopy(fDef, bPos + 4 + 1, minBytes, 0, 4);
                    System.arraycopy(fDef, bPos + 4 + 4 + 1, maxBytes, 0, 4);

                    fieldDef = new MacroField((int) id, (int) options,
                            (int) lenByte,
                            QfvCommConstants.SourceAutofillType.fromInt(source),
                            dataType, fLength, minBytes, maxBytes);

                    fieldDefList.add(fieldDef);

                } else if (type == 5) {
                    // Duration uses the numeric layout as well.
                    dataType = QfvCommConstants.FieldDefinitionType.DURATION;

                    int fLength = QfvCommTools.unsignedByteToInt(fDef[bPos + 4 + 8 + 1]);

                    //Store min/max
                    minBytes = new byte[4];
                    maxBytes = new byte[4];
                    System.arraycopy(fDef, bPos + 4 + 1, minBytes, 0, 4);
                    System.arraycopy(fDef, bPos + 4 + 4 + 1, maxBytes, 0, 4);

                    fieldDef = new MacroField((int) id, (int) options,
                            (int) lenByte,
                            QfvCommConstants.SourceAutofillType.fromInt(source),
                            dataType, fLength, minBytes, maxBytes);

                    fieldDefList.add(fieldDef);

                } else if (type == 6) {
                    // Date-time uses the numeric layout as well.
                    dataType = QfvCommConstants.FieldDefinitionType.DATETIME;

                    int fLength = QfvCommTools.unsignedByteToInt(fDef[bPos + 4 + 8 + 1]);

                    //Store min/max
                    minBytes = new byte[4];
                    maxBytes = new byte[4];
                    System.arraycopy(fDef, bPos + 4 + 1, minBytes, 0, 4);
                    System.arraycopy(fDef, bPos + 4 + 4 + 1, maxBytes, 0, 4);

                    fieldDef = new MacroField((int) id, (int) options,
                            (int) lenByte,
                            QfvCommConstants.SourceAutofillType.fromInt(source),
                            dataType, fLength, minBytes, maxBytes);

                    fieldDefList.add(fieldDef);
                } else if (type == 7) {
                    // Masked text has no bounds; its single byte at offset 5 is passed in the
                    // format slot.
                    dataType = QfvCommConstants.FieldDefinitionType.MASKED_TEXT;

                    //Mask length
                    int maskedLen = QfvCommTools.unsignedByteToInt(fDef[bPos + 4 + 1]);

                    fieldDef = new MacroField((int) id, (int) options,
                            (int) lenByte,
                            QfvCommConstants.SourceAutofillType.fromInt(source),
                            dataType, maskedLen, null, null);

                    fieldDefList.add(fieldDef);

                } else if (type == 8) {
                    // Selection uses the text layout: one-byte bounds at offsets 5 and 6 and
                    // format -1.
                    dataType = QfvCommConstants.FieldDefinitionType.SELECTION;

                    //Text Min
                    minBytes = new byte[1];
                    System.arraycopy(fDef, bPos + 4 + 1, minBytes, 0, 1);

                    //text Max
                    maxBytes = new byte[1];
                    System.arraycopy(fDef, bPos + 4 + 1 + 1, maxBytes, 0, 1);

                    fieldDef = new MacroField((int) id, (int) options,
                            (int) lenByte,
                            QfvCommConstants.SourceAutofillType.fromInt(source),
                            dataType, -1, minBytes, maxBytes);

                    fieldDefList.add(fieldDef);

                } else if (type == 9) {
                    // Checklist uses the text layout.
                    dataType = QfvCommConstants.FieldDefinitionType.CHECKLIST;

                    //Text Min
                    minBytes = new byte[1];
                    System.arraycopy(fDef, bPos + 4 + 1, minBytes, 0, 1);

                    //text Max
                    maxBytes = new byte[1];
                    System.arraycopy(fDef, bPos + 4 + 1 + 1, maxBytes, 0, 1);

                    fieldDef = new MacroField((int) id, (int) options,
                            (int) lenByte,
                            QfvCommConstants.SourceAutofillType.fromInt(source),
                            dataType, -1, minBytes, maxBytes);

                    fieldDefList.add(fieldDef);

                } else if (type == 10) {
                    // Checkbox uses the text layout.
                    dataType = QfvCommConstants.FieldDefinitionType.CHECKBOX;

                    //Text Min
                    minBytes = new byte[1];
                    System.arraycopy(fDef, bPos + 4 + 1, minBytes, 0, 1);

                    //text Max
                    maxBytes = new byte[1];
                    System.arraycopy(fDef, bPos + 4 + 1 + 1, maxBytes, 0, 1);

                    fieldDef = new MacroField((int) id, (int) options,
                            (int) lenByte,
                            QfvCommConstants.SourceAutofillType.fromInt(source),
                            dataType, -1, minBytes, maxBytes);

                    fieldDefList.add(fieldDef);

                } else if (type == 11) {
                    // File attachment uses the text layout.
                    dataType = QfvCommConstants.FieldDefinitionType.FILE_ATTACHMENT;

                    //Text Min
                    minBytes = new byte[1];
                    System.arraycopy(fDef, bPos + 4 + 1, minBytes, 0, 1);

                    //text Max
                    maxBytes = new byte[1];
                    System.arraycopy(fDef, bPos + 4 + 1 + 1, maxBytes, 0, 1);

                    fieldDef = new MacroField((int) id, (int) options,
                            (int) lenByte,
                            QfvCommConstants.SourceAutofillType.fromInt(source),
                            dataType, -1, minBytes, maxBytes);

                    fieldDefList.add(fieldDef);
                } else if (type == 12) {
                    // Binary data carries no bounds and no format.
                    dataType = QfvCommConstants.FieldDefinitionType.BINARY_DATA;

                    fieldDef = new MacroField((int) id, (int) options,
                            (int) lenByte,
                            QfvCommConstants.SourceAutofillType.fromInt(source),
                            dataType, -1, null, null);

                    fieldDefList.add(fieldDef);

                } else {
                    // An unrecognised type still yields an entry with type UNKNOWN and no bounds,
                    // so its id stays in the list and parsing goes on to the next record.
                    fieldDef = new MacroField((int) id, (int) options,
                            (int) lenByte,
                            QfvCommConstants.SourceAutofillType.fromInt(source),
                            dataType, -1, null, null);

                    fieldDefList.add(fieldDef);
                }

                // Moves past the three fixed header bytes plus the count taken from the high
                // nibble; a ptLen of 0 moves on by exactly three bytes.
                bPos = bPos + 3 + ptLen;
            }

            return fieldDefList;
        } catch (Exception ex) {
            ex.printStackTrace();
            // The trace is printed first, then the cause is kept inside the wrapping exception.
            throw new ProtocolParseException("Error parsing macro field definition", ex);
        }
    }

    @Override
    public byte[] getMacroFieldsDataBytes(List<IMacroField> mFields) {
        // Builds the data stream that parseMacroFieldsWithData reads back: for each field whose
        // data is non-null, in list order, one id byte followed by the raw data.
        if (mFields == null)
            throw new IllegalArgumentException("Data Macro Fields not provided");

        int typeLength = 0;
        int nrFilled = 0;

        // The first pass only sizes the output. Fields with null data are left out entirely, while
        // a zero-length array still costs one id byte.
        for (int j = 0; j <= mFields.size() - 1; j++) {
            if (mFields.get(j).getData() != null) {
                typeLength = typeLength + mFields.get(j).getData().length;
                nrFilled++;
            }
        }

        // Example: id 5 with {1,2}, id 7 with null and id 9 with {3} give 3 data bytes plus 2 id
        // bytes, a total of 5, written as 05 01 02 09 03.
        byte[] dtaBytes = new byte[typeLength + nrFilled];

        int dPos = 0;

        for (int k = 0; k <= mFields.size() - 1; k++) {
            if (mFields.get(k).getData() != null) {
                // The id is cast to a byte, so only its low eight bits are written.
                dtaBytes[dPos] = (byte) mFields.get(k).getId();
                byte[] fData = mFields.get(k).getData();

                System.arraycopy(fData, 0, dtaBytes, dPos + 1, mFields.get(k).getData().length);

                // Steps past the id byte and the data just written, so the next field follows
                // directly with no separator.
                dPos = dPos + 1 + mFields.get(k).getData().length;
            }
        }

        return dtaBytes;
    }

    /**
     * Reads the input as consecutive two-byte pairs of id and action, both unsigned.
     */
    @Override
    public List<IMacroPrefillField> parsePrefillFieldsDefinition(byte[] pFDef) {
        if (pFDef == null)
            throw new IllegalArgumentException("Prefill Fields bytes not provided");

        // An even length guarantees that reading bPos + 1 never passes the end; an empty array
        // passes and yields an empty list.
        if (pFDef.length % 2 != 0)
            throw new IllegalArgumentException("Prefill Fields bytes length should be multiple of 2");

        int totalLength = pFDef.length;

        List<IMacroPrefillField> pFieldList = new ArrayList<IMacroPrefillField>();

        int bPos = 0;

        int id;
        int action;
        IMacroPrefillField pField = null;

        // Example: {3, 1, 4, 0} yields (id 3, action 1) and (id 4, action 0).
        while (bPos < (totalLength)) {
            id = (int) QfvCommTools.unsignedByteToInt(pFDef[bPos]);
            action = (int) QfvCommTools.unsignedByteToInt(pFDef[bPos + 1]);

            pField = new MacroPrefillField(id, action);
            pFieldList.add(pField);

            bPos = bPos + 2;
        }

        return pFieldList;
    }

    @Override
    public IMtMacroTextDefinitionBlock getNewMtMacroTextDefinitionBlock(int macroId, int page,
                                                                        int nrpages, QfvCommConstants.TextDefinitionLanguage language,
                                                                        String txtTag, byte[] uData1, byte[] uData2, byte[] uData3) {

        // Pure delegation; the factory builds and validates the block.
        return MtBlockFactory.getNewMtMacroTextDefinitionBlock(macroId, page, nrpages, language, txtTag, uData1, uData2, uData3);
    }

    @Override
    public List<IMacroField> macroFieldDefinitionArrayToMacroFieldArray(
            List<IMacroFieldDefinition> fDefArray) {
        if (fDefArray == null)
            throw new IllegalArgumentException("Field Definition Array not provided");

        List<IMacroField> fArray = new ArrayList<IMacroField>();

        // Each definition becomes a MacroField with the same attributes and no data, keeping list
        // order; an empty list gives an empty result.
        for (int j = 0; j <= (fDefArray.size() - 1); j++) {
            IMacroFieldDefinition curElement = fDefArray.get(j);

            IMacroField creElement = new MacroField(curElement.getId(),
                    curElement.getOptions(), curElement.getLength(),
                    curElement.getSource(), curElement.getType(),
                    curElement.getFormat(), curElement.getMinimum(),
                    curElement.getMaximum());

            fArray.add(creElement);
        }

        return fArray;
    }

    @Override
    public List<IMacroField> parseMacroFieldsDefinitionAsFields(byte[] fDef) throws ProtocolParseException {
        // The definitions are parsed first, so a ProtocolParseException from that step propagates
        // before any conversion happens.
        List<IMacroFieldDefinition> fDefArray = parseMacroFieldsDefinition(fDef);

        return macroFieldDefinitionArrayToMacroFieldArray(fDefArray);
    }

    @Override
    public IMtWorkflowAppDefinition parseMtWorkflowAppDefinition(byte[] appData) throws ProtocolParseException {
        // Both workflow parses build the same WorkflowAppDefinition from the raw bytes; all
        // parsing and its errors happen in that constructor.
        return new WorkflowAppDefinition(appData);
    }

    @Override
    public IMoWorkflowAppDefinition parseMoWorkflowAppDefinition(byte[] appData) throws ProtocolParseException {
        return new WorkflowAppDefinition(appData);
    }

    @Override
    public List<IMacroField> parseMacroFieldsWithData(byte[] dataFields, List<IMacroFieldDefinition> macroDefs) throws ProtocolParseException {
        // The argument checks sit outside the try, so they surface as IllegalArgumentException and
        // not as ProtocolParseException.
        if (dataFields == null)
            throw new IllegalArgumentException("DataFields byte array not provided");

        if (macroDefs == null)
            throw new IllegalArgumentException("Field definitions not provided");

        // Any runtime failure, such as a missing terminator or a truncated record, is rethrown as
        // ProtocolParseException without printing a trace.
        try {
            List<IMacroField> mFields = new ArrayList<IMacroField>();

            //Now process all the fields in the order in which they are part of the datafields array
            int cDPos = 0;
            IMacroFieldDefinition cDefinition;

            // cDPos always points at the id byte of the next record; each record is consumed whole
            // before the loop checks the bounds again.
            while (cDPos <= (dataFields.length - 1)) {
                //Determine the current unique id
                int cMacroId = QfvCommTools.unsignedByteToInt(dataFields[cDPos]);

                //Get the correct macro definition
                cDefinition = null;

                // Linear search for the definition with this id; when ids repeat, the first one in
                // the list wins.
                for (int k = 0; k <= (macroDefs.size() - 1); k++)
                    if (macroDefs.get(k).getId() == cMacroId) {
                        cDefinition = macroDefs.get(k);
                        break;
                    }

                // An id with no definition ends parsing without error; the fields read so far are
                // returned and the remaining bytes are ignored.
                if (cDefinition == null) break; // No valid definition exists, no further ndes to process data, return results

                //Now extract the correct data, based on the field type
                int cLen = (int) cDefinition.getLength() & 0x0f;
                // The low nibble of the definition's length byte picks the size rule: 0 scans to a
                // 0x00 byte, 0x0f scans to a byte with either nibble 0xf, 0x0e reads a two-byte
                // length, and 1 to 13 are a fixed byte count.
                byte[] cData;

                // Example: after the id, bytes 'A' 'B' 0x00 give cnt 2 and cLen 3, so the data
                // keeps the terminator and the next record starts four bytes after the id.
                if (cLen == 0) { //String terminated with size byte 0x00
                    int fLPos = cDPos + 1;
                    int cnt = 0;
                    // If no 0x00 follows, the scan runs past the array and the resulting exception
                    // is reported as ProtocolParseException.
                    while (dataFields[fLPos] != 0x00) {
                        fLPos++;
                        cnt++;
                    }

                    cLen = cnt + 1;
                } else if (cLen == 0x0f) { //String terminated with size 0x0f or 0xfx
                    int fLPos = cDPos + 1;
                    int cnt = 0;
                    // The scan stops at the first byte whose low nibble or high nibble is 0xf.
                    // Example: 0x12 then 0x3F gives cnt 1 and cLen 2, with the terminator
                    // included.
                    while ((dataFields[fLPos] & 0x0f) != 0x0f &&
                            (dataFields[fLPos] & 0xf0) != 0xf0) {
                        fLPos++;
                        cnt++;
                    }

                    cLen = cnt + 1;

                } else if (cLen == 0x0e) {
                    // The two bytes after the id form the length, low byte first. Example: 0x10
                    // then 0x02 gives 0x0210, which is 528; the copy below still starts at those
                    // two length bytes.
                    int bLow = QfvCommTools.unsignedByteToInt(dataFields[cDPos + 1]);
                    int bHigh = QfvCommTools.unsignedByteToInt(dataFields[cDPos + 2]) << 8;
                    cLen = bLow | bHigh;
                }

                //end else if for length
                cData = new byte[cLen];

                //Store the data
                System.arraycopy(dataFields, cDPos + 1, cData, 0, cLen);

                // Skips the id byte and the cLen data bytes to reach the next record's id.
                cDPos = cDPos + cLen + 1;

                //Create the MacroField object for this item and store it in the list
                byte[] minBytes = null;
                byte[] maxBytes = null;

                // The bounds are copied into new arrays, so the returned field does not share them
                // with the definition.
                if (cDefinition.getMinimum() != null) {
                    minBytes = new byte[cDefinition.getMinimum().length];
                    System.arraycopy(cDefinition.getMinimum(), 0, minBytes, 0, cDefinition.getMinimum().length);
                }

                if (cDefinition.getMaximum() != null) {
                    maxBytes = new byte[cDefinition.getMaximum().length];
                    System.arraycopy(cDefinition.getMaximum(), 0, maxBytes, 0, cDefinition.getMaximum().length);
                }

                // The data field keeps every attribute of its definition, including the full
                // length byte.
                MacroField mField = new MacroField(cDefinition.getId(),
                        cDefinition.getOptions(), cDefinition.getLength(), cDefinition.getSource(),
                        cDefinition.getType(), cDefinition.getFormat(), minBytes, maxBytes);

                // The extracted bytes are set as the field's value, which is what
                // getMacroFieldsDataBytes writes out again.
                mField.setData(cData);

                mFields.add(mField);

            }

            //Return the filled items
            return mFields;
        } catch (Exception ex) {
            throw new ProtocolParseException("Error parsing macro data", ex);
        }
    }

    @Override
    public IMoBlock getNewMoConfigDeviceActivationConfirmationBlock(
            boolean active, long deviceID, int operatingSystem, int osVersion,
            int deviceModel) {
        return MoBlockFactory.createMoConfigDeviceActivationConfirmationBlock(
                active, deviceID, operatingSystem, osVersion, deviceModel);
    }

    @Override
    public IMoBlock getNewMoConfigCurrentMobileFeaturesSupportedBlock(
            int supportedService, int modemBitmap, int moFrequencyBitmap) {
        return MoBlockFactory.createMoConfigCurrentMobileFeaturesSupportedBlock(
                supportedService, modemBitmap, moFrequencyBitmap);
    }

    @Override
    public IMoBlock getNewMoConfigVersionBlock(long version, int minAndroid, int minEbo, int minSoftware) {
        return MoBlockFactory.createMoConfigVersionBlock(version, minAndroid, minEbo, minSoftware);
    }

    @Override
    public IMoBlock getNewMoMacroDefinitionStatusBlock(List<MacroDefinitionStatus> fieldStatusList) {
        return MoBlockFactory.createMoMacroDefinitionStatusBlock(fieldStatusList);
    }

    @Override
    public IMoBlock getNewMoMacroPrefillStatusBlock(List<MacroPrefillStatus> fieldStatusList) {
        return MoBlockFactory.createMoMacroPrefillStatusBlock(fieldStatusList);
    }

    @Override
    public IMoBlock getNewMoMacroStatusReplyBlock(List<IMacroStatus> macroStatusList, QfvCommConstants.ReplyBlockType replyBlockType, int currentversion, int requestedVersion) {
        return MoBlockFactory.createMoMacroStatusReplyBlock(macroStatusList, replyBlockType, currentversion, requestedVersion);
    }

    @Override
    public IMoBlock getNewMoConfigServiceSettingResponseBlock(IServiceSetting serviceSetting, long key) {
        return MoBlockFactory.createMoConfigServiceSettingResponseBlock(serviceSetting, key);
    }

    @Override
    public List<IMtBlock> parseApplicationData(byte[] sourceData) {

        // Only a missing or empty packet throws; every later problem just ends the loop and
        // returns what has been parsed so far.
        if (sourceData == null || sourceData.length == 0) {
            throw new IllegalArgumentException("SourceData can not be null or empty");
        }

        //So assume that some specific bypass requests were received
        ByteBuffer buffer = ByteBuffer.wrap(sourceData).order(ByteOrder.LITTLE_ENDIAN);

        // Collects blocks in packet order.
        ArrayList<IMtBlock> mtBlocks = new ArrayList<IMtBlock>();

        //If a specific block was received, just process it accordingly
        boolean mtBlockFound = true;

        // Parsing continues until the buffer is used up or a block fails or is unknown, which
        // clears the flag.
        while (mtBlockFound && buffer.hasRemaining()) {
            // Reading the flags byte moves the position one byte forward; skip offsets below are
            // counted from that point.
            byte flags = buffer.get();

            IMtBlock mtBlock = null;

            //Number of bytes to skip for blocks that are bypassed
            int offset = 0;

            // Types 0 to 3 are not parsed; with the right version, the bytes after the flags byte
            // are skipped by a fixed count per type.
            if (QfvCommTools.isBlockType(flags, (byte) 0)) {

                if (QfvCommTools.isBlockVersion(flags, CONFIG_VERSION))
                    offset = 1;
                else {
                    Log.w(TAG, "Problem while bypassing config thread, will stop processing complete packet");
                    mtBlockFound = false;
                }
            } else if (QfvCommTools.isBlockType(flags, (byte) 1)) {

                if (QfvCommTools.isBlockVersion(flags, CONFIG_VERSION))
                    offset = 42;
                else {
                    Log.w(TAG, "Problem while bypassing config thread, will stop processing complete packet");
                    mtBlockFound = false;
                }
            } else if (QfvCommTools.isBlockType(flags, (byte) 2)) {

                if (QfvCommTools.isBlockVersion(flags, CONFIG_VERSION))
                    offset = 207;
                else {
                    Log.w(TAG, "Problem while bypassing config thread, will stop processing complete packet");
                    mtBlockFound = false;
                }
            } else if (QfvCommTools.isBlockType(flags, (byte) 3)) {

                if (QfvCommTools.isBlockVersion(flags, CONFIG_VERSION))
                    offset = 60;
                else {
                    Log.w(TAG, "Problem while bypassing config thread, will stop processing complete packet");
                    mtBlockFound = false;
                }
            } else if (QfvCommTools.isBlockType(flags, (byte) 5)) { //Macro Field Definition

                Log.v(TAG, "Macro field definition detected");
                // Steps back one byte so the factory reads the block from its flags byte; the loop
                // then resumes from wherever the factory leaves the position.
                buffer.position(buffer.position() - 1);

                // A null result from a factory means the block could not be parsed and ends
                // processing of the packet.
                mtBlock = MtBlockFactory.getMtConfigMacroFieldDefinitionBlock(buffer);

                if (mtBlock != null)
                    mtBlocks.add(mtBlock);
                else {
                    Log.w(TAG, "Problem while parsing field definition, will stop processing complete packet");
                    mtBlockFound = false;
                }
            } else if (QfvCommTools.isBlockType(flags, (byte) 4)) { //Macro Text Definition
                Log.v(TAG, "Macro text definition detected");
                buffer.position(buffer.position() - 1);

                mtBlock = MtBlockFactory.getMtConfigMacroTextDefinitionBlock(buffer);

                if (mtBlock != null)
                    mtBlocks.add(mtBlock);
                else {
                    Log.w(TAG, "Problem while parsing text definition, will stop processing complete packet");
                    mtBlockFound = false;
                }
            } else if (QfvCommTools.isBlockType(flags, (byte) 7)) { //Macro Prefilled Definition
                Log.v(TAG, "Macro prefilled definition detected");
                buffer.position(buffer.position() - 1);

                mtBlock = MtBlockFactory.getMtConfigMacroPrefilledDefinitionBlock(buffer);

                if (mtBlock != null)
                    mtBlocks.add(mtBlock);
                else {
                    Log.w(TAG, "Problem while parsing prefilled definition, will stop processing complete packet");
                    mtBlockFound = false;
                }
            } else if (QfvCommTools.isBlockType(flags, (byte) 6)) { //Macro Deletion
                Log.v(TAG, "Macro deletion detected");
                buffer.position(buffer.position() - 1);

                mtBlock = MtBlockFactory.getMtConfigMacroDeletionBlock(buffer);

                if (mtBlock != null)
                    mtBlocks.add(mtBlock);
                else {
                    Log.w(TAG, "Problem while parsing deletion, will stop processing complete packet");
                    mtBlockFound = false;
                }
            } else if (QfvCommTools.isBlockType(flags, (byte) 8)) { //Deactivation Request
                Log.v(TAG, "Deactivation request detected");
                buffer.position(buffer.position() - 1);

                mtBlock = MtBlockFactory.getMtConfigDeactivationRequestBlock(buffer);

                if (mtBlock != null)
                    mtBlocks.add(mtBlock);
                else {
                    Log.w(TAG, "Problem while parsing deactivation request, will stop processing complete packet");
                    mtBlockFound = false;
                }
            } else if (QfvCommTools.isBlockType(flags, (byte) 11)) { //Config Status Request
                Log.v(TAG, "Config status request detected");
                buffer.position(buffer.position() - 1);

                mtBlock = MtBlockFactory.getMtConfigStatusRequestBlock(buffer);

                if (mtBlock != null)
                    mtBlocks.add(mtBlock);
                else {
                    Log.w(TAG, "Problem while bypassing status request, will stop processing complete packet");
                    mtBlockFound = false;
                }
            } else if (QfvCommTools.isBlockType(flags, (byte) 12)) { //Service Setting
                Log.v(TAG, "Config service setting detected");
                buffer.position(buffer.position() - 1);

                mtBlock = MtBlockFactory.getMtConfigServiceSettingBlock(buffer);

                if (mtBlock != null)
                    mtBlocks.add(mtBlock);
                else {
                    Log.w(TAG, "Problem while bypassing service setting, will stop processing complete packet");
                    mtBlockFound = false;
                }
            } else {
                // An unknown block type stops parsing, since its size cannot be known and the
                // blocks after it cannot be located.
                Log.w(TAG, "Block not supported, will stop processing complete packet");
                mtBlockFound = false;
            }

            // The skip is applied only if it stays within the packet; otherwise the
            // position stays put. Example: with 50 bytes and position 1, a type 1 skip of 42 moves
            // to 43.
            if (buffer.position() + offset <= sourceData.length)
                buffer.position(buffer.position() + offset);
        }

        // Holds the blocks parsed before any stop; a stop itself never throws.
        return mtBlocks;
    }

} //End of class Definition
