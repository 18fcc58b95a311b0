/*
 * Checks MacroViewValidator's statuses on numeric field definitions built as raw bytes and parsed
 * by the config manager. It also builds a return-macro row with ReturnMacroViewFactory from a
 * hand-made text row. The numeric widget's status is checked before input and after a prefill with
 * more digits than its width. field writes the header, and numeric appends the limits and
 * decimals. parse joins the fields in order, assertStatus also compares the limits a status
 * carries, and Element supplies the row layout.
 */
package eu.lanmetix.dta.validator.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.qfvcomm.IConfigManager;
import eu.lanmetix.aal.qfvcomm.IMacroField;
import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionFieldPosition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants.TextDefinitionElementType;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.parsers.macro.view.MacroViewParser.RowPatternType;
import eu.lanmetix.dta.parsers.macro.view.ReturnMacroViewFactory;
import eu.lanmetix.dta.views.macro.InteractiveMacroContainerView;
import eu.lanmetix.dta.widgets.ICorrectWidget;

/**
 * The statuses of MacroViewValidator, on field definitions parsed from a macro's definition bytes as
 * MacroViewData parses them; UNCHECKED and NUMBER_WRONG_LENGTH arise in the numeric widget.
 */
@RunWith(RobolectricTestRunner.class)
public class MacroViewValidatorTest {

    /** Options bit 4: no-value not allowed. Mode bits 2-3 zero: editable. */
    private static final int REQUIRED = 0x10;

    /** Header: id, type, length byte (high nibble: bytes after the header), options, source. */
    private static ByteBuffer field(int id, int type, int options, int size) {
        // Allocates the whole field and writes only the header, leaving the position after it for
        // the caller. For a size of 14 the length byte is (14 - 3) << 4, which is 0xB0.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) id).put((byte) type).put((byte) ((size - 3) << 4)).put((byte) options).put((byte) 0);
    }

    /** min and max are scaled by 10^decimals, as the server sends them. */
    private static byte[] numeric(int id, int options, int min, int max, int decimals) {
        // A 5-byte header, two 4-byte limits and one decimals byte fill all 14 bytes, so array()
        // returns exactly the field.
        return field(id, 1, options, 14).putInt(min).putInt(max).put((byte) decimals).array();
    }

    /**
     * Fields are joined in argument order, so index 0 of the result is the first argument.
     */
    private static List<IMacroFieldDefinition> parse(byte[]... fields) throws Exception {
        ByteArrayOutputStream definition = new ByteArrayOutputStream();
        for (byte[] field : fields) {
            definition.write(field);
        }
        return QfvProtocolManager.getConfigManager().parseMacroFieldsDefinition(definition.toByteArray());
    }

    /**
     * Besides the status itself, compares the min and max it carries exactly, with a delta of 0.
     */
    private static void assertStatus(MacroViewValidationStatus expected, double min, double max, MacroViewValidationStatus actual) {
        assertEquals(expected, actual);
        assertEquals(min, actual.min, 0);
        assertEquals(max, actual.max, 0);
    }

    @Test
    public void numberMustParseWithinItsDecimalsAndRange() throws Exception {
        // weight has limits 100 and 5000 with 2 decimals, that is 1.00 to 50.00. unlimited has
        // both limits 0.
        List<IMacroFieldDefinition> f = parse(numeric(1, REQUIRED, 100, 5000, 2), numeric(2, REQUIRED, 0, 0, 0));
        IMacroFieldDefinition weight = f.get(0);
        IMacroFieldDefinition unlimited = f.get(1);

        // Exponent notation is refused, although its value, 1000, would only fail the range check.
        assertEquals(MacroViewValidationStatus.INVALID_NUMBER, MacroViewValidator.isNumericFieldContentValid("1e3", weight));
        // a third decimal would be lost when the value is sent scaled by 10^2
        assertEquals(MacroViewValidationStatus.INVALID_NUMBER, MacroViewValidator.isNumericFieldContentValid("2.505", weight));
        // 50.01 is above 50.00, and the status reports the unscaled limits 1 and 50.
        assertStatus(MacroViewValidationStatus.NUMBER_INVALID_RANGE, 1, 50, MacroViewValidator.isNumericFieldContentValid("50.01", weight));
        // as the widget formats 2.5 where the decimal separator is ','
        assertEquals(MacroViewValidationStatus.OK, MacroViewValidator.isNumericFieldContentValid("2,50", weight));
        // both limits 0: any int, negative ones too
        assertEquals(MacroViewValidationStatus.OK, MacroViewValidator.isNumericFieldContentValid("-7", unlimited));
    }

    @Test
    public void numericWidgetIsUncheckedUntilFilledAndFlagsAPrefillWiderThanItsField() throws Exception {
        List<IMacroFieldDefinition> definitions = parse(numeric(7, REQUIRED, 0, 0, 0));
        // A label followed by field 7 with a width of 4 characters. A null label marks the element
        // as a field.
        List<ITextDefinitionElement> row = Arrays.<ITextDefinitionElement>asList(new Element("Pallets", 0, 0), new Element(null, 7, 4));
        InteractiveMacroContainerView container = (InteractiveMacroContainerView) new ReturnMacroViewFactory().getMacroViewForPattern(
                row, RowPatternType.STANDARD, null, definitions, MacroId.Type.RETURN, RuntimeEnvironment.getApplication());
        // The field's widget is the first child of the row's fields layout.
        ICorrectWidget widget = (ICorrectWidget) container.mLlFieldsLayout.getChildAt(0);
        TextView feedback = container.findViewById(R.id.tv_feedback);

        // Before any input the widget is UNCHECKED. The container reports the row as invalid but
        // keeps the feedback hidden.
        assertEquals(MacroViewValidationStatus.UNCHECKED, widget.getMacroViewValidationStatus());
        assertFalse(container.checkWidgetsValidity());
        assertEquals(View.INVISIBLE, feedback.getVisibility());

        // the prefill path: fields with data, as MacroViewParser.refreshFieldValues hands them over
        IConfigManager configManager = QfvProtocolManager.getConfigManager();
        // Converts the parsed definitions into fields that can hold values, as the prefill path
        // receives them.
        List<IMacroField> fields = configManager.macroFieldDefinitionArrayToMacroFieldArray(definitions);
        // 123456 has six digits, more than the width of 4.
        fields.get(0).setValue(123456.0);
        container.fillFieldsWithData(fields);
        // Runs the posted work that updates the widget and its feedback.
        shadowOf(Looper.getMainLooper()).idle();

        // The status carries 0 and the width 4 as its limits, which the message below shows.
        assertStatus(MacroViewValidationStatus.NUMBER_WRONG_LENGTH, 0, 4, widget.getMacroViewValidationStatus());
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.number_digits_between_x_y, "0", "4"),
                feedback.getText().toString());
    }

    /** A row element as a macro's text definition lays it out: a label, or a field at its position. */
    private static final class Element implements ITextDefinitionElement, ITextDefinitionFieldPosition {
        /**
         * A non-null label makes this element a label. Otherwise it is a field identified by
         * mFieldId with width mWidth.
         */
        private final String mLabel;
        private final int mFieldId;
        private final int mWidth;

        Element(String label, int fieldId, int width) {
            mLabel = label;
            mFieldId = fieldId;
            mWidth = width;
        }

        @Override
        public TextDefinitionElementType getElementType() {
            return mLabel != null ? TextDefinitionElementType.LABEL : TextDefinitionElementType.FIELD;
        }

        @Override
        public String getText() {
            return mLabel;
        }

        @Override
        public ITextDefinitionFieldPosition getFieldPosition() {
            // A field element is its own position, so one object serves both interfaces.
            return mLabel != null ? null : this;
        }

        @Override
        public boolean setFieldPosition(ITextDefinitionFieldPosition fieldPosition) {
            // The position is fixed at construction, so any change is refused.
            return false;
        }

        @Override
        public int getFieldId() {
            return mFieldId;
        }

        @Override
        public int getStartingLine() {
            return 1;
        }

        @Override
        public int getStartingCharacter() {
            return 10;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }
    }
}
