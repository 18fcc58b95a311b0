/*
 * Builds the app's settings screen: static preferences come from an XML resource, and list
 * preferences for positioning, assignment order and scanner app are built in code on each resume.
 * Those dynamic list preferences are looked up by key first, so repeated resumes do not add them
 * twice. While the fragment is resumed, one shared-preference listener and one local broadcast
 * receiver are registered, and both are removed in onPause. Listener dispatch is keyed on the same
 * constants used as the list preference keys. Changes are copied into GenericPreference, and the
 * positioning module is switched or restarted. On Android O and later the per-channel sound
 * category is removed; on older releases the system notification settings entry is removed
 * instead.
 */
package eu.lanmetix.dta.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.datatypes.ActivationKeyData;
import eu.lanmetix.dta.modules.positioning.PositioningModule;
import eu.lanmetix.dta.modules.positioning.PositioningModule.PositioningType;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.utils.UiUtils;
import eu.lanmetix.dta.utils.Utils;
import eu.lanmetix.dta.views.InstallScannerPreference;
import eu.lanmetix.dta.views.SelectAndInstallScannerPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the scanner-app entry is rebuilt on every resume; the other dynamic entries are created
 * once per fragment and then kept.
 */
public class SettingsFragment extends PreferenceFragment {

	private static final String TAG = "SettingsFragment";
	/**
	 * Set in onCreate and used in onResume and onPause, so it is always initialised before the
	 * listener is registered.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * These keys are shared by the dynamic preferences and the listener's key checks, so a renamed
	 * key must change in both places.
	 */
	private static final String POSITIONING_API_KEY = "positioningApi";
	private static final String POSITIONING_INTERVAL_MOVEMENT_KEY = "positioningIntervalMovement";
	private static final String POSITIONING_INTERVAL_STATIC_KEY = "positioningIntervalStatic";
	private static final String WORKFLOWS_ORDER_OF_ASSIGNMENTS_KEY = "workflowsOrderOfAssignments";
	private static final String SCANNER_APP_KEY = "scannerApp";
	/**
	 * Reacts only to the five keys below and ignores every other preference. Because it is
	 * registered only between onResume and onPause, changes made while paused are not mirrored
	 * here.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (key.equals(POSITIONING_API_KEY)) {
				updatePositioningAPI(prefs, key);
			} else if (key.equals(POSITIONING_INTERVAL_MOVEMENT_KEY)) {
				updatePositioningIntervalMovement(prefs, key);
			} else if (key.equals(POSITIONING_INTERVAL_STATIC_KEY)) {
				updatePositioningIntervalStatic(prefs, key);
			} else if  (key.equals(SCANNER_APP_KEY)) {
				// Rebuilding replaces the scanner entry, so its summary shows the newly chosen
				// package.
				GenericPreference.setScannerPackage(prefs.getString(key, null));
				updateImageCapturingPreferences();
			} else if (key.equals(WORKFLOWS_ORDER_OF_ASSIGNMENTS_KEY)) {
				try {
					// Entry values are "0" and "1", and "0" is the fallback when the key is
					// absent. If parsing fails, the stack trace is printed and neither
					// GenericPreference nor the summary is updated.
					GenericPreference.setOrderOfAssignments(Integer.parseInt(prefs.getString(key, "0")));
					updateOrderOfAssignmentsPreferenceSummary(findPreference(WORKFLOWS_ORDER_OF_ASSIGNMENTS_KEY));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Rebuilds the scanner entry whenever the scanner-package update action arrives while the
	 * screen is resumed.
	 */
	private final BroadcastReceiver mScannerPackageUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("eu.lanmetix.dta.intent.action.ACTION_SCANNER_PACKAGE_UPDATE")) {
				Log.d(TAG, "Received scanner-package update, refreshing image capturing preferences");
				updateImageCapturingPreferences();
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before any findPreference call, because every lookup below searches the
		// inflated hierarchy.
		addPreferencesFromResource(R.xml.preferences);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		setRingtonePreferenceAnalyticsLogs();
		addAcknowledgePreferenceForTablets();
		// Exactly one of the two notification categories survives. On O and later, the remaining
		// entry opens the system notification page (see onPreferenceTreeClick); below O, per-sound
		// ringtone pickers remain.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PreferenceCategory preferenceCategory = ((PreferenceCategory) findPreference(getString(R.string.preferences_category_notification_sound_key)));
			getPreferenceScreen().removePreference(preferenceCategory);
		} else {
			PreferenceCategory preferenceCategory = ((PreferenceCategory) findPreference(getString(R.string.preferences_category_notification_settings_key)));
			getPreferenceScreen().removePreference(preferenceCategory);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mSharedPreferences.registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
		// When checkPlayServices returns false, no positioning API choice is added at all.
		if (DTAApplication.getInstance().checkPlayServices()) {
			showPositioningAPIS();
		}
		showPositioningIntervals();
		addOrderOfAssignmentsPreference();
		// Ringtone summaries are only needed below O, because that is the only case where the
		// sound category is kept in onCreate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			updateAllTheRingtonePreferences();
		}
		// Called on every resume because the set of installed scanner apps can change while the
		// screen is paused.
		updateImageCapturingPreferences();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("eu.lanmetix.dta.intent.action.ACTION_SCANNER_PACKAGE_UPDATE");
		// Registered through LocalBroadcastManager, so only broadcasts sent through that manager
		// inside this process reach the receiver.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mScannerPackageUpdateReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both unregister calls mirror onResume; leaving either out would keep callbacks into a
		// paused fragment.
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mScannerPackageUpdateReceiver);
	}

	/**
	 * Entry values hold the int of GPS, then GOOGLE_API. setValueIndex uses the configured type's
	 * int as a position, so this relies on those ints matching that order, 0 then 1.
	 */
	private void showPositioningAPIS() {
		// ensure only added once
		if (findPreference(POSITIONING_API_KEY) != null) {
			return;
		}

		// The category must exist in the XML resource; the cast result is used without a null
		// check.
		PreferenceCategory preferenceCategory = ((PreferenceCategory) findPreference(getString(R.string.preferences_positioning_key)));
		String[] entries = getResources().getStringArray(R.array.preferences_positioning);
		CharSequence[] entryValues = {String.valueOf(PositioningType.GPS.toInt()),
				String.valueOf(PositioningType.GOOGLE_API.toInt())};
		final ListPreference pref = new ListPreference(getActivity());
		pref.setEntries(entries);
		pref.setEntryValues(entryValues);
		pref.setKey(POSITIONING_API_KEY);
		updatePositioningTitleAndSummary(pref);
		pref.setDialogTitle(getString(R.string.positioning));
		pref.setValueIndex(GenericPreference.getPositioningType().toInt());

		// Returning false leaves the click unhandled, so the ListPreference still opens its
		// selection dialog after logging.
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DTAApplication.getInstance().getAnalytics().logAction("Settings", "Change location type");
				return false;
			}
		});

		preferenceCategory.addPreference(pref);
	}

	/**
	 * Both the title and summary arrays are indexed by the current type's int, so their order must
	 * match the entry values above.
	 */
	private void updatePositioningTitleAndSummary(@NonNull ListPreference pref) {
		pref.setTitle(getString(R.string.positioning) + ": " + getResources().getStringArray(R.array.preferences_positioning_title)[GenericPreference.getPositioningType().toInt()]);
		pref.setSummary(getResources().getStringArray(R.array.preferences_positioning_summary)[GenericPreference.getPositioningType().toInt()]);
	}

	private void showPositioningIntervals() {
		addPositioningIntervalMovement();
		addPositioningIntervalStatic();

	}

	/**
	 * Labels combine the minute count with the lowercased minutes string; for example,
	 * FIVE_MINUTES with "Minutes" gives "5 minutes". setValueIndex uses the stored interval's int
	 * as a position, so the five ints must run 0 to 4 in this order.
	 */
	private void addPositioningIntervalMovement() {
		// ensure only added once
		if (findPreference(POSITIONING_INTERVAL_MOVEMENT_KEY) != null) {
			return;
		}

		PreferenceCategory preferenceCategory = ((PreferenceCategory) findPreference(getString(R.string.preferences_positioning_key)));
		String minutesLabel = " " + getString(R.string.minutes).toLowerCase();
		CharSequence[] entries = {PositioningModule.PositionIntervalMovement.TWO_MINUTES.getMinutes() + minutesLabel,
				PositioningModule.PositionIntervalMovement.FIVE_MINUTES.getMinutes() + minutesLabel,
				PositioningModule.PositionIntervalMovement.TEN_MINUTES.getMinutes() + minutesLabel,
				PositioningModule.PositionIntervalMovement.FIFTEEN_MINUTES.getMinutes() + minutesLabel,
				PositioningModule.PositionIntervalMovement.THIRTY_MINUTES.getMinutes() + minutesLabel};

		CharSequence[] entryValues = {String.valueOf(PositioningModule.PositionIntervalMovement.TWO_MINUTES.toInt()),
				String.valueOf(PositioningModule.PositionIntervalMovement.FIVE_MINUTES.toInt()),
				String.valueOf(PositioningModule.PositionIntervalMovement.TEN_MINUTES.toInt()),
				String.valueOf(PositioningModule.PositionIntervalMovement.FIFTEEN_MINUTES.toInt()),
				String.valueOf(PositioningModule.PositionIntervalMovement.THIRTY_MINUTES.toInt())};

		final ListPreference pref = new ListPreference(getActivity());
		pref.setEntries(entries);
		pref.setEntryValues(entryValues);
		pref.setKey(POSITIONING_INTERVAL_MOVEMENT_KEY);
		pref.setTitle(R.string.preferences_positioning_interval_movement_title);
		updatePositioningIntervalMovementSummary(pref);
		pref.setDialogTitle(getString(R.string.preferences_positioning_interval_movement_title));
		pref.setValueIndex(GenericPreference.getPositioningIntervalMovement().toInt());

		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DTAApplication.getInstance().getAnalytics().logAction("Settings", "Change moving interval");
				return false;
			}
		});

		preferenceCategory.addPreference(pref);
	}

	private void updatePositioningIntervalMovementSummary(@NonNull ListPreference pref) {
		// For example, 10 minutes gives "<summary> (10 minutes)".
		pref.setSummary(getString(R.string.preferences_positioning_interval_movement_summary)
				+ " (" + GenericPreference.getPositioningIntervalMovement().getMinutes() + " " + getString(R.string.minutes).toLowerCase() + ")");
	}

	/**
	 * This follows the same pattern as the moving interval but has only two choices, so the static
	 * interval's int must be 0 or 1 to be a valid index.
	 */
	private void addPositioningIntervalStatic() {
		// ensure only added once
		if (findPreference(POSITIONING_INTERVAL_STATIC_KEY) != null) {
			return;
		}

		PreferenceCategory preferenceCategory = ((PreferenceCategory) findPreference(getString(R.string.preferences_positioning_key)));
		String minutesLabel = " " + getString(R.string.minutes).toLowerCase();
		CharSequence[] entries = {PositioningModule.PositionIntervalStatic.THIRTY_MINUTES.getMinutes() + minutesLabel,
				PositioningModule.PositionIntervalStatic.SIXTY_MINUTES.getMinutes() + minutesLabel};

		CharSequence[] entryValues = {String.valueOf(PositioningModule.PositionIntervalStatic.THIRTY_MINUTES.toInt()),
				String.valueOf(PositioningModule.PositionIntervalStatic.SIXTY_MINUTES.toInt())};

		final ListPreference pref = new ListPreference(getActivity());
		pref.setEntries(entries);
		pref.setEntryValues(entryValues);
		pref.setKey(POSITIONING_INTERVAL_STATIC_KEY);
		pref.setTitle(R.string.preferences_positioning_interval_static_title);
		updatePositioningIntervalStaticSummary(pref);
		pref.setDialogTitle(getString(R.string.preferences_positioning_interval_static_title));
		pref.setValueIndex(GenericPreference.getPositioningIntervalStatic().toInt());

		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DTAApplication.getInstance().getAnalytics().logAction("Settings", "Change static interval");
				return false;
			}
		});

		preferenceCategory.addPreference(pref);
	}

	/**
	 * The summary is read from GenericPreference, not from the list's value, so it shows the
	 * applied interval.
	 */
	private void updatePositioningIntervalStaticSummary(@NonNull ListPreference pref) {
		pref.setSummary(getString(R.string.preferences_positioning_interval_static_summary)
				+ " (" + GenericPreference.getPositioningIntervalStatic().getMinutes() + " " + getString(R.string.minutes).toLowerCase() + ")");
	}

	/**
	 * When this runs, the shared preference already holds the new choice, while GenericPreference
	 * still reports the applied type. That difference is what decides whether to act, and a
	 * missing key falls back to GPS.
	 */
	private void updatePositioningAPI(SharedPreferences prefs, String key) {
		final PositioningType newPositioningType = PositioningType.fromInt(Integer.parseInt(prefs.getString(key, String.valueOf(PositioningType.GPS.toInt()))));
		Log.d(TAG, "Switching position api to " + newPositioningType);

		final ListPreference pref = (ListPreference) findPreference(POSITIONING_API_KEY);
		final PositioningModule pm = DTAApplication.getInstance().getPositioningModule();

		// Switching to GPS happens at once with no confirmation. Selecting the type that is
		// already applied matches neither branch and does nothing.
		if (newPositioningType == PositioningType.GPS && GenericPreference.getPositioningType() != PositioningType.GPS) {
			DTAApplication.getInstance().getPositioningModule().switchToNewApi(PositioningType.GPS);
			updatePositioningTitleAndSummary(pref);
			pm.showLocationServiceErrorIfPositioningEnabled(getActivity());
		} else if (newPositioningType == PositioningType.GOOGLE_API && GenericPreference.getPositioningType() != PositioningType.GOOGLE_API) {
			// Switching to the Google API waits for confirmation, so the list briefly shows a
			// value that is not applied yet.
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.warning_dialog))
					.setMessage(getString(R.string.positioning_api_dialog))

					// change positioning API if dialog is confirmed
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							pm.switchToNewApi(PositioningType.GOOGLE_API);
							updatePositioningTitleAndSummary(pref);
							pm.showLocationServiceErrorIfPositioningEnabled(getActivity());
						}
					})

					// revert positioning api entry to configured value
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Writing the old value back calls this method again. That call does
							// nothing, because the new type now equals the configured type and
							// neither branch condition holds.
							pref.setValueIndex(GenericPreference.getPositioningType().toInt());
						}
					}).create();

			// defensive resetting: ensure entry gets reset
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					pref.setValueIndex(GenericPreference.getPositioningType().toInt());
				}
			});

			alertDialog.show();
		}
	}

	/**
	 * A missing key falls back to TEN_MINUTES. The module restart makes the new interval take
	 * effect, and the summary is refreshed only afterwards from GenericPreference.
	 */
	private void updatePositioningIntervalMovement(SharedPreferences prefs, String key) {
		GenericPreference.setPositioningIntervalMovement(PositioningModule.PositionIntervalMovement.fromInt(Integer.parseInt(prefs.getString(key,
				String.valueOf(PositioningModule.PositionIntervalMovement.TEN_MINUTES.toInt())))));
		Log.d(TAG, "Switched moving position interval to " + GenericPreference.getPositioningIntervalMovement().getMinutes() + " minutes");
		DTAApplication.getInstance().restartPositioningModule();
		updatePositioningIntervalMovementSummary((ListPreference) findPreference(POSITIONING_INTERVAL_MOVEMENT_KEY));
	}

	/**
	 * Same flow as the moving interval, but with SIXTY_MINUTES as the fallback.
	 */
	private void updatePositioningIntervalStatic(SharedPreferences prefs, String key) {
		GenericPreference.setPositioningIntervalStatic(PositioningModule.PositionIntervalStatic.fromInt(Integer.parseInt(prefs.getString(key,
				String.valueOf(PositioningModule.PositionIntervalStatic.SIXTY_MINUTES.toInt())))));
		Log.d(TAG, "Switched static position interval to " + GenericPreference.getPositioningIntervalStatic().getMinutes() + " minutes");
		DTAApplication.getInstance().restartPositioningModule();
		updatePositioningIntervalStaticSummary((ListPreference) findPreference(POSITIONING_INTERVAL_STATIC_KEY));
	}

	/**
	 * Values "0" and "1" are positions in the options array. The same array supplies the
	 * summaries, so the entry text and summary text are identical.
	 */
	private void addOrderOfAssignmentsPreference() {
		if (findPreference(WORKFLOWS_ORDER_OF_ASSIGNMENTS_KEY) != null) {
			return;
		}

		ListPreference pref = new ListPreference(getActivity());
		pref.setKey(WORKFLOWS_ORDER_OF_ASSIGNMENTS_KEY);
		pref.setTitle(R.string.order_of_assignments_title);
		pref.setDialogTitle(pref.getTitle());
		pref.setEntries(getResources().getStringArray(R.array.order_of_assignments_options));
		pref.setEntryValues(new CharSequence[]{"0", "1"});
		initOrderOfAssignmentsPreference(pref);

		((PreferenceCategory) findPreference(getString(R.string.preferences_workflows_key))).addPreference(pref);
	}

	/**
	 * The stored int is used directly as the list index, so it must be 0 or 1.
	 */
	private void initOrderOfAssignmentsPreference(ListPreference pref) {
		pref.setValueIndex(GenericPreference.getOrderOfAssignments());
		updateOrderOfAssignmentsPreferenceSummary(pref);
	}

	/**
	 * Any value other than 0 or 1 leaves the previous summary unchanged.
	 */
	private void updateOrderOfAssignmentsPreferenceSummary(Preference pref) {
		String[] summaries = getResources().getStringArray(R.array.order_of_assignments_options);
		switch (GenericPreference.getOrderOfAssignments()) {
			case 0:
				pref.setSummary(summaries[0]);
				break;
			case 1:
				pref.setSummary(summaries[1]);
				break;
		}
	}

	/**
	 * Refreshes the summaries of the three sound pickers and attaches a change listener to each.
	 */
	private void updateAllTheRingtonePreferences() {
		updateRingtonePreferences(getString(R.string.preferences_general_notification_ringtone_key));
		updateRingtonePreferences(getString(R.string.preferences_message_notification_ringtone_key));
		updateRingtonePreferences(getString(R.string.preferences_workflow_notification_ringtone_key));
	}

	private void updateImageCapturingPreferences() {
		addCorrectScannerAppPreference((PreferenceCategory) findPreference(getString(R.string.preferences_image_capturing_key)));
	}

	/**
	 * Drops any existing scanner entry and adds one of three variants, chosen by how many scanner
	 * apps are installed. Every variant uses the same key, so the listener and later lookups treat
	 * them alike.
	 */
	private void addCorrectScannerAppPreference(final PreferenceCategory pc) {
		Preference pref = findPreference(SCANNER_APP_KEY);
		if (pref != null) { // there is already a scanner app preference present
			pc.removePreference(pref);
		}
		if (DTAApplication.getInstance().getScannerManager().hasNoAppsInstalled()) {
			Log.v(TAG, "No scanner apps installed, showing install button");
			InstallScannerPreference installScannerPreference = new InstallScannerPreference(getActivity());
			installScannerPreference.setKey(SCANNER_APP_KEY);
			installScannerPreference.setTitle(getString(R.string.scanner_app_title));
			pc.addPreference(installScannerPreference);
		} else if (DTAApplication.getInstance().getScannerManager().hasAllAppsInstalled()) {
			Log.v(TAG, "All scanner apps installed, showing only list selection");
			fillScannerListPreference(pc, new ListPreference(getActivity()));
		} else {
			Log.v(TAG, "Some scanner apps installed, showing list selection + install button");
			fillScannerListPreference(pc, new SelectAndInstallScannerPreference(getActivity()));
		}
	}

	/**
	 * The entry is added to the category before its choices and value are filled in.
	 */
	private void fillScannerListPreference(final PreferenceCategory pc, ListPreference plp) {
		plp.setKey(SCANNER_APP_KEY);
		plp.setDialogTitle(getString(R.string.scanner_app_title));
		plp.setTitle(getString(R.string.scanner_app_title));
		pc.addPreference(plp);
		updateScannerAppListPreference(plp);
	}

	/**
	 * Each installed scanner contributes its label as the shown entry and its package name as the
	 * stored value. An empty scanner list gives an empty choice list.
	 */
	private void updateScannerAppListPreference(final ListPreference pref) {
		List<CharSequence> entries = new ArrayList<>();
		List<CharSequence> entryValues = new ArrayList<>();
		for (PackageInfo scannerPackageInfo : DTAApplication.getInstance().getScannerManager().getInstalledScanners()) {
			entries.add(Utils.getPackageLabel(scannerPackageInfo.packageName));
			entryValues.add(scannerPackageInfo.packageName);
		}
		pref.setEntries(entries.toArray(new CharSequence[0]));
		pref.setEntryValues(entryValues.toArray(new CharSequence[0]));
		String currentScannerPackage = GenericPreference.getScannerPackage();
		// If the stored package is not among the installed ones, no entry matches, but the summary
		// still shows that package's label.
		pref.setValue(currentScannerPackage);
		pref.setSummary(Utils.getPackageLabel(currentScannerPackage));
	}

	/**
	 * Keys missing from the hierarchy are skipped. The change listener returns true, so the new
	 * URI is stored even when no ringtone resolves. In that case, however, the summary and
	 * GenericPreference are left unchanged.
	 */
	private void updateRingtonePreferences(final String preferenceKey) {
		final RingtonePreference ringtonePreference = (RingtonePreference) findPreference(preferenceKey);

		if (ringtonePreference != null) {
			ringtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Log.d(TAG, "Changed RingtonePreference for key " + preferenceKey
							+ " with new value " + newValue.toString());
					Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse((String) newValue));
					if (ringtone != null) {
						ringtonePreference.setSummary(ringtone.getTitle(getActivity()));
						GenericPreference.saveStringUriForRingtone(preferenceKey, (String) newValue);
					}
					return true;
				}
			});
			// An empty or missing stored URI falls back to the system default notification sound,
			// but only for the summary; nothing is written back.
			String mSoundUri = ringtonePreference.getSharedPreferences().getString(ringtonePreference.getKey(), null);

			if (TextUtils.isEmpty(mSoundUri)) {
				mSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
			}
			Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(mSoundUri));
			if (ringtone != null) {
				ringtonePreference.setSummary(ringtone.getTitle(getActivity()));
			}
		}
	}

	/**
	 * The super result is ignored and false is always returned. The information branch also
	 * requires a PreferenceScreen, so a differently typed entry with that key is ignored.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		String key = preference.getKey();
		//Do not crash if the information screen is not a PreferenceScreen object
		if (key.equals(getString(R.string.preferences_information_key)) && (preference instanceof PreferenceScreen)) {
			DTAApplication.getInstance().getAnalytics().logAction("Settings", "View system information");
			setUpNestedScreen((PreferenceScreen) preference);
		} else if (key.equals(getString(R.string.preferences_notification_settings_key))) {
			openAppNotificationSettings();
		}
		return false;
	}

	/**
	 * findPreference searches the whole hierarchy from the root, so the nested screen's fields are
	 * found here. The phone summary is prefixed with "+", and a field whose key is absent is
	 * skipped.
	 */
	public void setUpNestedScreen(PreferenceScreen preferenceScreen) {
		//Set up a toolbar with back button
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.settings_toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ActivationKeyData activationKeyData = GenericPreference.getActivationData();
		//Populate data in the fields in information preference screen
		Preference msisdn = findPreference(getString(R.string.preferences_information_msisdn_key));
		if (msisdn != null) {
			msisdn.setSummary("+" + activationKeyData.getPhone());
		}

		Preference customer = findPreference(getString(R.string.preferences_information_customer_key));
		if (customer != null) {
			customer.setSummary(activationKeyData.getCustomerName());
		}

		Preference customerId = findPreference(getString(R.string.preferences_information_cid_key));
		if (customerId != null) {
			customerId.setSummary(String.valueOf(activationKeyData.getCustomerId()));
		}

		Preference version = findPreference(getString(R.string.preferences_information_version_key));
		if (version != null) {
			try {
				// If the package lookup fails, the error is logged and the version summary keeps
				// its previous text.
				PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				if (info != null) {
					version.setSummary(info.versionName + " (code: " + info.versionCode + ")");
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "NameNotFoundException raised while setting up nested screen", e);
			}
		}
	}

	/**
	 * Each of the three sound pickers gets an analytics log on click. Returning false lets the
	 * picker still open, and a missing picker is skipped.
	 */
	private void setRingtonePreferenceAnalyticsLogs() {
		RingtonePreference rp = (RingtonePreference) findPreference(getString(R.string.preferences_general_notification_ringtone_key));
		if (rp != null) {
			rp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					DTAApplication.getInstance().getAnalytics().logAction("Settings", "Change general notification sound");
					return false;
				}
			});
		}
		rp = (RingtonePreference) findPreference(getString(R.string.preferences_message_notification_ringtone_key));
		if (rp != null) {
			rp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					DTAApplication.getInstance().getAnalytics().logAction("Settings", "Change message notification sound");
					return false;
				}
			});
		}
		rp = (RingtonePreference) findPreference(getString(R.string.preferences_workflow_notification_ringtone_key));
		if (rp != null) {
			rp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					DTAApplication.getInstance().getAnalytics().logAction("Settings", "Change workflow notification sound");
					return false;
				}
			});
		}
	}

	/**
	 * Only runs on devices where the isTablet resource is true, and only when the system category
	 * exists.
	 */
	private void addAcknowledgePreferenceForTablets() {
		if (!getResources().getBoolean(R.bool.isTablet)) {
			return;
		}
		PreferenceCategory pc = (PreferenceCategory) findPreference(getString(R.string.preferences_system_key));
		if (pc != null) {
			Preference pref = new Preference(getActivity());
			pref.setTitle(getString(R.string.acknowledgements));
			pref.setKey("pref_acknowledgements_key");
			// Returning true marks the click handled after starting the acknowledgements screen.
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The app's generated string resource fields are passed in, and the screen is
					// themed and titled from app resources.
					new LibsBuilder()
							.withFields(R.string.class.getFields())
							.withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
							.withActivityTitle(getString(R.string.acknowledgements))
							.withAboutIconShown(true)
							.withAboutAppName(getString(R.string.app_full_name))
							.withAboutDescription(getString(R.string.acknowledgements_description))
							.withActivityTheme(UiUtils.getThemeToApplyForAboutLibraries())
							.start(getActivity());
					return true;
				}
			});
			pc.addPreference(pref);
		}
	}

	/**
	 * Opens the system notification settings page for this app by action string, passing the
	 * package name as an extra. FLAG_ACTIVITY_NEW_TASK starts that page in a new task.
	 */
	private void openAppNotificationSettings() {
		Intent intent = new Intent();
		intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
		intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
