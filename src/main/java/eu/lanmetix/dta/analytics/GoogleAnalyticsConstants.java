/*
 * Holds the fixed category, action, label and funnel strings handed to the analytics tracker, so
 * an event keeps one spelling wherever it is logged. GoogleAnalyticsWrapper uses the session,
 * customer and data-usage constants itself. The others are plain strings that callers can pass to
 * logAction (category, action, optional label) or to logFunnel. Changing a value changes the name
 * under which later hits are reported, so older and newer data stop grouping together.
 */
package eu.lanmetix.dta.analytics;

/**
 * The class holds only constants and ties none of them to another, so nothing stops a caller from
 * pairing an action with a category from a different group.
 */
public class GoogleAnalyticsConstants {
	/**
	 * The funnel values carry no category: logFunnel sets whatever string it receives as the
	 * tracker's screen name and sends a screen view.
	 */
	public static final String	FUNNEL_UNSOLICITED_START	= "Start unsolicited reply";
	public static final String	FUNNEL_UNSOLICITED_FINISH	= "Finish unsolicited reply";
	public static final String	FUNNEL_WORKFLOW_REPLY_START	= "Start workflow reply";
	public static final String	FUNNEL_WORKFLOW_REPLY_FINISH	= "Finish workflow reply";
	public static final String	FUNNEL_CANCEL	= "Cancelled";
	
	/**
	 * startSession sends this category with ACTION_SESSION_START and a new-session flag.
	 * endSession sends it with ACTION_SESSION_END and sets the session control parameter to "end".
	 */
	public static final String	CATEGORY_SESSION	= "Session";
	public static final String	ACTION_SESSION_START	= "Session started";
	public static final String	ACTION_SESSION_END	= "Session ended";
	
	public static final String	CATEGORY_ACTIVATION	= "Activation";
	public static final String	ACTION_ACTIVATION_METHOD = "Activation Method";
	/**
	 * A label goes out only through the three-argument logAction; the two-argument form sends the
	 * category and action alone.
	 */
	public static final String	LABEL_ACTIVATION_METHOD_LINK = "Click through link";
	public static final String	ACTION_ACTIVATION_ERROR = "Activation Errors";
	public static final String	LABEL_ACTIVATION_SERVER_ERROR = "Internal server error";
	public static final String	LABEL_ACTIVATION_UNPARSEABLE_KEY = "Unparseable key";
	public static final String	LABEL_ACTIVATION_UNKNOWN_HOST = "Unknown host";
	public static final String	LABEL_ACTIVATION_UNKNOWN_COMPANY = "Unknown company";
	public static final String	LABEL_ACTIVATION_EXPIRED_KEY = "Expired key";
	public static final String	LABEL_ACTIVATION_INCORRECT_PHONE = "Incorrect phone number";
	public static final String	LABEL_ACTIVATION_EXISTING_COMPANY = "Linked to other company";
	
	/**
	 * Success and failure are logged under a separate category string from the activation method
	 * and error events, so they are counted apart from them.
	 */
	public static final String	CATEGORY_ACTIVATION_SUCCESS	= "Activation Success";
	public static final String	ACTION_ACTIVATION_SUCCESS = "Success";
	public static final String	ACTION_ACTIVATION_FAIL = "Fail";
	
	/**
	 * logCustomerUse sends this category with ACTION_APPLINC_USE and the customer name as the
	 * label, so each customer shows up as its own label.
	 */
	public static final String	CATEGORY_CUSTOMER	= "Customer";
	public static final String	ACTION_APPLINC_USE = "AppLinc use";
	
	public static final String	CATEGORY_MESSAGING	= "Messaging";
	public static final String	ACTION_SEND_MESSAGE = "Send message";
	public static final String	ACTION_RESEND_MESSAGE = "Resend message";
	public static final String	ACTION_DELETE_MESSAGE = "Delete message";
	/**
	 * These are label strings, not counts: an event carries only "many" or "one", never the number
	 * of messages deleted.
	 */
	public static final String	LABEL_DELETE_MANY_MESSAGES = "many";
	public static final String	LABEL_DELETE_ONE_MESSAGE = "one";
	
	public static final String	CATEGORY_LOCATION = "Location";
	public static final String	CATEGORY_NOTIFICATIONS = "Notifications";
	public static final String	CATEGORY_WORKFLOWS = "Workflows";
	/**
	 * The allowed and denied labels are shared by every permission action, for example
	 * ACTION_PERMISSION_STORAGE with LABEL_PERMISSION_DENIED.
	 */
	public static final String	LABEL_PERMISSION_ALLOWED = "allowed";
	public static final String	LABEL_PERMISSION_DENIED = "denied";
	public static final String	CATEGORY_RUNTIME_PERMISSIONS = "Runtime permissions";
	public static final String	ACTION_PERMISSION_LOCATION = "Use location";
	public static final String	ACTION_PERMISSION_STORAGE = "Write to storage";
	public static final String	ACTION_PERMISSION_PHONE_STATE = "Read phone state";
	public static final String	ACTION_ENABLE_LOCATION_TRACKING = "Enable location tracking";
	public static final String	ACTION_DISABLE_LOCATION_TRACKING = "Disable location tracking";
	public static final String	ACTION_ENABLE_LOCATION_NOTIFICATION = "Enable location notification";
	public static final String	ACTION_CHANGE_STATIC_INTERVAL = "Change static interval";
	public static final String	ACTION_CHANGE_MOVING_INTERVAL = "Change moving interval";
	public static final String	ACTION_CHANGE_LOCATION_TYPE = "Change location type";
	public static final String	ACTION_USE_LIGHT_LOCATION = "Use light location";
	public static final String	ACTION_USE_ADVANCED_LOCATION = "Use advanced location";
	public static final String	ACTION_CHANGE_MESSAGE_NOTIFICATION_SOUND = "Change message notification sound";
	public static final String	ACTION_DISMISS_MESSAGE_NOTIFICATION = "Dismiss message notification";
	public static final String	ACTION_OPEN_MESSAGE_NOTIFICATION = "Open message notification";
	public static final String	ACTION_READ_MESSAGE_NOTIFICATION = "Read message notification";
	public static final String	ACTION_CHANGE_WORKFLOW_NOTIFICATION_SOUND = "Change workflow notification sound";
	public static final String	ACTION_DISMISS_WORKFLOW_NOTIFICATION = "Dismiss workflow notification";
	public static final String	ACTION_OPEN_WORKFLOW_NOTIFICATION = "Open workflow notification";
	public static final String	ACTION_START_NAVIGATION = "Start navigation";
	public static final String	ACTION_CHANGE_GENERAL_NOTIFICATION_SOUND = "Change general notification sound";
	public static final String	ACTION_SCAN_START = "Started scan";
	public static final String	ACTION_SCAN_FINISH = "Finished scan";
	public static final String	ACTION_SCAN_CANCEL = "Cancelled scan";
	public static final String	ACTION_SCAN_LAUNCHED = "Launched scan";
	public static final String	ACTION_SIGNATURE_START = "Started signature";
	public static final String	ACTION_SIGNATURE_FINISH = "Finished signature";
	public static final String	ACTION_SIGNATURE_CANCEL = "Cancelled signature";
	public static final String	ACTION_BARCODE_START = "Started barcode";
	public static final String	ACTION_BARCODE_FINISH = "Finished barcode";
	public static final String	ACTION_BARCODE_CANCEL = "Cancelled barcode";
	public static final String	ACTION_OPEN_WORKFLOW = "Open workflow";
	public static final String	ACTION_REMOVE_WORKFLOW = "Remove workflow";
	/**
	 * logDataUsage sends this action under CATEGORY_DATA_USAGE with the event value in bytes. The
	 * value is the combined received and sent total minus the baseline stored the previous day;
	 * for example, 5,000,000 minus 3,000,000 gives 2,000,000.
	 */
	public static final String	ACTION_DATA_USED = "Daily data usage";
	public static final String	CATEGORY_DATA_USAGE = "Data usage";
	public static final String	CATEGORY_SETTINGS = "Settings";
	public static final String	ACTION_VIEW_SYSTEM_INFORMATION = "View system information";
	
	
}
