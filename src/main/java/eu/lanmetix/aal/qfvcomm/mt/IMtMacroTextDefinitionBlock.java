/*
 * Serializable text definition for a macro. It combines identity (macro id, name, language), field
 * and text versions, and hex forms of the raw field, position and static definitions. It also
 * holds parsed field positions and text elements, grouped into a complete layout, and looks up a
 * field's value and text by field number.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionFieldPosition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

import java.io.Serializable;
import java.util.List;

public interface IMtMacroTextDefinitionBlock extends Serializable, IMtBlock {

	boolean isMoType();

	int getMacroId();
	String getName();
	QfvCommConstants.TextDefinitionLanguage getLanguage();
	
	int getFieldVersion();
	int getTextVersion();

	String getFieldDefHex();
	String getFieldPosHex();
	String getStaticDefHex();

	List<ITextDefinitionFieldPosition> getTextDefinitionFieldPositions();
	List<ITextDefinitionElement> getTextDefinitionElements();
	List<List<ITextDefinitionElement>> getCompleteLayout();

	String getFieldValue(int fieldNumber);
	String getFieldText(int fieldNumber);

}
