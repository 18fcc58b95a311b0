package eu.lanmetix.dta.observer;

/**
 * Observer that is notified about macro data changes.
 */
public interface MacroVoyeur {

    /**
     * Called when macro data is changed.
     *
     * @param macroId macro id.
     * @param version macro version.
     */
    public void onMacroChanged(int macroId, short version);
}
