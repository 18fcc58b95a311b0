package eu.lanmetix.aal.qfvcomm;

import java.io.Serializable;
import java.text.SimpleDateFormat;

/**
 * Interface for a macro field definition.
 * <p>
 * The field definition holds the data representation in runtime as well as the linkage between textual to raw data format.
 */
public interface IMacroFieldDefinition extends Serializable {

    /**
     * Gets the field id.
     *
     * @return macro field id
     */
    public int getId();

    /**
     * Gets the type.
     *
     * @return Field definition type
     */
    public QfvCommConstants.FieldDefinitionType getType();

    /**
     * Gets the mode.
     *
     * @return mode
     */
    public QfvCommConstants.FieldDefinitionMode getMode();

    /**
     * Gets the field length (bytes).
     *
     * @return length in bytes
     */
    public int getLength();

    /**
     * @return Numeric format
     */
    public int getNumericFormat();

    /**
     * @return Format
     */
    public int getFormat();

    /**
     * @return Field options
     */
    public int getOptions();

    /**
     * @return HT field type
     */
    public QfvCommConstants.HtFieldType getHtFieldType();

    /**
     * Determines if the field is required.
     * <p>
     * The field is required if #ROO no-value is not allowed.
     *
     * @return True if required, False otherwise
     */
    public boolean isRequired();

    /**
     * @return Source
     */
    public QfvCommConstants.SourceAutofillType getSource();

    /**
     * @return Minimum length (bytes)
     */
    public int getMinimumLengthValue();


    /**
     * @return Maximum length (bytes)
     */
    public int getMaximumLengthValue();

    /**
     * @return Maximum Duration allowed
     */
    public long getMaximumDurationValue();

    /**
     * @return Minimal Duration allowed
     */
    public long getMinimumDurationValue();

    /**
     * @return Minimum value as an object
     */
    public Object getMinimumValue();

    /**
     * @return Maximum value as an object
     */
    public Object getMaximimValue();

    /**
     * @return Minimal number
     */
    public double getMinimumNumericValue();


    /**
     * @return Maximum number
     */
    public double getMaximumNumericValue();

    /**
     * @return Minimum number of files attached
     */
    public int getMinimumFileAttachmentNumberOfFiles();

    /**
     * @return Maximum number of files attached
     */
    public int getMaximumFileAttachmentNumberOfFiles();

    /**
     * @return Minimum value
     */
    public byte[] getMinimum();

    /**
     * @return Maximum value
     */
    public byte[] getMaximum();

    /**
     * @return Text alignment on screen
     */
    public QfvCommConstants.TextAlignment getTextAlignment();

    /**
     * @return Start text index
     */
    public int getStartTextIndex();

    /**
     * @return Selection text number (index)
     */
    public int getSelectionTextNumber();

    /**
     * @return Binary data type
     */
    public QfvCommConstants.BinaryDataFieldType getBinaryDataType();

    /**
     * Get date format for pre and post processing.
     *
     * @return SimpleDate format
     */
    public SimpleDateFormat getDateFormat();

    /**
     * Get date and time format for pre and post processing.
     *
     * @return SimpleDate format
     */
    public SimpleDateFormat getDateTimeFormat();
}
