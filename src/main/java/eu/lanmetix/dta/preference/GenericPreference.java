/*
 * Persists miscellaneous app state in a private SharedPreferences file: activation data,
 * deactivation progress, last position and positioning settings, notification and ringtone
 * choices, data-usage counters, update and download state, and a JSON map of attachment lists.
 * Every method is static, and every read or write of a stored value goes through getPreferences,
 * so the test-file switch redirects all of them at once. Setters mostly use apply, which returns
 * before the write reaches disk; the clear-all and permissions-asked paths use commit, which
 * writes synchronously. Getters supply a per-key default when a value is absent, and for some
 * string keys that default is null.
 */
package eu.lanmetix.dta.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.datatypes.ActivationKeyData;
import eu.lanmetix.dta.datatypes.Attachment;
import eu.lanmetix.dta.datatypes.Position;
import eu.lanmetix.dta.modules.positioning.PositioningModule;
import eu.lanmetix.dta.utils.GsonFactory;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A class to hold preferences that not necessarily are related to the preferences presented to the user in
 * the phone's settings.
 */
public class GenericPreference {
	public static final String TAG = "GenericPreference";

	/**
	 * Name of an alternate preferences file. While it is non-null, getPreferences returns that
	 * file instead of PREFERENCES_FILE for every method here, because the field is static and read
	 * on each call.
	 */
	private static String mTestPreferencesFile;

	/**
	 * Shared Gson instance, used only to serialize and parse the attachments map.
	 */
	private static final Gson sGson = GsonFactory.getInstance().getGson();

	/**
	 * The file name and the key strings below are what is stored on the device. Changing any
	 * string leaves values saved earlier under the old key, where these getters no longer find
	 * them.
	 */
	public static final String PREFERENCES_FILE = "MiscellaneousPreferences";
	public static final String ACTIVATION_HOST_ID = "activation_host_id";
	public static final String ACTIVATION_OPERATION_ID = "activation_operation_id";
	public static final String ACTIVATION_CUSTOMER_ID = "activation_customer_id";
	public static final String ACTIVATION_CUSTOMER_NAME = "activation_customer_name";
	public static final String ACTIVATION_PHONE = "activation_phone";
	public static final String ACTIVATION_LICENSE = "activation_license";
	public static final String ACTIVATION_TTL = "activation_ttl";
	public static final String ACTIVATION_IS_ACTIVATION = "activation_is_activation";
	public static final String APP_ACTIVATED = "app_activated";
	public static final String APP_DEACTIVATING = "app_deactivating";
	public static final String APP_DEACTIVATING_OPERATION_ID = "app_deactivating_operation_id";
	public static final String APP_DEACTIVATING_CUSTOMER_ID = "app_deactivating_customer_id";
	public static final String APP_DEACTIVATING_PACKET_ID = "app_deactivating_packet_id";
	public static final String DROPBOX_TOKEN = "dropboxToken";
	public static final String SCANNER_PACKAGE = "scannerPackage";
	public static final String ATTACHMENTS = "attachments";
	public static final String PUSH_NOTIFICATION_REGISTRATION_ID = "push_notification_registration_id";
	public static final String PUSH_NOTIFICATION_ID_REGISTRATION_STATUS = "push_notification_id_registration_status";

	public static final String POSITIONING_ENABLED = "positioning_enabled";
	public static final String POSITIONING_TYPE = "positioning_type";
	public static final String POSITIONING_LAST_POSITION_STORED_TIMESTAMP = "positioning_last_position_stored_timestamp";
	public static final String POSITIONING_INTERVAL_MOVEMENT = "positioning_interval_movement";
	public static final String POSITIONING_INTERVAL_STATIC = "positioning_interval_static";

	/**
	 * Keys for the five parts of the last saved Position, written by saveLastPosition and read by
	 * getLastPosition.
	 */
	private static final String LOCATION_LATITUDE = "latitude";
	private static final String LOCATION_LONGITUDE = "longitude";
	private static final String LOCATION_ALTITUDE = "altitude";
	private static final String LOCATION_SOG = "sog";
	private static final String LOCATION_COG = "cog";

	private static final String MAP_CONNECTION_SECURITY_ITEM1 = "item1";
	private static final String MAP_CONNECTION_SECURITY_ITEM2 = "item2";

	private static final String ONGOING_DOWNLOAD_ID = "downloadId";
	private static final String SHOW_UPDATE_AVAILABLE_DIALOG = "updateAvailableDialogShown";
	private static final String LAST_RELEASE_INFORMATION = "lastReleaseInformation";
	private static final String TOTAL_DATA_USED = "TotalDataUsed";
	private static final String DATA_USED_SINCE_BOOT = "TotalDataUsedSinceBoot";
	private static final String LAST_SENT_DATA_USAGE = "LastSentDataUsage";
	private static final String LAST_SENT_DATA_USAGE_AMOUNT = "LastSentDataUsageAmount";

	private static final String PERMISSIONS_ASKED = "PermissionsAsked";
	public static final String ORDER_OF_ASSIGNMENTS = "orderOfAssignments";
	private static final String LAUNCH_MESSAGING_NOTIFICATION = "launchMessagingNotification";
	private static final String LAUNCH_WORKFLOW_NOTIFICATION = "launchWorkflowNotification";

	private static final String EXPIRATION_WORKFLOW_HOURS = "ExpirationWorkflowHours";

	/**
	 * Value getExpirationWorkflowHours returns when nothing has been saved.
	 */
	private static final int EXPIRATION_WORKFLOW_HOURS_DEFAULT_VALUE = 0;
	public static final String FILTER_REMOTE_LOGS = "filterForRemoteLogs";
	private static final String USING_NEW_COMM_ID = "usingNewCommId";

	/**
	 * Switches the file used by all later getPreferences calls: true selects the fixed test file
	 * name and false restores the regular file. Values written in one file are not visible from
	 * the other.
	 */
	public static void setUseTestPreferencesFile(boolean useTest) {
		mTestPreferencesFile = useTest ? "TestPreferences" : null;
	}

	/**
	 * Get a handle to the {@link SharedPreferences} object that can be used to
	 * read and write values.
	 *
	 * @return a handle to the {@link SharedPreferences} object that can be used
	 *         to read and write values.
	 */
	public static SharedPreferences getPreferences() {

		// Checked on every call, so toggling the test flag takes effect at once for every
		// accessor.
		if (mTestPreferencesFile != null) {

			// Both branches dereference DTAApplication.getInstance(), so the application instance
			// must exist before any accessor here is used.
			return DTAApplication.getInstance().getSharedPreferences(mTestPreferencesFile, Context.MODE_PRIVATE);

		}

		return DTAApplication.getInstance().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

	}

	/**
	 * Save information about the activation key.
	 */
	public static void saveActivationData(ActivationKeyData data) {

		// All eight fields go into one editor so a single apply persists them together.
		// getActivationData and deleteActivationData use the same eight keys.
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(ACTIVATION_HOST_ID, data.getHostId());
		editor.putLong(ACTIVATION_OPERATION_ID, data.getOperationId());
		editor.putInt(ACTIVATION_CUSTOMER_ID, data.getCustomerId());
		editor.putString(ACTIVATION_CUSTOMER_NAME, data.getCustomerName());
		editor.putString(ACTIVATION_PHONE, data.getPhone());
		editor.putInt(ACTIVATION_LICENSE, data.getLicense());
		editor.putLong(ACTIVATION_TTL, data.getTTL());
		editor.putBoolean(ACTIVATION_IS_ACTIVATION, data.getIsActivation());
		editor.apply();

	}

	/**
	 * Get information about the activation key.
	 */
	public static ActivationKeyData getActivationData() {

		// Builds a fresh object from the stored fields. When nothing was saved, the strings come
		// back null, the numbers 0 and the activation flag false.
		final SharedPreferences prefs = getPreferences();
		final ActivationKeyData data = new ActivationKeyData();
		data.setHostId(prefs.getString(ACTIVATION_HOST_ID, null));
		data.setOperationId(prefs.getLong(ACTIVATION_OPERATION_ID, 0));
		data.setCustomerId(prefs.getInt(ACTIVATION_CUSTOMER_ID, 0));
		data.setCustomerName(prefs.getString(ACTIVATION_CUSTOMER_NAME, null));
		data.setPhone(prefs.getString(ACTIVATION_PHONE, null));
		data.setLicense(prefs.getInt(ACTIVATION_LICENSE, 0));
		data.setTTL(prefs.getLong(ACTIVATION_TTL, 0));
		data.setIsActivation(prefs.getBoolean(ACTIVATION_IS_ACTIVATION, false));
		return data;

	}

	/**
	 * Removes exactly the eight activation keys. APP_ACTIVATED and the deactivation keys are left
	 * as they are and must be reset separately.
	 */
	public static void deleteActivationData() {

		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.remove(ACTIVATION_HOST_ID);
		editor.remove(ACTIVATION_OPERATION_ID);
		editor.remove(ACTIVATION_CUSTOMER_ID);
		editor.remove(ACTIVATION_CUSTOMER_NAME);
		editor.remove(ACTIVATION_PHONE);
		editor.remove(ACTIVATION_LICENSE);
		editor.remove(ACTIVATION_TTL);
		editor.remove(ACTIVATION_IS_ACTIVATION);
		editor.apply();

	}

	public static boolean getAppActivated() {

		return getPreferences().getBoolean(APP_ACTIVATED, false);

	}

	public static void setAppActivated(boolean activated) {

		getPreferences().edit().putBoolean(APP_ACTIVATED, activated).apply();

	}

	/**
	 * false when never set; it returns to false only through setAppDeactivating(false) or
	 * deleteAllSharedPreferences.
	 */
	public static boolean getAppDeactivating() {

		return getPreferences().getBoolean(APP_DEACTIVATING, false);

	}

	public static void setAppDeactivating(boolean deactivating) {

		getPreferences().edit().putBoolean(APP_DEACTIVATING, deactivating).apply();

	}

	/**
	 * Returns -1 when no operation id was saved. The customer and packet id getters below use the
	 * same -1 default.
	 */
	public static long getAppDeactivatingOperationId() {

		return getPreferences().getLong(APP_DEACTIVATING_OPERATION_ID, -1);

	}

	public static void setAppDeactivatingOperationId(long operationId) {

		getPreferences().edit().putLong(APP_DEACTIVATING_OPERATION_ID, operationId).apply();

	}

	/**
	 * Stored as a long under its own key, separate from the int ACTIVATION_CUSTOMER_ID.
	 */
	public static long getAppDeactivatingCustomerID() {

		return getPreferences().getLong(APP_DEACTIVATING_CUSTOMER_ID, -1);

	}

	public static void setAppDeactivatingCustomerID(long customerId) {

		getPreferences().edit().putLong(APP_DEACTIVATING_CUSTOMER_ID, customerId).apply();

	}

	public static long getAppDeactivatingPacketID() {

		return getPreferences().getLong(APP_DEACTIVATING_PACKET_ID, -1);

	}

	public static void setAppDeactivatingPacketID(long packetId) {

		getPreferences().edit().putLong(APP_DEACTIVATING_PACKET_ID, packetId).apply();

	}

	/**
	 * Returns an empty string, not null, when unset; the same holds for item two.
	 */
	public static String getMapConnectionSecurityItemOne() {

		return getPreferences().getString(MAP_CONNECTION_SECURITY_ITEM1, "");

	}

	public static void setMapConnectionSecurityItemOne(String item) {

		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(MAP_CONNECTION_SECURITY_ITEM1, item);
		editor.apply();

	}

	public static String getMapConnectionSecurityItemTwo() {

		return getPreferences().getString(MAP_CONNECTION_SECURITY_ITEM2, "");

	}

	public static void setMapConnectionSecurityItemTwo(String item) {

		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(MAP_CONNECTION_SECURITY_ITEM2, item);
		editor.apply();

	}

	/**
	 * Latitude and longitude come back from float storage, so they keep only float precision even
	 * though Position receives doubles.
	 */
	public static Position getLastPosition() {

		final SharedPreferences prefs = getPreferences();
		final double latitude = prefs.getFloat(LOCATION_LATITUDE, 666);
		final double longitude = prefs.getFloat(LOCATION_LONGITUDE, 666);
		final int altitude = prefs.getInt(LOCATION_ALTITUDE, 0);
		final int sog = prefs.getInt(LOCATION_SOG, 0);
		final int cog = prefs.getInt(LOCATION_COG, 0);

		// Out-of-range coordinates (including the default) mean no stored position
		if ((Math.abs(latitude) > 90.0) || (Math.abs(longitude) > 180.0)) {

			return null;

		}

		return new Position(latitude, longitude, altitude, sog, cog);
	}

	public static void saveLastPosition(Position position) {

		final SharedPreferences.Editor editor = getPreferences().edit();
		// The double coordinates are narrowed to float here, which keeps about seven significant
		// digits; for example, 59.123456789 is stored as roughly 59.12346.
		editor.putFloat(LOCATION_LATITUDE, (float) position.getLatitude());
		editor.putFloat(LOCATION_LONGITUDE, (float) position.getLongitude());
		editor.putInt(LOCATION_ALTITUDE, position.getAltitude());
		editor.putInt(LOCATION_SOG, position.getSOG());
		editor.putInt(LOCATION_COG, position.getCOG());
		editor.apply();

	}

	/**
	 * Defaults to true, so positioning counts as enabled until it is explicitly turned off.
	 */
	public static boolean getPositioningEnabled() {

		return getPreferences().getBoolean(POSITIONING_ENABLED, true);

	}

	/**
	 * Writes the flag first, then records an analytics action whose label depends on the new
	 * value. The analytics call runs even when the value did not change.
	 */
	public static void setPositioningEnabled(boolean enabled) {

		getPreferences().edit().putBoolean(POSITIONING_ENABLED, enabled).apply();
		if (enabled) {
			DTAApplication.getInstance().getAnalytics().logAction("Location", "Enable location tracking");
		} else {
			DTAApplication.getInstance().getAnalytics().logAction("Location", "Disable location tracking");
		}

	}

	public static PositioningModule.PositioningType getPositioningType() {

		// Unset falls back to GPS's int code. The stored int is turned back into the enum through
		// fromInt, so stored codes must stay in step with that mapping.
		return PositioningModule.PositioningType.fromInt(getPreferences().getInt(POSITIONING_TYPE, PositioningModule.PositioningType.GPS.toInt()));

	}

	public static void setPositioningType(PositioningModule.PositioningType type) {

		getPreferences().edit().putInt(POSITIONING_TYPE, type.toInt()).apply();

	}

	/**
	 * 0 when no position has been stored yet.
	 */
	public static long getTimestampForLastPositionStored() {

		return getPreferences().getLong(POSITIONING_LAST_POSITION_STORED_TIMESTAMP, 0);

	}

	public static void setTimestampForLastPositionStored(long timestamp) {

		getPreferences().edit().putLong(POSITIONING_LAST_POSITION_STORED_TIMESTAMP, timestamp).apply();

	}

	/**
	 * Empty string when no registration id is saved; the status getter below defaults to 0.
	 */
	public static String getPushNotificationRegistrationId() {

		return getPreferences().getString(PUSH_NOTIFICATION_REGISTRATION_ID, "");

	}

	public static void setPushNotificationRegistrationId(String registrationId) {

		getPreferences().edit().putString(PUSH_NOTIFICATION_REGISTRATION_ID, registrationId).apply();

	}

	public static int getPushNotificationIdRegistrationStatus() {

		return getPreferences().getInt(PUSH_NOTIFICATION_ID_REGISTRATION_STATUS, 0);

	}

	public static void setPushNotificationIdRegistrationStatus(int status) {

		getPreferences().edit().putInt(PUSH_NOTIFICATION_ID_REGISTRATION_STATUS, status).apply();

	}

	/**
	 * Both launch-notification flags default to true when never set.
	 */
	public static void setLaunchMessagingNotifications(boolean enabled) {

		getPreferences().edit().putBoolean(LAUNCH_MESSAGING_NOTIFICATION, enabled).apply();

	}

	public static boolean getLaunchMessagingNotifications() {

		return getPreferences().getBoolean(LAUNCH_MESSAGING_NOTIFICATION, true);

	}

	public static void setLaunchWorkflowNotifications(boolean enabled) {

		getPreferences().edit().putBoolean(LAUNCH_WORKFLOW_NOTIFICATION, enabled).apply();

	}

	public static boolean getLaunchWorkflowNotifications() {

		return getPreferences().getBoolean(LAUNCH_WORKFLOW_NOTIFICATION, true);

	}

	/**
	 * The key comes from the caller. The three getters below read keys resolved from string
	 * resources, so a URI saved under any other key is not returned by them.
	 */
	public static void saveStringUriForRingtone(String key, String uriValue) {

		getPreferences().edit().putString(key, uriValue).apply();

	}

	/**
	 * Returns null when no URI was saved under the resource key. The message and workflow getters
	 * follow the same rule.
	 */
	public static String getStringUriToGeneralSoundNotification(Context context) {

		return getPreferences().getString(context.getString(R.string.preferences_general_notification_ringtone_key), null);

	}

	public static String getStringUriToMessageSoundNotification(Context context) {

		return getPreferences().getString(context.getString(R.string.preferences_message_notification_ringtone_key), null);

	}

	public static String getStringUriToWorkflowSoundNotification(Context context) {

		return getPreferences().getString(context.getString(R.string.preferences_workflow_notification_ringtone_key), null);

	}

	public static int getExpirationWorkflowHours() {

		return getPreferences().getInt(EXPIRATION_WORKFLOW_HOURS, EXPIRATION_WORKFLOW_HOURS_DEFAULT_VALUE);

	}

	public static void setExpirationWorkflowHours(int expirationWorkflowHours) {

		getPreferences().edit().putInt(EXPIRATION_WORKFLOW_HOURS, expirationWorkflowHours).apply();

	}

	/**
	 * false until setPermissionsAsked or persistPermissionsAsked stores true.
	 */
	public static boolean getPermissionsAsked() {

		return getPreferences().getBoolean(PERMISSIONS_ASKED, false);

	}

	public static void setPermissionsAsked(boolean askPermissions) {

		getPreferences().edit().putBoolean(PERMISSIONS_ASKED, askPermissions).apply();

	}

	public static void persistPermissionsAsked() {

		// Writes only on API level 23 or later; below that nothing is stored and
		// getPermissionsAsked keeps its previous value or false.
		if (Build.VERSION.SDK_INT >= 23) {

			// commit writes synchronously, unlike the apply used in setPermissionsAsked.
			getPreferences().edit().putBoolean(PERMISSIONS_ASKED, true).commit();

		}

	}

	/**
	 * Empty string when no filter is set. GenericPreferenceRepository reads, writes and deletes
	 * this key through these three methods.
	 */
	public static String getFilterForRemoteLogs() {

		return getPreferences().getString(FILTER_REMOTE_LOGS, "");

	}

	public static void setFilterForRemoteLogs(String filterForRemoteLogs) {

		getPreferences().edit().putString(FILTER_REMOTE_LOGS, filterForRemoteLogs).apply();

	}

	public static void deleteFilterForRemoteLogs() {

		// Removing the key makes getFilterForRemoteLogs return its empty default again.
		getPreferences().edit().remove(FILTER_REMOTE_LOGS).apply();

	}

	public static PositioningModule.PositionIntervalMovement getPositioningIntervalMovement() {

		// Unset falls back to TEN_MINUTES' int code, converted through fromInt like the
		// positioning type.
		return PositioningModule.PositionIntervalMovement.fromInt(getPreferences().getInt(POSITIONING_INTERVAL_MOVEMENT,
				PositioningModule.PositionIntervalMovement.TEN_MINUTES.toInt()));

	}

	public static void setPositioningIntervalMovement(PositioningModule.PositionIntervalMovement movement) {

		getPreferences().edit().putInt(POSITIONING_INTERVAL_MOVEMENT, movement.toInt()).apply();

	}

	public static PositioningModule.PositionIntervalStatic getPositioningIntervalStatic() {

		// Same scheme, with SIXTY_MINUTES as the default.
		return PositioningModule.PositionIntervalStatic.fromInt(getPreferences().getInt(POSITIONING_INTERVAL_STATIC,
				PositioningModule.PositionIntervalStatic.SIXTY_MINUTES.toInt()));

	}

	public static void setPositioningIntervalStatic(PositioningModule.PositionIntervalStatic positionInterval) {

		getPreferences().edit().putInt(POSITIONING_INTERVAL_STATIC, positionInterval.toInt()).apply();

	}

	public static void setTotalDataUsed(long dataUsed) {

		// Replaces the stored total outright; nothing here adds to the previous value.
		getPreferences().edit().putLong(TOTAL_DATA_USED, dataUsed).apply();

	}

	public static long getTotalDataUsed() {

		return getPreferences().getLong(TOTAL_DATA_USED, 0);

	}

	public static void setDataUsedSinceBoot(long dataUsed) {

		// Kept under its own key, independent of the total; it defaults to 0 like the total.
		getPreferences().edit().putLong(DATA_USED_SINCE_BOOT, dataUsed).apply();

	}

	public static long getDataUsedSinceBoot() {

		return getPreferences().getLong(DATA_USED_SINCE_BOOT, 0);

	}

	public static void setLastSentDataUsage(Pair<DateTime, Long> dateAndUsageData) {

		// Timestamp and amount go through two separate editors and applies, so they are not saved
		// as one unit. The timestamp is stored as epoch milliseconds. A null first element throws
		// NullPointerException at getMillis, and a null second element throws the same exception
		// when it is unboxed.
		getPreferences().edit().putLong(LAST_SENT_DATA_USAGE, dateAndUsageData.first.getMillis()).apply();
		getPreferences().edit().putLong(LAST_SENT_DATA_USAGE_AMOUNT, dateAndUsageData.second).apply();

	}

	public static Pair<DateTime, Long> getLastSentDataUsage() {

		// A stored timestamp of 0, the unset default, yields a null DateTime. With nothing saved
		// the result is (null, 0); stored millis of 1000 give a DateTime one second after the
		// epoch, paired with the stored amount.
		return
				new Pair<>(
						getPreferences().getLong(LAST_SENT_DATA_USAGE, 0) == 0 ? null : new DateTime(getPreferences().getLong(LAST_SENT_DATA_USAGE, 0)),
						getPreferences().getLong(LAST_SENT_DATA_USAGE_AMOUNT, 0));

	}

	public static String getDropboxToken() {

		return getPreferences().getString(DROPBOX_TOKEN, "");

	}

	public static void setDropboxToken(String dropboxToken) {

		getPreferences().edit().putString(DROPBOX_TOKEN, dropboxToken).apply();

	}

	public static String getScannerPackage() {

		// null when unset; clearScannerPackage relies on this.
		return getPreferences().getString(SCANNER_PACKAGE, null);

	}

	public static void setScannerPackage(String scannerPackage) {

		getPreferences().edit().putString(SCANNER_PACKAGE, scannerPackage).apply();

	}

	public static void clearScannerPackage() {

		// Passing null to putString removes the key, so getScannerPackage returns null afterwards.
		setScannerPackage(null);

	}

	public static HashMap<Long, List<eu.lanmetix.dta.datatypes.Attachment>> getAllAttachments() {

		// The whole map is stored as one JSON string, and when that string is absent a new empty
		// map is returned.
		final String attachmentString = getPreferences().getString(ATTACHMENTS, null);

		if (attachmentString == null) {

			return new HashMap<>();

		}

		// The TypeToken lets Gson turn the JSON object's string keys back into Long keys and
		// rebuild the Attachment lists. Each call returns a newly parsed map, so changes to it are
		// not kept until they are written back.
		final Type attachmentType = new TypeToken<HashMap<Long, List<Attachment>>>() {
		}.getType();
		return sGson.fromJson(attachmentString, attachmentType);

	}

	public static void addAttachments(Long session, List<eu.lanmetix.dta.datatypes.Attachment> attachments) {

		// Read-modify-write of the whole map: put replaces any list already stored for the same
		// session key, and then the entire map is serialized again.
		final HashMap<Long, List<eu.lanmetix.dta.datatypes.Attachment>> allAttachments = getAllAttachments();
		allAttachments.put(session, attachments);
		getPreferences().edit().putString(ATTACHMENTS, sGson.toJson(allAttachments)).apply();

	}

	public static void removeAttachmentsForDate(Long date) {

		// Uses the same Long keys that addAttachments stores under. Removing a key that is absent
		// still rewrites the unchanged map.
		final HashMap<Long, List<Attachment>> allAttachments = getAllAttachments();
		allAttachments.remove(date);
		getPreferences().edit().putString(ATTACHMENTS, sGson.toJson(allAttachments)).apply();

	}

	public static int getOrderOfAssignments() {
		// 0 when no order has been saved.
		return getPreferences().getInt(ORDER_OF_ASSIGNMENTS, 0);
	}

	public static void setOrderOfAssignments(int orderOfAssignments) {

		getPreferences().edit().putInt(ORDER_OF_ASSIGNMENTS, orderOfAssignments).apply();

	}

	public static void deleteAllSharedPreferences() {

		// Clears every key in the currently selected file, including activation, position and
		// attachment data. It commits synchronously, so the file is empty when this returns.
		getPreferences().edit().clear().commit();

	}

	public static boolean getShowUpdateAvailableDialog() {

		// false when never set.
		return getPreferences().getBoolean(SHOW_UPDATE_AVAILABLE_DIALOG, false);

	}

	public static void setShowUpdateAvailableDialog(boolean updateAvailableDialogShown) {

		getPreferences().edit().putBoolean(SHOW_UPDATE_AVAILABLE_DIALOG, updateAvailableDialogShown).apply();

	}

	public static String getLastReleaseInformation() {

		// Empty string when no release information has been saved.
		return getPreferences().getString(LAST_RELEASE_INFORMATION, "");

	}

	public static void setLastReleaseInformation(String lastReleaseInformation) {

		getPreferences().edit().putString(LAST_RELEASE_INFORMATION, lastReleaseInformation).apply();

	}

	public static long getOngoingDownloadId() {

		// 0 when no download id was saved.
		return getPreferences().getLong(ONGOING_DOWNLOAD_ID, 0);

	}

	public static void setOngoingDownloadId(long downloadId) {

		// Logs the id at debug level before storing it.
		Log.d(TAG, "Ongoing download id: " + downloadId);
		getPreferences().edit().putLong(ONGOING_DOWNLOAD_ID, downloadId).apply();

	}

	public static boolean getUsingNewCommId() {

		// false when never set.
		return getPreferences().getBoolean(USING_NEW_COMM_ID, false);

	}

	public static void setUsingNewCommId(boolean isUsingNewCommId) {

		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(USING_NEW_COMM_ID, isUsingNewCommId);
		editor.apply();

	}

}
