/*
 * Declares conversion of a macro field and entered text into KPI field bytes.
 */
package eu.lanmetix.aal.qfvcomm;

import eu.lanmetix.aal.exceptions.ProtocolParseException;

public interface IKpiManager {

    byte[] macroFieldToKpiFieldData(IMacroField macroField, String data, boolean inputDisplayed) throws ProtocolParseException;

}
