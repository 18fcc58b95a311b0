/*
 * Describes one version of a macro's field layout: its id, version, owning application and two raw
 * byte blocks for app and field definitions. The constructor rejects null for every reference
 * argument. Equality and hashing compare the byte blocks by content, so two instances built from
 * separate but equal arrays are equal.
 */
package eu.lanmetix.aal.datatypes.macro;

import java.util.Arrays;

public class MacroFieldsDefinition {

    private final MacroId mMacroId;
    private final short mVersion;
    private final MacroAppId mAppId;
    /**
     * The arrays are stored and returned as given, without copying, so changing an array's
     * contents after construction also changes what equals and hashCode return.
     */
    private final byte[] mAppDefinition;
    private final byte[] mFieldDefinition;

    public MacroFieldsDefinition(MacroId macroId, short version, MacroAppId appId,
                                 byte[] appDefinition, byte[] fieldDefinition) {
        if (macroId == null) {
            throw new NullPointerException("null macro ID");
        }
        if (appId == null) {
            throw new NullPointerException("null app ID");
        }
        if (appDefinition == null) {
            throw new NullPointerException("null app definition");
        }
        if (fieldDefinition == null) {
            throw new NullPointerException("null field definition");
        }

        mMacroId = macroId;
        mVersion = version;
        mAppId = appId;
        mAppDefinition = appDefinition;
        mFieldDefinition = fieldDefinition;
    }

    public MacroId getMacroId() {
        return mMacroId;
    }

    public short getVersion() {
        return mVersion;
    }

    public MacroAppId getAppId() {

        return mAppId;
    }

    public byte[] getAppDefinition() {
        return mAppDefinition;
    }

    public byte[] getFieldDefinition() {
        return mFieldDefinition;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Arrays.hashCode hashes element contents rather than array identity, matching the
        // Arrays.equals checks in equals. The short version is widened to int and added at the
        // last step, e.g. version 3 adds 3 to 31 times the running result.
        result = prime * result + Arrays.hashCode(mAppDefinition);
        result = prime * result + (mAppId == null ? 0 : mAppId.hashCode());
        result = prime * result + Arrays.hashCode(mFieldDefinition);
        result = prime * result + (mMacroId == null ? 0 : mMacroId.hashCode());
        result = prime * result + mVersion;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MacroFieldsDefinition other = (MacroFieldsDefinition) obj;
        if (!Arrays.equals(mAppDefinition, other.mAppDefinition)) {
            return false;
        }
        // App ids are enum constants, so reference comparison is enough.
        if (mAppId != other.mAppId) {
            return false;
        }
        if (!Arrays.equals(mFieldDefinition, other.mFieldDefinition)) {
            return false;
        }
        if (mMacroId == null) {
            if (other.mMacroId != null) {
                return false;
            }
        } else if (!mMacroId.equals(other.mMacroId)) {
            return false;
        }
        if (mVersion != other.mVersion) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "MacroFieldsDefinition [mMacroId=" + mMacroId + ", mVersion=" + mVersion + ", mAppId=" + mAppId
                + ", mAppDefinition=" + Arrays.toString(mAppDefinition) + ", mFieldDefinition="
                + Arrays.toString(mFieldDefinition) + "]";
    }
}
