package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.QueuedWork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Arrays;
import java.util.function.Predicate;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants.ApplicationId;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants.TextDefinitionLanguage;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.modules.macro.MacroModule;
import eu.lanmetix.dta.preference.MacroPreference;

/**
 * From the app's start behind the check: macro definitions handed out as MT configuration are
 * kept across a restart, a status request is answered with the macros held, and a deleted macro
 * goes, once no assignment uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class MacroDefinitionsTest {

    private static final int PICKUP = 1;
    private static final int DELIVERED = 2;
    private static final MacroViewData.MacroViewId PICKUP_ID =
            new MacroViewData.MacroViewId((short) PICKUP, MacroId.Type.FORWARD, (short) 1);
    private static final MacroViewData.MacroViewId DELIVERED_ID =
            new MacroViewData.MacroViewId((short) DELIVERED, MacroId.Type.RETURN, (short) 1);

    @Before
    public void setUp() throws Exception {
        TestApp.standIns();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stopCommunication();
    }

    /** The MAP stand-in hands the data out as one MT payload, which the app fetches. */
    private static void deliver(ApplicationId app, byte[] data) throws Exception {
        TestApp.putMt(TestApp.mtPayload(app, data));
    }

    /** The first block of the first MO packet of the application that matches and reached the stand-in. */
    private static byte[] sent(String what, ApplicationId app, Predicate<byte[]> match) {
        byte[] payload = TestApp.awaitMo(what, app, mo -> match.test(Arrays.copyOfRange(mo, 3, mo.length - 1)));
        return Arrays.copyOfRange(payload, 3, payload.length - 1);
    }

    private static boolean defined(int id) {
        return MacroPreference.getMacroFieldDefinitions().stream().anyMatch(fields -> fields.getMacroId().getId() == id);
    }

    private static byte[] assignment(byte[] fields) {
        return MtBlocks.workflow(MtBlocks.guid(1), 694310400, PICKUP, 1, fields, MtBlocks.guid(0x41));
    }

    @Test
    public void definitionsAreKeptAndReportedAndADeletedMacroGoesOnceUnused() throws Exception {
        TestApp.openMain(MainMobileActivity.class);
        TestApp.startCommunication();
        MacroModule macros = DTAApplication.getInstance().getMacroModule();
        deliver(ApplicationId.CONFIGURATION, MtBlocks.concat(
                MtBlocks.fieldDefinition(PICKUP, 1, new byte[] {1, 0, 1, 0, 0, 0}, MtBlocks.textField(1, MtBlocks.OPTIONAL, 0, 30)),
                MtBlocks.textDefinition(PICKUP, 1, 1, "Pickup", "Job\t\r", "", new int[] {1, 5, 30, 1}),
                MtBlocks.fieldDefinition(MtBlocks.reply(DELIVERED), 1, new byte[] {1, 0, 0x40, 0, 0, 0},
                        MtBlocks.textField(1, MtBlocks.REQUIRED, 2, 10)),
                MtBlocks.textDefinition(MtBlocks.reply(DELIVERED), 1, 1, "Delivered", "Signed by\t\r", "", new int[] {1, 11, 10, 1}),
                MtBlocks.prefill(MtBlocks.reply(DELIVERED), PICKUP, 1, 1, 1)));
        TestApp.await("the macros", () -> macros.getMacroFromCache(PICKUP_ID) != null && macros.getMacroFromCache(DELIVERED_ID) != null
                && !macros.getMacroFromCache(PICKUP_ID).getMacroResponsesIds().isEmpty());

        // a restart keeps them: the next start builds its macros from what was stored
        QueuedWork.waitToFinish();
        ShadowContextImpl.reset();
        MacroModule restarted = new MacroModule(DTAApplication.getInstance().getIODataHandler(), macros.mMODataLayer,
                DTAApplication.getInstance().getMagicHandler());
        assertEquals("Pickup", restarted.getMacroFromCache(PICKUP_ID).getMacroTextBlocks(TextDefinitionLanguage.DEFAULT).getName());
        assertEquals(DELIVERED, restarted.getMacroFromCache(PICKUP_ID).getMacroResponsesIds().get(0).macroId);

        // the status request is answered with the macros held: the forward ones (ids 1-127) list
        // the pickup macro, version 1, OK, with its one text
        deliver(ApplicationId.CONFIGURATION, MtBlocks.macroStatusRequest(7));
        byte[] forward = sent("the forward macros' status", ApplicationId.CONFIGURATION,
                block -> block[0] == 0x45 && block[1] == 1 && block[3] == 1);
        assertEquals(Arrays.asList((byte) PICKUP, (byte) 1, (byte) 0, (byte) 1),
                Arrays.asList(forward[4], forward[5], forward[6], forward[7]));

        // both are deleted while an assignment uses the pickup macro: only the reply goes
        deliver(ApplicationId.WORKFLOW, assignment(MtBlocks.textValue(1, "Load at dock 4")));
        TestApp.await("the assignment", () -> DTAApplication.getInstance().getWorkflowModule().getAllAssignments().size() == 1);
        deliver(ApplicationId.CONFIGURATION, MtBlocks.concat(MtBlocks.deletion(PICKUP), MtBlocks.deletion(MtBlocks.reply(DELIVERED))));
        TestApp.await("the reply macro gone", () -> !defined(DELIVERED) && macros.getMacroFromCache(DELIVERED_ID) == null);
        assertTrue(defined(PICKUP));

        // the assignment is deleted (an update without fields): the pickup macro goes too,
        // confirmed to the server as deleted
        deliver(ApplicationId.WORKFLOW, assignment(new byte[0]));
        TestApp.await("the pickup macro gone", () -> !defined(PICKUP) && macros.getMacroFromCache(PICKUP_ID) == null);
        byte[] deleted = sent("the pickup macro's deletion", ApplicationId.CONFIGURATION,
                block -> block[0] == 0x44 && block[2] == PICKUP);
        assertEquals((byte) 0xFF, deleted[4]);
    }
}
