package eu.lanmetix.dta.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.TestApp;
import eu.lanmetix.dta.database.MessageDataLayer;
import eu.lanmetix.dta.datatypes.Message;
import eu.lanmetix.dta.modules.messaging.MessagingModule;

/** The message table through the ContentResolver, as the messaging module and screens use it. */
@RunWith(RobolectricTestRunner.class)
public class MessageProviderTest {

    private static ContentResolver resolver() {
        return DTAApplication.getInstance().getContentResolver();
    }

    /** The values MessagingModule and MessageDataLayer insert. */
    private static long insert(Message.Status status, long time) {
        ContentValues values = new ContentValues();
        values.put("status", status.toInt());
        values.put("priority", Message.Priority.NORMAL.toInt());
        values.put("data", "sent at " + time);
        values.put("time", time);
        return ContentUris.parseId(resolver().insert(MessageContract.MessageEntry.CONTENT_URI, values));
    }

    @Before
    public void startWithNoMessages() {
        TestApp.activate();
        // the database helper is held as long as the process, here the JVM, lives
        resolver().delete(MessageContract.MessageEntry.CONTENT_URI, null, null);
    }

    @Test
    public void aPageHoldsTheNewestMessagesInTimeOrder() {
        MessagingModule messaging = DTAApplication.getInstance().getMessagingModule();
        long at40 = insert(Message.Status.UNREAD, 40);
        insert(Message.Status.READ, 30);
        long at50 = insert(Message.Status.UNREAD, 50);
        insert(Message.Status.UNREAD, 10);
        long laterAt30 = insert(Message.Status.UNREAD, 30);

        // as the messaging screens load a page of three
        Cursor page = resolver().query(MessageContract.MessageEntry.buildWithLimit(3), MessageDataLayer.MESSAGE_COLUMNS,
                null, null, "time");
        List<Long> ids = new ArrayList<>();
        for (Message message : messaging.getAllMessages(page)) {
            ids.add(message.getId());
        }
        page.close();
        // of the two at 30 the later one is newer
        assertEquals(Arrays.asList(laterAt30, at40, at50), ids);
        // the count(*) projection
        assertEquals(4, messaging.getUnreadMessagesCount());
    }

    @Test
    public void deletesOneMessageUnlessPendingAndAllAtReset() {
        MessagingModule messaging = DTAApplication.getInstance().getMessagingModule();
        long read = insert(Message.Status.READ, 10);
        long pending = insert(Message.Status.PENDING, 20);
        insert(Message.Status.UNREAD, 30);

        assertTrue(messaging.deleteMessage(read));
        assertFalse(messaging.deleteMessage(read));
        assertFalse(messaging.deleteMessage(pending));

        // as DTAApplication.resetApplicationStatus clears the table: the pending one was kept
        assertEquals(2, resolver().delete(MessageContract.MessageEntry.CONTENT_URI, null, null));
        assertEquals(0, messaging.getUnreadMessagesCount());
    }
}
