package eu.lanmetix.dta.parsers.macro.utils;

import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

import java.util.Arrays;
import java.util.List;

/**
 * Helper checks for macro text definition elements and field definitions.
 */
public class MacroParserUtils {

    /**
     * Is this text definition element a label?
     *
     * @param element text definition element.
     * @return true if it is a lable, false otherwise.
     */
    public static boolean isLabel(ITextDefinitionElement element) {
        // Only the element's type is compared; its text is ignored.
        return element.getElementType() == QfvCommConstants.TextDefinitionElementType.LABEL;
    }

    /**
     * Is this text definition element a separator label (":", "-" or "/")?
     *
     * @param element the input element.
     * @return true if it is a separator label, false otherwise.
     */
    public static boolean isSeparatorLabel(ITextDefinitionElement element) {
        // Non-labels are rejected here, before getText is read.
        if (!isLabel(element))
            return false;

        // The text is trimmed and must equal one of these strings exactly. " / " matches, but "--"
        // or "::" do not.
        List<String> separators = Arrays.asList(":", "-", "/");
        return separators.contains(element.getText().trim());
    }

    /**
     * Is this text definition element a field?
     *
     * @param element text definition element.
     * @return true if it is a field, false otherwise.
     */
    public static boolean isField(ITextDefinitionElement element) {
        return element.getElementType() == QfvCommConstants.TextDefinitionElementType.FIELD;
    }

    /**
     * Checks if a field is alphanumeric of any kind
     *
     * @param idFieldDefinition id of the field in question
     * @param fieldDefinitions  ArrayList of all fields
     * @return boolean value -> true if a numeric or text field, false otherwise
     */
    public static boolean isAlphanumericField(int idFieldDefinition, List<IMacroFieldDefinition> fieldDefinitions) {
        // An ID with no definition in the list is neither numeric nor text, so this returns false.
        return isNumericField(idFieldDefinition, fieldDefinitions) || isTextField(idFieldDefinition, fieldDefinitions);
    }

    /**
     * Checks if a field is a numeric field
     *
     * @param idFieldDefinition id of the field in question
     * @param fieldDefinitions  ArrayList of all fields
     * @return boolean value -> true if a number should be inserted
     */
    public static boolean isNumericField(int idFieldDefinition, List<IMacroFieldDefinition> fieldDefinitions) {
        // Takes the first definition whose ID matches, in list order.
        IMacroFieldDefinition response = MacroUtils.findMacroFieldDefinition(idFieldDefinition, fieldDefinitions);

        // An unknown ID counts as "not this type"; this method never throws for it.
        if (response == null)
            return false;

        return response.getType() == QfvCommConstants.FieldDefinitionType.NUMERIC;
    }

    /**
     * Checks if a field is a text field
     *
     * @param idFieldDefinition id of the field in question
     * @param fieldDefinitions  ArrayList of all fields
     * @return boolean value -> true if it is a text field
     */
    public static boolean isTextField(int idFieldDefinition, List<IMacroFieldDefinition> fieldDefinitions) {
        IMacroFieldDefinition response = MacroUtils.findMacroFieldDefinition(idFieldDefinition, fieldDefinitions);

        if (response == null)
            return false;

        return response.getType() == QfvCommConstants.FieldDefinitionType.TEXT;
    }

    /**
     * Checks if a field is a checkbox
     *
     * @param idFieldDefinition id of the field in question
     * @param fieldDefinitions  ArrayList of all fields
     * @return boolean value -> true if it is a checkbox
     */
    public static boolean isCheckboxField(int idFieldDefinition, List<IMacroFieldDefinition> fieldDefinitions) {
        IMacroFieldDefinition response = MacroUtils.findMacroFieldDefinition(idFieldDefinition, fieldDefinitions);

        if (response == null)
            return false;

        return response.getType() == QfvCommConstants.FieldDefinitionType.CHECKBOX;
    }

    /**
     * Checks if a field is a checkbox
     *
     * @param element          The element to look for
     * @param fieldDefinitions ArrayList of all fields
     * @return boolean value -> true if it is a checkbox
     */
    public static boolean isCheckboxField(ITextDefinitionElement element, List<IMacroFieldDefinition> fieldDefinitions) {
        // Elements without a field position, such as labels, are never checkboxes.
        if (element.getFieldPosition() == null)
            return false;

        return isCheckboxField(element.getFieldPosition().getFieldId(), fieldDefinitions);
    }
}
