/*
 * Drives assignments through their end of life. A job macro is defined first, and assignments that
 * use it are delivered as workflow MT blocks. One test finishes an assignment and deletes it from
 * the tablet's detail pane, then checks both the table and the list. Another test stores a server
 * expiry setting of 24 hours and fires the janitor. An assignment sent 30 hours ago must be
 * removed and one sent 20 hours ago must stay. The last test backdates rows in three tables on
 * either side of 30 days and moves the clock so the janitor's long tasks are due.
 */
package eu.lanmetix.dta;

import static eu.lanmetix.dta.MtBlocks.OPTIONAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants.ApplicationId;
import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;
import eu.lanmetix.dta.broadcastreceivers.JanitorReceiver;
import eu.lanmetix.dta.database.DtaDatabase;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.modules.janitor.JanitorModule;
import eu.lanmetix.dta.modules.workflow.WorkflowModule;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.providers.WorkflowContract;

/**
 * A finished assignment is deleted from the tablet detail; the server's service setting sets
 * the expiry after which the janitor removes assignments; the janitor purges old MO and MT rows.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAndExpiryTest {

    /**
     * The macro id used both in the macro definition and in every assignment, so the assignments
     * resolve to that macro.
     */
    private static final int JOB = 1;

    /** The assignment macro: the job's name, its address and its position. */
    static void defineJobMacro() {
        // The configuration MT carries the field definition and its text definition together, and
        // storing it is handled asynchronously, so the caller waits for the cache below.
        TestApp.storeMt(ApplicationId.CONFIGURATION, MtBlocks.concat(
                MtBlocks.fieldDefinition(JOB, 1, new byte[] {1, 0, 1, 0, 3, 2}, MtBlocks.textField(1, OPTIONAL, 0, 30),
                        MtBlocks.textField(2, OPTIONAL, 0, 40), MtBlocks.textField(3, OPTIONAL, 0, 30)),
                MtBlocks.textDefinition(JOB, 1, 1, "Job", "Job\t\rAddress\t\r", "",
                        new int[] {1, 5, 30, 1}, new int[] {2, 9, 40, 2})));
        // The forward view, version 1, of the job macro: this is the key the macro module caches
        // it under once the MT is processed.
        MacroViewData.MacroViewId job = new MacroViewData.MacroViewId((short) JOB, MacroId.Type.FORWARD, (short) 1);
        TestApp.await("the job macro", () -> DTAApplication.getInstance().getMacroModule().getMacroFromCache(job) != null);
    }

    /** Stores an assignment sent at the given time, at 52°29'30" N, 4°54' E; returns it. */
    static Assignment deliverAssignment(int n, Date sent) {
        WorkflowModule workflows = DTAApplication.getInstance().getWorkflowModule();
        // The count before delivery lets the wait detect the new assignment and tells which list
        // index it lands on.
        int before = workflows.getAllAssignments().size();
        TestApp.storeMt(ApplicationId.WORKFLOW, MtBlocks.workflow(MtBlocks.guid(n), DateUtils.getSecondsFromLanmetixEpochToDate(sent),
                JOB, 1, MtBlocks.concat(MtBlocks.textValue(1, "Job " + n), MtBlocks.textValue(2, "Harbour Road " + n),
                        MtBlocks.textValue(3, "0522930000N0045400000E")), MtBlocks.guid(0x40 + n)));
        TestApp.await("assignment " + n, () -> workflows.getAllAssignments().size() > before);
        // Returns the entry at the old size, which is the one just added, as long as new
        // assignments are appended to the end of the list.
        return workflows.getAllAssignments().get(before);
    }

    private static int storedAssignments() {
        try (Cursor cursor = DTAApplication.getInstance().getContentResolver().query(
                WorkflowContract.WorkflowEntry.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void finishedAssignmentIsDeletedFromTheTabletDetail() {
        MainTabletActivity main = TestApp.openMain(MainTabletActivity.class).get();
        defineJobMacro();
        Assignment assignment = deliverAssignment(1, new Date());
        // a reply that completes the job finishes it
        DTAApplication.getInstance().getWorkflowModule().updateWorkflowStatus(assignment, Assignment.JobStatus.FINISHED);

        RecyclerView list = AssignmentsTest.tabletAssignments(main);
        // Items reach the adapter asynchronously, so the test waits before tapping the first item.
        TestApp.await("the assignment listed", () -> list.getAdapter().getItemCount() == 1);
        AssignmentsTest.tap(list, 0);
        View delete = main.findViewById(R.id.workflow_delete);
        assertTrue(delete.isShown());
        delete.performClick();
        // Deletion asks for confirmation first. Pressing the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the confirmation run before the table is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, storedAssignments());
        TestApp.await("the list emptied", () -> list.getAdapter().getItemCount() == 0);
    }

    /** The server's workflow service setting: assignments expire after the hours. */
    private static byte[] expirySetting(int hours) {
        // Builds 9 little-endian bytes: the 0x4C tag (1), the current time in seconds from the
        // DateUtils epoch (4), a short holding the workflow setting's id shifted left by 10 and
        // ORed with 2 (2), a zero byte (1), and the hours (1). Only the low 8 bits of hours are
        // kept, so values above 255 do not survive.
        return ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x4C)
                .putInt((int) DateUtils.getSecondsFromLanmetixEpochToDate(new Date()))
                .putShort((short) (QfvCommConstants.ServiceSetting.WORKFLOW_SERVICE_SETTINGS.toInt() << 10 | 2))
                .put((byte) 0).put((byte) hours).array();
    }

    @Test
    public void assignmentsPastTheServersExpiryAreRemovedByTheJanitor() {
        TestApp.activate();
        defineJobMacro();
        // Sent 30 hours ago, this assignment is past the 24-hour expiry. The next one, at 20
        // hours, is still within it.
        Assignment old = deliverAssignment(1, new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(30)));
        Assignment recent = deliverAssignment(2, new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(20)));

        TestApp.storeMt(ApplicationId.CONFIGURATION, expirySetting(24));
        // The setting is applied asynchronously, so the janitor must not run until the preference
        // shows 24.
        TestApp.await("the expiry stored", () -> GenericPreference.getExpirationWorkflowHours() == 24);

        TestApp.fireAlarms(JanitorReceiver.class);
        WorkflowModule workflows = DTAApplication.getInstance().getWorkflowModule();
        TestApp.await("the expired one removed", () -> workflows.getAssignment(old.getId()) == null);
        // The janitor must spare the assignment that has not yet expired.
        assertEquals(recent, workflows.getAssignment(recent.getId()));
    }

    // a row of the table made the given number of days ago, in the table's unit of time
    private static long row(SQLiteDatabase db, String table, int daysAgo) {
        // The timestamp is in milliseconds, for example 31 days ago is now minus 2,678,400,000 ms.
        // session_info keeps its time in seconds, so it is divided by 1000 there.
        long date = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo);
        ContentValues values = new ContentValues();
        if (table.equals("session_info")) {
            date /= 1000;
        } else {
            // The two message tables also need an application id and a data blob for the row to be
            // inserted.
            values.put("application_id", 0);
            values.put("data", new byte[] {1});
        }
        values.put("date_created", date);
        // mobile_originated also gets a modification date, set to the same backdated value.
        if (table.equals("mobile_originated")) {
            values.put("date_modified", date);
        }
        // insertOrThrow fails the test on a bad row and returns the row id that the checks below
        // look up.
        return db.insertOrThrow(table, null, values);
    }

    @Test
    public void janitorPurgesRowsOlderThanThirtyDays() {
        TestApp.activate();
        SQLiteDatabase db = DtaDatabase.getDbHelper().getWritableDatabase();
        String[] tables = {"mobile_originated", "mobile_terminated", "session_info"};
        long[] purged = new long[tables.length];
        long[] kept = new long[tables.length];
        for (int i = 0; i < tables.length; i++) {
            // Each table gets one row just over the 30-day limit and one just under it, so the
            // test catches a boundary that is off in either direction.
            purged[i] = row(db, tables[i], 31);
            kept[i] = row(db, tables[i], 29);
        }
        // the long tasks are due 12 hours after they last ran
        long lastRun = ReflectionHelpers.getStaticField(JanitorModule.class, "mLastTimeLongTasksRan");
        // The clock is moved forward by the recorded last-run value plus 13 hours. It only moves
        // forward, so it now reads at least 13 hours past that value, beyond the 12 the long tasks
        // wait.
        ShadowSystemClock.advanceBy(Duration.ofMillis(lastRun).plusHours(13));

        TestApp.fireAlarms(JanitorReceiver.class);

        for (int i = 0; i < tables.length; i++) {
            // The table name is the assertion message, so a failure names the table that was
            // purged wrongly.
            assertEquals(tables[i], 1, DatabaseUtils.queryNumEntries(db, tables[i], "_id = ?",
                    new String[] {Long.toString(kept[i])}));
            assertEquals(tables[i], 0, DatabaseUtils.queryNumEntries(db, tables[i], "_id = ?",
                    new String[] {Long.toString(purged[i])}));
        }
    }
}
