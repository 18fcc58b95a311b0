package eu.lanmetix.aal.qfvcomm;

import java.util.Map;

/**
 * Macro status representation.
 * <p>
 * This status indicates if the macro is available in the circuit.
 */
public class MacroDefinitionStatus implements IMacroStatus {

    private final int mMacroId;
    private final int mVersion;
    private final QfvCommConstants.MacroDefinitionStatus mStatus;
    /**
     * The map is kept as given, not copied, so the caller and getLanguageAndVersion share one
     * instance.
     */
    private final Map<QfvCommConstants.TextDefinitionLanguage, Integer> mLanguageAndVersion;

    public MacroDefinitionStatus(final int pMacroId, final int pVersion,
                                 final QfvCommConstants.MacroDefinitionStatus pStatus,
                                 final Map<QfvCommConstants.TextDefinitionLanguage, Integer> pLanguageAndVersion) {
        super();
        mMacroId = pMacroId;
        mVersion = pVersion;
        mStatus = pStatus;
        mLanguageAndVersion = pLanguageAndVersion;
    }

    /**
     * Gets the macro id.
     *
     * @return id
     */
    public int getMacroId() {
        return mMacroId;
    }

    /**
     * Gets the macro version.
     *
     * @return version
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * Gets the macro validation status.
     *
     * @return validation status
     */
    public QfvCommConstants.MacroDefinitionStatus getStatus() {
        return mStatus;
    }

    /**
     * Gets the languages valid for the macro.
     *
     * @return languages and versions
     */
    public Map<QfvCommConstants.TextDefinitionLanguage, Integer> getLanguageAndVersion() {
        // Returns the same map passed to the constructor, so changes to it are seen by every
        // holder.
        return mLanguageAndVersion;
    }

}
