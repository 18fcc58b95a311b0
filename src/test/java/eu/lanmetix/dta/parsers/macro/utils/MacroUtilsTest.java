package eu.lanmetix.dta.parsers.macro.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import eu.lanmetix.aal.datatypes.macro.ResponseId;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.dta.MtBlocks;
import eu.lanmetix.dta.TestApp;
import eu.lanmetix.dta.preference.MacroPreference;

/** Which reply macros the app offers: one per macro, its highest version held, in id order. */
@RunWith(RobolectricTestRunner.class)
public class MacroUtilsTest {

    /** A reply macro with one text field; its definition says whether it may be sent unsolicited. */
    private static byte[] reply(int id, int version, boolean unsolicited) {
        return MtBlocks.concat(
                MtBlocks.fieldDefinition(MtBlocks.reply(id), version, new byte[] {1, 0, 0, 0, 0, (byte) (unsolicited ? 1 : 0)},
                        MtBlocks.textField(1, MtBlocks.OPTIONAL, 0, 20)),
                MtBlocks.textDefinition(MtBlocks.reply(id), version, 1, "Reply " + id + "." + version, "Note\t\r", "",
                        new int[] {1, 6, 20, 1}));
    }

    @Test
    public void unsolicitedRepliesOfferTheHighestVersionOfEachMacro() throws Exception {
        TestApp.activate();
        TestApp.storeMt(QfvCommConstants.ApplicationId.CONFIGURATION, MtBlocks.concat(
                reply(7, 2, true), reply(7, 1, true), reply(4, 1, true),
                // the newest version of 6 is no longer unsolicited: no version of it is offered
                reply(6, 1, true), reply(6, 2, false)));
        TestApp.await("the macros", () -> MacroPreference.getMacroTextDefinitions().size() == 5);

        List<ResponseId> responses = MacroUtils.getResponsesForAssignment(null);
        assertEquals(2, responses.size());
        assertEquals(4, responses.get(0).macroId);
        assertEquals(1, responses.get(0).macroVersion);
        assertEquals(7, responses.get(1).macroId);
        assertEquals(2, responses.get(1).macroVersion);
    }
}
