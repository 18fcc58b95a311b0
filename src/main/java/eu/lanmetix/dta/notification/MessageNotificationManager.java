/*
 * Builds and posts the notifications for new messages and for high-priority messages, and the
 * confirmation dialog for resending a message. Both generate paths first check the messaging
 * notification preference. They then call getInboxStyleMessageNotification, which puts the
 * notification together with the builder, inbox style, sound and color helpers of
 * mDTANotificationManager. Each priority is posted under its own fixed id, so a new batch replaces
 * the previous one. Tapping a notification opens the tablet or mobile main activity, and its
 * action button hands the message list to ReadMessageBroadcastReceiver. In the resend dialog, OK
 * calls the messaging module's resend with the captured message id.
 */
package eu.lanmetix.dta.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;
import eu.lanmetix.dta.broadcastreceivers.ReadMessageBroadcastReceiver;
import eu.lanmetix.dta.preference.GenericPreference;

public class MessageNotificationManager extends SectionNotificationManager {

    public static final String TAG = "MessageNotificationManager";
    public static final String FROM_MESSAGING_TOP_BAR_NOTIFICATION = "MessagingNotification";

    /**
     * Separate request codes keep the read-aloud PendingIntents of the two notifications apart.
     * PendingIntent matching ignores extras, so with a single code, FLAG_UPDATE_CURRENT on one
     * notification would overwrite the message list of the other.
     */
    private static final int NORMAL_PRIORITY_PENDING_INTENT_REQUEST_CODE = 0;
    private static final int HIGH_PRIORITY_PENDING_INTENT_REQUEST_CODE = 1;
    private static final int MESSAGING_NOTIFICATION_REQUEST_CODE = 0;
    private static final int MESSAGE_NOTIFICATION_ID_PREFIX = 43;
    /**
     * The prefix 43 joined with "1" or "2" parses to 431 for normal messages and 432 for
     * high-priority ones, so both kinds can be shown side by side.
     */
    public static final int NOTIFICATION_NEW_MESSAGE = Integer.parseInt(MESSAGE_NOTIFICATION_ID_PREFIX + "1");
    public static final int NOTIFICATION_NEW_HIGH_PRIORITY_MESSAGE = Integer.parseInt(MESSAGE_NOTIFICATION_ID_PREFIX + "2");

    public MessageNotificationManager(DTANotificationManager parent) {
        super(parent);
    }

    /**
     * Creates a notification for when we receive a list of new messages (not high priority)
     * @param messages list of statements
     */
    public void generateNotificationForNewMessages(Context context, String[] messages) {
        // When the preference is off, nothing is posted and any notification already shown stays
        // as it is.
        if(GenericPreference.getLaunchMessagingNotifications()) {
            mDTANotificationManager.showNotification(context, NOTIFICATION_NEW_MESSAGE, getInboxStyleMessageNotification(context, messages, false));
        }
    }

    /**
     * Creates a notification for when we receive a new message (not high priority)
     */
    public void generateNotificationForNewMessage(Context context, String message){
        // Wraps the single message in a one-element array, so the title counts 1 and no summary
        // line is added.
        generateNotificationForNewMessages(context, new String[] {message });
    }

    /**
     * Removes the UI-notification for new messages
     */
    public void cancelNotificationForNewMessage(Context context) {
        mDTANotificationManager.cancelNotification(NOTIFICATION_NEW_MESSAGE, context);
    }

    /**
     * Creates a notification for when we receive a list of new high priority messages
     * @param messages list of statements
     */
    public void generateNotificationForNewHighPriorityMessage(Context context, String[] messages) {
        if(GenericPreference.getLaunchMessagingNotifications()) {
            mDTANotificationManager.showNotification(context, NOTIFICATION_NEW_HIGH_PRIORITY_MESSAGE, getInboxStyleMessageNotification(context, messages, true));
        }
    }

    /**
     * Creates a notification for when we receive a new high priority message
     */
    public void generateNotificationForNewHighPriorityMessage(Context context, String message) {
        generateNotificationForNewHighPriorityMessage(context,new String[] {message});
    }

    /**
     * Removes the UI-notification for new high priority messages
     */
    public void cancelNotificationForNewHighPriorityMessage(Context context) {
        mDTANotificationManager.cancelNotification(NOTIFICATION_NEW_HIGH_PRIORITY_MESSAGE, context);
    }

    // -------------- Private methods for generating the messages from unread messages -----------------
    private Notification getInboxStyleMessageNotification(Context context, String[] messages, boolean highPriority) {
        // The count is passed both as the plural quantity and as the format argument. For example,
        // 5 messages pick the plural form and print 5.
        String unreadMessagesTitle = context.getResources().getQuantityString(highPriority ? R.plurals.new_high_priority_messages_notification_title : R.plurals.messages_notification_new_messages,
                messages.length, messages.length);

        // Used as the label of the read-aloud action. Only the quantity is passed, with no format
        // argument.
        String readAloudContentDescription = context.getResources().getQuantityString(R.plurals.new_messages_notification_tts, messages.length);

        int iconId = highPriority ? R.drawable.ic_new_high_priority_message : R.drawable.ic_new_message;
        // The channel follows the priority: NEW_HIGH_PRIORITY_MESSAGE or NEW_MESSAGE, which the
        // parent creates with high and default importance.
        Notification.Builder notificationBuilder = mDTANotificationManager.getNotificationBuilder(
                context,
                unreadMessagesTitle,
                iconId,
                highPriority ? DTANotificationManager.NotificationChannels.NEW_HIGH_PRIORITY_MESSAGE : DTANotificationManager.NotificationChannels.NEW_MESSAGE);

        Intent intent;
        // The isTablet resource decides which main activity a tap opens.
        if (DTAApplication.getInstance().getResources().getBoolean(R.bool.isTablet)) {
            intent = new Intent(context, MainTabletActivity.class);
        } else {
            //Default
            intent = new Intent(context, MainMobileActivity.class);
        }
        // Start the activity in a new task, clearing any existing one
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Pass an extra to the intent with the name of the extra
        intent.putExtra(FROM_MESSAGING_TOP_BAR_NOTIFICATION, true);

        // Generate notification and intent
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        // don't show all the messages in the inbox style
        Notification.InboxStyle inboxStyle = mDTANotificationManager.getInBoxStyle(messages, 3);
        if (messages.length > 3) {
            inboxStyle.setSummaryText(
                    context.getResources().getQuantityString(
                            R.plurals.messages_notification_n_messages_more,
                            messages.length - 3,
                            messages.length - 3));
        }
        notificationBuilder.setStyle(inboxStyle);
        // High-priority notifications are ongoing, so they cannot be swiped away, and get maximum
        // priority. On API 26 and later, the importance of the channel takes the place of these
        // priority values.
        if (highPriority) {
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        } else {
            // higher priority when running as bridge
            notificationBuilder.setPriority(DTAApplication.getInstance().isBridge() ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
        }

        // Notification will be cleared after touching it
        notificationBuilder.setAutoCancel(true).setWhen(0);

        // Set sound
        Uri soundUri = mDTANotificationManager.getNotificationSoundUri(DTANotificationManager.MESSAGE_NOTIFICATION_SECTION);
        // getNotificationSoundUri falls back to the default notification sound when the stored
        // message sound is missing or cannot be parsed.
        notificationBuilder.setSound(soundUri);

        // Turn on the LED light and vibration in the device
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        // The accent color is applied only on Lollipop and later. Older devices get the builder
        // back unchanged.
        notificationBuilder = mDTANotificationManager.setNotificationColor(context, R.color.colorAccent, notificationBuilder);


        // Add an action button to read messages using TTS
        Intent readMessageIntent = new Intent(
                context,
                ReadMessageBroadcastReceiver.class).setAction("eu.lanmetix.dta.intent.action.ACTION_TTS_READ_MESSAGE");

        // The full array goes into the extra, not only the three lines shown in the inbox style.
        readMessageIntent.putExtra("unread_messages", messages);
        Log.d(TAG, "Added a total of " + messages.length);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // action carries the latest message list for that priority.
        notificationBuilder.addAction(
                R.drawable.ic_read_aloud,
                readAloudContentDescription,
                highPriority ? PendingIntent.getBroadcast(
                        context,
                        HIGH_PRIORITY_PENDING_INTENT_REQUEST_CODE,
                        readMessageIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getBroadcast(
                        context,
                        NORMAL_PRIORITY_PENDING_INTENT_REQUEST_CODE,
                        readMessageIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        return notificationBuilder.build();
    }

    /**
     * Displays a dialog to the user asking for resend the specified message
     * @param messageHolderId id of the message to resend
     */
    public void showResendMessageConfirmationDialog(Context context, final long messageHolderId) {
        // Both buttons use the platform OK and Cancel strings. The dialog is built non-cancelable,
        // so the user has to press one of the two buttons.
        AlertDialog resendMessageConfirmationDialog = DTANotificationManager.getInstance()
                .getMessageNotificationManager()
                .getResendMessageConfirmationDialog(
                        context,
                        DTAApplication.getInstance().getString(R.string.messages_title_resend_message),
                        DTAApplication.getInstance().getString(R.string.messages_text_resend_message),
                        R.drawable.ic_warning_amber_36dp,
                        DTAApplication.getInstance().getString(android.R.string.ok),
                        onOkResendMessageConfirmation(messageHolderId),
                        DTAApplication.getInstance().getString(android.R.string.cancel),
                        onCancelResendMessageConfirmation());

        DTANotificationManager.getInstance().showDialogWithButtons(resendMessageConfirmationDialog);
    }

    private DialogInterface.OnClickListener onCancelResendMessageConfirmation() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; no message is resent.
                dialog.cancel();
            }
        };
    }

    private DialogInterface.OnClickListener onOkResendMessageConfirmation(final long messageHolderId) {
        // The listener captures the final id, so each dialog resends the message it was opened
        // for.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "Resending message with id: " + messageHolderId);
                DTAApplication.getInstance().getMessagingModule().resendMessage(messageHolderId);
            }
        };
    }

    private AlertDialog getResendMessageConfirmationDialog(Context context, String title, String detail, int iconId, String optionOneTitle,
                                                           DialogInterface.OnClickListener optionOneListener, String optionTwoTitle,
                                                           DialogInterface.OnClickListener optionTwoListener) {

        AlertDialog.Builder builder = mDTANotificationManager.getAlertDialogWithTwoButtonsBuilder(context, title, detail, optionOneTitle, optionOneListener, optionTwoTitle, optionTwoListener);
        // Non-cancelable: pressing back or tapping outside does not close the dialog.
        return builder.setIcon(iconId).setCancelable(false).create();
    }
}
