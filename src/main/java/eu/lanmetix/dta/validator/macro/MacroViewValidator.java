package eu.lanmetix.dta.validator.macro;

import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * Checks the content of the macro field widgets against their field definition.
 * <p>
 * An empty field is MANDATORY when the definition requires it and OK otherwise; the other rules
 * apply only to a filled field.
 */
public class MacroViewValidator {

    /**
     * Optional minus, digits and an optional decimal part, or a decimal part alone (".50" is how
     * the numeric widget formats 0.5). The separator is '.' as typed or ',' as some locales format.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?(\\d+([.,]\\d*)?|[.,]\\d+)");

    /**
     * The length must lie within the minimum and maximum length of the definition.
     */
    public static MacroViewValidationStatus isTextFieldContentValid(String value, IMacroFieldDefinition fieldDefinition) {
        if (value == null || value.isEmpty()) {
            return getEmptyStatus(fieldDefinition);
        }

        int minLength = fieldDefinition.getMinimumLengthValue();
        int maxLength = fieldDefinition.getMaximumLengthValue();

        if (value.length() < minLength || value.length() > maxLength) {
            return getStatusWithLimits(MacroViewValidationStatus.WRONG_LENGTH, minLength, maxLength);
        }

        return MacroViewValidationStatus.OK;
    }

    /**
     * The text must be a number with at most the decimals of the numeric format, within the
     * minimum and maximum of the definition. Both limits 0 means no limits: the int range is used,
     * as in MacroNumericView.
     */
    public static MacroViewValidationStatus isNumericFieldContentValid(String value, IMacroFieldDefinition fieldDefinition) {
        if (value == null || value.isEmpty()) {
            return getEmptyStatus(fieldDefinition);
        }

        if (!NUMBER_PATTERN.matcher(value).matches()) {
            return MacroViewValidationStatus.INVALID_NUMBER;
        }

        String number = value.replace(',', '.');
        int separator = number.indexOf('.');

        // The value is sent scaled by 10^format as a whole number, so further decimals would be lost
        if (separator >= 0 && number.length() - separator - 1 > fieldDefinition.getNumericFormat()) {
            return MacroViewValidationStatus.INVALID_NUMBER;
        }

        double numericValue = Double.parseDouble(number);
        double minValue = fieldDefinition.getMinimumNumericValue();
        double maxValue = fieldDefinition.getMaximumNumericValue();

        if (0.0 == minValue && 0.0 == maxValue) {
            minValue = Integer.MIN_VALUE;
            maxValue = Integer.MAX_VALUE;
        }

        if (numericValue < minValue || numericValue > maxValue) {
            return getStatusWithLimits(MacroViewValidationStatus.NUMBER_INVALID_RANGE, minValue, maxValue);
        }

        return MacroViewValidationStatus.OK;
    }

    /**
     * Date and date-time fields carry no limits a widget can break, only the required flag.
     */
    public static MacroViewValidationStatus isDateTimeFieldContentValid(Date value, IMacroFieldDefinition fieldDefinition) {
        if (value == null) {
            return getEmptyStatus(fieldDefinition);
        }

        return MacroViewValidationStatus.OK;
    }

    /**
     * The duration (milliseconds) must lie within the minimum and maximum duration of the
     * definition, also milliseconds. Both limits 0 means no limits, as in MacroDurationView.
     */
    public static MacroViewValidationStatus isDurationFieldContentValid(Long value, IMacroFieldDefinition fieldDefinition) {
        if (value == null) {
            return getEmptyStatus(fieldDefinition);
        }

        long minDuration = fieldDefinition.getMinimumDurationValue();
        long maxDuration = fieldDefinition.getMaximumDurationValue();

        if (!(minDuration == 0 && maxDuration == 0) && (value < minDuration || value > maxDuration)) {
            return getStatusWithLimits(MacroViewValidationStatus.WRONG_DURATION, minDuration, maxDuration);
        }

        return MacroViewValidationStatus.OK;
    }

    /**
     * Any selected item is valid: optional fields offer their "---" item, so only a required
     * field can be left with nothing selected.
     */
    public static MacroViewValidationStatus isDropDownFieldContentValid(Object selectedItem, IMacroFieldDefinition fieldDefinition) {
        if (selectedItem == null) {
            return getEmptyStatus(fieldDefinition);
        }

        return MacroViewValidationStatus.OK;
    }

    private static MacroViewValidationStatus getEmptyStatus(IMacroFieldDefinition fieldDefinition) {
        return fieldDefinition.isRequired() ? MacroViewValidationStatus.MANDATORY : MacroViewValidationStatus.OK;
    }

    private static MacroViewValidationStatus getStatusWithLimits(MacroViewValidationStatus status, double min, double max) {
        status.min = min;
        status.max = max;
        return status;
    }
}
