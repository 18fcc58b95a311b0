package eu.lanmetix.aal.qfvcomm.mt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionFieldPosition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants.TextDefinitionElementType;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.dta.MtBlocks;

/**
 * The field positions of a macro's text definition, as the server sends them, and the layout they
 * give. Only the protocol library runs: no app is started (one never activated would leave its
 * activation receiver to the next test's app).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MtMacroTextDefinitionBlockTest {

    private static void assertField(int id, int width, ITextDefinitionElement element) {
        assertEquals(TextDefinitionElementType.FIELD, element.getElementType());
        assertEquals(id, element.getFieldPosition().getFieldId());
        assertEquals(width, element.getFieldPosition().getWidth());
    }

    @Test
    public void eachFieldTakesThePositionOfItsLineInCharacterOrder() {
        // records {line, character, width, field id}, not in layout order
        IMtMacroTextDefinitionBlock text = (IMtMacroTextDefinitionBlock) QfvProtocolManager.getConfigManager()
                .parseApplicationData(MtBlocks.textDefinition(3, 1, 1, "Pickup", "Name\t\rFrom\t-\t\rNote\r", "",
                        new int[] {2, 12, 5, 9}, new int[] {1, 6, 20, 4}, new int[] {2, 6, 5, 7})).get(0);

        ITextDefinitionFieldPosition first = text.getTextDefinitionFieldPositions().get(0);
        assertEquals(9, first.getFieldId());
        assertEquals(2, first.getStartingLine());
        assertEquals(12, first.getStartingCharacter());
        assertEquals(5, first.getWidth());

        List<List<ITextDefinitionElement>> rows = text.getCompleteLayout();
        assertEquals(3, rows.size());
        assertEquals("Name", rows.get(0).get(0).getText());
        assertField(4, 20, rows.get(0).get(1));
        // two fields on line 2: the one starting further left comes first
        assertField(7, 5, rows.get(1).get(1));
        assertEquals("-", rows.get(1).get(2).getText());
        assertField(9, 5, rows.get(1).get(3));
        assertNull(rows.get(2).get(0).getFieldPosition());
        assertEquals(TextDefinitionElementType.CR, rows.get(2).get(1).getElementType());
    }
}
