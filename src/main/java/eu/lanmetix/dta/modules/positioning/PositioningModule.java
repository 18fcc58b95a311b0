package eu.lanmetix.dta.modules.positioning;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;
import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.ExternalAlertActivity;
import eu.lanmetix.dta.database.IOriginatedDataLayer;
import eu.lanmetix.dta.datatypes.MobileOriginated;
import eu.lanmetix.dta.datatypes.Position;
import eu.lanmetix.dta.notification.DTANotificationManager;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.utils.PermissionUtils;
import eu.lanmetix.dta.validator.position.PositionValidator;

import java.util.Date;

/**
 * This class is the main entry point for the positioning logic of the DTA application for tracking the location.
 * It starts the location updates (through Google Play Services or through the Android Location Manager),
 * provides a statically defined broadcast receiver for waking up the device,
 * and implements the location listeners which are responsible
 * of listening for location and doing the main logic:
 * - Persists current position to persistence (and creates MO)
 * 
 * Any change in the PositioningModule must take into account the consequences in the PositionValidator,
 * as both need to be consistent.
 * 
 */
public class PositioningModule implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, android.location.LocationListener {

	private static final String TAG = "PositioningModule";

	/*
	 * Wake lock and alarm used to wake the phone so that location updates
	 * are also received while the device is idle.
	 * 
	 * The class is the PositioningReceiver below that extends a broadcast receiver and its associated
	 * constants are in below:
	 */
	public static final long ALARM_TIMEOUT_MILLIS = 1 * 60 * 1000; // 1 min
	public static final long ALARM_INTERVAL_MILIS = 15 * 60 * 1000; // 15 min
	private static PowerManager.WakeLock sWakeLock;

	private final DTAApplication mApplication;
	private int mIntervalBetweenPositionInSeconds;
	private int mIntervalBetweenPositionNoMovementInSeconds;
	private final int mMinimumDistanceInMeters;
	private final IOriginatedDataLayer mMobileOriginatedDataLayer;

	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest; // For Google Play Services classes

	private LocationManager mLocationManager; // For Android location manager classes

	// TODO: Find out if this is the a good value we should be using
	private final static int BATCH_VALUE = 3; // multiplier of the update interval for the max wait time

	/**
	 * Milliseconds per second
	 */
	private static final int ONE_SECOND_IN_MILIS = 1000;

	/**
	 * One second
	 */
	private static final int ONE_SECOND = 1;

	/**
	 * The fastest rate for active location updates. Updates will never be more frequent
	 * than this value.
	 */
	private static final int FASTEST_INTERVAL = 5 * 1000; // 5 seconds

	private static final long VALID_TIMESTAMP_DIFF = 30 * 60; // seconds
	private static final int KILOMETER_IN_METERS = 1000;
	private static final int HOUR_IN_SECONDS = 60 * 60;

	private long mTimeStampSecondsLastPositionStored;
	private Location mLastSentLocation;

	public enum PositioningType {
		GPS {
			@Override
			public int toInt() {
				return 0;
			}
		},
		GOOGLE_API {
			@Override
			public int toInt() {
				return 1;
			}
		};

		public abstract int toInt();

		/**
		 * Returns the first type whose toInt matches. Any id not listed falls back to GPS, so the
		 * ids must stay unique.
		 */
		public static PositioningType fromInt(int id) {
			for(PositioningType type: PositioningType.values()) {
				if (type.toInt() == id) {
					return type;
				}
			}
			return GPS; // Default value
		}
	}

	/**
	 * getGPSIntervalInSeconds is the minimum time passed to LocationManager in
	 * startLocationRequest. getMinutes is only shown in the report.
	 */
	public enum PositionIntervalMovement {
		TWO_MINUTES {
			@Override
			public int getMinutes() {
				return 2;
			}

			@Override
			public int getGPSIntervalInSeconds() {
				return 30;
			}

			@Override
			public int toInt() {
				return 0;
			}
		},
		FIVE_MINUTES {
			@Override
			public int getMinutes() {
				return 5;
			}

			@Override
			public int getGPSIntervalInSeconds() {
				return 60;
			}

			@Override
			public int toInt() {
				return 1;
			}
		},
		TEN_MINUTES {
			@Override
			public int getMinutes() {
				return 10;
			}

			@Override
			public int getGPSIntervalInSeconds() {
				return 120;
			}

			@Override
			public int toInt() {
				return 2;
			}
		},
		FIFTEEN_MINUTES {
			@Override
			public int getMinutes() {
				return 15;
			}

			@Override
			public int getGPSIntervalInSeconds() {
				return 180;
			}

			@Override
			public int toInt() {
				return 3;
			}
		},
		THIRTY_MINUTES {
			@Override
			public int getMinutes() {
				return 30;
			}

			@Override
			public int getGPSIntervalInSeconds() {
				return 300;
			}

			@Override
			public int toInt() {
				return 4;
			}
		};

		public abstract int getMinutes();
		public abstract int getGPSIntervalInSeconds();
		public abstract int toInt();

		/**
		 * Any id not listed maps to TEN_MINUTES.
		 */
		public static PositionIntervalMovement fromInt(int id) {
			for(PositionIntervalMovement interval: PositionIntervalMovement.values()) {
				if (interval.toInt() == id) {
					return interval;
				}
			}
			return TEN_MINUTES; // Default value
		}
	}

	public enum PositionIntervalStatic {
		THIRTY_MINUTES {
			public int getMinutes() {
				return 30;
			}

			@Override
			public int toInt() {
				return 0;
			}
		},
		SIXTY_MINUTES {
			public int getMinutes() {
				return 60;
			}

			@Override
			public int toInt() {
				return 1;
			}
		};

		public abstract int getMinutes();
		public abstract int toInt();

		/**
		 * Any id not listed maps to SIXTY_MINUTES.
		 */
		public static PositionIntervalStatic fromInt(int id) {
			for(PositionIntervalStatic interval: PositionIntervalStatic.values()) {
				if (interval.toInt() == id) {
					return interval;
				}
			}
			return SIXTY_MINUTES; // Default value
		}
	}

	/**
	 * Creates the positioning module with the given intervals (in seconds) and minimum distance (in meters).
	 */
	public PositioningModule(int intervalPosition, int intervalPositionNoMovement, int distanceBetweenPosition, IOriginatedDataLayer mobileOriginatedDataLayer) {
		this.mIntervalBetweenPositionInSeconds = intervalPosition;
		this.mIntervalBetweenPositionNoMovementInSeconds = intervalPositionNoMovement;
		this.mMinimumDistanceInMeters = distanceBetweenPosition;

		this.mApplication = DTAApplication.getInstance();
		this.mMobileOriginatedDataLayer = mobileOriginatedDataLayer;
		this.mTimeStampSecondsLastPositionStored = GenericPreference.getTimestampForLastPositionStored();

		Log.v(TAG, "Initializing Positioning Module: " + this.toString());
	}

	public static class PositioningReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Aquiring wake lock ...");
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// sWakeLock is static and replaced on every broadcast. Only the most recent lock is
			// visible to onLocationChanged.
			sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
			// The timeout releases the lock after 1 minute if no location update releases it
			// first.
			sWakeLock.acquire(ALARM_TIMEOUT_MILLIS);

			// Android 6.0
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Configure next wake up to happen on 15 mins as we are using setExactAndAllowWhileIdle
				AlarmManager alarmManager = (AlarmManager) DTAApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
				// setExactAndAllowWhileIdle fires only once, so each broadcast schedules the next
				// one 15 minutes ahead to keep the chain going. Below Android 6.0 nothing is
				// rescheduled here.
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + ALARM_INTERVAL_MILIS), getNextPendingIntentForWakingUpDevice());
			}
		}
	}

	/**
	 * Uses request code 0 and no flags, so every call matches the same PendingIntent. Setting an
	 * alarm with it replaces any alarm already pending for it.
	 */
	public static PendingIntent getNextPendingIntentForWakingUpDevice() {
		Context appContext = DTAApplication.getInstance().getApplicationContext();

		// Create an Intent to broadcast to the PositioningReceiver
		Intent mNotificationReceiverIntent = new Intent(appContext, PositioningReceiver.class);

		// Create an PendingIntent that holds the NotificationReceiverIntent
		return PendingIntent.getBroadcast(appContext, 0, mNotificationReceiverIntent, 0);
	}

	/**
	 * Handles the statuses received when attempting to connect to Google Services using the Play Services API.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "Google API Client connected");
		startLocationUpdates(false);
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.e(TAG, "Google API Client connection suspended");
		// Reconnecting leads back to onConnected, which requests updates again.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG, "Google API Client connection failed: " + connectionResult.getErrorMessage());
	}

	/**
	 * This is the logic that is behind what to do when a position arrives. (onLocationChanged)
	 *
	 * If there is no previous position sent, save current position and send it (store as last location sent with timestamp)
	 * If there is a previous position sent:
	 * 	If the time since the last stored position is < than the movement interval -> discard
	 * 	If the time between them is < than static time interval and the distance is >= min distance -> save and send
	 * 	If the time between them is < than static time interval and the distance is < min distance -> only save, don't send
	 * 	If the time between them is >= than static time interval -> save and send
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Releases the wake lock taken by PositioningReceiver once a fix arrives. If no fix comes,
		// the lock ends on its own after ALARM_TIMEOUT_MILLIS.
		if (sWakeLock != null && sWakeLock.isHeld()) {
			Log.d(TAG, "Location update received, releasing wake lock ...");
			sWakeLock.release();
		}

		Log.d(TAG, "Location has changed: " + location.toString());

		// Every interval check in this method is in seconds on this same scale. Location.getTime()
		// values from the system are not on it.
		long timeStamp = DateUtils.getSecondsFromLanmetixEpochToDate(new Date());
		Log.d(TAG, "onLocationChanged with date: " + new Date() + " time stamp seconds from 2002 = " + timeStamp);

		Log.d(TAG, "New location: " + location.toString());

		// The first update after construction is always persisted and sent. mLastSentLocation
		// starts as null and is only set by PersistPositionTask.
		if (mLastSentLocation == null) {
			Log.d(TAG, "No previous position available, PERSISTING and SENDING new position");
			new PersistPositionTask(location, timeStamp).execute();
		} else {
				// The +1 gives one second of slack, so an update just under the interval still
				// counts. With a 120 s interval, 119 s elapsed gives 120, which is not < 120, so
				// the update is kept; 118 s elapsed is discarded.
				if ((timeStamp - mTimeStampSecondsLastPositionStored + 1) < mIntervalBetweenPositionInSeconds) {
					Log.d(TAG, "Received location update too soon, discarding..");
					Log.d(TAG, "IntervalBetweenPosition: " + mIntervalBetweenPositionInSeconds);
					Log.d(TAG, "Calculated interval: " + (timeStamp - mTimeStampSecondsLastPositionStored + 1));
					return;
				} else if ((timeStamp - mLastSentLocation.getTime() + 1) < mIntervalBetweenPositionNoMovementInSeconds){ // Its smaller, so we have to check distance

					Log.v(TAG, "Time interval is smaller than " + mIntervalBetweenPositionNoMovementInSeconds / 60 + " minutes, checking distance between points..");

					double distance = mLastSentLocation.distanceTo(location);
					// If the distance is at least the minimum, this falls through to persisting
					// and sending. The distance is in meters, from Location.distanceTo.
					if (distance < mMinimumDistanceInMeters) {
						Log.v(TAG, "Distance between measured positions [" + String.format("%.2f", distance) + "m] is smaller than minimum distance [" + mMinimumDistanceInMeters + "m], only PERSISTING new location");
						storeLastKnownLocation(location, timeStamp); // We need to store it anyway as it will be the next "previous"
						return;
					}
				}

			Log.d(TAG, "Time interval is bigger than minimum one or distance is bigger than minimum distance, PERSISTING and SENDING new position");
				new PersistPositionTask(location, timeStamp).execute();
		}
	}

	public void initLocationAPI() {
		// Build and connect the library with PlayServices or with Android Location Manager
		if (GenericPreference.getPositioningType() == PositioningType.GOOGLE_API) {
			initGoogleApiTracking();
		} else { // By default is GPS and it will also use this option if there is an error in the way GenericPreference returns the value
			initLocationManagerTracking();
		}
	}

	public void clearLocationAPIS() {
		// Runs before the fields are nulled, because stopLocationUpdates uses mGoogleApiClient or
		// mLocationManager.
		stopLocationUpdates(false);
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		if (mLocationManager != null) {
			mApplication.unregisterReceiver(mLocationServiceReceiver);
		}
		mGoogleApiClient = null;
		mLocationRequest = null;
		mLocationManager = null;
	}

	public void setNewIntervals(int intervalBetweenPositionInSeconds, int intervalBetweenPositionNoMovementInSeconds) {
		this.mIntervalBetweenPositionInSeconds = intervalBetweenPositionInSeconds;
		this.mIntervalBetweenPositionNoMovementInSeconds = intervalBetweenPositionNoMovementInSeconds;
		Log.v(TAG, "PositioningModule received new intervals: " + this.toString());
	}

	private void initGoogleApiTracking() {
		Log.d(TAG, "Play Services available to use, initializing Google Api");
		buildGoogleApiClient();
		buildLocationRequest();
		mGoogleApiClient.connect();
	}

	private void initLocationManagerTracking() {
		Log.d(TAG, "Play Services are not available to use, initializing Location Manager");
		mLocationManager = (LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE);
		startLocationUpdates(false);

		mApplication.registerReceiver(mLocationServiceReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
	}

	/**
	 * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
	 * This method is only for the case that we know Play Services are working
	 */
	private synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(mApplication)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	private void buildLocationRequest() {
		mLocationRequest = new LocationRequest();
		// Seconds to milliseconds, e.g. 300 s gives 300000 ms. The max wait time is BATCH_VALUE
		// times that, 900000 ms, and the fastest interval is fixed at 5000 ms whatever the
		// configured interval.
		long updateIntervalInMilliseconds = ONE_SECOND_IN_MILIS * mIntervalBetweenPositionInSeconds;
		mLocationRequest.setInterval(updateIntervalInMilliseconds);

		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

		// The max time before batched results are delivered by location services
		mLocationRequest.setMaxWaitTime(BATCH_VALUE * updateIntervalInMilliseconds);

		//TODO: This should be configurable
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	}

	/**
	 * Requests location updates from the FusedLocationApi or the Location Manager, always on the main thread.
	 */
	public void startLocationUpdates(final boolean showMessageOnUser) {

		if(showMessageOnUser) {
			DTANotificationManager.getInstance().showLongToast(DTAApplication.getInstance(), R.string.positioning_active_description);
		}

		// LocationManager.requestLocationUpdates without a Looper argument delivers on the calling
		// thread's Looper. Posting to the main thread keeps the callbacks on a thread that has
		// one.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// it's called on the main thread
			startLocationRequest();
		} else {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					startLocationRequest();
				}
			};
			mainHandler.post(myRunnable);
		}
	}

	private void startLocationRequest() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
			Log.w(TAG, "Not allowed to use location services, not starting location updates");
		} else {
			if (GenericPreference.getPositioningEnabled()) {
				if (GenericPreference.getPositioningType() == PositioningType.GOOGLE_API) {
					Log.i(TAG, "Start location updates with Google Api");
					LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
				} else {
					Log.i(TAG, "Attempting to start location updates with Location Manager");
					// If GPS is off, no updates are requested. mLocationServiceReceiver retries
					// when the providers change.
					if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						Log.d(TAG, "Start location update with gps");
						try {
							// The minimum time comes from the movement interval preference, not
							// from mIntervalBetweenPositionInSeconds. The minimum distance is 0
							// because distance filtering is done in onLocationChanged.
							mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
									GenericPreference.getPositioningIntervalMovement().getGPSIntervalInSeconds()*ONE_SECOND_IN_MILIS, 0, this);
						} catch (SecurityException e) {
							Log.e(TAG, "Location permission not allowed, should not happen: " + e.getMessage());
						}
					} else {
						Log.w(TAG, "Started location updates but GPS is not enabled on the device");
					}
				}
				// This notification is removed whenever positioning is enabled, even when the GPS
				// provider is off.
				removeNotificationUserLocationDisabled();
			} else {
				Log.d(TAG, "Tried requesting location updates but positioning is not enabled");
				notifyUserLocationDisabled();
			}
		}
	}

	/**
	 * Removes location updates from the FusedLocationApi or the Location Manager. This method should be called ONLY:
	 * IF THE LOCATION INFRASTRUCTURE WORKS OK
	 */
	public void stopLocationUpdates(final boolean showMessageOnUser) {
		if(showMessageOnUser) {
			DTANotificationManager.getInstance().showLongToast(DTAApplication.getInstance(), R.string.positioning_inactive_description);
		}

		// The stored type is read again here, so it must still name the API that was started when
		// this is called.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
			Log.w(TAG, "Not allowed to use location services, no updates to remove");
		} else {
			if (GenericPreference.getPositioningType() == PositioningType.GOOGLE_API) {
				Log.i(TAG, "Stop requesting location updates with Google Api");
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			} else {
				Log.i(TAG, "Stop requesting location updates with Location Manager");
				try {
					mLocationManager.removeUpdates(this);
				} catch (SecurityException e) {
					Log.e(TAG, "Location permission not allowed, should not happen: " + e.getMessage());
				}
			}

			//We dont show this message if the app is deactivating
			if (!GenericPreference.getAppDeactivating()) {
				notifyUserLocationDisabled();
			}
		}
	}

	public void switchToNewApi(PositioningType newApi) {
		Log.d(TAG, "Switching positioning api to " + newApi);
		// Must run before the new type is saved. stopLocationUpdates picks which API to remove
		// updates from by reading the stored type, so the old API's updates are removed.
		clearLocationAPIS();
		GenericPreference.setPositioningType(newApi);
		initLocationAPI();
	}

	/**
	 * Shows a notification to the user indicating that location services are disabled
	 */
	private void notifyUserLocationDisabled() {
		DTANotificationManager.getInstance().getLocationNotificationManager().showLocationServicesDisabledNotification(DTAApplication.getInstance());
	}

	/**
	 * Removes the disabled notification issued with the method notifyUserLocationDisabled
	 */
	private void removeNotificationUserLocationDisabled() {
		DTANotificationManager.getInstance().getLocationNotificationManager().closeLocationServicesDisabledNotification(DTAApplication.getInstance());
	}

	/**
	 * @return true if the last position was stored less than VALID_TIMESTAMP_DIFF seconds ago
	 */
	public boolean hasValidPosition() {
		long differenceInSeconds = DateUtils.getSecondsFromLanmetixEpochToDate(new Date());
		// VALID_TIMESTAMP_DIFF is 1800 s, so a position stored 29 minutes ago is valid and one
		// stored 30 minutes ago is not.
		return (differenceInSeconds - this.mTimeStampSecondsLastPositionStored) < VALID_TIMESTAMP_DIFF; 
	}

	public Position getLastSavedPosition(){
		return GenericPreference.getLastPosition();
	}

	private Position storeLastKnownLocation(Location location, long timeStamp) {
		Position currentPosition = generatePositionFromLocation(location, timeStamp);
		if(currentPosition != null) {
			GenericPreference.saveLastPosition(currentPosition);
			// Updated only for positions that pass validation, so rejected fixes do not reset the
			// movement interval. The value is kept in memory and in preferences, and the
			// constructor reloads it from preferences.
			this.mTimeStampSecondsLastPositionStored = timeStamp;
			GenericPreference.setTimestampForLastPositionStored(timeStamp);
			Log.d(TAG, "Saved new position in shared preferences: " + currentPosition);
		}
		return currentPosition;
	}

	private Position generatePositionFromLocation(Location location, long timeStamp){

		// In Java, double is a 64-bit floating point IEEE 754 and int a 32-bit two's complement
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		// Altitude is rounded to whole meters. Bearing below is rounded to whole degrees.
		int alt = (int) Math.round(location.getAltitude());
		// Speed in m/s converted to km/h and rounded, e.g. 10 m/s becomes 36 km/h.
		int speed = Math.round((float)location.getSpeed() * HOUR_IN_SECONDS / KILOMETER_IN_METERS); //passing from m/s to km/h

		int course = Math.round(location.getBearing());

		return PositionValidator.getValidPosition(GenericPreference.getPositioningType(), timeStamp, lat, lon, alt, speed, course);
	}

	/**
	 * @return an error message if positioning is enabled but location services are disabled on the device or if the way they are enabled does not 
	 * align with the user's choice. null if positioning is disabled or if there's no conflict between them.
	 */
	public String getLocationServiceError() {
		if(GenericPreference.getPositioningEnabled()) {
			LocationManager lm = (LocationManager) this.mApplication.getSystemService(Context.LOCATION_SERVICE);
			if (GenericPreference.getPositioningType() == PositioningType.GPS) {
				if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					return DTAApplication.getInstance().getResources().getString(R.string.location_services_disabled_gps);
				}
			} else if (GenericPreference.getPositioningType() == PositioningType.GOOGLE_API) {
				// The Google API type accepts either the GPS or the network provider. The GPS type
				// needs the GPS provider itself.
				if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					return DTAApplication.getInstance().getResources().getString(R.string.location_services_disabled_google_api);
				}
			}
		}
		return null;
	}

	/**
	 * Shows a dialog indicating to the user that location services are disabled if the positioning preference is set.
	 * Pressing "ok" forwards the user to settings.
	 * @param activity Activity to be used for displaying the dialog.
	 */
	public void showLocationServiceErrorIfPositioningEnabled(final Activity activity) {
		final String disabledReason = getLocationServiceError();
		if(disabledReason != null) {
			DialogInterface.OnClickListener clickButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					activity.startActivity(gpsOptionsIntent);
					if(activity instanceof ExternalAlertActivity) {
						((ExternalAlertActivity)activity).finishAffinity(); // This is only used in the external alert activity so that once you enter it and the location stops you can move around without being stucked on the external alert activity.
					}
				}
			};
			AlertDialog locationServicesNotEnabledDialog = DTANotificationManager.getInstance().getLocationNotificationManager().getLocationNotEnabledDialog(activity,
					activity.getString(R.string.information),
					disabledReason,
					android.R.drawable.ic_dialog_info,
					false,
					activity.getString(android.R.string.ok),
					clickButtonListener);
			DTANotificationManager.getInstance().showDialogWithButtons(locationServicesNotEnabledDialog);
		}
	}

	@Override
	public String toString() {
		// Integer division, so 90 s shows as "1 min".
		return   "interval between position movement: " + mIntervalBetweenPositionInSeconds / 60 + " min, "
				+ "interval between position static: " + mIntervalBetweenPositionNoMovementInSeconds / 60 + " min, "
				+ "distance between position: " + mMinimumDistanceInMeters + " meter";
	}

	/**
	 * Returns basic report of the status of the positioning settings of the device.
	 */
	public String getReport() {
		LocationManager lm = (LocationManager) this.mApplication.getSystemService(Context.LOCATION_SERVICE);
		StringBuilder report = new StringBuilder();
		report.append("Positioning settings on device [");
		report.append("Mode: ");
		report.append(GenericPreference.getPositioningEnabled() ? "Business" : "Private");
		report.append(", Type: ");
		report.append(GenericPreference.getPositioningType() == PositioningType.GPS ? "GPS (Advanced)" : "Google API (Light)");
		report.append(", Android Location Access: ");
		// The same provider rules as in getLocationServiceError decide ON or OFF here.
		boolean isLocationAccessEnabledOnAndroid = (GenericPreference.getPositioningType() == PositioningType.GPS) ? lm.isProviderEnabled(LocationManager.GPS_PROVIDER) : (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		report.append(isLocationAccessEnabledOnAndroid ? "ON" : "OFF");
		report.append(", Movement interval: ");
		report.append(GenericPreference.getPositioningIntervalMovement().getMinutes());
		report.append(" min, Static interval: ");
		report.append(GenericPreference.getPositioningIntervalStatic().getMinutes());
		report.append(" min]");
		return report.toString();
	}

	/**
	 * Returns the last location that was persisted and sent.
	 * 
	 * USED FOR TESTING
	 */
	public Location testOnlyGetLastSentLocation(){
		return mLastSentLocation;
	}

	/**
	 * Private Async task used for persisting and sending the new position
	 */
	private class PersistPositionTask extends AsyncTask<Void, Void, Void> {
		private final long mTimestamp;
		private final Location mLocation;

		public PersistPositionTask(Location location, long timestamp) {
			this.mLocation = location;
			this.mTimestamp = timestamp;

			// Runs on the calling thread before the task starts, for locations the validator
			// accepts, so the next onLocationChanged already compares against this location even
			// if doInBackground has not finished.
			// setTime changes the caller's Location object itself.
			if (generatePositionFromLocation(location, timestamp) != null) {
				mLastSentLocation = location;
				mLastSentLocation.setTime(timestamp); // Location has no notion of Lanmetix's epoch so we need to set it manually
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Returns null when PositionValidator rejects the values. In that case no MO is
			// created and the stored timestamp does not move.
			Position currentPositionPersisted = storeLastKnownLocation(mLocation, mTimestamp);
			if(currentPositionPersisted != null) {
				IMoBlock newMoPositionBlock = QfvProtocolManager.getPositionManager().getNewMoPositionMaximumPositionBlock(mTimestamp,
						currentPositionPersisted.getLatitude(),
						currentPositionPersisted.getLongitude(),
						currentPositionPersisted.getAltitude(),
						currentPositionPersisted.getSOG(),
						-1,
						currentPositionPersisted.getCOG());

				byte[] qfvMessageData = QfvProtocolManager.getMoStructure(newMoPositionBlock);
				MobileOriginated mobileOriginated = new MobileOriginated(newMoPositionBlock.getApplicationId().toInt(), qfvMessageData, 0);
				mMobileOriginatedDataLayer.saveMobileOriginated(mobileOriginated);
				Log.d(TAG, "Persisted new position to MO Database");
			} else {
				Log.e(TAG, "doInBackground: We are not persisting neither sending a position with values Location" + mLocation + " at " + mTimestamp + " s from Lanmetix epoch");
			}
			return null;
		}
	}

	/*
	 * Android Location Manager receiver used when Google API is not in use:
	 * restarts the location updates when the location providers change
	 */
	@SuppressWarnings("MissingPermission")
	private final BroadcastReceiver mLocationServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles provider changes only for the Location Manager type. Restarting removes the
			// old request before asking again. The stop step may show the disabled notification,
			// and the start step removes it again if positioning is enabled.
			if(intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION) && GenericPreference.getPositioningType() == PositioningType.GPS) {
				Log.v(TAG, "Received a change in android's location service");

				stopLocationUpdates(false);
				startLocationUpdates(false);
			}
		}
	};

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
