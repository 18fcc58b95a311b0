/*
 * Builds the Android view for one row of a return macro by switching on the row pattern that
 * MacroViewParser detected and calling the matching process method of the base MacroViewFactory.
 * MacroViewParser picks this factory when reading the workflow app definition does not throw, and
 * adds each returned view to the root view in layout order.
 */
package eu.lanmetix.dta.parsers.macro.view;

import android.content.Context;
import android.view.View;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroTextDefinitionBlock;

import java.util.List;

public class ReturnMacroViewFactory extends MacroViewFactory {
    @Override
    public View getMacroViewForPattern(final List<ITextDefinitionElement> listWithoutCr, final MacroViewParser.RowPatternType pattern, final IMtMacroTextDefinitionBlock macroTextBlock, final List<IMacroFieldDefinition> macroFieldDefinitions, final MacroId.Type macroType, Context context) {

        View view;
        // Each pattern maps to exactly one process method, and every call gets the same row
        // elements, text block, field definitions, macro type and context.
        switch (pattern) {
            case STANDARD:
                view = processStandardPattern(listWithoutCr, macroTextBlock, macroFieldDefinitions, macroType, context);
                break;
            case LABEL_AS_UNIT:
                view = processLabelAsUnitPattern(listWithoutCr, macroTextBlock, macroFieldDefinitions, macroType, context);
                break;
            case LABEL_WITH_TWO_FIELDS:
                view = processLabelWithTwoFieldsPattern(listWithoutCr, macroTextBlock, macroFieldDefinitions, macroType, context);
                break;
            case LABEL_AS_SECTION_HEADER:
                view = processLabelAsSectionHeaderPattern(listWithoutCr, macroTextBlock, macroFieldDefinitions, macroType, context);
                break;
            case LABEL_AS_DELIMITER_BETWEEN_FIELDS:
                view = processLabelAsDelimiterBetweenFieldsPattern(listWithoutCr, macroTextBlock, macroFieldDefinitions, macroType, context);
                break;
            case EMPTY_LINE:
                view = processEmptyLinePattern(listWithoutCr, macroTextBlock, macroFieldDefinitions, macroType, context);
                break;
            // ELSE shares its branch with default, so any pattern value without its own case is
            // drawn as an unsupported row, and view is always assigned before it is returned.
            case ELSE:
            default:
                view = processElsePattern(listWithoutCr, macroTextBlock, macroFieldDefinitions, macroType, context);
        }
        return view;
    }
}
