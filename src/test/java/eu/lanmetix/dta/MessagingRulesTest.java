/*
 * Checks the rules behind messaging. Rows are written straight into the message provider to test
 * the list's paging: pages of 10 on a phone and 20 on a tablet, with the phone's first page
 * widened to hold every unread message. Texts saved as messaging MT rows test unread counting,
 * per-priority notifications and which texts run as commands. `loadMore` binds the list's first
 * item on its own to read its "load more" header, and the notification helpers read the read-aloud
 * texts from each notification's first action.
 */
package eu.lanmetix.dta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;
import eu.lanmetix.dta.database.MessageDataLayer;
import eu.lanmetix.dta.database.MobileTerminatedDataLayer;
import eu.lanmetix.dta.datatypes.Message;
import eu.lanmetix.dta.datatypes.MobileTerminated;
import eu.lanmetix.dta.modules.messaging.MagicHandler;
import eu.lanmetix.dta.notification.MessageNotificationManager;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.providers.MessageContract;
import eu.lanmetix.dta.utils.Constants;

/** The rules the messaging jobs rest on: the list's paging, unread counting, which texts are commands. */
@RunWith(RobolectricTestRunner.class)
public class MessagingRulesTest {

    /**
     * Normal and high-priority texts are notified under separate ids, so each has its own
     * notification.
     */
    private static final int NOTIFIED = MessageNotificationManager.NOTIFICATION_NEW_MESSAGE;
    private static final int NOTIFIED_HIGH = MessageNotificationManager.NOTIFICATION_NEW_HIGH_PRIORITY_MESSAGE;

    @Before
    public void setUp() {
        // Each test starts from an activated app.
        TestApp.activate();
    }

    /** Stored as MessageDataLayer stores a received message, one second apart, oldest first. */
    private static void stored(int count, Message.Status status, int firstSecond) {
        // Times run 600000000 + firstSecond + i. With stored(12, READ, 0) and then stored(13,
        // UNREAD, 12), the read rows take seconds 0 to 11 and the unread rows 12 to 24, so the
        // unread ones are the newest.
        for (int i = 0; i < count; i++) {
            ContentValues values = new ContentValues();
            values.put("status", status.toInt());
            values.put("priority", QfvCommConstants.Priority.NORMAL.toInt());
            values.put("data", "message " + (firstSecond + i));
            values.put("time", 600000000L + firstSecond + i);
            DTAApplication.getInstance().getContentResolver().insert(MessageContract.MessageEntry.CONTENT_URI, values);
        }
    }

    /** Received as MAPIComm stores a fetched MT block for the messaging module. */
    private static void received(String text, QfvCommConstants.Priority priority) throws Exception {
        // The row is saved for the messaging application id, so it is handled as a message or a
        // command as fetched MT would be.
        MobileTerminatedDataLayer.getInstance().saveMobileTerminated(new MobileTerminated(
                QfvCommConstants.ApplicationId.MESSAGING.toInt(), MessagingTest.textBlocks(text, null, priority), 1));
    }

    private static RecyclerView list(View messaging) {
        RecyclerView list = messaging.findViewById(R.id.recyclerView);
        // The list fills asynchronously, so callers get it only once it shows something.
        TestApp.await("messages listed", () -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Taps "load more" above the first message, if shown there; the list then shows the next page. */
    @SuppressWarnings("unchecked")
    private static boolean loadMore(RecyclerView list) {
        int shown = list.getAdapter().getItemCount();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Position 0 is bound into a fresh view holder to read its header directly, rather than
        // relying on which children are laid out.
        RecyclerView.ViewHolder first = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(first, 0);
        View more = first.itemView.findViewById(R.id.item_message_load_more_header);
        // A hidden header means everything is already shown, so nothing is tapped.
        if (more.getVisibility() != View.VISIBLE) {
            return false;
        }
        more.performClick();
        // The tap loads asynchronously, so the test waits until the item count changes.
        TestApp.await("the next page", () -> list.getAdapter().getItemCount() != shown);
        return true;
    }

    @Test
    public void phoneListWidensItsFirstPageToTheUnreadAndLoadsTenMoreAtATap() throws Exception {
        ActivityController<MainMobileActivity> main = TestApp.openMain(MainMobileActivity.class);
        // stored while the app is in the background
        main.pause().stop();
        stored(12, Message.Status.READ, 0);
        stored(13, Message.Status.UNREAD, 12);
        main.restart().start().resume();
        // 13 unread are more than a page of 10: the list takes them all, in whole pages
        RecyclerView list = list(main.get().findViewById(R.id.container));
        // 25 stored with 13 unread: two pages of 10 are needed to cover the unread, which gives
        // 20.
        assertEquals(20, list.getAdapter().getItemCount());
        assertTrue(loadMore(list));
        // One tap adds at most 10 more, but only 5 are left, so the list reaches all 25 and the
        // header then hides.
        assertEquals(25, list.getAdapter().getItemCount());
        assertFalse(loadMore(list));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletListLoadsTwentyMoreAtATapUntilAllAreShown() throws Exception {
        MainTabletActivity main = TestApp.openMain(MainTabletActivity.class).get();
        stored(45, Message.Status.READ, 0);
        RecyclerView list = list(main.findViewById(R.id.details_framelayout));
        // With no unread messages, the tablet's first page is a plain 20 of the 45.
        TestApp.await("a page of 20", () -> list.getAdapter().getItemCount() == 20);
        assertTrue(loadMore(list));
        assertEquals(40, list.getAdapter().getItemCount());
        assertTrue(loadMore(list));
        // The third page holds only the last 5, and after that the header is gone.
        assertEquals(45, list.getAdapter().getItemCount());
        assertFalse(loadMore(list));
    }

    @Test
    public void unreadTextsAreCountedAndNotifiedByPriorityOldestFirst() throws Exception {
        ShadowNotificationManager notifications = notifications();
        for (String text : new String[] { "one", "two", "three", "four" }) {
            received(text, QfvCommConstants.Priority.NORMAL);
        }
        received("urgent", QfvCommConstants.Priority.HIGH);
        // The high-priority text arrives last, so once its notification exists the four normal
        // ones have been handled too.
        TestApp.await("high priority notified", () -> notifications.getNotification(NOTIFIED_HIGH) != null);

        Notification normal = notifications.getNotification(NOTIFIED);
        // The title counts only the normal-priority texts, and the notification shows three lines.
        assertEquals("4 new messages", normal.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, normal.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // every unread text is read aloud, not only the three shown
        assertArrayEquals(new String[] { "one", "two", "three", "four" }, readAloud(normal));
        assertArrayEquals(new String[] { "urgent" }, readAloud(notifications.getNotification(NOTIFIED_HIGH)));
        // The unread count covers both priorities: four normal texts plus the urgent one.
        assertEquals(5, DTAApplication.getInstance().getMessagingModule().getUnreadMessagesCount());

        // read, "one" is no longer counted nor notified; "five" comes in its place
        Message one = DTAApplication.getInstance().getMessagingModule().getAllMessages(DTAApplication.getInstance()
                .getContentResolver().query(MessageContract.MessageEntry.CONTENT_URI, MessageDataLayer.MESSAGE_COLUMNS,
                        "data = ?", new String[] { "one" }, null)).get(0);
        // Marking "one" as read must drop it from both the count and the notification. "five" then
        // takes its place, which is why the count stays at 5.
        DTAApplication.getInstance().getMessagingModule().markMessageAsRead((int) one.getId(), one.getGuid());
        received("five", QfvCommConstants.Priority.NORMAL);
        TestApp.await("five notified",
                () -> Arrays.asList(readAloud(notifications.getNotification(NOTIFIED))).contains("five"));
        assertArrayEquals(new String[] { "two", "three", "four", "five" },
                readAloud(notifications.getNotification(NOTIFIED)));
        assertEquals(5, DTAApplication.getInstance().getMessagingModule().getUnreadMessagesCount());
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(DTAApplication.getInstance().getSystemService(NotificationManager.class));
    }

    private static String[] readAloud(Notification notification) {
        return shadowOf(notification.actions[0].actionIntent).getSavedIntent()
                .getStringArrayExtra(Constants.EXTRA_UNREAD_MESSAGES);
    }

    @Test
    public void onlyTextsThatBeginWithAnInstalledCommandAreCommands() throws Exception {
        MagicHandler magic = DTAApplication.getInstance().getMagicHandler();
        // Each of these starts with an installed command and its argument.
        for (String command : new String[] { "#diag,test", "#diag,testing", "#diag,macros", "#macro,F5",
                "#setlogfilter,x", "#getremotelogs" }) {
            assertTrue(command, magic.isMagicCommand(command));
        }
        // null and empty texts, a command without its argument or with an unknown one, a leading
        // space, upper case, or a command that is not at the very start are all plain text.
        for (String text : new String[] { null, "", "#diag", "#diag,other", " #diag,test", "#DIAG,TEST",
                "Send #getremotelogs" }) {
            assertFalse(text, magic.isMagicCommand(text));
        }

        // a command is done, neither stored nor notified; any other text is a message
        received("#setlogfilter,-1|-1|.*,second", QfvCommConstants.Priority.NORMAL);
        // "#diag" without an argument is not a command, so it is stored and notified as an
        // ordinary message.
        received("#diag", QfvCommConstants.Priority.NORMAL);
        TestApp.await("notified", () -> notifications().getNotification(NOTIFIED) != null);
        assertArrayEquals(new String[] { "#diag" }, readAloud(notifications().getNotification(NOTIFIED)));
        // Only "#diag" is counted, because the command text was not stored.
        assertEquals(1, DTAApplication.getInstance().getMessagingModule().getUnreadMessagesCount());
        // Running the command changed the remote log filter, which shows it was executed rather
        // than stored.
        assertEquals("-1|-1|.*", GenericPreference.getFilterForRemoteLogs());
    }
}
