/*
 * Turns one parsed macro row into an Android view by mapping its row pattern type onto the
 * row-building methods inherited from MacroViewFactory. It also supplies a container factory that
 * ignores the row contents. The inherited process methods obtain their containers through
 * getContainerView, so the override here changes the container for every pattern this class builds
 * except section headers, which return a bare label.
 */
package eu.lanmetix.dta.parsers.macro.view;

import android.content.Context;
import android.view.View;

import eu.lanmetix.aal.datatypes.macro.MacroId.Type;
import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroTextDefinitionBlock;
import eu.lanmetix.dta.parsers.macro.view.MacroViewParser.RowPatternType;
import eu.lanmetix.dta.views.macro.MacroContainerView;
import eu.lanmetix.dta.widgets.MacroLabelView;

import java.util.List;

public class ForwardMacroViewFactory extends MacroViewFactory {

	private static final String TAG = "ForwardMacroViewFactory";

	@Override
	public View getMacroViewForPattern(
			List<ITextDefinitionElement> parsedRowElements,
			RowPatternType parsedRowPatternType,
			IMtMacroTextDefinitionBlock macroDefinition,
			List<IMacroFieldDefinition> mtFieldDefinitions,
			Type currentMacroType, Context context) {
		View macroRowView = null;

		// Each named pattern has its own builder, and any pattern type not listed falls through to
		// processElsePattern. A null pattern type throws NullPointerException when the switch
		// evaluates it.
		switch (parsedRowPatternType) {
		case STANDARD:
			macroRowView = processStandardPattern(parsedRowElements,
					macroDefinition, mtFieldDefinitions, currentMacroType,
					context);
			break;
		case LABEL_AS_UNIT:
			macroRowView = processLabelAsUnitPattern(parsedRowElements,
					macroDefinition, mtFieldDefinitions, currentMacroType,
					context);
			break;
		case LABEL_WITH_TWO_FIELDS:
			macroRowView = processLabelWithTwoFieldsPattern(parsedRowElements,
					macroDefinition, mtFieldDefinitions, currentMacroType,
					context);
			break;
		case LABEL_AS_SECTION_HEADER:
			macroRowView = processLabelAsSectionHeaderPattern(
					parsedRowElements, macroDefinition, mtFieldDefinitions,
					currentMacroType, context);
			break;
		case LABEL_AS_DELIMITER_BETWEEN_FIELDS:
			macroRowView = processLabelAsDelimiterBetweenFieldsPattern(
					parsedRowElements, macroDefinition, mtFieldDefinitions,
					currentMacroType, context);
			break;
		case EMPTY_LINE:
			macroRowView = processEmptyLinePattern(parsedRowElements,
					macroDefinition, mtFieldDefinitions, currentMacroType,
					context);
			break;
		default:
			macroRowView = processElsePattern(parsedRowElements,
					macroDefinition, mtFieldDefinitions, currentMacroType,
					context);
			break;
		}
		return macroRowView;
	}

	/**
	 * Always returns a plain MacroContainerView and ignores the row elements and field
	 * definitions. Unlike the base implementation, rows built here never get the interactive
	 * container, and this step never marks the label required.
	 */
	@Override
	public MacroContainerView getContainerView(Context context,
			MacroLabelView label, List<ITextDefinitionElement> rowElementsToParse,
			List<IMacroFieldDefinition> mtFieldDefinitions) {
		return new MacroContainerView(context, label);
	}
}
