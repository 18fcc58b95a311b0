package eu.lanmetix.aal.qfvcomm.mt;

import eu.lanmetix.aal.qfvcomm.IMacroPrefillField;

import java.util.List;

public interface IMtMacroPrefilledDefinitionBlock extends IMtBlock{

	int getMoId();
	int getMtId();
	int getVersion();
	int getMOVersion();
	int getMTVersion();
	int getFieldCount(); //Indicates how many field-fill entries are included in this package.
	/**
	 * Holds two bytes per field entry, so its length is twice getFieldCount().
	 */
	byte [] getFieldFill(); //All fill values for all fields.
	String getFieldFillHEX(); //All fill values for all fields.
	List<IMacroPrefillField> getMacroPrefilledFields();
}
