package eu.lanmetix.dta.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.preference.GenericPreference;

/**
 * This class is responsible for the generation of the different dialogs and notifications presented to the user. Besides,
 * this class acts as the entry point of it's subentities in order to get access to the specific entities
 * @see NotificationChannels
 * @see NotificationGroups
 */
public class DTANotificationManager {
    public static final String TAG = "DTANotificationManager";
    /**
     * Sections to organise the notification ids
     */
    static final int GENERIC_NOTIFICATION_SECTION = 45;
    /**
     * getNotificationSoundUri switches on these section codes, so each must stay distinct. Any
     * other value gets the default notification sound.
     */
    static final int MESSAGE_NOTIFICATION_SECTION = 55;
    static final int WORKFLOW_NOTIFICATION_SECTION = 91;

    private final MessageNotificationManager mMessageNotificationManager;
    private final WorkflowNotificationManager mWorkflowNotificationManager;
    private final ActivationNotificationManager mActivationNotificationManager;
    private final LocationNotificationManager mLocationNotificationManager;
    private final MiscNotificationManager mMiscNotificationManager;
    private final BroadcastReceiver mLocaleChangedReceiver;

    private static DTANotificationManager sInstance;

    /**
     * Only the ids listed here are cancelled when the user opens the app. Other ids stay until
     * something else cancels them.
     */
    private static final int[] NOTIFICATIONS_CLOSED_BY_OPENING_THE_APP = new int[] {
            ActivationNotificationManager.NOTIFICATION_ID_ACTIVATION,
    };

    /**
     * Each sub-manager gets this object as its parent. Every construction also registers a locale
     * receiver on the application and creates the groups and channels.
     */
    public DTANotificationManager() {
        this.mMessageNotificationManager = new MessageNotificationManager(this);
        this.mWorkflowNotificationManager = new WorkflowNotificationManager(this);
        this.mActivationNotificationManager = new ActivationNotificationManager(this);
        mMiscNotificationManager = new MiscNotificationManager(this);
        mLocationNotificationManager = new LocationNotificationManager(this);

        // Every construction overwrites the shared instance, so a second construction changes what
        // getInstance returns.
        sInstance = this;

        // recreate the groups if the locale is changed
        mLocaleChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already limits delivery to locale changes. This check keeps the
                // handler to that action alone.
                if (!intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                    return;
                }

                // Creating groups and channels again with the same ids updates their names to the
                // new language. Importance and the user's settings on existing channels are kept.
                createNotificationGroupsAndChannels();
            }
        };
        DTAApplication.getInstance().registerReceiver(mLocaleChangedReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        // generate notification groups
        createNotificationGroupsAndChannels();
    }

    /**
     * Returns the {@link MessageNotificationManager}
     * @return {@link MessageNotificationManager}
     */
    public MessageNotificationManager getMessageNotificationManager() {
        return mMessageNotificationManager;
    }

    /**
     * Returns the {@link WorkflowNotificationManager}
     * @return {@link WorkflowNotificationManager}
     */
    public WorkflowNotificationManager getWorkflowNotificationManager() {
        return mWorkflowNotificationManager;
    }

    /**
     * Returns the {@link ActivationNotificationManager}
     * @return {@link ActivationNotificationManager}
     */
    public ActivationNotificationManager getActivationNotificationManager() {
        return mActivationNotificationManager;
    }

    /**
     * Returns the {@link LocationNotificationManager}
     * @return {@link LocationNotificationManager}
     */
    public LocationNotificationManager getLocationNotificationManager() {
        return mLocationNotificationManager;
    }

    /**
     * Returns the {@link MiscNotificationManager}
     * @return {@link MiscNotificationManager}
     */
    public MiscNotificationManager getMiscNotificationManager() {
        return mMiscNotificationManager;
    }

    /**
     * Creates the shared instance on the first call, which also registers the locale receiver and
     * creates the channels.
     */
    public static DTANotificationManager getInstance() {
        if(sInstance == null) sInstance =  new DTANotificationManager();
        return sInstance;
    }

    /**
     * Returns a {@link android.app.Notification.Builder} instance
     * @param context context
     * @param title title of the notification
     * @param text content of the notification
     * @param iconId icon id of the notification
     * @return {@link android.app.Notification.Builder} with the values set
     */
    public Notification.Builder getNotificationBuilder(Context context, String title, String text, int iconId,
                                                       NotificationChannels channel){
        // Same as the builder without text, plus the body text.
        Notification.Builder builder = getNotificationBuilder(context, title, iconId, channel);
        builder.setContentText(text);
        return builder;
    }

    /**
     * Returns a {@link android.app.Notification.Builder} instance
     * @param context context
     * @param title title of the notification
     * @param iconId icon id of the notification
     * @return {@link android.app.Notification.Builder} with the values set
     */
    public Notification.Builder getNotificationBuilder(Context context, String title, int iconId,
                                                       NotificationChannels channel){
        Notification.Builder notificationBuilder;
        // The channel id is the enum constant name, for example "NEW_MESSAGE", not its toString
        // value. This matches the ids registered in createNotificationGroupsAndChannels. Below API
        // 26 there are no channels, and the channel argument is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(context, channel.name());
        } else {
            //noinspection deprecation
            notificationBuilder = new Notification.Builder(context);
        }
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setSmallIcon(iconId);
        return notificationBuilder;
    }

    /**
     * Returns a {@link Notification.InboxStyle} with all the elements of the array, limited to <code>limitOfElements</code>
     * @param elements elements to be shown
     * @param limitOfElements maximum number of elements to show
     * @return {@link Notification.InboxStyle} wich the specified elements
     */
    public Notification.InboxStyle getInBoxStyle(String[] elements, int limitOfElements) {
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();

        // The limit is clamped to the array size. With 5 elements and a limit of 3, 3 lines are
        // added; with 2 elements and a limit of 3, 2 lines are added. A zero or negative limit
        // adds no lines, and a null array throws.
        if (elements.length < limitOfElements) {
            limitOfElements = elements.length;
        }

        for (int i = 0; i < limitOfElements; i++) {
            inboxStyle.addLine(elements[i]);
        }
        return inboxStyle;
    }

    /**
     * Sets the color of the notification
     * @param colorId color id of the desired color
     * @param notificationBuilder instance of <code>NotificationBuilder</code> to hold the color
     * @return <code>NotificationBuilder</code> with the set color
     */
    public Notification.Builder setNotificationColor(Context context, int colorId, Notification.Builder notificationBuilder) {
        // Set color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop the builder is returned unchanged.
            notificationBuilder.setColor(ContextCompat.getColor(context, colorId));
        }
        return notificationBuilder;
    }

    /**
     * Returns the Uri to the sound notification
     * @param sectionCode which Uri we want to get
     * @return Uri to the sound notification or the default notification sound if the uri from preferences was not parsed
     */
    public Uri getNotificationSoundUri(int sectionCode){
        Uri notificationSoundUri = null;
        try {
            // A section code that matches no case leaves the uri null, so the default sound is
            // used.
            switch(sectionCode){
                case GENERIC_NOTIFICATION_SECTION:
                    notificationSoundUri = Uri.parse(GenericPreference.getStringUriToGeneralSoundNotification(DTAApplication.getInstance().getApplicationContext()));
                    break;
                case WORKFLOW_NOTIFICATION_SECTION:
                    notificationSoundUri = Uri.parse(GenericPreference.getStringUriToWorkflowSoundNotification(DTAApplication.getInstance().getApplicationContext()));
                    break;
                case MESSAGE_NOTIFICATION_SECTION:
                    notificationSoundUri = Uri.parse(GenericPreference.getStringUriToMessageSoundNotification(DTAApplication.getInstance().getApplicationContext()));
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, "Not possible to parse uri for section " + sectionCode);
        }

        // if we couldn't get the correct uri, set a default one
        if (notificationSoundUri == null) {
            notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return notificationSoundUri;
    }

    /**
     * Sends a notification to the user. If this notification is already generated, it replaces it with the new one
     * @param context context
     * @param notification the <code>Notification</code> to show to the user
     */
    public void showNotification(Context context, int notificationId, Notification notification) {
        // Posting with an id that is already shown replaces that notification.
        getNotificationManager(context).notify(notificationId, notification);
    }

    /**
     * Removes a notification contained on the user's notification bar
     * @param notificationId notification id to be removed
     * @param context context
     */
    public void cancelNotification(int notificationId, Context context) {
        getNotificationManager(context).cancel(notificationId);
    }

    /**
     * Removes all the notifications from the app bar for this user
     * @param context context
     */
    public void removeAllNotifications(Context context) {
        // Cancels every notification this app posted, whatever its section.
        getNotificationManager(context).cancelAll();
    }

    /**
     * Displays an {@link AlertDialog} to the user (dialogs with buttons)
     */
    public void showDialogWithButtons(AlertDialog alertDialog) {
        alertDialog.show();
    }

    // ------------------ Alert dialogs -----------------------------

    /**
     * Returns a {@link AlertDialog.Builder} with the provided title and detail text
     * @param title title to display
     * @param detail text to display
     * @return {@link AlertDialog.Builder} with the set values
     */
    protected AlertDialog.Builder getAlertDialogBuilder(Context context, String title, String detail) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(detail);
        return alertDialogBuilder;
    }

    /**
     * Returns a {@link AlertDialog.Builder} with the provided title, detail text, option-one text and its listener
     * @param title title to display
     * @param detail text to display
     * @param optionOneTitle text of option one
     * @param optionOneListener listener of option one
     * @return {@link AlertDialog.Builder}
     */
    @SuppressWarnings("SameParameterValue")
    protected AlertDialog.Builder getAlertDialogWithOneButtonBuilder(Context context, String title, String detail,
                                                                     String optionOneTitle, DialogInterface.OnClickListener optionOneListener) {
        // The single button is always the positive one.
        return getAlertDialogBuilder(context, title, detail).setPositiveButton(optionOneTitle, optionOneListener);
    }

    /**
     * Returns a {@link AlertDialog.Builder} with the provided title, detail text, option-one text, it's listener,
     * option-two text and its listener
     * @param title title to display
     * @param detail text to display
     * @param optionOneTitle text of option one
     * @param optionOneListener listener of option one
     * @param optionTwoTitle text of option two
     * @param optionTwoListener listener of option two
     * @return {@link AlertDialog.Builder}
     */
    protected AlertDialog.Builder getAlertDialogWithTwoButtonsBuilder(Context context, String title, String detail,
                                                                      String optionOneTitle, DialogInterface.OnClickListener optionOneListener,
                                                                      String optionTwoTitle, DialogInterface.OnClickListener optionTwoListener) {
        // Option one stays the positive button and option two becomes the negative one.
        return getAlertDialogWithOneButtonBuilder(context, title, detail, optionOneTitle, optionOneListener).
                setNegativeButton(optionTwoTitle, optionTwoListener);
    }

    /**
     * Returns a {@link AlertDialog.Builder} with the provided title, detail text, option-one text, it's listener,
     * option-two text, it's listener, option-three text and it's listener
     * @param title title to display
     * @param detail text to display
     * @param optionOneTitle text of option one
     * @param optionOneListener listener of option one
     * @param optionTwoTitle text of option two
     * @param optionTwoListener listener of option two
     * @param optionThreeTitle text of option three
     * @param optionThreeListener listener of option three
     * @return {@link AlertDialog.Builder}
     */
    protected AlertDialog.Builder getAlertDialogWithThreeButtonsBuilder(Context context, String title, String detail,
                                                                        String optionOneTitle, DialogInterface.OnClickListener optionOneListener,
                                                                        String optionTwoTitle, DialogInterface.OnClickListener optionTwoListener,
                                                                        String optionThreeTitle, DialogInterface.OnClickListener optionThreeListener) {
        // Option three is passed on as the negative button and option two becomes the neutral one,
        // so the argument order differs from the button roles.
        return getAlertDialogWithTwoButtonsBuilder(context, title, detail, optionOneTitle, optionOneListener,
                                                    optionThreeTitle, optionThreeListener).setNeutralButton(optionTwoTitle, optionTwoListener);
    }

    // --------------- Notification cancelling methods -----------------
    /**
     * Method to call when the application was opened by the user. This method will remove all the notifications
     * which should be removed by opening the app
     * @param context context
     * @see #NOTIFICATIONS_CLOSED_BY_OPENING_THE_APP
     */
    public void removeNotificationsByAppOpenedByUser(Context context) {
        for (int notificationId : NOTIFICATIONS_CLOSED_BY_OPENING_THE_APP) {
            cancelNotification(notificationId, context);
        }
    }

    /**
     * Cancels the workflow and message notifications which launch DriverLinc
     */
    public void removeAllNotificationsWhichCanOpenApp(Context context) {
        // Only these three notifications are cancelled. The activation and location-disabled
        // notifications remain.
        getWorkflowNotificationManager().cancelNotificationForNewAndUpdatedWorkflow(context);
        getMessageNotificationManager().cancelNotificationForNewHighPriorityMessage(context);
        getMessageNotificationManager().cancelNotificationForNewMessage(context);
    }

    /**
     * Shortcut to show an <code>Toast</code> in the given context. Toast will be shown
     * with a short duration
     */
    public void showShortToast(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Show a short duration <code>Toast</code> with the message set by the identifier stringResId
     */
    public void showShortToast(Context context, int stringResId) {
        // The resource is resolved with the given context, so the text follows that context's
        // locale.
        showToast(context, context.getString(stringResId), Toast.LENGTH_SHORT);
    }

    /**
     * Shortcut to show an <code>Toast</code> in the given context. Toast will be shown
     * with a long duration
     */
    public void showLongToast(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    /**
     * Show a long duration <code>Toast</code> with the message set by the identifier stringResId
     */
    public void showLongToast(Context context, int stringResId) {
        showToast(context, context.getString(stringResId), Toast.LENGTH_LONG);
    }

    private void showToast(Context context, CharSequence message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void createNotificationGroupsAndChannels() {
        // Create notification group and channel for devices with API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The base context of the application resolves the names, so they use whatever locale
            // is current at call time.
            Context context = DTAApplication.getInstance().getBaseContext();

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Create notification group
            Log.d(TAG, "Creating Notification Groups");

            // Messaging channel group
            NotificationChannelGroup messagingChannelGroup = new NotificationChannelGroup(
                    NotificationGroups.NOTIFICATION_GROUP_MESSAGING_ID.name(),
                    context.getString(R.string.messaging));
            // Groups are created first, so each group id already exists when a channel is
            // registered into it.
            notificationManager.createNotificationChannelGroup(messagingChannelGroup);

            // Positioning channel group
            NotificationChannelGroup positioningChannelGroup = new NotificationChannelGroup(
                    NotificationGroups.NOTIFICATION_GROUP_POSITIONING_ID.name(),
                    context.getString(R.string.positioning));
            notificationManager.createNotificationChannelGroup(positioningChannelGroup);

            // Other channel group
            NotificationChannelGroup generalChannelGroup = new NotificationChannelGroup(
                    NotificationGroups.NOTIFICATION_GROUP_OTHER_ID.name(),
                    context.getString(R.string.subactivity_other));
            notificationManager.createNotificationChannelGroup(generalChannelGroup);

            // Create channels
            Log.d(TAG, "Creating Notification Channels");

            // Messaging
            NotificationChannel newMessageChannel = new NotificationChannel(
                    NotificationChannels.NEW_MESSAGE.name(),
                    DTAApplication.getInstance().getString(R.string.new_message),
                    NotificationManager.IMPORTANCE_DEFAULT);
            newMessageChannel.setGroup(NotificationGroups.NOTIFICATION_GROUP_MESSAGING_ID.name());
            // The importance given here only takes effect when the channel is first created. Later
            // calls do not change it for an existing channel.
            notificationManager.createNotificationChannel(newMessageChannel);

            NotificationChannel newHighPriorityChannel = new NotificationChannel(
                    NotificationChannels.NEW_HIGH_PRIORITY_MESSAGE.name(),
                    DTAApplication.getInstance().getString(R.string.new_high_priority_message),
                    NotificationManager.IMPORTANCE_HIGH);
            newHighPriorityChannel.setGroup(NotificationGroups.NOTIFICATION_GROUP_MESSAGING_ID.name());
            notificationManager.createNotificationChannel(newHighPriorityChannel);

            NotificationChannel newAssignmentChannel = new NotificationChannel(
                    NotificationChannels.NEW_ASSIGNMENT.name(),
                    DTAApplication.getInstance().getString(R.string.assignment_notification_new_assignment_title),
                    NotificationManager.IMPORTANCE_DEFAULT);
            newAssignmentChannel.setGroup(NotificationGroups.NOTIFICATION_GROUP_MESSAGING_ID.name());
            notificationManager.createNotificationChannel(newAssignmentChannel);

            // Positioning
            NotificationChannel positioningOffChannel = new NotificationChannel(
                    NotificationChannels.POSITIONING_OFF.name(),
                    DTAApplication.getInstance().getString(R.string.location_deactivated_notification_title),
                    NotificationManager.IMPORTANCE_LOW);
            positioningOffChannel.setGroup(NotificationGroups.NOTIFICATION_GROUP_POSITIONING_ID.name());
            notificationManager.createNotificationChannel(positioningOffChannel);

            // Other
            NotificationChannel appRunningChannel = new NotificationChannel(
                    NotificationChannels.APP_RUNNING.name(),
                    DTAApplication.getInstance().getString(R.string.add_running).replace("DriverLinc", "AppLinc"),
                    NotificationManager.IMPORTANCE_MIN);
            appRunningChannel.setGroup(NotificationGroups.NOTIFICATION_GROUP_OTHER_ID.name());
            appRunningChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(appRunningChannel);
        }
    }

    // ------------------------ Enums -----------------------

    /**
     * Enumeration containing the groups of notifications defined within our application
     * @see NotificationChannels
     */
    public enum NotificationGroups {
        NOTIFICATION_GROUP_MESSAGING_ID("eu.lanmetix.dta.messaging"),
        NOTIFICATION_GROUP_POSITIONING_ID("eu.lanmetix.dta.positioning"),
        NOTIFICATION_GROUP_OTHER_ID("eu.lanmetix.dta.other");

        private final String name;

        NotificationGroups(String name) {
            this.name = name;
        }

        /**
         * Only toString returns this string. System group ids use name(), so renaming a constant
         * changes the id and leaves the old group registered.
         */
        public String toString(){
            return this.name;
        }
    }

    /**
     * Enumeration containing the notification channels defined within our application
     * @see NotificationGroups
     */
    public enum NotificationChannels {
        // Messaging
        NEW_MESSAGE("eu.lanmetix.dta.messaging.newMessage"),
        NEW_HIGH_PRIORITY_MESSAGE("eu.lanmetix.dta.messaging.newHighPriorityMessage"),
        NEW_ASSIGNMENT("eu.lanmetix.dta.messaging.newAssignment"),
        // Positioning
        POSITIONING_OFF("eu.lanmetix.dta.positioning.positioningOff"),
        // Other
        APP_RUNNING("eu.lanmetix.dta.other.appRunning");

        private final String name;

        NotificationChannels(String name) {
            this.name = name;
        }

        /**
         * Only toString returns this string. Channel ids use name(), so renaming a constant
         * creates a new channel, and the old one keeps its user settings.
         */
        public String toString(){
            return this.name;
        }
    }
}
