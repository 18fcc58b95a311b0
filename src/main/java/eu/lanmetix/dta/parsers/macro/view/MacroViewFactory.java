/*
 * Builds the Android view for one parsed row of a macro text definition. Each process method
 * handles one row layout: it reads the row elements by position, creates the leading label with
 * createLabel, obtains a container from getContainerView and fills it with widgets from
 * createField, whose widget class follows the field definition's type. Whether currentMacroType is
 * FORWARD decides the forward or return styling of labels and fields. getContainerView can be
 * overridden, and a subclass must implement getMacroViewForPattern to choose which process method
 * handles a given row pattern.
 */
package eu.lanmetix.dta.parsers.macro.view;

import android.content.Context;
import android.util.Log;
import android.view.View;

import eu.lanmetix.aal.datatypes.macro.MacroId.Type;
import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionFieldPosition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants.FieldDefinitionMode;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants.TextDefinitionElementType;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroTextDefinitionBlock;
import eu.lanmetix.dta.parsers.macro.utils.MacroParserUtils;
import eu.lanmetix.dta.parsers.macro.utils.MacroUtils;
import eu.lanmetix.dta.parsers.macro.view.MacroViewParser.RowPatternType;
import eu.lanmetix.dta.views.macro.InteractiveMacroContainerView;
import eu.lanmetix.dta.views.macro.MacroContainerView;
import eu.lanmetix.dta.widgets.MacroCheckBoxView;
import eu.lanmetix.dta.widgets.MacroDateTimeView;
import eu.lanmetix.dta.widgets.MacroDateView;
import eu.lanmetix.dta.widgets.MacroDurationView;
import eu.lanmetix.dta.widgets.MacroLabelView;
import eu.lanmetix.dta.widgets.MacroNumericView;
import eu.lanmetix.dta.widgets.MacroSelectionView;
import eu.lanmetix.dta.widgets.MacroTextView;

import java.util.List;

public abstract class MacroViewFactory {

	private static final String TAG = "MacroViewFactory";

	/**
	 * Labels carry only the element's text; the caller applies styling such as forward, return,
	 * unit, separator or header afterwards.
	 */
	public MacroLabelView createLabel(Context context,
			ITextDefinitionElement textDefinitionElement) {
		return new MacroLabelView(context, textDefinitionElement.getText());
	}

	/**
	 * Creates one widget for a FIELD element, choosing the widget class from the field
	 * definition's type. Most widgets receive the element and the container; SELECTION receives
	 * the whole macro definition instead of the element, and CHECKBOX receives only the element
	 * text and no container. Returns null for a type not handled below, which is why every caller
	 * checks the result before adding it. A null field definition throws NullPointerException at
	 * the type switch.
	 */
	public View createField(Context context, boolean bForward,
			final IMtMacroTextDefinitionBlock macroDefinition,
			ITextDefinitionElement textDefinitionElement,
			final IMacroFieldDefinition mtMacrofieldDefinition,
			MacroContainerView mcv) {

		View view = null;

		// Labels and other non-field elements are rejected with IllegalArgumentException instead
		// of producing a widget.
		if (textDefinitionElement.getElementType() != TextDefinitionElementType.FIELD) {
			throw new IllegalArgumentException(
					"Input element must be of type: "
							+ TextDefinitionElementType.FIELD);
		}

		switch (mtMacrofieldDefinition.getType()) {
		case CHECKBOX:
			view = new MacroCheckBoxView(context, mtMacrofieldDefinition,
					bForward, textDefinitionElement.getText());
			break;
		case DATE:
			view = new MacroDateView(context, textDefinitionElement,
					mtMacrofieldDefinition, bForward, mcv);
			break;
		case DATETIME:
			view = new MacroDateTimeView(context, textDefinitionElement,
					mtMacrofieldDefinition, bForward, mcv);
			break;
		case DURATION:
			view = new MacroDurationView(context, textDefinitionElement,
					mtMacrofieldDefinition, bForward, mcv);
			break;
		case NUMERIC:
			view = new MacroNumericView(context, textDefinitionElement,
					mtMacrofieldDefinition, bForward, mcv);
			break;
		case SELECTION:
			view = new MacroSelectionView(context, macroDefinition,
					mtMacrofieldDefinition, bForward, mcv);
			break;
		case TEXT:
			view = new MacroTextView(context, textDefinitionElement,
					mtMacrofieldDefinition, bForward, mcv);
			break;
		default:
			Log.w(TAG,
					"Asked to create macro widget for non supported type: "
							+ mtMacrofieldDefinition.getType());
			break;
		}

		// Hidden fields are still created and returned, only set to GONE so they take no layout
		// space; a null view from an unsupported type is skipped by this check.
		if (view != null && mtMacrofieldDefinition.getMode() == FieldDefinitionMode.HIDE) {
			view.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * An empty line still goes through getContainerView, with no label, so the container type
	 * still depends on whether the row holds an interactive field.
	 */
	public View processEmptyLinePattern(
			List<ITextDefinitionElement> rowElementsToParse,
			IMtMacroTextDefinitionBlock macroDefinition,
			List<IMacroFieldDefinition> mtFieldDefinitions, Type currentMacroType,
			Context context) {
		MacroContainerView mcv = getContainerView(context, null, rowElementsToParse, mtFieldDefinitions);
		mcv.setIsEmptyLine();
		return mcv;
	}

	/**
	 * Expects at least two elements: the label at index 0 and a field with a field position at
	 * index 1. A shorter list throws IndexOutOfBoundsException, and any elements after index 1 are
	 * ignored.
	 */
	public View processStandardPattern(
			List<ITextDefinitionElement> rowElementsToParse,
			IMtMacroTextDefinitionBlock macroDefinition,
			List<IMacroFieldDefinition> mtFieldDefinitions, Type currentMacroType,
			Context context) {

		MacroContainerView mcv;
		ITextDefinitionElement mtElement;
		IMacroFieldDefinition mtFieldDef;

		boolean bForward = false;

		// Get label
		mtElement = rowElementsToParse.get(0);
		if (currentMacroType == Type.FORWARD) {
			bForward = true;
		}

		// The label is created before the container because getContainerView may mark it required.
		final MacroLabelView label = createLabel(context, mtElement);
		if (bForward) {
			label.setIsForwardLabel();
		} else {
			label.setIsReturnLabel();
		}

		// Get next element (should be first field)
		mcv = getContainerView(context, label, rowElementsToParse, mtFieldDefinitions);
		mtElement = rowElementsToParse.get(1);
		mtFieldDef = MacroUtils.findMacroFieldDefinition(mtElement.getFieldPosition()
				.getFieldId(), mtFieldDefinitions);
		View view = createField(context, bForward, macroDefinition, rowElementsToParse
				.get(1), mtFieldDef, mcv);
		if (view != null) {
			mcv.addFieldView(view);
		}
		return mcv;
	}

	/**
	 * Expects label, field and unit text at indexes 0 to 2. For example, a row [label, field,
	 * label] becomes a labelled container holding the field widget followed by the unit label.
	 */
	public View processLabelAsUnitPattern(
			final List<ITextDefinitionElement> rowElementsToParse,
			final IMtMacroTextDefinitionBlock macroDefinition,
			List<IMacroFieldDefinition> mtFieldDefinitions, Type currentMacroType,
			final Context context) {

		MacroContainerView mcv;
		ITextDefinitionElement mtElement;
		IMacroFieldDefinition mtFieldDef;
		boolean bForward = false;

		mtElement = rowElementsToParse.get(0);
		if (currentMacroType == Type.FORWARD) {
			bForward = true;
		}

		final MacroLabelView label = createLabel(context, mtElement);
		if (bForward) {
			label.setIsForwardLabel();
		} else {
			label.setIsReturnLabel();
		}
		mcv = getContainerView(context, label, rowElementsToParse, mtFieldDefinitions);

		mtElement = rowElementsToParse.get(1);
		mtFieldDef = MacroUtils.findMacroFieldDefinition(mtElement.getFieldPosition()
				.getFieldId(), mtFieldDefinitions);
		View viewSpinner = createField(context, bForward, macroDefinition, rowElementsToParse
				.get(1), mtFieldDef, mcv);
		if (viewSpinner != null) {
			mcv.addFieldView(viewSpinner);
		}
		// Get the third element as a unit label
		mtElement = rowElementsToParse.get(2);
		final MacroLabelView unitLabel = createLabel(context, mtElement);
		if (bForward) {
			unitLabel.setIsForwardUnit();
		} else {
			unitLabel.setIsReturnUnit();
		}
		mcv.addFieldView(unitLabel);
		return mcv;

	}

	/**
	 * Expects a label followed by two fields at indexes 1 and 2, separated by a space. Unlike the
	 * other patterns, the label gets no forward or return styling.
	 */
	public View processLabelWithTwoFieldsPattern(
			final List<ITextDefinitionElement> rowElementsToParse,
			final IMtMacroTextDefinitionBlock macroDefinition,
			List<IMacroFieldDefinition> mtFieldDefinitions, Type currentMacroType,

			Context context) {

		MacroContainerView mcv;
		ITextDefinitionElement mtElement;
		IMacroFieldDefinition mtFieldDef;
		boolean bForward = false;

		mtElement = rowElementsToParse.get(0);
		if (currentMacroType == Type.FORWARD) {
			bForward = true;
		}

		final MacroLabelView label = createLabel(context, mtElement);
		mcv = getContainerView(context, label, rowElementsToParse, mtFieldDefinitions);

		mtElement = rowElementsToParse.get(1);
		mtFieldDef = MacroUtils.findMacroFieldDefinition(mtElement.getFieldPosition()
				.getFieldId(), mtFieldDefinitions);
		// Both definitions are kept so the required check below can look at either one after
		// mtFieldDef is reused for the second field.
		final IMacroFieldDefinition mtFieldDef1 = mtFieldDef;
		View viewSpinner = createField(context, bForward, macroDefinition,
				rowElementsToParse.get(1), mtFieldDef, mcv);
		if (viewSpinner != null) {
			mcv.addFieldView(viewSpinner);
		}
		mcv.addSpace();

		// Second field
		mtElement = rowElementsToParse.get(2);
		mtFieldDef = MacroUtils.findMacroFieldDefinition(mtElement.getFieldPosition()
				.getFieldId(), mtFieldDefinitions);
		final IMacroFieldDefinition mtFieldDef2 = mtFieldDef;

		viewSpinner = createField(context, bForward, macroDefinition,
				rowElementsToParse.get(2), mtFieldDef, mcv);
		if (viewSpinner != null) {
			mcv.addFieldView(viewSpinner);
		}

		/*
		 * Set the label as required if any field is compulsory
		 */
		if (mtFieldDef1 != null && mtFieldDef1.isRequired()) {
			label.setIsRequired();
		} else if (mtFieldDef2 != null && mtFieldDef2.isRequired()) {
			label.setIsRequired();
		}

		return mcv;
	}

	/**
	 * Returns the styled label itself rather than a container. A header row therefore gets no
	 * field widget and no required marking, and only element 0 is read.
	 */
	public View processLabelAsSectionHeaderPattern(
			final List<ITextDefinitionElement> rowElementsToParse,
			final IMtMacroTextDefinitionBlock macroDefinition,
			List<IMacroFieldDefinition> mtFieldDefinitions, Type currentMacroType,

			Context context) {

		ITextDefinitionElement mtElement;
		boolean bForward = false;

		mtElement = rowElementsToParse.get(0);
		if (currentMacroType == Type.FORWARD) {
			bForward = true;
		}
		MacroLabelView label = createLabel(context, mtElement);
		if (bForward) {
			label.setIsForwardHeader();
		} else {
			label.setIsReturnHeader();
		}
		return label;
	}

	/**
	 * Lays out label, field, separator, field, and optionally a second separator and third field,
	 * at indexes 0 through 5. For [L, F, L, F] the container holds field, separator, field. For
	 * [L, F, L, F, CR] the check at index 4 stops after the second field. For [L, F, L, F, L, F] a
	 * further separator and field are added.
	 */
	public View processLabelAsDelimiterBetweenFieldsPattern(
			final List<ITextDefinitionElement> rowElementsToParse,
			final IMtMacroTextDefinitionBlock macroDefinition,
			List<IMacroFieldDefinition> mtFieldDefinitions,
			Type currentMacroType, Context context) {

		MacroContainerView mcv;
		ITextDefinitionElement mtElement;
		IMacroFieldDefinition mtFieldDef;
		boolean bForward = false;

		mtElement = rowElementsToParse.get(0);
		if (currentMacroType == Type.FORWARD) {
			bForward = true;
		}

		final MacroLabelView label = createLabel(context, mtElement);
		if (bForward) {
			label.setIsForwardLabel();
		} else {
			label.setIsReturnLabel();
		}
		mcv = getContainerView(context, label, rowElementsToParse, mtFieldDefinitions);

		mtElement = rowElementsToParse.get(1);
		mtFieldDef = MacroUtils.findMacroFieldDefinition(mtElement.getFieldPosition()
				.getFieldId(), mtFieldDefinitions);
		View viewSpinner = createField(context, bForward, macroDefinition, rowElementsToParse
				.get(1), mtFieldDef, mcv);
		if (viewSpinner != null) {
			mcv.addFieldView(viewSpinner);
		}

		// Add a separator before the second field
		mtElement = rowElementsToParse.get(2);
		final MacroLabelView label1 = createLabel(context, mtElement);
		if (bForward) {
			label1.setIsForwardSeparator();
		} else {
			label1.setIsReturnSeparator();
		}
		if (label1 != null) {
			mcv.addFieldView(label1);
		}

		mtElement = rowElementsToParse.get(3);
		mtFieldDef = MacroUtils.findMacroFieldDefinition(mtElement.getFieldPosition()
				.getFieldId(), mtFieldDefinitions);
		viewSpinner = createField(context, bForward, macroDefinition, rowElementsToParse
				.get(3), mtFieldDef, mcv);
		if (viewSpinner != null) {
			mcv.addFieldView(viewSpinner);
		}

		// A fifth element that is not CR is taken as a separator, which then requires a field at
		// index 5.
		if (rowElementsToParse.size() >= 5) {
			// There may be a separator after the second field
			if (rowElementsToParse.get(4).getElementType() != TextDefinitionElementType.CR) {
				mtElement = rowElementsToParse.get(4);
				final MacroLabelView label2 = createLabel(context, mtElement);
				if (bForward) {
					label2.setIsForwardSeparator();
				} else {
					label2.setIsReturnSeparator();
				}
				if (label2 != null) {
					mcv.addFieldView(label2);
				}

				// Add the field after the second separator
				mtElement = rowElementsToParse.get(5);
				mtFieldDef = MacroUtils.findMacroFieldDefinition(mtElement.getFieldPosition()
						.getFieldId(), mtFieldDefinitions);
				viewSpinner = createField(context, bForward, macroDefinition, rowElementsToParse
						.get(5), mtFieldDef, mcv);
				if (viewSpinner != null) {
					mcv.addFieldView(viewSpinner);
				}

			}
		}
		return mcv;

	}

	/**
	 * Fallback for rows that match no specific pattern. A leading label becomes the container's
	 * label, and a leading checkbox field is placed first in an unlabelled container; in both
	 * cases the loop starts at index 1. Otherwise the loop starts at 0 with no label.
	 */
	public View processElsePattern(
			final List<ITextDefinitionElement> rowElementsToParse,
			final IMtMacroTextDefinitionBlock macroDefinition,
			List<IMacroFieldDefinition> mtFieldDefinitions, Type currentMacroType,

			Context context) {

		MacroContainerView mcv;

		ITextDefinitionElement mtElement;
		IMacroFieldDefinition mtFieldDef;
		boolean bForward = false;

		if (currentMacroType == Type.FORWARD) {
			bForward = true;
		}

		int startIdx;
		if (MacroParserUtils.isLabel(rowElementsToParse.get(0))) {
			startIdx = 1;
			final MacroLabelView label = createLabel(context, rowElementsToParse
					.get(0));
			if (bForward) {
				label.setIsForwardLabel();
			} else {
				label.setIsReturnLabel();
			}
			mcv = getContainerView(context, label, rowElementsToParse, mtFieldDefinitions);
		} else if (MacroParserUtils.isCheckboxField(rowElementsToParse
				.get(0), mtFieldDefinitions)) {
			startIdx = 1;

			mtElement = rowElementsToParse.get(0);
			mtFieldDef = MacroUtils.findMacroFieldDefinition(mtElement.getFieldPosition()
					.getFieldId(), mtFieldDefinitions);

			// The leading checkbox is built directly instead of through createField, always as a
			// MacroCheckBoxView for this definition.
			MacroCheckBoxView checkBox = new MacroCheckBoxView(context, mtFieldDef, bForward,
					mtElement.getText());

			mcv = getContainerView(context, null, rowElementsToParse, mtFieldDefinitions);
			mcv.addFieldView(checkBox);

			ITextDefinitionFieldPosition fieldPosition = rowElementsToParse
					.get(0).getFieldPosition();
			if (fieldPosition != null) {
				IMacroFieldDefinition composeFieldDefWithId = MacroUtils
						.findMacroFieldDefinition(fieldPosition.getFieldId(),
								mtFieldDefinitions);
				if (composeFieldDefWithId != null) {
					composeFieldDefWithId.isRequired();
				}
			}

		} else {
			startIdx = 0;
			mcv = getContainerView(context, null, rowElementsToParse, mtFieldDefinitions);
		}

		// Walks the remaining elements in order: CR elements add nothing, fields become widgets
		// and labels become separators. For [F, F, L, F] with no leading label or checkbox, index
		// 0 adds a field, index 1 adds a space and then a field, index 2 adds a separator, and
		// index 3 adds a field without a space because the previous element is a label.
		for (int i = startIdx; i < rowElementsToParse.size(); i++) {
			mtElement = rowElementsToParse.get(i);
			TextDefinitionElementType elementType = rowElementsToParse.get(i)
					.getElementType();
			switch (elementType) {
			case CR:
				// No need to process CRs here
				break;
			case FIELD:
				// Check if previous element was also a field
				if (i > startIdx
						&& rowElementsToParse.get(i - 1).getElementType() == TextDefinitionElementType.FIELD) {
					mcv.addSpace();
				}

				mtFieldDef = MacroUtils.findMacroFieldDefinition(mtElement
						.getFieldPosition().getFieldId(), mtFieldDefinitions);
				View viewSpinner = createField(context, bForward, macroDefinition,
						mtElement, mtFieldDef, mcv);
				if (viewSpinner != null) {
					mcv.addFieldView(viewSpinner);
				}

				break;
			case LABEL:
				// Labels inside the row are shown as separators
				final MacroLabelView label = createLabel(context, mtElement);
				if (bForward) {
					label.setIsForwardSeparator();
				} else {
					label.setIsReturnSeparator();
				}
				if (label != null) {
					mcv.addFieldView(label);
				}
				break;
			default:
				break;
			}
		}
		return mcv;

	}

	/**
	 * Marks a non-null label required when MacroUtils reports a compulsory field in the row. It
	 * then picks InteractiveMacroContainerView if any row field is editable or a password, and a
	 * plain MacroContainerView otherwise. Every process method here except the section header
	 * obtains its container through this method, so an override changes all those row types.
	 */
	public MacroContainerView getContainerView(Context context,
			MacroLabelView label,
			List<ITextDefinitionElement> rowElementsToParse,
			List<IMacroFieldDefinition> mtFieldDefinitions) {
		MacroContainerView mcv;
		/* Label is set as required if any field is compulsory */
		if (label != null) {
			if (MacroUtils.isAnyFieldCompulsory(mtFieldDefinitions, rowElementsToParse)) {
				label.setIsRequired();
			}
		}

		boolean containsAnyInteractiveField = isThereAnyInteractiveFieldOnTheRow(
				rowElementsToParse, mtFieldDefinitions);
		if (containsAnyInteractiveField) {
			mcv = new InteractiveMacroContainerView(context, label);
		} else {
			mcv = new MacroContainerView(context, label);
		}
		return mcv;
	}

	/*
	 * Returns true if there is at least one interactive field
	 * (EDITABLE/PASSWORD) mode on the row
	 */
	public boolean isThereAnyInteractiveFieldOnTheRow(
			List<ITextDefinitionElement> rowElementsToParse,
			List<IMacroFieldDefinition> mtFieldDefinitions) {
		// Elements without a field position, definitions not found by id and definitions with no
		// mode are skipped. The loop returns at the first EDITABLE or PASSWORD field, and an empty
		// row gives false.
		for (ITextDefinitionElement elem : rowElementsToParse) {
			ITextDefinitionFieldPosition fieldPosition = elem.getFieldPosition();
			if (fieldPosition != null) {
				IMacroFieldDefinition composeFieldDefWithId = MacroUtils
						.findMacroFieldDefinition(fieldPosition.getFieldId(),
								mtFieldDefinitions);
				if (composeFieldDefWithId != null) {
					if (composeFieldDefWithId.getMode() != null) {
						if (composeFieldDefWithId.getMode() == FieldDefinitionMode.EDITABLE
								|| composeFieldDefWithId.getMode() == FieldDefinitionMode.PASSWORD) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Subclasses implement this to map a row pattern type to the view for that row;
	 * ForwardMacroViewFactory does it by dispatching to the process methods above.
	 */
	public abstract View getMacroViewForPattern(
			List<ITextDefinitionElement> rowElementsToParse,
			RowPatternType rowPatternType,
			IMtMacroTextDefinitionBlock macroDefinition,
			List<IMacroFieldDefinition> mtFieldDefinitions,
			Type currentMacroType, Context context);

}
