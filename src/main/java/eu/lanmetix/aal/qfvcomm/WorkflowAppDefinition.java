/*
 * Reads a workflow application definition from a byte array of at least five bytes. Under the MO
 * view, bytes 1-5 are field ids. Under the MT view, byte 0 is the version, 1 the icon, 2 a status
 * bitmap, 3 an activity bitmap, 4 an activity field and an optional byte 5 an unsolicited flag in
 * bit 0.
 */
package eu.lanmetix.aal.qfvcomm;

import eu.lanmetix.aal.exceptions.ProtocolParseException;

class WorkflowAppDefinition implements IMoWorkflowAppDefinition, IMtWorkflowAppDefinition {

    private final byte[] mData;

    public WorkflowAppDefinition(byte[] pData) throws ProtocolParseException {
        if (pData == null) {
            throw new IllegalArgumentException("Data not provided");
        }

        if (pData.length < 5) {
            throw new ProtocolParseException("Data not valid, length "
                    + pData.length);
        }

        // The array is kept by reference, so later changes by the caller show through.
        mData = pData;
    }

    @Override
    public int getTimeFieldId() {
        return QfvCommTools.unsignedByteToInt(mData[1]);
    }

    @Override
    public int getNameFieldId() {
        return QfvCommTools.unsignedByteToInt(mData[2]);
    }

    @Override
    public int getTypeFieldId() {
        return QfvCommTools.unsignedByteToInt(mData[3]);
    }

    @Override
    public int getPositionFieldId() {
        return QfvCommTools.unsignedByteToInt(mData[4]);
    }

    @Override
    public int getAddressFieldId() {
        // Byte 5 is optional, so a five-byte definition reports address field 0.
        return (mData.length >= 6) ? QfvCommTools.unsignedByteToInt(mData[5]) : 0;
    }

    @Override
    public int getVersion() {
        return QfvCommTools.unsignedByteToInt(mData[0]);
    }

    @Override
    public int getIconId() {
        return QfvCommTools.unsignedByteToInt(mData[1]);
    }

    @Override
    public boolean hasStatusField() {
        return hasStatusField(mData[2]);
    }

    private boolean hasStatusField(byte pStatusBitmap) {
        return QfvCommTools.getBit(pStatusBitmap, 7);
    }

    @Override
    public int getStatus() {
        return getStatus(mData[2]);
    }

    @Override
    public int getStatus(byte pBitmap) {
        // When bit 7 is set this returns -1; otherwise it returns the low six bits. getStatusField
        // does the reverse, giving the low six bits only when bit 7 is set.
        return hasStatusField(pBitmap) ? -1 : QfvCommTools.unsignedByteToInt((byte) (pBitmap & 0x3F));
    }

    @Override
    public int getStatusField() {
        return hasStatusField() ? QfvCommTools.unsignedByteToInt((byte) (mData[2] & 0x3F)) : 0;
    }

    @Override
    public boolean isJobCompleted() {
        return isJobCompleted(mData[2]);
    }

    @Override
    public boolean isJobCompleted(byte pStatusBitmap) {
        return hasStatusField(pStatusBitmap) ? false
                : QfvCommTools.getBit(pStatusBitmap, 6);
    }

    @Override
    public int getMainActivity() {
        // A nonzero byte 4 makes both activity getters return 0. Otherwise byte 3 is decoded.
        return hasActivityField() ? 0 : getMainActivity(mData[3]);
    }

    @Override
    public int getDetailedActivity() {
        return hasActivityField() ? 0 : getDetailedActivity(mData[3]);
    }

    @Override
    public boolean hasActivityField() {
        return mData[4] != 0;
    }

    @Override
    public int getActivityField() {
        return QfvCommTools.unsignedByteToInt(mData[4]);
    }

    @Override
    public boolean isUnsolicitedEnabled() {
        return (mData.length >= 6) ? QfvCommTools.getBit(mData[5], 0) : false;
    }

    @Override
    public int getDetailedActivity(byte pActivityBitmap) {
        return pActivityBitmap & 0x1F;
    }

    @Override
    public int getMainActivity(byte pActivityBitmap) {
        // The top three bits are the main activity and the low five the detailed one, so 0xA3
        // gives 5 and 3.
        return (pActivityBitmap >>> 5) & 0x07;
    }

}
