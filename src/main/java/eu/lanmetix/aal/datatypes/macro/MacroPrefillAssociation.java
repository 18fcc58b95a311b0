/*
 * Links a return macro id to a forward macro id under one prefill definition version, with value
 * equality over all three parts. Both ids must be non-null, or the constructor throws
 * NullPointerException. Every field is final, so the hash stays fixed as long as the MacroId
 * objects it holds are not changed through their setters.
 */
package eu.lanmetix.aal.datatypes.macro;

public class MacroPrefillAssociation {

    private final MacroId mReturnId;
    private final MacroId mForwardId;
    private final short mPrefillDefinitionVersion;

    public MacroPrefillAssociation(MacroId returnId, MacroId forwardId, short prefillDefinitionVersion) {
        super();

        if (returnId == null) {
            throw new NullPointerException("null macro return ID");
        }
        if (forwardId == null) {
            throw new NullPointerException("null macro forward ID");
        }

        mReturnId = returnId;
        mForwardId = forwardId;
        mPrefillDefinitionVersion = prefillDefinitionVersion;
    }

    public MacroId getReturnId() {
        return mReturnId;
    }

    public MacroId getForwardId() {
        return mForwardId;
    }

    public short getPrefillDefinitionVersion() {
        return mPrefillDefinitionVersion;
    }

    @Override
    public String toString() {
        return "MacroPrefillAssociation [mReturnId=" + mReturnId + ", mForwardId=" + mForwardId
                + ", mPrefillDefinitionVersion=" + mPrefillDefinitionVersion + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mForwardId == null ? 0 : mForwardId.hashCode());
        result = prime * result + mPrefillDefinitionVersion;
        result = prime * result + (mReturnId == null ? 0 : mReturnId.hashCode());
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
        MacroPrefillAssociation other = (MacroPrefillAssociation) obj;
        if (mForwardId == null) {
            if (other.mForwardId != null) {
                return false;
            }
        } else if (!mForwardId.equals(other.mForwardId)) {
            return false;
        }
        if (mPrefillDefinitionVersion != other.mPrefillDefinitionVersion) {
            return false;
        }
        if (mReturnId == null) {
            if (other.mReturnId != null) {
                return false;
            }
        } else if (!mReturnId.equals(other.mReturnId)) {
            return false;
        }
        return true;
    }
}
