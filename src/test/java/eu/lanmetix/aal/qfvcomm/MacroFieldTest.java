package eu.lanmetix.aal.qfvcomm;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A reply's number as the form hands it to its field, which scales it to the whole number that is
 * sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MacroFieldTest {

    @Test
    public void aDecimalNumberIsSentAsTyped() {
        MacroField litres = new MacroField(1, 0, 4, null, QfvCommConstants.FieldDefinitionType.NUMERIC, 2, null, null);
        // 1.15 * 100 is 114.999... in binary floating point
        litres.setValue(1.15);
        assertEquals(1.15, litres.getNumericValue(), 0);
    }
}
