package eu.lanmetix.dta.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.QueuedWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContextImpl;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import eu.lanmetix.aal.datatypes.macro.Macro;
import eu.lanmetix.aal.datatypes.macro.MacroAppId;
import eu.lanmetix.aal.datatypes.macro.MacroFieldsDefinition;
import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroPrefillDefinition;
import eu.lanmetix.aal.datatypes.macro.MacroTextDefinition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants.TextDefinitionLanguage;
import eu.lanmetix.aal.utils.Pair;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.TestApp;
import eu.lanmetix.dta.modules.macro.MacroModule;

/** The macros MacroModule stores in MacroPreference, read back after a restart and gone after a reset. */
@RunWith(RobolectricTestRunner.class)
public class MacroPreferenceTest {

    /** What a restart keeps: the preference files written, not the preferences held in memory. */
    private static void restart() {
        QueuedWork.waitToFinish(); // as when the app goes to the background
        ShadowContextImpl.reset(); // the next read loads the files again
    }

    @Test
    public void storedMacrosSurviveARestartUntilTheAppIsReset() {
        TestApp.activate();
        DTAApplication app = DTAApplication.getInstance();
        MacroModule macros = app.getMacroModule();
        MacroId forward = new MacroId(MacroId.Type.FORWARD, (byte) 5);
        MacroId reply = new MacroId(MacroId.Type.RETURN, (byte) 6);
        MacroFieldsDefinition fields = new MacroFieldsDefinition(forward, (short) 2, MacroAppId.WORKFLOW,
                new byte[]{1, 0}, new byte[]{1, 2, 0x40, 0x10, 0, 1, 20});
        MacroTextDefinition text = new MacroTextDefinition(forward, (short) 2, (short) 1, TextDefinitionLanguage.DEFAULT,
                "Delivery", "Reference\t".getBytes(StandardCharsets.UTF_8), null, new byte[]{1, 10, 20, 1});
        MacroPrefillDefinition prefill = new MacroPrefillDefinition(reply, forward, (short) 1, (short) 2, (short) 3, new byte[]{1});

        // as MacroModule stores the MT macro blocks, and DeleteMacroAsyncTask a deletion
        macros.addMacroFieldsDefinition(fields);
        macros.addMacroTextDefinition(text);
        macros.addMacroPrefillDefinition(prefill);
        assertFalse(MacroPreference.saveMacroIdToBeDeleted(6, MacroId.Type.RETURN));
        assertTrue(MacroPreference.saveMacroIdToBeDeleted(6, MacroId.Type.RETURN));

        restart();
        // the next start builds its MacroModule from what was stored
        MacroModule restarted = new MacroModule(app.getIODataHandler(), macros.mMODataLayer, app.getMagicHandler());
        Macro macro = restarted.getMacroFromCacheEvenIfIncomplete((byte) 5, (short) 2, MacroId.Type.FORWARD);
        assertEquals(fields, macro.getMacroFieldDefinition());
        assertEquals(Collections.singletonList(text), macro.getMacroTextsDefinition());
        assertEquals(Collections.singletonList(prefill), macro.getResponseMacros());
        // WorkflowDataLayer looks a macro up in this set by Pair equality
        assertTrue(MacroPreference.getMacroIdsToBeDeleted().contains(new Pair<>(6, MacroId.Type.RETURN)));

        app.resetApplicationStatus();
        restart();
        assertTrue(MacroPreference.getMacroFieldDefinitions().isEmpty());
        assertTrue(MacroPreference.getMacroTextDefinitions().isEmpty());
        assertTrue(MacroPreference.getMacroPrefillDefinitions().isEmpty());
        assertTrue(MacroPreference.getMacroIdsToBeDeleted().isEmpty());
    }
}
