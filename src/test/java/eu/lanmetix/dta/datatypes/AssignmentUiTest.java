/*
 * Checks the natural order of AssignmentUi by storing a forward macro definition and three
 * workflow messages. It waits until all three assignments and the macro are present, then sorts
 * the wrapped assignments and compares the job names. workflow builds each message, with a time
 * field only when one is given, and sorted reads every assignment back from the workflow module.
 */
package eu.lanmetix.dta.datatypes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.MtBlocks;
import eu.lanmetix.dta.TestApp;
import eu.lanmetix.dta.preference.GenericPreference;

/**
 * The order of the assignment lists: by the assignment's time field where it has one, else by the
 * time it was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AssignmentUiTest {

    /**
     * One day in seconds, the unit BASE uses, so BASE + 3 * DAY is three days after BASE.
     */
    private static final long DAY = 24 * 3600;
    // 2024-01-01 in seconds since 2002-01-01
    private static final long BASE = 694310400;

    /**
     * Field 1 always carries the name. Field 2 is appended only for a non-null due, as six
     * little-endian bytes: the id 2, the time cut to an int, then a zero byte. guid 3 puts guids 3
     * and 0x43 into the message.
     */
    private static byte[] workflow(int guid, long sent, String name, Long due) {
        byte[] fields = MtBlocks.textValue(1, name);
        if (due != null) {
            fields = MtBlocks.concat(fields, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 2).putInt((int) (long) due).put((byte) 0).array());
        }
        return MtBlocks.workflow(MtBlocks.guid(guid), sent, 1, 1, fields, MtBlocks.guid(guid + 0x40));
    }

    /**
     * Wraps each stored assignment as a FORWARD AssignmentUi and sorts with its compareTo, so the
     * returned names show the order the lists would use.
     */
    private static List<String> sorted() throws Exception {
        List<AssignmentUi> list = new ArrayList<>();
        for (Assignment assignment : DTAApplication.getInstance().getWorkflowModule().getAllAssignments()) {
            list.add(new AssignmentUi(assignment, MacroId.Type.FORWARD));
        }
        Collections.sort(list);
        List<String> names = new ArrayList<>();
        for (AssignmentUi assignment : list) {
            names.add(assignment.getJobName());
        }
        return names;
    }

    @Test
    public void sortedByDueTimeElseSentTime() throws Exception {
        TestApp.activate();
        // a forward macro whose workflow definition names field 2 as the time and field 1 as the name
        TestApp.storeMt(QfvCommConstants.ApplicationId.CONFIGURATION, MtBlocks.concat(
                MtBlocks.fieldDefinition(1, 1, new byte[] {1, 2, 1, 0, 0, 0},
                        MtBlocks.textField(1, MtBlocks.OPTIONAL, 0, 30), MtBlocks.dateTimeField(2, MtBlocks.OPTIONAL)),
                MtBlocks.textDefinition(1, 1, 1, "Trip", "Job\t\rDue\t\r", "", new int[] {1, 5, 30, 1}, new int[] {2, 5, 16, 2})));
        TestApp.storeMt(QfvCommConstants.ApplicationId.WORKFLOW, workflow(1, BASE + DAY, "A", null));
        TestApp.storeMt(QfvCommConstants.ApplicationId.WORKFLOW, workflow(2, BASE + 3 * DAY, "B", null));
        // sent first, due between the others
        TestApp.storeMt(QfvCommConstants.ApplicationId.WORKFLOW, workflow(3, BASE, "C", BASE + 2 * DAY));
        // The assignments alone are not enough: the field that holds the time is named in the
        // macro's definition, so the wait also covers the macro.
        TestApp.await("the assignments and their macro", () -> DTAApplication.getInstance().getWorkflowModule()
                .getAllAssignments().size() == 3 && DTAApplication.getInstance().getMacroModule().getMacroFromCache(
                        new MacroViewData.MacroViewId((short) 1, MacroId.Type.FORWARD, (short) 1)) != null);

        GenericPreference.setOrderOfAssignments(0);
        // A has no time and sorts by its sent time BASE + 1 day, C by its time BASE + 2 days, and
        // B by its sent time BASE + 3 days. That gives A, C, B, even though C was sent first.
        assertEquals(List.of("A", "C", "B"), sorted());
    }
}
