/*
 * Sends and receives text messages on the QfvComm messaging channel and keeps their rows and
 * statuses in the message store. Outgoing text becomes an MO block, with the position when one is
 * valid, and is encoded on the caller's thread. The row insert and the MO queue write run on a
 * single handler thread. Incoming MT data reaches the listener callback, which parses it into
 * blocks and processes each one from the given segment index. Magic commands get a reply, and
 * other text is stored and raises notifications. Delivery results map result code 1 to SENT and
 * 418 to FAILED. registerListeners must run before any method that posts to mHandler.
 */
package eu.lanmetix.dta.modules.messaging;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import eu.lanmetix.aal.qfvcomm.IMessagingManager;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtMessagingTextMessageBlock;
import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.database.MessageDataLayer;
import eu.lanmetix.dta.database.MobileOriginatedDataLayer;
import eu.lanmetix.dta.datatypes.Message;
import eu.lanmetix.dta.datatypes.MobileOriginated;
import eu.lanmetix.dta.datatypes.Position;
import eu.lanmetix.dta.dispatchers.iodata.DataListener;
import eu.lanmetix.dta.dispatchers.iodata.IODataHandler;
import eu.lanmetix.dta.modules.positioning.PositioningModule;
import eu.lanmetix.dta.notification.DTANotificationManager;
import eu.lanmetix.dta.providers.MessageContract;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

public class MessagingModule {


    private static final String TAG = "MessagingModule";

    private final IMessagingManager mMessagingManager;
    private final IODataHandler mIODataHandler;
    private final MessageDataLayer mMessageDataLayer;
    private final PositioningModule mPositioningModule;
    private final MagicHandler mMagicHandler;
    /**
     * Null until registerListeners runs; posting to this single thread keeps the inserts, status
     * updates and MO writes in submission order.
     */
    private Handler mHandler;
    private String mMessageDraft;

    /**
     * Only ioDataHandler is required; a null positioningModule or magicHandler is tolerated
     * because later uses check for null first.
     */
    public MessagingModule(IODataHandler ioDataHandler, PositioningModule positioningModule, MagicHandler magicHandler) {

        if (ioDataHandler == null) {
            throw new IllegalArgumentException("Injected dependencies has to be not null.");
        }

        mIODataHandler = ioDataHandler;
        mPositioningModule = positioningModule;
        mMessagingManager = QfvProtocolManager.getMessagingManager();
        mMessageDataLayer = new MessageDataLayer();


        mMagicHandler = magicHandler;
    }

    public void registerListeners() {

        HandlerThread thread = new HandlerThread("MessagingHandlerThread");
        thread.start();
        mHandler = new Handler(thread.getLooper());

        mIODataHandler.addModuleDataListener(QfvCommConstants.ApplicationId.MESSAGING,
                new DataListener(mHandler, mMessagingDataListenerCallback));
    }

    /**
     * With insert false no message row is created and the MO record carries id -1, which
     * onUpdatedOutgoingData treats as not stored; magic-command replies use this.
     */
    public void sendNewMessage(final String text, final boolean insert) {

        DTAApplication.getInstance().getAnalytics().logAction("Messaging", "Send message");
        try {
            // This is seconds since the Lanmetix epoch, not Unix time. The same value is stored as
            // the row's "time".
            final long now = DateUtils.getSecondsFromLanmetixEpochToDate(new Date());

            final IMoBlock messageBlock;

            // Without a valid position the block is built without coordinates rather than with
            // stale ones.
            if (mPositioningModule != null && mPositioningModule.hasValidPosition()) {
                Position position = mPositioningModule.getLastSavedPosition();
                messageBlock = mMessagingManager.getNewMoMessagingTextMessageBlock(now,
                        text, position.getLatitude(), position.getLongitude());
            } else {
                messageBlock = mMessagingManager.getNewMoMessagingTextMessageBlock(now,
                        text);
            }

            final byte[] data = QfvProtocolManager.getMoStructure(messageBlock);

            // The block is encoded before posting, so an encoding failure ends the call with
            // nothing inserted or queued.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    long messageId = -1;
                    if (insert) {
                        messageId = insertMoMessageInContentProvider(now, text);
                    }
                    // The row id is stored with the queued data so the later delivery result can
                    // find the row it belongs to.
                    MobileOriginatedDataLayer.getInstance().saveMobileOriginated(
                            new MobileOriginated(messageBlock.getApplicationId().toInt(),
                                    data, (int) messageId));

                    Log.d(TAG, "Persisted message with text " + text + " to MO Database");
                }
            });


        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Cannot encode message text '" + text + "': " + e.toString());
        }
    }

    /**
     * Marks an incoming message READ and, when it has a GUID, queues a read confirmation carrying
     * that message's id. A later delivery report for that confirmation goes through
     * updateMessageStatus, which sees READ and leaves the row as it is. Without a GUID the status
     * changes on the caller's thread and nothing is sent.
     */
    public void markMessageAsRead(final int messageId, final String messageGuid) {

        if (messageGuid != null && !messageGuid.isEmpty()) {
            final long now = DateUtils.getSecondsFromLanmetixEpochToDate(new Date());
            final IMoBlock readConfirmationBlock
                    = mMessagingManager.getNewMoMessagingMessageStatusBlock(now,
                    messageGuid, true);
            final byte[] data = QfvProtocolManager.getMoStructure(readConfirmationBlock);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateMessageStatus(messageId, Message.Status.READ);
                    MobileOriginatedDataLayer.getInstance().saveMobileOriginated(
                            new MobileOriginated(readConfirmationBlock.getApplicationId().toInt(),
                                    data, messageId));
                    Log.d(TAG, "Sending read confirmation for message with id " + messageId);
                }
            });
        } else {
            updateMessageStatus(messageId, Message.Status.READ);
            Log.d(TAG, "No GUID present, not sending read confirmation for message with id " + messageId);
        }
    }

    public boolean deleteMessage(long messageId) {
        return mMessageDataLayer.deleteMessageFromDataBase(messageId);
    }

    /**
     * Sends the stored text again as a new row; the original row keeps its status. Returns false
     * only when no row has the id.
     */
    public boolean resendMessage(long messageId) {
        Message message = mMessageDataLayer.findMessageInDataBaseById(messageId);
        if (message != null) {
            sendNewMessage(message.getData(), true);
            return true;
        } else {
            return false;
        }
    }

    public List<Message> getAllMessages(Cursor cursor) {
        return mMessageDataLayer.getAllMessagesFromDataBase(cursor);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////////

    DataListener.IDataListenerCallback mMessagingDataListenerCallback = new DataListener.IDataListenerCallback() {

        // Data that cannot be parsed is reported as failed (result 1), with the segment index used
        // as the total.
        @Override
        public void onNewIncomingData(long messageId, byte[] data, int segmentIndex, long generalPurposeIdentifier) {
            Log.d(TAG, "Got incoming data with id " + messageId + ". Index for currentSegment is: " + segmentIndex);
            List<IMtBlock> blocks = mMessagingManager.parseApplicationData(data);


            if (blocks == null || blocks.isEmpty()) {
                Log.e(TAG, "error parsing MT segment");
                mIODataHandler.reportProcessedIncomingData(QfvCommConstants.ApplicationId.MESSAGING,
                        messageId, segmentIndex, 1,
                        segmentIndex
                );
                return;
            }

            final int segmentTotal = blocks.size();

            // For example, index 3 with only 2 parsed blocks gives 4 > 2, so the data is reported
            // as failed instead of reading past the list.
            if (segmentIndex + 1 > segmentTotal) {
                Log.e(TAG, "cannot parse a segment " + segmentIndex + " higher than the current total " + segmentTotal);
                mIODataHandler.reportProcessedIncomingData(QfvCommConstants.ApplicationId.MESSAGING,
                        messageId, segmentIndex, 1,
                        segmentTotal);
                return;
            }

            // Starts at segmentIndex so earlier parts are not processed again; with index 1 and 3
            // blocks, blocks 1 and 2 are each processed and reported with their own result.
            for (int i = segmentIndex; i < segmentTotal; i++) { // a message may be split into parts
                Log.d(TAG, "Processing block with index " + i + " (total " + segmentTotal + " blocks)");
                int result = processMtBlock(blocks.get(i));
                mIODataHandler.reportProcessedIncomingData(QfvCommConstants.ApplicationId.MESSAGING,
                        messageId, i, result,
                        segmentTotal);
            }
        }

        // Only result codes 1 and 418 are handled; any other code produces no report. A report of
        // 0 means the status was updated or there was no row, and 1 means the update failed.
        @Override
        public void onUpdatedOutgoingData(long referenceId, long messageId, int resultCode) {

            // Update MO message status after sucessful / error transfer
            if (resultCode == 1) {
                if (messageId != -1) {
                    if (processMessageSent(messageId)) {
                        mIODataHandler.reportProcessedOutgoingData(QfvCommConstants.ApplicationId.MESSAGING,
                                0, referenceId);
                    } else {

                        mIODataHandler.reportProcessedOutgoingData(QfvCommConstants.ApplicationId.MESSAGING,
                                1, referenceId);
                    }
                } else {
                    // the message was not saved in the database

                    mIODataHandler.reportProcessedOutgoingData(QfvCommConstants.ApplicationId.MESSAGING,
                            0, referenceId);
                }
            } else if (resultCode == 418) {
                if (processMessageError(messageId)) {
                    mIODataHandler.reportProcessedOutgoingData(QfvCommConstants.ApplicationId.MESSAGING,
                            0, referenceId);
                } else {
                    mIODataHandler.reportProcessedOutgoingData(QfvCommConstants.ApplicationId.MESSAGING,
                            1, referenceId);
                }
            }
        }
    };

    /**
     * Process incoming new message (MT messaging).
     *
     * @param block a message block to process
     * @return 0 if processed, 1 on error
     */
    private int processMtBlock(IMtBlock block) {
        // Returns 0 when the block was handled and 1 when it is not a text message block, which is
        // detected by the failed cast.
        try {
            IMtMessagingTextMessageBlock messageBlock = (IMtMessagingTextMessageBlock) block;


            // A magic command is answered and counted as processed without being stored or
            // notified, so it never shows in the message list.
            if (mMagicHandler != null && mMagicHandler.isMagicCommand(messageBlock.getText())) {
                final String result = mMagicHandler.processMagicMessage(messageBlock.getText());
                if (result != null) {
                    Log.d(TAG, "sending result from magic command: " + result);
                    sendNewMessage(result, false);
                }
                return 0;
            }

            insertMtMessageInContentProvider(messageBlock);

            if (messageBlock.getRequiresReadReceipt()) {
                Log.d(TAG, "Message with read confirmation for: " + messageBlock.getGuid()
                        + " (" + messageBlock.getPriority() + "): "
                        + messageBlock.getText() + ". TS: " + messageBlock.getTimestamp());
            } else {
                Log.d(TAG, "Message " + " (" + messageBlock.getPriority() + "): "
                        + messageBlock.getText() + ". TS: " + messageBlock.getTimestamp());
            }

            return 0;
        } catch (ClassCastException ex) {
            Log.e(TAG, "Cannot trying to process non-message data: " + block);
            return 1;
        }
    }

    private void insertMtMessageInContentProvider(IMtMessagingTextMessageBlock messageBlock) {

        mMessageDataLayer.insertNewMessageInDataBase(messageBlock);

        // Notifications are rebuilt from all unread rows after each insert: high priority first,
        // then all unread, each only when non-empty.
        launchUnreadMessagesTopBarNotifications();
    }

    private void launchUnreadMessagesTopBarNotifications() {
        String[] unreadHighPriorityMessages = getUnreadHighPriorityMessages();

        if (unreadHighPriorityMessages.length > 0) {
            DTANotificationManager.getInstance().getMessageNotificationManager()
                    .generateNotificationForNewHighPriorityMessage(DTAApplication.getInstance(),
                            unreadHighPriorityMessages);
        }

        String[] unreadMessages = getUnreadMessages();

        if (unreadMessages.length > 0) {
            DTANotificationManager.getInstance().getMessageNotificationManager()
                    .generateNotificationForNewMessages(DTAApplication.getInstance(),
                            unreadMessages);
        }
    }

    private String[] getUnreadHighPriorityMessages() {
        return getUnreadMessages(true);
    }

    private String[] getUnreadMessages() {
        return getUnreadMessages(false);
    }

    private String[] getUnreadMessages(boolean highPriority) {
        return mMessageDataLayer.getDataFromUnreadMessages(highPriority);
    }

    public int getUnreadMessagesCount() {
        return mMessageDataLayer.getUnreadMessagesCount();
    }

    /**
     * New outgoing rows start as PENDING with NORMAL priority. The id parsed from the returned URI
     * becomes the link between the MO record and the row.
     */
    private long insertMoMessageInContentProvider(long when, String text) {
        Uri table_uri = MessageContract.MessageEntry.CONTENT_URI;
        ContentValues value = new ContentValues();
        value.put("status", Message.Status.PENDING.toInt());
        value.put("data", text);
        value.put("priority", Message.Priority.NORMAL.toInt());
        // "time" holds Lanmetix-epoch seconds passed in by the caller.
        value.put("time", when);

        Uri row = DTAApplication.getInstance().getContentResolver().insert(table_uri, value);
        Log.d(TAG, "Inserted outgoing: " + row);
        return ContentUris.parseId(row);
    }

    private boolean processMessageSent(long messageId) {
        return updateMessageStatus(messageId, Message.Status.SENT);
    }

    private boolean processMessageError(long messageId) {
        return updateMessageStatus(messageId, Message.Status.FAILED);
    }

    /**
     * READ is kept as final. A later SENT or FAILED for a row already read counts as success but
     * is not written, so read messages never revert.
     */
    private boolean updateMessageStatus(long messageId, Message.Status status) {
        if (isPreviousStatusRead(messageId)) {
            return true;
        }
        Log.d(TAG, "Update message with id: " + messageId + " to status: " + status);

        return mMessageDataLayer.updateMessageStatusInDataBase(messageId, status);
    }

    private boolean isPreviousStatusRead(long messageId) {
        return mMessageDataLayer.getMessageStatusFromDataBase(messageId) == Message.Status.READ;
    }

    public String getMessageDraft() {
        return mMessageDraft;
    }

    public void setMessageDraft(String text) {
        mMessageDraft = text;
    }

}
