/*
 * Runs the messaging features end to end under Robolectric: setUp calls TestApp.standIns(), each
 * test opens a main screen and calls TestApp.startCommunication(), MT packets are fed in with
 * TestApp.putMt, and results are awaited as posted notifications, message rows read through the
 * content provider, bound list rows, and MO files appearing in TestApp.MO_OUT. The helpers build
 * the received text blocks, read a message's status, fetch a notification by id and bind list
 * rows. Phone and tablet variants share one private body each, differing only in the activity
 * class, the pane id or the delete action. tearDown stops the communication after every test.
 */
package eu.lanmetix.dta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipFile;

import eu.lanmetix.aal.datatypes.macro.MacroAppId;
import eu.lanmetix.aal.datatypes.macro.MacroFieldsDefinition;
import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.aal.utils.StringUtils;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;
import eu.lanmetix.dta.datatypes.Message;
import eu.lanmetix.dta.modules.macro.MacroModule;
import eu.lanmetix.dta.notification.MessageNotificationManager;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.providers.MessageContract;

/**
 * From the app's start behind the check with the loop running against the MAP stand-in:
 * messages received and read, sent, deleted and resent, commands by message, read aloud.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Short alias for the application id used both to wrap MT payloads and to await MO blocks.
     */
    private static final QfvCommConstants.ApplicationId MESSAGING = QfvCommConstants.ApplicationId.MESSAGING;
    /**
     * 32 hex digits; the receipt check compares StringUtils.toByteArray of this with receipt bytes
     * 4 to 19.
     */
    private static final String GUID = "0123456789abcdef0123456789abcdef";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the state TestApp.standIns() prepares.
        TestApp.standIns();
    }

    @After
    public void tearDown() throws Exception {
        // Ends the communication each test starts, so it does not carry into the next test.
        TestApp.stopCommunication();
    }

    private static byte header(int blockType) {
        // Starts from a zero byte, sets the block type, then version 1, giving one header byte in
        // the layout MtBlocks describes.
        return QfvCommTools.setBlockVersion(QfvCommTools.setBlockType((byte) 0, blockType), 1);
    }

    /**
     * The messaging blocks of a received text as MtMessagingTextMessageBlock parses them: the text
     * (in the layout of the app's own MO text block), the id block of a message that asks for a
     * read receipt, the thread block with the priority.
     */
    static byte[] textBlocks(String text, String guid, QfvCommConstants.Priority priority) throws IOException {
        // The text block comes from the app's own MO builder, stamped with the current time in
        // seconds since the epoch that DateUtils counts from.
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        blocks.write(QfvProtocolManager.getMessagingManager().getNewMoMessagingTextMessageBlock(
                DateUtils.getSecondsFromLanmetixEpochToDate(new Date()), text).getData());
        // With a null guid no id block is written, so the message asks for no read receipt; the
        // command tests rely on this.
        if (guid != null) {
            blocks.write(header(QfvCommConstants.FORWARD_MESSAGING_ID_BLOCK));
            blocks.write(StringUtils.toByteArray(guid));
        }
        blocks.write(header(QfvCommConstants.FORWARD_MESSAGING_THREAD_BLOCK));
        // Nineteen zero bytes fill the thread block before its last byte, the priority.
        blocks.write(new byte[19]);
        // write(int) keeps only the low byte of priority.toInt().
        blocks.write(priority.toInt());
        return blocks.toByteArray();
    }

    private static byte[] message(String text, String guid) throws IOException {
        // Every received text in these tests has NORMAL priority.
        return TestApp.mtPayload(MESSAGING, textBlocks(text, guid, QfvCommConstants.Priority.NORMAL));
    }

    /** Waits for an MO packet holding the text (an app's reply or message) to reach the stand-in. */
    private static void awaitMoText(String text) {
        // TestApp.await polls the check; each pass rescans MO_OUT, so a file written after the
        // first pass is still found.
        TestApp.await("MO text " + text, () -> {
            for (File file : TestApp.MO_OUT.listFiles((dir, name) -> name.matches("\\d+-mo-.*"))) {
                try {
                    // ISO-8859-1 maps each byte to one character, so any packet decodes without
                    // error and an ASCII text is found wherever it sits among binary bytes.
                    if (new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains(text)) {
                        return true;
                    }
                } catch (IOException e) {
                    // A read failure is rethrown rather than treated as no match, so the wait
                    // fails with the cause.
                    throw new IllegalStateException(e);
                }
            }
            return false;
        });
    }

    /** The status of the newest message with the text; null when there is none. */
    private static Message.Status status(String text) {
        // Rows are ordered by _id, so moveToLast picks the newest message with this exact text;
        // after a resend that is the resent row.
        try (Cursor cursor = DTAApplication.getInstance().getContentResolver().query(
                MessageContract.MessageEntry.CONTENT_URI, new String[] { "status" }, "data = ?",
                new String[] { text }, "_id")) {
            // An empty cursor yields null, which the delete check uses to prove the row is gone.
            return cursor.moveToLast() ? Message.Status.fromInt(cursor.getInt(0)) : null;
        }
    }

    private static Notification notification(int id) {
        // Robolectric's shadow returns the notification posted under this id, or null when none is
        // posted.
        return shadowOf(DTAApplication.getInstance().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The row that the list shows for the text, as the list binds it; null when not listed. */
    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder row(RecyclerView list, String text) {
        // Each position gets a fresh holder created and bound through the adapter, so the match
        // does not depend on which rows are laid out on screen.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // The first row whose content text equals the text wins; later duplicates are not
            // seen.
            if (text.equals(((TextView) row.itemView.findViewById(R.id.content_textview)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void receivedMessageIsNotifiedListedAndReadOnAPhone() throws Exception {
        receivedMessageIsNotifiedListedAndRead(MainMobileActivity.class, R.id.container);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void receivedMessageIsNotifiedListedAndReadOnATablet() throws Exception {
        // With sw600dp-land the tablet screen shows the messages in its details pane, not in
        // R.id.container.
        receivedMessageIsNotifiedListedAndRead(MainTabletActivity.class, R.id.details_framelayout);
    }

    private void receivedMessageIsNotifiedListedAndRead(Class<? extends Activity> mainScreen, int messagesPane)
            throws Exception {
        ActivityController<? extends Activity> main = TestApp.openMain(mainScreen);
        TestApp.startCommunication();
        // Paused and stopped, the main screen is in the background when the text arrives.
        main.pause().stop();
        // The GUID makes this message ask for a read receipt.
        TestApp.putMt(message("Load at gate 4", GUID));
        TestApp.await("notified", () -> notification(MessageNotificationManager.NOTIFICATION_NEW_MESSAGE) != null);
        // Notified but not yet shown, the message is still unread.
        assertEquals(Message.Status.UNREAD, status("Load at gate 4"));

        // the notification opens the main screen on the messages, which lists it
        Notification notification = notification(MessageNotificationManager.NOTIFICATION_NEW_MESSAGE);
        assertEquals("1 new message", notification.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one the notification's PendingIntent would start when tapped.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(mainScreen.getName(), tapped.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume with the tapped intent.
        Activity opened = Robolectric.buildActivity(mainScreen, tapped).setup().get();
        RecyclerView list = opened.findViewById(messagesPane).findViewById(R.id.recyclerView);
        TestApp.await("listed", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Load at gate 4", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.content_textview)).getText().toString());

        // shown, it is read, and its read receipt reaches the server
        byte[] receipt = TestApp.awaitMo(MESSAGING, QfvCommConstants.RETURN_MESSAGING_STATUS_BLOCK);
        // Bytes 4 to 19 of the status block carry the 16 bytes of the message's GUID.
        assertArrayEquals(StringUtils.toByteArray(GUID), Arrays.copyOfRange(receipt, 4, 20));
        assertEquals(Message.Status.READ, status("Load at gate 4"));
    }

    @Test
    public void typedTextIsSentSelectedDeletedFailedResentOnAPhone() throws Exception {
        MainMobileActivity main = TestApp.openMain(MainMobileActivity.class).get();
        // On a phone the delete item is in the activity's own options menu.
        sendDeleteResend(main.findViewById(R.id.container), () -> shadowOf(main).clickMenuItem(R.id.action_delete));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void typedTextIsSentSelectedDeletedFailedResentOnATablet() throws Exception {
        View messages = TestApp.openMain(MainTabletActivity.class).get().findViewById(R.id.details_framelayout);
        Toolbar toolbar = messages.findViewById(R.id.toolbar);
        // On a tablet the delete item is on the messages pane's toolbar, so it is triggered
        // through that menu.
        sendDeleteResend(messages, () -> toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0));
    }

    private void sendDeleteResend(View messages, Runnable deleteAction) throws Exception {
        TestApp.startCommunication();
        EditText box = messages.findViewById(R.id.compose_editText);
        View send = messages.findViewById(R.id.send_animatedImageView);
        RecyclerView list = messages.findViewById(R.id.recyclerView);
        // an empty box sends nothing: its button is off
        assertFalse(send.isEnabled());

        box.setText("Arrived at gate 4");
        // checkedPerformClick fails unless the button is shown and enabled, so it also proves that
        // typing enabled it.
        shadowOf(send).checkedPerformClick();
        // Sending empties the box, which disables the button again.
        assertEquals("", box.getText().toString());
        assertFalse(send.isEnabled());
        awaitMoText("Arrived at gate 4");
        TestApp.await("sent", () -> status("Arrived at gate 4") == Message.Status.SENT);

        // a text the server cannot store (its folder is gone) fails, and is resent from the list
        File moAside = new File(TestApp.STANDIN_DIR, "mo-aside");
        // With the MO folder moved away the text cannot be stored, so the send ends as FAILED.
        Files.move(TestApp.MO_OUT.toPath(), moAside.toPath());
        try {
            box.setText("Waiting at gate 5");
            shadowOf(send).checkedPerformClick();
            TestApp.await("failed", () -> status("Waiting at gate 5") == Message.Status.FAILED);
        } finally {
            // The folder is put back even when the wait fails, so later steps and tests find it.
            Files.move(moAside.toPath(), TestApp.MO_OUT.toPath());
        }
        String failed = messages.getContext().getString(R.string.general_failed);
        // The row is looked up twice because each call binds a fresh holder; a failed message
        // shows the failure label in place of its time.
        TestApp.await("failure listed", () -> row(list, "Waiting at gate 5") != null && failed.equals(((TextView)
                row(list, "Waiting at gate 5").itemView.findViewById(R.id.timestamp_textview)).getText().toString()));
        // Tapping a failed message offers to resend it.
        row(list, "Waiting at gate 5").itemView.findViewById(R.id.message_layout).performClick();
        AlertDialog resend = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(messages.getContext().getString(R.string.messages_title_resend_message),
                shadowOf(resend).getTitle());
        resend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitMoText("Waiting at gate 5");
        // status() reads the newest row with this text, so SENT here refers to the resent message.
        TestApp.await("resent", () -> status("Waiting at gate 5") == Message.Status.SENT);

        // selected and deleted, a message is gone
        TestApp.await("resend listed", () -> list.getAdapter().getItemCount() == 3);
        // A long click selects the message, so the delete action removes just this one.
        row(list, "Arrived at gate 4").itemView.performLongClick();
        deleteAction.run();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 1 message?", shadowOf(delete).getMessage().toString());
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.await("deleted", () -> list.getAdapter().getItemCount() == 2);
        // Null means no row with the text is left in the provider, not only in the list.
        assertNull(status("Arrived at gate 4"));
    }

    @Test
    public void commandsByMessageAreDoneAndRemoteLogsArriveAsAFile() throws Exception {
        TestApp.openMain(MainMobileActivity.class);
        // a macro the app keeps, and a log file of its logger
        MacroModule macros = DTAApplication.getInstance().getMacroModule();
        // One macro, FORWARD 5 version 2, so the macro summary reads "FORWARD 5.2".
        macros.addMacroFieldsDefinition(new MacroFieldsDefinition(new MacroId(MacroId.Type.FORWARD, (byte) 5),
                (short) 2, MacroAppId.WORKFLOW, new byte[] { 1, 0 }, new byte[] { 1, 2, 0x40, 0x10, 0, 1, 20 }));
        File logcat = new File(DTAApplication.getInstance().getFilesDir(), "Logcat");
        logcat.mkdirs();
        // Two log lines, only the first containing MARK, so the log filter's effect is visible in
        // the zip.
        Files.write(new File(logcat, "logcat.0.txt").toPath(),
                "01-02 10:00:00.000  100  101 D Gate: MARK arrived\n01-02 10:00:01.000  100  101 D Gate: other\n"
                        .getBytes(StandardCharsets.UTF_8));
        // Communication starts after the macro and the log exist, so the commands find both.
        TestApp.startCommunication();

        // Commands carry no GUID, so they ask for no read receipt.
        TestApp.putMt(message("#diag,test,a,b", null));
        awaitMoText("Received test command with 2 params: [a, b]");
        TestApp.putMt(message("#diag,macros", null));
        awaitMoText("We have 1 macro definitions:\nFORWARD 5.2");
        // the deletion is confirmed with the macro's status
        TestApp.putMt(message("#macro,F5", null));
        // Deleting the macro is answered with a CONFIGURATION status block, which the test awaits
        // before checking the summary.
        TestApp.awaitMo(QfvCommConstants.ApplicationId.CONFIGURATION,
                QfvCommConstants.RETURN_CONFIG_MACRO_DEFINITION_STATUS_BLOCK);
        assertTrue(macros.getMacroSummary().startsWith("We have 0 macro definitions"));

        // The pattern .*MARK.* keeps only lines containing MARK.
        TestApp.putMt(message("#setlogfilter,-1|-1|.*MARK.*", null));
        TestApp.putMt(message("#getremotelogs", null));
        // Remote logs arrive as a zip file in MO_OUT, named by digits, "-file-", anything, ".zip".
        FilenameFilter zips = (dir, name) -> name.matches("\\d+-file-.*\\.zip");
        TestApp.await("remote logs", () -> TestApp.MO_OUT.list(zips).length == 1);
        try (ZipFile zip = new ZipFile(TestApp.MO_OUT.listFiles(zips)[0])) {
            byte[] log = zip.getInputStream(zip.getEntry("logcat.0.txt")).readAllBytes();
            // Only the MARK line survived the filter.
            assertEquals("01-02 10:00:00.000  100  101 D Gate: MARK arrived\n",
                    new String(log, StandardCharsets.UTF_8));
        }
        // the filter served once; no command was kept as a message
        assertEquals("", GenericPreference.getFilterForRemoteLogs());
        // No unread messages shows the commands were handled and not kept as messages.
        assertEquals(0, DTAApplication.getInstance().getMessagingModule().getUnreadMessagesCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void notificationReadsTheUnreadTextsAloud() throws Exception {
        ActivityController<MainTabletActivity> main = TestApp.openMain(MainTabletActivity.class);
        TestApp.startCommunication();
        main.pause().stop();
        TestApp.putMt(message("Load at gate 4", null));
        TestApp.putMt(message("Then unload at gate 9", null));
        // Both texts must be lines of the one notification before its action is used; the first
        // text alone gives one line.
        TestApp.await("both notified", () -> notification(MessageNotificationManager.NOTIFICATION_NEW_MESSAGE) != null
                && notification(MessageNotificationManager.NOTIFICATION_NEW_MESSAGE).extras
                        .getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length == 2);

        // The first action of the notification reads the texts aloud.
        notification(MessageNotificationManager.NOTIFICATION_NEW_MESSAGE).actions[0].actionIntent.send();
        // Idling the main looper lets the app handle the sent intent before the speech engine is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // the engine is ready
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Both texts are spoken, in the order they arrived.
        assertEquals(Arrays.asList("Load at gate 4", "Then unload at gate 9"), shadowOf(speech).getSpokenTextList());
    }
}
