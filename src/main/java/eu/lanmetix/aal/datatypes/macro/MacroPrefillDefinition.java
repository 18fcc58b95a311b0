/*
 * Describes how a return macro is prefilled from a forward macro. It holds the two macro ids, the
 * prefill definition version, the versions of the forward and return definitions it was built
 * against, and a byte array of prefilled ids. The ids, prefill version and array reference are
 * final, while the forward and return definition versions can be changed later through setters.
 * Macro.updateResponseMacro finds entries by the two ids and all three versions, not by the
 * prefilled ids.
 */
package eu.lanmetix.aal.datatypes.macro;

import java.util.Arrays;

public class MacroPrefillDefinition {


    private final MacroId mReturnMacroId;
    private final MacroId mForwardMacroId;
    private final short mPrefillDefinitionVersion;
    /**
     * These two versions are not final and take part in equals and hashCode, so the hash changes
     * whenever either is set. Remove an instance from any hash-based collection before changing
     * them.
     */
    private short mForwardDefinitionVersion;
    private short mReturnDefinitionVersion;
    /**
     * Stored and returned as given, without copying; callers that edit the array also change
     * equality and hash.
     */
    private final byte[] mPrefilledIds;

    /**
     * The argument order is return id, forward id, then prefill, forward and return versions. The
     * three shorts share one type, so swapping two of them still compiles. Null ids or a null
     * array throw NullPointerException.
     */
    public MacroPrefillDefinition(MacroId returnMacroId, MacroId forwardMacroId, short prefillDefinitionVersion, short forwardDefinitionVersion, short returnDefinitionVersion, byte[] prefilledIds) {
        super();
        if (returnMacroId == null) {
            throw new NullPointerException("null return macro ID");
        }
        if (forwardMacroId == null) {
            throw new NullPointerException("null forward macro ID");
        }
        if (prefilledIds == null) {
            throw new NullPointerException("null prefilled macro IDs");
        }

        mReturnMacroId = returnMacroId;
        mForwardMacroId = forwardMacroId;
        mPrefillDefinitionVersion = prefillDefinitionVersion;
        mForwardDefinitionVersion = forwardDefinitionVersion;
        mReturnDefinitionVersion = returnDefinitionVersion;
        mPrefilledIds = prefilledIds;
    }

    public MacroId getReturnMacroId() {
        return mReturnMacroId;
    }

    public MacroId getForwardMacroId() {
        return mForwardMacroId;
    }

    public short getPrefillDefinitionVersion() {
        return mPrefillDefinitionVersion;
    }

    public short getForwardDefinitionVersion() {
        return mForwardDefinitionVersion;
    }

    public void setForwardDefinitionVersion(short forwardDefinitionVersion) {
        mForwardDefinitionVersion = forwardDefinitionVersion;
    }

    public short getReturnDefinitionVersion() {
        return mReturnDefinitionVersion;
    }

    public void setReturnDefinitionVersion(short returnDefinitionVersion) {
        mReturnDefinitionVersion = returnDefinitionVersion;
    }

    public byte[] getPrefilledIds() {
        return mPrefilledIds;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mForwardDefinitionVersion;
        result = prime * result + (mForwardMacroId == null ? 0 : mForwardMacroId.hashCode());
        result = prime * result + mPrefillDefinitionVersion;
        result = prime * result + Arrays.hashCode(mPrefilledIds);
        result = prime * result + mReturnDefinitionVersion;
        result = prime * result + (mReturnMacroId == null ? 0 : mReturnMacroId.hashCode());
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
        MacroPrefillDefinition other = (MacroPrefillDefinition) obj;
        if (mForwardDefinitionVersion != other.mForwardDefinitionVersion) {
            return false;
        }
        if (mForwardMacroId == null) {
            if (other.mForwardMacroId != null) {
                return false;
            }
        } else if (!mForwardMacroId.equals(other.mForwardMacroId)) {
            return false;
        }
        if (mPrefillDefinitionVersion != other.mPrefillDefinitionVersion) {
            return false;
        }
        // Prefilled ids are compared element by element, so two definitions holding separate but
        // identical arrays are equal.
        if (!Arrays.equals(mPrefilledIds, other.mPrefilledIds)) {
            return false;
        }
        if (mReturnDefinitionVersion != other.mReturnDefinitionVersion) {
            return false;
        }
        if (mReturnMacroId == null) {
            if (other.mReturnMacroId != null) {
                return false;
            }
        } else if (!mReturnMacroId.equals(other.mReturnMacroId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "MacroPrefillDefinition [mReturnMacroId=" + mReturnMacroId + ", mForwardMacroId=" + mForwardMacroId
                + ", mPrefillDefinitionVersion=" + mPrefillDefinitionVersion + ", mForwardDefinitionVersion="
                + mForwardDefinitionVersion + ", mReturnDefinitionVersion=" + mReturnDefinitionVersion
                + ", mPrefilledIds=" + Arrays.toString(mPrefilledIds) + "]";
    }

}
