package eu.lanmetix.dta.parsers.macro.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroTextDefinitionBlock;
import eu.lanmetix.dta.datatypes.AssignmentUi;
import eu.lanmetix.dta.parsers.macro.utils.MacroParserUtils;
import eu.lanmetix.dta.utils.LanguageUtils;
import eu.lanmetix.dta.views.macro.MacroContainerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for parsing a Macro object and creating the appropriate
 * UI that will be presented to the user.
 *
 * The macro is always given as a MacroViewData object.
 */
public class MacroViewParser {

    private static final String TAG = "MacroViewParser";

    /**
     * Row shapes recognised by detectRowPatternType, which tests by element count, so the first
     * match wins. Labels are "L" and fields are "F"; the trailing CR is already removed.
     */
    public enum RowPatternType {

        //standard pattern is label: field
        STANDARD,
        //else - the pattern is none of these
        ELSE,
        //label as a unit - it is a bit tricky because the unit (label) is 3rd in the ITextDefinitionElement list
        // std | field | label
        LABEL_AS_UNIT,
        //two fields with single std label
        // std | field | field
        LABEL_WITH_TWO_FIELDS,
        //label alone on its own row
        // | lab |
        LABEL_AS_SECTION_HEADER,
        /**
         * L F L F or L F L F L F, where every field is numeric and each inner label is a separator
         * label.
         */
        LABEL_AS_DELIMITER_BETWEEN_FIELDS,
        /**
         * No elements are left after the trailing CR is removed.
         */
        EMPTY_LINE;
    }

    /**
     * @param macroViewData object that contains all the information that is needed to parse a macro - if we have this we
     *                      can present a macro to the user
     * @param assignmentUi assignmentUi object wrapping macroViewData and the core Assignment object
     *
     * */
    public void addViewFromAssignmentUI(final ViewGroup rootView, final MacroViewData macroViewData, final AssignmentUi assignmentUi)  {

        final List<IMacroFieldDefinition> macroFieldDefinitions = macroViewData.getMacroDefinitionFields();
        Log.d(TAG, "addViewFromAssignmentUI: retrieved macroFieldDefinitions list with size = " + macroFieldDefinitions.size());
        //detect the type of Macro (forward or return)
        MacroId.Type macroType;
        // Only the presence of a RuntimeException is used here; the returned value is ignored. Any
        // such exception, whatever its cause, makes the macro FORWARD.
        try {
            macroViewData.getMoWorkflowAppDefinition();
            macroType = MacroId.Type.RETURN;
        } catch (RuntimeException e) {
            // a RuntimeException while calling getMoWorkflowAppDefinition is taken to mean a FORWARD macro
            macroType = MacroId.Type.FORWARD;
        }

        Log.d(TAG, "addViewFromAssignmentUI: detected MacroId.Type = " + macroType.name());

        // The text block is picked by the current UI language. Its name is logged straight away,
        // so this line relies on a block existing for that language.
        final IMtMacroTextDefinitionBlock macroTextBlock = macroViewData.getMacroTextBlocks(LanguageUtils.getCurrentLanguage().toTextDefinitionLanguage());
        Log.d(TAG, "addViewFromAssignmentUI: retrieved macroTextDefinitionBlock with name= " + macroTextBlock.getName());
        final List<List<ITextDefinitionElement>> macroContainers = macroTextBlock.getCompleteLayout();

        // This edits the layout lists in place and has to run before the row loop, so the route
        // container field never takes part in pattern detection or view creation.
        removeVisuallyIrrelevantElements(macroContainers, macroFieldDefinitions);

        Log.d(TAG, "addViewFromAssignmentUI: retrieved ITextDefinitionElement list with size = " + macroContainers.size());
        //here we have List<List<ITextDefinitionElement>>
        for (final List<ITextDefinitionElement> list : macroContainers) {

            // This works on a copy, so the row in macroContainers keeps its CR.
            final List<ITextDefinitionElement> listWithoutCr = removeCr(list);
            final RowPatternType patternTypeToBeProceeded = detectRowPatternType(listWithoutCr, macroFieldDefinitions);

            final View view = getViewForRow(listWithoutCr, patternTypeToBeProceeded, macroTextBlock, macroFieldDefinitions, macroType, rootView.getContext());
            rootView.addView(view);

            Log.d(TAG, "addViewFromAssignmentUI: created view for ITextDefinitionElement with size= " + list.size() + ", total rows " + macroContainers.size() + ", pattern " + patternTypeToBeProceeded.name() + " and type " + macroType.name());
        }


        //If we are handling Forward macro and Assignment is not null we should fill the fields with data from the assignment
        if(assignmentUi != null && macroType == MacroId.Type.FORWARD) {

            // This runs after every row view is added, because filling walks rootView's children.
            // Return macros are never pre-filled.
            refreshFieldValues(assignmentUi, rootView);

        }
    }

    /**
     * Rows are classified by element count first. Field ids are looked up only after isField
     * succeeds, through short-circuit evaluation, so getFieldPosition is never reached on a
     * non-field element.
     */
    private RowPatternType detectRowPatternType(final List<ITextDefinitionElement> itemsInLine, final List<IMacroFieldDefinition> fields) {

        int counter = itemsInLine.size();
        if (counter == 0) {
            Log.d(TAG, "detectRowPatternType: row with pattern " + RowPatternType.EMPTY_LINE.name());
            return RowPatternType.EMPTY_LINE;
        }
        //Standard pattern has two elements - std element and a field
        if (counter == 2) {
            if (MacroParserUtils.isLabel(itemsInLine.get(0)) && MacroParserUtils.isField(itemsInLine.get(1))) {
                Log.d(TAG, "detectRowPatternType: row with pattern " + RowPatternType.STANDARD.name());
                return RowPatternType.STANDARD;
            }
        }
        //Label with two fields has three elements - std element and two fields (alpha)
        if (counter == 3) {
            if (MacroParserUtils.isLabel(itemsInLine.get(0))
                    && MacroParserUtils.isField(itemsInLine.get(1))
                    && MacroParserUtils.isAlphanumericField(itemsInLine.get(1).getFieldPosition().getFieldId(), fields)
                    && MacroParserUtils.isField(itemsInLine.get(2))
                    && MacroParserUtils.isAlphanumericField(itemsInLine.get(2).getFieldPosition().getFieldId(), fields)
                ) {
                Log.d(TAG, "detectRowPatternType: row with pattern " + RowPatternType.LABEL_WITH_TWO_FIELDS.name());
                return RowPatternType.LABEL_WITH_TWO_FIELDS;
            }
        }
        //Three elements - std label, field (alphanumeric) and a label as unit
        if (counter == 3) {
            if (MacroParserUtils.isLabel(itemsInLine.get(0)) && MacroParserUtils.isField(itemsInLine.get(1)) &&
                    MacroParserUtils.isAlphanumericField(itemsInLine.get(1).getFieldPosition().getFieldId(), fields) && MacroParserUtils.isLabel(itemsInLine.get(2))) {
                Log.d(TAG, "detectRowPatternType: row with pattern " + RowPatternType.LABEL_AS_UNIT.name());
                return RowPatternType.LABEL_AS_UNIT;
            }
        }
        //Only std label
        if (counter == 1) {
            if (MacroParserUtils.isLabel(itemsInLine.get(0))) {
                Log.d(TAG, "detectRowPatternType: row with pattern " + RowPatternType.LABEL_AS_SECTION_HEADER.name());
                return RowPatternType.LABEL_AS_SECTION_HEADER;
            }
        }
        // 4 items in line - start with label ("L") followed by numeric field ("F"), separator label and another numeric field
        // L F L F
        if (counter == 4) {
            if (MacroParserUtils.isLabel(itemsInLine.get(0)) &&
                    MacroParserUtils.isField(itemsInLine.get(1)) && MacroParserUtils.isNumericField(itemsInLine.get(1).getFieldPosition().getFieldId(), fields) &&
                    MacroParserUtils.isSeparatorLabel(itemsInLine.get(2)) &&
                    MacroParserUtils.isField(itemsInLine.get(3)) && MacroParserUtils.isNumericField(itemsInLine.get(3).getFieldPosition().getFieldId(), fields)) {
                Log.d(TAG, "detectRowPatternType: row with pattern " + RowPatternType.LABEL_AS_DELIMITER_BETWEEN_FIELDS.name() + " for 2 fields");
                return RowPatternType.LABEL_AS_DELIMITER_BETWEEN_FIELDS;
            }
        }
        // 6 items in line - start with label ("L") followed by numeric field ("F"), separator label, another numeric field,
        // separator label again and third numeric field
        // L F L F L F
        if (counter == 6) {
            if (MacroParserUtils.isLabel(itemsInLine.get(0)) &&
                    MacroParserUtils.isField(itemsInLine.get(1)) && MacroParserUtils.isNumericField(itemsInLine.get(1).getFieldPosition().getFieldId(), fields) &&
                    MacroParserUtils.isSeparatorLabel(itemsInLine.get(2)) &&
                    MacroParserUtils.isField(itemsInLine.get(3)) && MacroParserUtils.isNumericField(itemsInLine.get(3).getFieldPosition().getFieldId(), fields) &&
                    MacroParserUtils.isSeparatorLabel(itemsInLine.get(4)) &&
                    MacroParserUtils.isField(itemsInLine.get(5)) && MacroParserUtils.isNumericField(itemsInLine.get(5).getFieldPosition().getFieldId(), fields)) {
                Log.d(TAG, "detectRowPatternType: row with pattern " + RowPatternType.LABEL_AS_DELIMITER_BETWEEN_FIELDS.name() + " for 3 fields");
                return RowPatternType.LABEL_AS_DELIMITER_BETWEEN_FIELDS;
            }
        }
        //Current pattern is not supported
        Log.d(TAG, "detectRowPatternType: row with pattern " + RowPatternType.ELSE.name());
        // Counts of 5 or 7 and above, and any row whose element types do not match, fall through
        // to here.
        return RowPatternType.ELSE;
    }

    /**
     * Only the first ROUTE_CONTAINER definition is considered, and only its first field occurrence
     * in the whole layout is removed. The inner lists must be mutable.
     */
    private void removeVisuallyIrrelevantElements(List<List<ITextDefinitionElement>> macroContainers, List<IMacroFieldDefinition> macroFieldDefinitions)
    {
        boolean done = false;
        //first find whether there is any ROUTE_CONTAINER field in the macro definition
        int numOfRouteContainerField = 0;
        for(IMacroFieldDefinition def : macroFieldDefinitions)
        {
            if(def.getType() == QfvCommConstants.FieldDefinitionType.BINARY_DATA
                    && def.getBinaryDataType() == QfvCommConstants.BinaryDataFieldType.ROUTE_CONTAINER)
            {
                numOfRouteContainerField = def.getId();
                break;
            }
        }
        // Id 0 is the "not found" marker, so a route container defined with id 0 is never removed.
        if(numOfRouteContainerField != 0)
        {
            //now we'll search the layout for the route container field id and remove its first occurrence
            for(List<ITextDefinitionElement> list : macroContainers)
            {
                for(int i = 0; i < list.size(); i++)
                {
                    ITextDefinitionElement el = list.get(i);
                    if(el.getElementType() == QfvCommConstants.TextDefinitionElementType.FIELD
                            && el.getFieldPosition().getFieldId() == numOfRouteContainerField)
                    {
                        // The loop breaks right after the removal, so the index shift caused by
                        // remove(i) never affects iteration.
                        list.remove(i);
                        done = true;
                        break;
                    }
                }
                if(done)
                    break;
            }

        }
    }

    /**
     * Returns a copy with at most one CR removed, and only from the end. CRs elsewhere stay. An
     * empty row gives an empty copy.
     */
    private List<ITextDefinitionElement> removeCr(List<ITextDefinitionElement> list)
    {
        List<ITextDefinitionElement> result = new ArrayList<>(list);

        // This is the non-empty guard; without it, get(-1) would throw on an empty row.
        if(list.size() - 1 >= 0)
        {
            //remove CR
            if (list.get(result.size() - 1).getElementType() == QfvCommConstants.TextDefinitionElementType.CR) {
                result.remove(result.size() - 1);
            }
        }
        return result;
    }

    /**
     * A new factory is created per row, chosen by macro type. Only FORWARD and RETURN produce a
     * view.
     */
    private View getViewForRow(List<ITextDefinitionElement> listWithoutCr, RowPatternType pattern, IMtMacroTextDefinitionBlock macroTextBlock, List<IMacroFieldDefinition> macroFieldDefinitions, MacroId.Type macroType, Context context)
    {
        MacroViewFactory viewFactory;
        // test the macro type
        if(macroType == MacroId.Type.FORWARD)
            viewFactory = new ForwardMacroViewFactory();
        else if(macroType == MacroId.Type.RETURN)
            viewFactory = new ReturnMacroViewFactory();
        else
            {
                //Unknown macro type -- no view can be created
                Log.wtf(TAG, "getViewForRow: Did we just get a Macro with no type??");
                // The caller only passes FORWARD or RETURN, so this branch is not reached from
                // addViewFromAssignmentUI.
                return null;
            }

        return viewFactory.getMacroViewForPattern(listWithoutCr, pattern, macroTextBlock, macroFieldDefinitions, macroType, context);
    }

    private void refreshFieldValues(AssignmentUi assignmentUi, ViewGroup rootView) {
        try {
            List macroFieldsWithData = QfvProtocolManager.getConfigManager().parseMacroFieldsWithData(assignmentUi.getAssignment().getFields(),
                    assignmentUi.getMacroViewData().getMacroDefinitionFields());

            Log.d(TAG, "Successfully parsed fields with data for " + macroFieldsWithData.size() + " fields");

            // Only direct children of rootView that are MacroContainerView are filled. Other
            // children are skipped.
            final int childCount = rootView.getChildCount();
            for(int i = 0; i < childCount; i++){
                if(rootView.getChildAt(i) instanceof MacroContainerView){
                    ((MacroContainerView) rootView.getChildAt(i)).fillFieldsWithData(macroFieldsWithData);
                }
            }

        } catch (ProtocolParseException e) {
            // A parse failure is logged and not rethrown, so the fields keep their empty values.
            Log.e(TAG, "Couldn't parse fields with data " + e.getMessage());
        }
    }

}
