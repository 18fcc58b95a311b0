/*
 * Runs the app from its main screen through full assignment flows under Robolectric. Macros and
 * assignments go in as MT payloads through TestApp.putMt once communication has started. The
 * screens are driven by tapping RecyclerView rows and buttons and idling the main looper. What the
 * app sends is checked in MobileOriginatedDataLayer while a reply still waits, and in the files
 * written to TestApp.MO_OUT once it has gone. Every phone test has a tablet twin under the
 * sw600dp-land qualifier, and each test waits for its macros to be cached before it delivers an
 * assignment.
 */
package eu.lanmetix.dta;

import static eu.lanmetix.dta.MtBlocks.OPTIONAL;
import static eu.lanmetix.dta.MtBlocks.READ_ONLY;
import static eu.lanmetix.dta.MtBlocks.REQUIRED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants.ApplicationId;
import eu.lanmetix.dta.activities.WorkflowReplyActivity;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.activities.mobile.WorkflowReplySelectorMobileActivity;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;
import eu.lanmetix.dta.activities.tablet.WorkflowReplySelectorTabletActivity;
import eu.lanmetix.dta.database.MobileOriginatedDataLayer;
import eu.lanmetix.dta.datatypes.MobileOriginated;
import eu.lanmetix.dta.fragments.mobile.WorkflowDetailMobileFragment;
import eu.lanmetix.dta.fragments.tablet.WorkflowDetailTabletFragment;
import eu.lanmetix.dta.notification.WorkflowNotificationManager;
import eu.lanmetix.dta.preference.GenericPreference;

/**
 * From the app's start behind the check, on a phone and on a tablet: assignments arrive,
 * are notified and listed, show their fields as their macro lays them out, and are answered with
 * a reply form; an event is reported with an unsolicited reply.
 */
@RunWith(RobolectricTestRunner.class)
public class AssignmentsTest {

    /**
     * Macro numbers: PICKUP is looked up as the forward macro, and the other three as return
     * macros after passing through MtBlocks.reply.
     */
    private static final int PICKUP = 1;
    private static final int DELIVERED = 2;
    private static final int REFUSED = 3;
    private static final int FUEL = 4;
    // 2024-01-01 in seconds since 2002-01-01
    private static final long SENT = 694310400;
    /**
     * Block types, compared with the low four bits of a payload's fourth byte.
     */
    private static final int READ_RECEIPT = 4;
    private static final int MACRO_DATA = 1;

    @Before
    public void setUp() throws Exception {
        TestApp.standIns();
    }

    @After
    public void tearDown() throws Exception {
        // Communication is stopped after each test so that none of its work carries on into the
        // next test.
        TestApp.stopCommunication();
    }

    /**
     * The assignment macro (job, address and load; the text puts the address first), the two
     * replies it offers and a reply that can be sent unsolicited.
     */
    private static void defineMacros() throws Exception {
        deliver(ApplicationId.CONFIGURATION, MtBlocks.concat(
                MtBlocks.fieldDefinition(PICKUP, 1, new byte[] {1, 0, 1, 3, 0, 2},
                        MtBlocks.textField(1, OPTIONAL, 0, 30), MtBlocks.textField(2, OPTIONAL, 0, 40),
                        MtBlocks.textField(3, OPTIONAL, 0, 20)),
                MtBlocks.textDefinition(PICKUP, 1, 1, "Pickup", "Address\t\rJob\t\rLoad\t\r", "",
                        new int[] {2, 5, 30, 1}, new int[] {1, 9, 40, 2}, new int[] {3, 6, 20, 3}),
                // the job is done once delivered (status bit 6); the reply repeats the job's name
                MtBlocks.fieldDefinition(MtBlocks.reply(DELIVERED), 1, new byte[] {1, 0, 0x40, 0, 0, 0},
                        MtBlocks.textField(1, REQUIRED, 2, 10), MtBlocks.textField(2, READ_ONLY, 0, 30)),
                MtBlocks.textDefinition(MtBlocks.reply(DELIVERED), 1, 1, "Delivered", "Signed by\t\rJob\t\r", "",
                        new int[] {1, 11, 10, 1}, new int[] {2, 5, 30, 2}),
                MtBlocks.fieldDefinition(MtBlocks.reply(REFUSED), 1, new byte[] {1, 0, 0, 0, 0, 0},
                        MtBlocks.textField(1, OPTIONAL, 0, 40)),
                MtBlocks.textDefinition(MtBlocks.reply(REFUSED), 1, 1, "Refused", "Reason\t\r", "",
                        new int[] {1, 8, 40, 1}),
                MtBlocks.fieldDefinition(MtBlocks.reply(FUEL), 1, new byte[] {1, 0, 0, 0, 0, 1},
                        MtBlocks.numericField(1, REQUIRED, 1, 999, 0)),
                MtBlocks.textDefinition(MtBlocks.reply(FUEL), 1, 1, "Fuel stop", "Litres\t\r", "",
                        new int[] {1, 8, 3, 1}),
                MtBlocks.prefill(MtBlocks.reply(DELIVERED), PICKUP, 1, 1, 1, 2, 1),
                MtBlocks.prefill(MtBlocks.reply(REFUSED), PICKUP, 1, 1, 1)));
        // The cache is keyed by macro id and by forward or return type. Waiting on it means no
        // assignment is delivered before its macro and replies can be found.
        TestApp.await("the macros", () -> cached(PICKUP, MacroId.Type.FORWARD) && cached(DELIVERED, MacroId.Type.RETURN)
                && cached(REFUSED, MacroId.Type.RETURN) && cached(FUEL, MacroId.Type.RETURN));
    }

    private static boolean cached(int id, MacroId.Type type) {
        return DTAApplication.getInstance().getMacroModule()
                .getMacroFromCache(new MacroViewData.MacroViewId((short) id, type, (short) 1)) != null;
    }

    /** An assignment of the pickup macro, with its job GUID and the message id of its read receipt. */
    private static void deliverAssignment(int n, long sent, String job) throws Exception {
        // Assignment n gets job GUID guid(n) and read-receipt id guid(0x40 + n), so assignment 1's
        // receipt must carry guid(0x41). Field 1 takes the job, field 2 the address and field 3
        // the load.
        deliver(ApplicationId.WORKFLOW, MtBlocks.workflow(MtBlocks.guid(n), sent, PICKUP, 1, MtBlocks.concat(
                MtBlocks.textValue(1, job), MtBlocks.textValue(2, "Harbour Road " + n), MtBlocks.textValue(3, "Pallets")),
                MtBlocks.guid(0x40 + n)));
    }

    /** The MAP stand-in hands the data out as one MT payload, which the app fetches. */
    private static void deliver(ApplicationId app, byte[] data) throws Exception {
        TestApp.putMt(TestApp.mtPayload(app, data));
    }

    /** The first block of the first MO packet of the application, of the block type, that reached the stand-in. */
    private static byte[] sent(ApplicationId app, int blockType) {
        byte[] payload = TestApp.awaitMo(app, blockType);
        // The block starts at byte 3, whose low four bits hold its type, and the final byte is
        // left out. Within the block, bytes 1 to 16 are the GUID the tests compare and byte 21 is
        // the reply macro's id.
        return Arrays.copyOfRange(payload, 3, payload.length - 1);
    }

    /** Whether a macro data reply waits in the app to be sent. */
    private static boolean replyQueued() {
        for (MobileOriginated mo : MobileOriginatedDataLayer.getInstance().readAllMobileOriginatedForApplication(
                ApplicationId.WORKFLOW.toInt())) {
            // The low four bits of byte 3 give the block type, read the same way as in
            // repliesSent.
            if ((mo.getData()[3] & 0x0F) == MACRO_DATA) {
                return true;
            }
        }
        return false;
    }

    /** How many macro data replies reached the stand-in. */
    private static int repliesSent() throws IOException {
        int replies = 0;
        // Only files whose names are digits followed by -mo- are counted. The application id is
        // the high four bits of byte 1: for 0x35, (0x35 & 0xF0) >>> 4 gives 3.
        for (File file : TestApp.MO_OUT.listFiles((dir, name) -> name.matches("\\d+-mo-.*"))) {
            byte[] payload = Files.readAllBytes(file.toPath());
            if ((payload[1] & 0xF0) >>> 4 == ApplicationId.WORKFLOW.toInt() && (payload[3] & 0x0F) == MACRO_DATA) {
                replies++;
            }
        }
        return replies;
    }

    private static boolean contains(byte[] data, byte[] part) {
        // A part longer than the data never matches, and an empty part matches at once.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return true;
            }
        }
        return false;
    }

    // ---- the screens

    /** The phone's main screen on its assignments tab; returns the list. */
    static RecyclerView phoneAssignments(MainMobileActivity main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab 1 is the assignments tab. Idling lets the selection's fragment transaction run
        // before the list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return listIn(main, R.id.workflow_container);
    }

    /** The tablet's assignments, chosen in its main list; returns the list. */
    static RecyclerView tabletAssignments(MainTabletActivity main) {
        // Row 1 of the tablet's main list opens the assignments. The container is searched again
        // after the tap because it then holds the assignments list.
        tap(listIn(main, R.id.list_framelayout), 1);
        return listIn(main, R.id.list_framelayout);
    }

    static RecyclerView listIn(FragmentActivity activity, int container) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        // Each list fragment is expected to hold its RecyclerView under R.id.recyclerView.
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    /** The row at the position, scrolled into view (the test screens are small) and drawn. */
    static View row(RecyclerView list, int position) {
        // A one-element array carries the holder out of the lambda, whose captured locals must be
        // effectively final.
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        TestApp.await("row " + position, () -> {
            // Scrolling and idling inside the condition repeat the layout on each check.
            // findViewHolderForAdapterPosition returns null until the row is laid out.
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            holder[0] = list.findViewHolderForAdapterPosition(position);
            return holder[0] != null;
        });
        return holder[0].itemView;
    }

    /** Taps the row (or the row's view that takes taps). */
    static void tap(RecyclerView list, int position) {
        View row = row(list, position);
        // Once a header is found, the reply button is searched for inside it. The button is
        // therefore tapped only when it lies within the header, or when the row has no header.
        for (int id : new int[] {R.id.workflow_header, R.id.item_reply_button}) {
            if (row.findViewById(id) != null) {
                row = row.findViewById(id);
            }
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text shown in the view, in layout order (empty ones left out). */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only the TextView's own visibility is checked, and groups are always descended. EditText
        // is a TextView, so typed values are included.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            if (((TextView) view).length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Fetching each row through row() scrolls off-screen rows into view before their
            // titles are read.
            titles.add(((TextView) row(list, i).findViewById(R.id.title_textview)).getText().toString());
        }
        return titles;
    }

    static <T extends Activity> T startedActivity(Class<T> type) {
        return Robolectric.buildActivity(type, TestApp.nextStarted(type)).setup().get();
    }

    /** The reply chosen in a selector goes back, as the system returns a result, to the screen that asked. */
    private static void returnResult(Activity selector, Activity caller, Intent request) {
        // The selector must already have finished by choosing a reply before its result is handed
        // on.
        assertTrue(selector.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // Idling lets the caller act on the result, for example by starting the reply form that
        // chooseDelivered expects next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification of new and updated assignments, null while none is shown. */
    private static Notification workflowNotification() {
        return shadowOf(DTAApplication.getInstance().getSystemService(NotificationManager.class))
                .getNotification(WorkflowNotificationManager.NOTIFICATION_NEW_AND_UPDATED_WORKFLOWS);
    }

    private static <T extends Activity> T openNotification(Notification notification, Class<T> main) {
        // The PendingIntent's saved intent is what a tap would launch, and it must target the
        // given main screen.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(main.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(main, intent).setup().get();
    }

    @Test
    public void phoneNotifiesAssignmentsListsThemNewestFirstAndSendsAReadReceipt() throws Exception {
        GenericPreference.setOrderOfAssignments(1); // newest first, as chosen in the settings
        TestApp.openMain(MainMobileActivity.class);
        TestApp.startCommunication();
        defineMacros();
        deliverAssignment(1, SENT, "Load at dock 4");
        // Sent 3600 seconds, one hour, after the first, so with newest first this assignment heads
        // the list.
        deliverAssignment(2, SENT + 3600, "Unload at gate 2");
        // The test goes on only once both assignments are stored and the notification has been
        // posted.
        TestApp.await("both assignments, notified", () -> DTAApplication.getInstance().getWorkflowModule()
                .getAllAssignments().size() == 2 && workflowNotification() != null);
        Notification notification = workflowNotification();
        // The first 2 is the quantity that picks the plural form, and the second fills in its
        // number.
        assertEquals(DTAApplication.getInstance().getResources().getQuantityString(
                R.plurals.dashboard_assignments_new_assignments, 2, 2), shadowOf(notification).getContentText());

        // the notification opens the assignments
        MainMobileActivity main = openNotification(notification, MainMobileActivity.class);
        // Opened from the notification, the main screen shows the assignments and not the
        // messages.
        assertFalse(main.isShowingMessagingTab());
        RecyclerView list = listIn(main, R.id.workflow_container);
        TestApp.await("the list", () -> list.getAdapter().getItemCount() == 2);
        // Newest first: assignment 2, sent an hour later, comes before assignment 1.
        assertEquals(Arrays.asList("Unload at gate 2", "Load at dock 4"), titles(list));

        // opening one marks it read: its message id goes back in a read receipt
        tap(list, 1);
        byte[] receipt = sent(ApplicationId.WORKFLOW, READ_RECEIPT);
        assertArrayEquals(MtBlocks.guid(0x41), Arrays.copyOfRange(receipt, 1, 17));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletNotifiesAssignmentsListsThemOldestFirstAndSendsAReadReceipt() throws Exception {
        GenericPreference.setOrderOfAssignments(0); // oldest first
        TestApp.openMain(MainTabletActivity.class);
        TestApp.startCommunication();
        defineMacros();
        // Here assignment 1 is the later one, so oldest first gives the same order as in the phone
        // test: gate 2, then dock 4.
        deliverAssignment(1, SENT + 3600, "Load at dock 4");
        deliverAssignment(2, SENT, "Unload at gate 2");
        TestApp.await("both assignments, notified", () -> DTAApplication.getInstance().getWorkflowModule()
                .getAllAssignments().size() == 2 && workflowNotification() != null);

        // the notification names no single assignment: the list opens with none selected, and
        // no search for one is left running (it would look again every 50 ms)
        MainTabletActivity main = openNotification(workflowNotification(), MainTabletActivity.class);
        RecyclerView list = listIn(main, R.id.list_framelayout);
        TestApp.await("the list", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Unload at gate 2", "Load at dock 4"), titles(list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The next task time and uptime use the same clock, so their difference is how long until
        // the next task; zero means no task is scheduled.
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        assertTrue(next.isZero() || next.toMillis() - SystemClock.uptimeMillis() > 50);

        tap(list, 1);
        byte[] receipt = sent(ApplicationId.WORKFLOW, READ_RECEIPT);
        assertArrayEquals(MtBlocks.guid(0x41), Arrays.copyOfRange(receipt, 1, 17));
    }

    /** Each row of a macro's form: its label and the values of its fields. */
    private static List<List<String>> rows(View form) {
        // Each child of workflow_details is one line of the text definition.
        ViewGroup details = form.findViewById(R.id.workflow_details);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < details.getChildCount(); i++) {
            rows.add(texts(details.getChildAt(i)));
        }
        return rows;
    }

    private static final List<List<String>> PICKUP_ROWS = Arrays.asList(Arrays.asList("Address", "Harbour Road 1"),
            Arrays.asList("Job", "Load at dock 4"), Arrays.asList("Load", "Pallets"));

    @Test
    public void phoneShowsTheTappedAssignmentLaidOutByItsMacro() throws Exception {
        MainMobileActivity main = TestApp.openMain(MainMobileActivity.class).get();
        TestApp.startCommunication();
        // The assignments tab is opened before any data arrives, so the list must pick up the
        // assignment as it comes in.
        RecyclerView list = phoneAssignments(main);
        defineMacros();
        deliverAssignment(1, SENT, "Load at dock 4");
        TestApp.await("the list", () -> list.getAdapter().getItemCount() == 1);

        tap(list, 0);
        // On the phone, the detail replaces the list in the same container.
        WorkflowDetailMobileFragment detail = (WorkflowDetailMobileFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.workflow_container);
        // The header's first text is the job from field 1, which also serves as the row title in
        // the list.
        assertEquals("Load at dock 4", texts(detail.getView().findViewById(R.id.workflow_header)).get(0));
        assertEquals(PICKUP_ROWS, rows(detail.getView()));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletShowsTheTappedAssignmentLaidOutByItsMacro() throws Exception {
        MainTabletActivity main = TestApp.openMain(MainTabletActivity.class).get();
        TestApp.startCommunication();
        RecyclerView list = tabletAssignments(main);
        defineMacros();
        deliverAssignment(1, SENT, "Load at dock 4");
        TestApp.await("the list", () -> list.getAdapter().getItemCount() == 1);

        tap(list, 0);
        // On the tablet, the detail has its own container beside the list.
        WorkflowDetailTabletFragment detail = (WorkflowDetailTabletFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.details_framelayout);
        assertEquals("Load at dock 4", texts(detail.getView().findViewById(R.id.workflow_header)).get(0));
        assertEquals(PICKUP_ROWS, rows(detail.getView()));
    }

    private static List<String> replyNames(RecyclerView replies) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < replies.getAdapter().getItemCount(); i++) {
            names.addAll(texts(row(replies, i)));
        }
        return names;
    }

    /** Chooses the first of the replies offered for the assignment; returns the reply form it opens. */
    private static WorkflowReplyActivity chooseDelivered(Activity main, Class<? extends Activity> selectorType) {
        // The selector's request intent is kept so that the selector's result can be returned to
        // the main screen against it.
        Intent request = TestApp.nextStarted(selectorType);
        Activity selector = Robolectric.buildActivity(selectorType, request).setup().get();
        RecyclerView replies = selector.findViewById(R.id.recycler_view_workflow_replies);
        // Every text of each row is read, so a row showing more than one text would add more than
        // one name.
        assertEquals(Arrays.asList("Delivered", "Refused"), replyNames(replies));
        tap(replies, 0);
        returnResult(selector, main, request);
        // Choosing a reply starts the reply form, which is built from the intent it was started
        // with.
        return startedActivity(WorkflowReplyActivity.class);
    }

    /**
     * The delivery form (its signature required, marked *) shows the job's name, refuses a
     * signature too short with its message and sends nothing; filled in validly, it sends the
     * reply for the assignment.
     */
    private static void signAndSend(WorkflowReplyActivity form) throws Exception {
        View content = form.getWindow().getDecorView();
        // The signature field is still empty, so its row holds only its label; the job row shows
        // the value prefilled from the assignment.
        assertEquals(Arrays.asList(Arrays.asList("Signed by*"), Arrays.asList("Job", "Load at dock 4")), rows(content));
        // The field's view is found by its field id, 1.
        EditText signedBy = form.findViewById(1);
        // One character is below the minimum length of 2.
        signedBy.setText("A");
        form.findViewById(R.id.workflow_reply_send).performClick();
        // The feedback appears in the first row, the row of the signature field.
        TextView feedback = ((ViewGroup) form.findViewById(R.id.workflow_details)).getChildAt(0).findViewById(R.id.tv_feedback);
        String tooShort = form.getString(R.string.text_must_have_length_between_x_and_y, 2, 10);
        TestApp.await("the message", () -> tooShort.equals(feedback.getText().toString()));
        assertFalse(form.isFinishing());
        // No reply may be queued after the form was refused.
        assertFalse(replyQueued());

        signedBy.setText("Smith");
        form.findViewById(R.id.workflow_reply_send).performClick();
        TestApp.await("the form closed", form::isFinishing);
        byte[] reply = sent(ApplicationId.WORKFLOW, MACRO_DATA);
        // Bytes 1 to 16 carry assignment 1's job GUID, guid(1).
        assertArrayEquals(MtBlocks.guid(1), Arrays.copyOfRange(reply, 1, 17));
        // Byte 21 holds the reply macro's id as a single byte.
        assertEquals((byte) MtBlocks.reply(DELIVERED), reply[21]);
        // Field 1's typed value and field 2's prefilled job name must appear back to back.
        assertTrue(contains(reply, MtBlocks.concat(MtBlocks.textValue(1, "Smith"), MtBlocks.textValue(2, "Load at dock 4"))));
        // Exactly one reply left the app, so the refused attempt sent nothing.
        assertEquals(1, repliesSent());
    }

    @Test
    public void phoneRepliesThroughTheSelectorWithAValidForm() throws Exception {
        MainMobileActivity main = TestApp.openMain(MainMobileActivity.class).get();
        TestApp.startCommunication();
        RecyclerView list = phoneAssignments(main);
        defineMacros();
        deliverAssignment(1, SENT, "Load at dock 4");
        TestApp.await("the list", () -> list.getAdapter().getItemCount() == 1);
        tap(list, 0);

        // Opens the reply selector for the assignment shown.
        main.findViewById(R.id.workflow_reply).performClick();
        signAndSend(chooseDelivered(main, WorkflowReplySelectorMobileActivity.class));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletRepliesThroughTheSelectorWithAValidForm() throws Exception {
        MainTabletActivity main = TestApp.openMain(MainTabletActivity.class).get();
        TestApp.startCommunication();
        RecyclerView list = tabletAssignments(main);
        defineMacros();
        deliverAssignment(1, SENT, "Load at dock 4");
        TestApp.await("the list", () -> list.getAdapter().getItemCount() == 1);
        tap(list, 0);

        main.findViewById(R.id.workflow_reply).performClick();
        signAndSend(chooseDelivered(main, WorkflowReplySelectorTabletActivity.class));
    }

    /** The only unsolicited reply is chosen; its form, titled with its name, sends the litres. */
    private static void reportFuelStop(Class<? extends Activity> selectorType) throws Exception {
        Activity selector = startedActivity(selectorType);
        RecyclerView replies = selector.findViewById(R.id.recycler_view_workflow_replies);
        assertEquals(Arrays.asList("Fuel stop"), replyNames(replies));
        tap(replies, 0);

        // Tapping the only reply goes straight to the form, without the result being handed back
        // to a caller as in chooseDelivered.
        WorkflowReplyActivity form = startedActivity(WorkflowReplyActivity.class);
        assertEquals("Fuel stop", ((TextView) form.findViewById(R.id.workflow_reply_title)).getText().toString());
        ((EditText) form.findViewById(1)).setText("40");
        form.findViewById(R.id.workflow_reply_send).performClick();
        TestApp.await("the form closed", form::isFinishing);
        byte[] reply = sent(ApplicationId.WORKFLOW, MACRO_DATA);
        // no assignment: an empty job GUID
        assertArrayEquals(new byte[16], Arrays.copyOfRange(reply, 1, 17));
        assertEquals((byte) MtBlocks.reply(FUEL), reply[21]);
        // The typed 40 must appear in the block as this exact byte sequence.
        assertTrue(contains(reply, new byte[] {1, 40, 0, 0, 0}));
    }

    @Test
    public void phoneReportsAnEventWithTheUnsolicitedReply() throws Exception {
        MainMobileActivity main = TestApp.openMain(MainMobileActivity.class).get();
        TestApp.startCommunication();
        phoneAssignments(main);
        defineMacros();
        View button = main.findViewById(R.id.unsolicited_reply);
        // The button is pressed only once it is actually shown on screen.
        TestApp.await("the unsolicited reply button", button::isShown);

        button.performClick();
        reportFuelStop(WorkflowReplySelectorMobileActivity.class);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletReportsAnEventWithTheUnsolicitedReply() throws Exception {
        MainTabletActivity main = TestApp.openMain(MainTabletActivity.class).get();
        TestApp.startCommunication();
        tabletAssignments(main);
        defineMacros();
        View button = main.findViewById(R.id.button_unsolicited_replies);
        TestApp.await("the unsolicited reply button", button::isShown);

        button.performClick();
        reportFuelStop(WorkflowReplySelectorTabletActivity.class);
    }
}
