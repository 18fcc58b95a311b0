package eu.lanmetix.aal.qfvcomm;

/**
 * Interface for handling fields in a macro used in data circuit QFV.
 * <p>
 * Fields contains a generic representation of data in a macro. It holds a reference to the field {@linkplain IMacroFieldDefinition definition}
 * for validation and a raw data field used as transport mechanism.
 */
public interface IMacroField {

    /**
     * Gets the field identifier.
     *
     * @return field identifier
     */
    int getId();

    /**
     * @return UI field type
     */
    QfvCommConstants.FieldDefinitionType getType();

    /**
     * Format
     *
     * @return format
     */
    int getFormat();

    /**
     * @return data value
     */
    byte[] getData();

    /**
     * @return textual representation of data value
     */
    String getTextValue();

    /**
     * @return numeric value
     */
    double getNumericValue();

    /**
     * @return Duration (milliseconds)
     */
    long getDurationValue();

    /**
     * @return Date value
     */
    long getDateValue();

    /**
     * @return DateTime value
     */
    long getDateTimeValue();

    /**
     * @return Selection value
     */
    int getSelectionValue();

    /**
     * @return Checkbox value
     */
    boolean getCheckboxValue();

    /**
     * @return File attachment index value
     */
    int getFileAttachmentNumberValue();

    /**
     * @return Binary data value
     */
    byte[] getBinaryDataValue();

    /**
     * @return value object
     */
    Object getValue();

    /**
     * Sets textual data value.
     *
     * @param pValue the new text value
     * @throws NumberFormatException     If conversion fails
     * @throws IllegalArgumentException  If text is too long
     * @throws ClassCastException        if the field does not hold text
     */
    void setTextValue(String pValue);

    /**
     * Sets numeric data value.
     *
     * @param pValue the new numeric value
     */
    void setNumericValue(Double pValue);

    /**
     * Sets duration value.
     *
     * @param pValue the new Duration value
     * @throws IllegalArgumentException  If field representation is not compatible with value
     * @throws ClassCastException        if the field does not hold Duration or the value is empty
     */
    void setDurationValue(Long pValue);

    /**
     * Sets datetime value.
     *
     * @param pValue the new DateTime value (milliseconds)
     * @throws IllegalArgumentException  If field representation is not compatible with value
     * @throws ClassCastException        if the field does not hold DateTime or the value is empty
     */
    void setDateTimeValue(Long pValue);

    /**
     * Sets date value.
     *
     * @param pValue the new Date value (milliseconds)
     * @throws IllegalArgumentException  If field representation is not compatible with value
     * @throws ClassCastException        if the field does not hold Date or the value is empty
     */
    void setDateValue(Long pValue);

    /**
     * Sets selection value.
     *
     * @param pValue the new Selection value
     * @throws IllegalArgumentException  If field representation is not compatible with value
     * @throws ClassCastException        if the field does not hold Selection or the value is empty
     */
    void setSelectionValue(Integer pValue);

    /**
     * Sets binary data value.
     *
     * @param pValue the new Binary data value
     * @throws IllegalArgumentException  If field representation is not compatible with value
     * @throws ClassCastException        if the field does not hold Binary data
     */
    void setBinaryDataValue(byte[] pValue);

    /**
     * Sets Checkbox value.
     *
     * @param pValue the new Checkbox value
     * @throws IllegalArgumentException  If field representation is not compatible with value
     * @throws ClassCastException        if the field does not hold Checkbox
     */
    void setCheckboxValue(Boolean pValue);

    /**
     * Sets File Attachment Number value.
     *
     * @param pValue the new File attachment number (index)
     * @throws IllegalArgumentException  If field representation is not compatible with value
     * @throws ClassCastException        if the field does not hold a File Attachment Number
     */
    void setFileAttachmentNumberValue(Integer pValue);

    /**
     * Sets value by assuming appropriate type based on the field definition.
     *
     * @param pValue the new value
     * @throws ClassCastException  if the the value type is not compatible with field type
     * @throws IllegalArgumentException If field representation is not compatible with value
     */
    void setValue(Object pValue);

    /**
     * Makes a clone of this field setting new field id.
     *
     * @param pMoId       the new field id
     * @param pCheckRange should the range be checked (works only for numeric values)
     * @return cloned field
     */
    IMacroField clone(int pMoId, boolean pCheckRange);
}
