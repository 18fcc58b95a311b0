package eu.lanmetix.dta.validator.macro;

/**
 * Result of checking the content of a macro field widget.
 * <p>
 * min and max are the limits that the content broke (lengths, numbers, durations in milliseconds);
 * they are set together with the status and read by MacroUtils for the error message.
 */
public enum MacroViewValidationStatus {
    OK,
    UNCHECKED,
    MANDATORY,
    WRONG_DURATION,
    WRONG_LENGTH,
    INVALID_NUMBER,
    NUMBER_INVALID_RANGE,
    NUMBER_WRONG_LENGTH;

    public double min;
    public double max;
}
