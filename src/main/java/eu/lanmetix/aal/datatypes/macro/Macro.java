/*
 * Holds one macro's definition: a single field definition plus lists of per-language text
 * definitions and response prefill definitions. The id, byte id, type and version are all read
 * through the field definition, so setMacroFieldDefinition must run before any of those getters,
 * or they throw NullPointerException. The add methods append without checking for duplicates. The
 * update methods replace a matching entry in place and leave the list unchanged when nothing
 * matches.
 */
package eu.lanmetix.aal.datatypes.macro;

import java.util.ArrayList;
import java.util.List;

public class Macro {

    private MacroFieldsDefinition mMacroFieldDefinition;
    private final List<MacroTextDefinition> mMacroTextsDefinition = new ArrayList<MacroTextDefinition>();
    private final List<MacroPrefillDefinition> mResponseMacros = new ArrayList<MacroPrefillDefinition>();

    public void addMacroTextsDefinition(MacroTextDefinition macroTextsDefinition) {
        this.mMacroTextsDefinition.add(macroTextsDefinition);
    }

    public void addResponseMacro(MacroPrefillDefinition responseMacro) {
        this.mResponseMacros.add(responseMacro);
    }
    /**
     * Matches on both macro ids and all three versions but not on the prefilled ids, so an entry
     * whose prefilled ids differ still counts as a match and is overwritten. Only the first match
     * is replaced. With no match it returns false and adds nothing, so a caller that wants the
     * entry added must then call addResponseMacro itself.
     */
    public boolean updateResponseMacro(MacroPrefillDefinition responseMacro) {
        boolean found = false;
        for(int i=0;i<mResponseMacros.size();i++){
            MacroPrefillDefinition macroPrefillDefinition = mResponseMacros.get(i);
            if(macroPrefillDefinition.getReturnDefinitionVersion()==responseMacro.getReturnDefinitionVersion() &&
                    macroPrefillDefinition.getReturnMacroId().equals(responseMacro.getReturnMacroId()) &&
                    macroPrefillDefinition.getForwardDefinitionVersion()==responseMacro.getForwardDefinitionVersion() &&
                    macroPrefillDefinition.getForwardMacroId().equals(responseMacro.getForwardMacroId()) &&
                    macroPrefillDefinition.getPrefillDefinitionVersion()==responseMacro.getPrefillDefinitionVersion()){
                mResponseMacros.set(i,responseMacro);
                found = true;
                break;
            }
        }
        return found;
    }

    public boolean updateMacroTextsDefinition(MacroTextDefinition macroTextsDefinition) {
        boolean found = false;
        for(int i=0;i<mMacroTextsDefinition.size();i++){
            MacroTextDefinition macroTextDefinition = mMacroTextsDefinition.get(i);
            // Languages are compared with ==, so a match needs the same language constant and the
            // same text definition version; field definition version and macro id play no part.
            if(macroTextDefinition.getTextDefinitionVersion()==macroTextsDefinition.getTextDefinitionVersion() && macroTextDefinition.getLanguage()==macroTextsDefinition.getLanguage()){
                mMacroTextsDefinition.set(i,macroTextsDefinition);
                found = true;
                break;
            }
        }
        return found;
    }

    public MacroFieldsDefinition getMacroFieldDefinition() {
        return mMacroFieldDefinition;
    }

    /**
     * Returns the internal list itself, so changes made through it change this macro.
     */
    public List<MacroTextDefinition> getMacroTextsDefinition() {
        return mMacroTextsDefinition;
    }

    public List<MacroPrefillDefinition> getResponseMacros() {
        return mResponseMacros;
    }

    public byte getId(){
        return mMacroFieldDefinition.getMacroId().getId();
    }

    public byte getByteId(){
        return mMacroFieldDefinition.getMacroId().getByteId();
    }
    public MacroId.Type getType(){
        return mMacroFieldDefinition.getMacroId().getType();
    }
    public short getVersion(){
        return mMacroFieldDefinition.getVersion();
    }

    public void setMacroFieldDefinition(MacroFieldsDefinition macroFieldsDefinition) {
        this.mMacroFieldDefinition = macroFieldsDefinition;
    }

    @Override
    public String toString() {
        return "Macro [mMacroFieldDefinition=" + mMacroFieldDefinition + ", mMacroTextsDefinition="
                + mMacroTextsDefinition + ", mResponseMacros=" + mResponseMacros + "]";
    }

}
