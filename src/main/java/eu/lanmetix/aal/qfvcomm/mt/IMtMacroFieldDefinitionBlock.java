/*
 * Decoded macro field definition: macro id, version, the application that uses the macro, its
 * parsed field definitions, and hex forms of the raw field and application-definition bytes.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

import java.util.List;

public interface IMtMacroFieldDefinitionBlock extends IMtBlock {
	boolean isMoType();
	int getMacroId();
	int getVersion();
	QfvCommConstants.ApplicationId getApplicationIdWhichUsesThisMacro();
	List<IMacroFieldDefinition> getFieldDefinitions();
	String getFieldHEX();
	String getAppDefHEX();
}
