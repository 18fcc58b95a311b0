/*
 * Stores a forward macro's field and text definitions and a reply prefill definition through
 * MacroModule, and marks the reply macro for deletion twice. Saving the same id and type returns
 * false the first time and true the second. After resetApplicationStatus, all four MacroPreference
 * collections must read back empty, even once the cached preferences are dropped and read again
 * from their files.
 */
package eu.lanmetix.dta.preference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.QueuedWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContextImpl;

import java.nio.charset.StandardCharsets;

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

/** A macro deletion saved once, and the macros MacroModule stores in MacroPreference gone after a reset. */
@RunWith(RobolectricTestRunner.class)
public class MacroPreferenceTest {

    @Test
    public void aDeletionIsSavedOnceAndAResetClearsTheStoredMacros() {
        TestApp.activate();
        DTAApplication app = DTAApplication.getInstance();
        MacroModule macros = app.getMacroModule();
        // Forward 5 owns the stored definitions. Reply 6 is both the prefill's reply and the macro
        // marked for deletion.
        MacroId forward = new MacroId(MacroId.Type.FORWARD, (byte) 5);
        MacroId reply = new MacroId(MacroId.Type.RETURN, (byte) 6);
        // as MacroModule stores the MT macro blocks, and DeleteMacroAsyncTask a deletion
        macros.addMacroFieldsDefinition(new MacroFieldsDefinition(forward, (short) 2, MacroAppId.WORKFLOW,
                new byte[]{1, 0}, new byte[]{1, 2, 0x40, 0x10, 0, 1, 20}));
        macros.addMacroTextDefinition(new MacroTextDefinition(forward, (short) 2, (short) 1, TextDefinitionLanguage.DEFAULT,
                "Delivery", "Reference\t".getBytes(StandardCharsets.UTF_8), null, new byte[]{1, 10, 20, 1}));
        // The prefill links reply 6 to forward 5, so it is stored under a different macro than the
        // definitions.
        macros.addMacroPrefillDefinition(new MacroPrefillDefinition(reply, forward, (short) 1, (short) 2, (short) 3, new byte[]{1}));
        assertFalse(MacroPreference.saveMacroIdToBeDeleted(6, MacroId.Type.RETURN));
        assertTrue(MacroPreference.saveMacroIdToBeDeleted(6, MacroId.Type.RETURN));
        // WorkflowDataLayer looks a macro up in this set by Pair equality
        assertTrue(MacroPreference.getMacroIdsToBeDeleted().contains(new Pair<>(6, MacroId.Type.RETURN)));

        app.resetApplicationStatus();
        // Writes made with apply are queued, so this waits until they reach the files.
        QueuedWork.waitToFinish(); // a restart reads the preference files written
        // Drops Robolectric's cached preference objects, so the next reads load the files, as
        // after a restart.
        ShadowContextImpl.reset();
        assertTrue(MacroPreference.getMacroFieldDefinitions().isEmpty());
        assertTrue(MacroPreference.getMacroTextDefinitions().isEmpty());
        assertTrue(MacroPreference.getMacroPrefillDefinitions().isEmpty());
        assertTrue(MacroPreference.getMacroIdsToBeDeleted().isEmpty());
    }
}
