package eu.lanmetix.dta.widgets;

import eu.lanmetix.dta.validator.macro.MacroViewValidationStatus;

/**
 * Rozhraní pro jakýkoliv widget na jakékoliv makroobrazovce.
 */
public interface ICorrectWidget {

    /**
     * Nastavení daného widgetu na danou hodnotu dle definice.
     * @param value
     */
    void setValue(final Object value);

    /**
     * Vrací obsah daného objektu.
     * @return
     */
    Object getValue();

    /**
     * Vrátí "textovou" hodnotu zadanou v daném widgetu
     * @return
     */
    String getVisualValue();

    /**
     * Vrací ID definice daného widgetu.
     * @return
     */
    int getMacroFieldDefinitionId();

    /**
     * Vrátí zřejmé ID daného objektu.
     * @return
     */
    int getWidgetId();

    /**
     * Kontrola, zda daný widget je nebo není vyplněn dle stanovených pravidel.
     */
    void checkValidity();

    /**
     * Vrátí aktuální stav daného widgetu.
     *
     * @return
     */
    MacroViewValidationStatus getMacroViewValidationStatus();
}
