package eu.lanmetix.dta.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eu.lanmetix.aal.utils.AndroidIdentityUtils;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.preference.GenericPreference;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;

/**
 * Every logging method returns silently while mTracker is null, which happens on Lanmetix devices
 * or when tracker creation fails.
 */
public class GoogleAnalyticsWrapper implements IAnalyticsWrapper {
	
	private static final String	TAG	= "GoogleAnalyticsWrapper";
	// every 30 seconds
	private static final int	INTERVAL_IN_MILLIS	= 30000;
	// 500ms delay for the initialization
	private static final int	DELAY_IN_MILLIS	= 500;
	/**
	 * 24 h * 60 min * 60 s * 1000 ms = 86,400,000.
	 */
	private static final int	ONE_DAY_IN_MILLIS	= 86400000;
	private Tracker	mTracker;
	/**
	 * Stays 0 if the package lookup in startDataUsageTask finds no match, and TrafficStats is then
	 * read for uid 0.
	 */
	private int	mUID;
	
	private Handler	mHandler;
	
	public GoogleAnalyticsWrapper(Context context) {
		// Returning here also skips startDataUsageTask, so mHandler stays null and no data usage
		// is polled.
		if (AndroidIdentityUtils.isLanmetixDevice()) {
			Log.w(TAG, "Running with Lanmetix device, not logging anything to Google Analytics");
			return;
		}
		
		mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics);
		if (mTracker == null)
			Log.e(TAG, "Could not initialize Google Analytics, this should not happen!");
		else
			Log.d(TAG, "Initialized Google Analytics with id: " + mTracker.get("&tid"));
		
		// Polling starts even when mTracker is null; preferences are still updated, but
		// logDataUsage drops the send.
		startDataUsageTask(context);
	}
	
	@Override
	public void logAction(String category, String action) {
		if (mTracker == null)
			return;
		mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
		Log.d(TAG, "Logged event [category: " + category + ", action: " + action + "]");
	}
	
	@Override
	public void logAction(String category, String action, String label) {
		if (mTracker == null)
			return;
		mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		Log.d(TAG, "Logged event [category: " + category + ", action: " + action + ", label: " + label + "]");
	}

	@Override
	public void logCustomerUse(String customerName) {
		logAction(GoogleAnalyticsConstants.CATEGORY_CUSTOMER, GoogleAnalyticsConstants.ACTION_APPLINC_USE, customerName);
		
	}
	
	@Override
	public void logFunnel(String path) {
		if (mTracker == null)
			return;
		
		// The screen name is kept on the tracker, so later event hits also carry this path.
		mTracker.setScreenName(path);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		Log.d(TAG, "Logged funnel event: " + path);
	}

	@Override
	public void startSession() {
		if (mTracker == null)
			return;

		mTracker.send(new HitBuilders.EventBuilder().setCategory(GoogleAnalyticsConstants.CATEGORY_SESSION)
				.setAction(GoogleAnalyticsConstants.ACTION_SESSION_START).setNewSession().build());
		Log.d(TAG, "Started a new session");
		
	}

	@Override
	public void endSession() {
		if (mTracker == null)
			return;

		Map<String, String> params = new HitBuilders.EventBuilder().setCategory(GoogleAnalyticsConstants.CATEGORY_SESSION)
				.setAction(GoogleAnalyticsConstants.ACTION_SESSION_END).build();
		
		// Set the session control to "end" directly in the params
		params.put("&sc", "end");
		mTracker.send(params);
		
		Log.d(TAG, "Ended the current session");
	}
	
	private void logDataUsage(long value) {
		if (mTracker == null)
			return;
		mTracker.send(new HitBuilders.EventBuilder().setCategory(GoogleAnalyticsConstants.CATEGORY_DATA_USAGE).setAction(GoogleAnalyticsConstants.ACTION_DATA_USED).setValue(value).build());
		Log.d(TAG, "Logged data usage with value: " + value);
	}
	
	private void startDataUsageTask(Context context) {
		// Find the UID of the app, done by looking through all installed applications and get its UID
		List<ApplicationInfo> installedApplications = context.getPackageManager().getInstalledApplications(0);
		for (ApplicationInfo applicationInfo : installedApplications) {
			// The package name is hard-coded and must match the app's own package, or mUID stays
			// 0.
			if (applicationInfo.packageName.equals("eu.lanmetix.dta")) {
				mUID = applicationInfo.uid;
				break;
			}
		}
		// Handler() binds to the calling thread's Looper, so the constructor must run on a thread
		// that has one.
		mHandler = new Handler();
		// The first sample comes after 500 ms, then every 30 s.
		mHandler.postDelayed(mDataUsageRunnable, DELAY_IN_MILLIS);
	}
	
	// Handler to log data usage at a fixed interval
	private final Runnable mDataUsageRunnable = new Runnable() {
		@Override
		public void run() {
			storeTotalDataAndBootData();
			sendDataUsageIfNeeded();
			// The task reschedules itself unconditionally and is never removed, so it runs for the
			// life of the process.
			mHandler.postDelayed(this, INTERVAL_IN_MILLIS);
		}
	};
	
	// Stores the total usage data, in bytes
	private void storeTotalDataAndBootData() {
		// Get the total data used since the last boot
		long totalDataSinceLastBoot = TrafficStats.getUidRxBytes(mUID) + TrafficStats.getUidTxBytes(mUID);
		
		// if new total data used since last boot is less than previous total data used since boot, set new total data and add previous boot data to it
		if (totalDataSinceLastBoot < GenericPreference.getDataUsedSinceBoot()) {
			// A reading below the stored value means the per-boot counter restarted. The old
			// boot's bytes are folded into the total: stored 5,000 and total 20,000, new reading
			// 300, gives total 25,000 and since-boot 300.
			long newTotalData = GenericPreference.getTotalDataUsed() + GenericPreference.getDataUsedSinceBoot();
			GenericPreference.setTotalDataUsed(newTotalData);
			Log.i(TAG, "Setting total used data to " + newTotalData + " bytes");
		}
		// Set the new data used since boot
		GenericPreference.setDataUsedSinceBoot(totalDataSinceLastBoot);
		Log.d(TAG, "Setting used data since boot to " + totalDataSinceLastBoot + " bytes");
	}
	
	private void sendDataUsageIfNeeded() {
		// If it is the first time running
		if (GenericPreference.getLastSentDataUsage().first == null) {
			// Create and store the object with current date and current data usage
			long currentDataUsed = GenericPreference.getDataUsedSinceBoot() + GenericPreference.getTotalDataUsed();
			Log.i(TAG, "First time setting data usage, date: " + DateTime.now().withTimeAtStartOfDay() + ", data used: " + currentDataUsed);
			// The baseline is current usage, so the first daily delta covers only bytes
			// counted after this point.
			GenericPreference.setLastSentDataUsage(new Pair<>(DateTime.now().withTimeAtStartOfDay(), currentDataUsed));
		} else {
			// Check if it is a new day
			DateTime currentDate = DateTime.now().withTimeAtStartOfDay();
			// Both sides are start-of-day values, so this branch runs once per calendar day, on
			// the first tick after midnight.
			if (currentDate.isAfter((ReadableInstant) GenericPreference.getLastSentDataUsage().first)) {
				// Check if there have been an exact number of days between the stored date and current date
				long timeDifferenceInMillis = currentDate.getMillis() - ((DateTime) GenericPreference.getLastSentDataUsage().first).getMillis();
				boolean exactlyOneDay = ((DateTime) GenericPreference.getLastSentDataUsage().first).plusDays(1).isEqual(currentDate);
				
				// Get the total data usage
				long totalDataUsed = GenericPreference.getDataUsedSinceBoot() + GenericPreference.getTotalDataUsed();
				
				// Get the data usage from yesterday by subtracting the sent data from the total data
				long dataUsedYesterday = totalDataUsed - (Long) GenericPreference.getLastSentDataUsage().second;
				Log.i(TAG, "We are in a new day, data used yesterday is " + dataUsedYesterday + " bytes");
				// The baseline moves before the checks below, so bytes from a skipped interval are
				// never reported later.
				Log.d(TAG, "Setting new date to " + DateTime.now().withTimeAtStartOfDay()
						+ ", and data usage up until today is " + totalDataUsed + " bytes");
				// Store today's date with the total data used up to now
				GenericPreference.setLastSentDataUsage(new Pair<>(currentDate.withTimeAtStartOfDay(), totalDataUsed));
				
				// If no data was used since the last day, don't send it
				if (dataUsedYesterday == 0) {
					// Zero is taken to mean TrafficStats is unsupported; a day with no traffic is
					// also not sent.
					Log.d(TAG, "Data used last day is 0, device doesn't support Traffic Stats, not logging event");
					return;
				}
				
				// If the time between is not exactly one day, the result is not accurate
				if (!exactlyOneDay) {
					// Only a gap of exactly one calendar day is sent, including a 23 h or 25 h
					// daylight-saving day. A two-day gap (172,800,000) logs "2 days".
					Log.d(TAG, "Last log was sent " + timeDifferenceInMillis / ONE_DAY_IN_MILLIS
							+ " days ago, not sending data due to inaccurate results");
					return;
				}
				
				// Send the data used yesterday
				Log.d(TAG, "Sending new data log to Google");
				logDataUsage(dataUsedYesterday);
			}
		}
	}
}
