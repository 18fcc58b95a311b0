/*
 * Holds one language's texts for a macro: the macro id, the field and text definition versions it
 * belongs to, the language, a name, and byte arrays for static text, field texts and field
 * positions. The full constructor fills every field. The short one sets only id, versions and
 * language and leaves the name and the three arrays null, so getters may return null for such
 * instances. Macro.updateMacroTextsDefinition picks an entry to replace by text definition version
 * and language only.
 */
package eu.lanmetix.aal.datatypes.macro;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

import java.util.Arrays;

public class MacroTextDefinition {

    private final MacroId mMacroId;
    private final short mFieldDefinitionVersion;
    private final short mTextDefinitionVersion;
    private final QfvCommConstants.TextDefinitionLanguage mLanguage;
    /**
     * The name and the text arrays are stored and returned as given, without copying.
     */
    private String mName;
    private byte[] mStaticText;
    private byte[] mFieldTexts;
    private byte[] mFieldPositions;

    /**
     * Rejects null for id, language, name, static text and field positions but accepts a null
     * fieldTexts, so getFieldText can return null even for fully built instances.
     */
    public MacroTextDefinition(MacroId macroId, short fieldDefinitionVersion, short textDefinitionVersion,
                               QfvCommConstants.TextDefinitionLanguage language, String name, byte[] staticText, byte[] fieldTexts,
                               byte[] fieldPositions) {

        if (macroId == null) {
            throw new NullPointerException("null id");
        }
        if (language == null) {
            throw new NullPointerException("null language");
        }
        if (name == null) {
            throw new NullPointerException("null name");
        }
        if (staticText == null) {
            throw new NullPointerException("null static text");
        }
        if (fieldPositions == null) {
            throw new NullPointerException("null field positions");
        }

        mMacroId = macroId;
        mFieldDefinitionVersion = fieldDefinitionVersion;
        mTextDefinitionVersion = textDefinitionVersion;
        mLanguage = language;
        mName = name;
        mStaticText = staticText;
        mFieldTexts = fieldTexts;
        mFieldPositions = fieldPositions;
    }

    /**
     * The fields are assigned before the null checks, but a failing check still throws out of the
     * constructor, so a null id or language never yields an instance.
     */
    public MacroTextDefinition(MacroId macroId, short fieldDefinitionVersion, short textDefinitionVersion, QfvCommConstants.TextDefinitionLanguage language) {
        this.mMacroId = macroId;
        this.mFieldDefinitionVersion = fieldDefinitionVersion;
        this.mTextDefinitionVersion = textDefinitionVersion;
        this.mLanguage = language;
        if (macroId == null) {
            throw new NullPointerException("null id");
        }
        if (language == null) {
            throw new NullPointerException("null language");
        }

    }

    public MacroId getMacroId() {
        return mMacroId;
    }

    public short getFieldDefinitionVersion() {
        return mFieldDefinitionVersion;
    }

    public short getTextDefinitionVersion() {
        return mTextDefinitionVersion;
    }

    public QfvCommConstants.TextDefinitionLanguage getLanguage() {
        return mLanguage;
    }

    public String getName() {
        return mName;
    }

    public byte[] getStaticText() {
        return mStaticText;
    }

    public byte[] getFieldText() {
        return mFieldTexts;
    }

    public byte[] getFieldPositions() {
        return mFieldPositions;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mFieldDefinitionVersion;
        // Arrays.hashCode returns 0 for a null array and the name is checked for null, so hashing
        // works on instances from the short constructor, where these fields are unset.
        result = prime * result + Arrays.hashCode(mFieldPositions);
        result = prime * result + Arrays.hashCode(mFieldTexts);
        result = prime * result + (mMacroId == null ? 0 : mMacroId.hashCode());
        result = prime * result + (mLanguage == null ? 0 : mLanguage.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + Arrays.hashCode(mStaticText);
        result = prime * result + mTextDefinitionVersion;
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
        MacroTextDefinition other = (MacroTextDefinition) obj;
        if (mFieldDefinitionVersion != other.mFieldDefinitionVersion) {
            return false;
        }
        // Arrays.equals treats two null arrays as equal and a null array against a non-null one as
        // unequal. A short-constructed instance therefore equals only another with the same id,
        // versions and language and likewise unset texts.
        if (!Arrays.equals(mFieldPositions, other.mFieldPositions)) {
            return false;
        }
        if (!Arrays.equals(mFieldTexts, other.mFieldTexts)) {
            return false;
        }
        if (mMacroId == null) {
            if (other.mMacroId != null) {
                return false;
            }
        } else if (!mMacroId.equals(other.mMacroId)) {
            return false;
        }
        // Languages are compared by reference with !=.
        if (mLanguage != other.mLanguage) {
            return false;
        }
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        if (!Arrays.equals(mStaticText, other.mStaticText)) {
            return false;
        }
        if (mTextDefinitionVersion != other.mTextDefinitionVersion) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "MacroTextDefinition [mId=" + mMacroId + ", mFieldDefinitionVersion=" + mFieldDefinitionVersion
                + ", mTextDefinitionVersion=" + mTextDefinitionVersion + ", mLanguage=" + mLanguage + ", mName="
                + mName + ", mStaticText=" + Arrays.toString(mStaticText) + ", mFieldTexts="
                + Arrays.toString(mFieldTexts) + ", mFieldPositions=" + Arrays.toString(mFieldPositions) + "]";
    }
}
