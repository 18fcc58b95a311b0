/*
 * Runs a background loop that exchanges requests with a remote platform through
 * MAPConnectionHandler. When the network is up, each cycle handles a pending app deactivation,
 * sends the push registration id, uploads pending mobile-originated packets and then one queued
 * file, and polls for data, then sleeps for the cycle time. start() registers two local broadcast
 * receivers and launches the worker thread; stop() unregisters them, aborts the connection,
 * interrupts the thread and waits for the loop to clear mIsThreadRunning. An invalid server
 * exchange switches to communication exceptional status, where only check-platform requests go out
 * on a growing interval until one is answered OK. A failed result processing switches to data
 * exceptional status, which suspends get-data, while the volatile mWakeUp and mForceGetData flags
 * let receivers and response processors cut sleeps short and force a get-data.
 */
package eu.lanmetix.dta.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import eu.lanmetix.aal.mapi.ICheckPlatform;
import eu.lanmetix.aal.mapi.ICheckPlatformResponse;
import eu.lanmetix.aal.mapi.IDeactivation;
import eu.lanmetix.aal.mapi.IDeactivationResponse;
import eu.lanmetix.aal.mapi.IGetDataACK;
import eu.lanmetix.aal.mapi.IPushInfo;
import eu.lanmetix.aal.mapi.IResponse;
import eu.lanmetix.aal.mapi.MAPIConstants;
import eu.lanmetix.aal.mapi.MAPIManager;
import eu.lanmetix.aal.qfvcomm.IConfigManager;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.database.MobileOriginatedDataLayer;
import eu.lanmetix.dta.datatypes.DTAApplicationFile;
import eu.lanmetix.dta.datatypes.MobileOriginated;
import eu.lanmetix.dta.mapservice.MAPConnectionHandler;
import eu.lanmetix.dta.mapservice.MAPConnectionResponse;
import eu.lanmetix.dta.mapservice.MAPConnectionResponseStatus;
import eu.lanmetix.dta.modules.communication.CommunicationModule;
import eu.lanmetix.dta.modules.communication.CommunicationState;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.utils.BuildUtils;
import eu.lanmetix.dta.utils.NetState;
import eu.lanmetix.dta.utils.Utils;
import eu.lanmetix.dta.utils.Environments;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class MAPIComm {

	private static final String TAG = "MAPIComm";
	
	/**
	 * Passed unchanged to MAPConnectionHandler.initialize together with both ports and the
	 * keystore stream.
	 */
	private static final long DNS_TTL = 1500000;

	private static final int PUSH_REGISTRATION_ID_RETRY = 120000; // 2 minutes
	private static final int SECURITY_ERROR_RETRY_MILLISECONDS_SHORT = 60000; // 1 minute
	private static final int SECURITY_ERROR_RETRY_MILLISECONDS_LONG = 600000; // 10 minutes
	/**
	 * Sleep between exceptional-status cycles, and also the 5-second unit that
	 * isItTimeToCheckPlatform multiplies its cycle counter by.
	 */
	private static final int CHECKING_PLATFORM_RETRY_MILLISECONDS = 5000;
	/**
	 * From the fourth consecutive security error on (mNrOfSecurityErrors >= 4), the loop waits the
	 * long 10-minute retry instead of the 1-minute one.
	 */
	private static final int MAX_SECURITY_ERRORS_FOR_SHORT_RETRY = 4;
    /**
     * Get-data intervals used after one failed get-data (short) and after two or more failures in
     * a row (long); see setGetDataTiming.
     */
    private static final int GET_DATA_RETRY_SHORT = 60000; // 1 min
    private static final int GET_DATA_RETRY_LONG = 300000; // 5 min

	private final int mStandardPort;
	private final int mSecurityPort;
    private final String mStandardUrl;
    private final String mSecurityUrl;
	private final String mMSISDN;
    private final long mCycleTiming; // this is the thread sleeping timing
    private final long mSendDataTiming;
    private final int mSendDataCounter;
    private final long mOriginalGetDataTiming;
	private final long mDefaultCid;

	private final Handler mMainThreadHandler;

	private final MAPConnectionHandler mConnectionHandler;

	/**
	 * Security errors seen since the last finishCommStatusExceptional; chooses between the short
	 * and the long retry sleep.
	 */
	private int mNrOfSecurityErrors = 0;

	/**
	 * When true, doCommunication skips all submits and only runs checkPlatform until a check is
	 * answered OK.
	 */
	private boolean mIsComStatusExceptional;
	/**
	 * When true, get-data is skipped and the end-of-cycle sleep is never skipped; set when
	 * processing sent data fails, cleared when a later send is processed fine.
	 */
	private boolean mIsDataStatusExceptional;
	/**
	 * Set by checkPlatform when the connection response has status 2; read by the loop to decide
	 * whether to try a comm ID update.
	 */
	private boolean mOnSecurityError;

	/**
	 * Sequence passed to the senders; starts at -1 and updateSendDataSequence keeps it within
	 * 0..255 after the first increment.
	 */
	private int mSendDataSequence;
	/**
	 * Current get-data interval in milliseconds, switched by setGetDataTiming between the
	 * configured value and the retry values.
	 */
	private long mGetDataTiming;

	/**
	 * Loop condition; cleared by stop(), by a successful deactivation and when sleep() is
	 * interrupted.
	 */
	private boolean mShouldKeepRunning;
	/**
	 * Volatile because stop() polls it from the calling thread while the worker clears it in
	 * doCommunication's finally block.
	 */
	private volatile boolean mIsThreadRunning;
	private Thread mCurrentThread;

	/**
	 * Start of the current check-platform series; null means the next isItTimeToCheckPlatform call
	 * allows a check at once.
	 */
	private DateTime mFirstPlatformCheckDate;
	/**
	 * Exceptional-status cycles since the last check was sent, each counted as 5 seconds by
	 * isItTimeToCheckPlatform.
	 */
	private int mCheckPlatformCounter;

	private final Context mContext;
	private long mLastLoopStartTime;
	/**
	 * Written by the broadcast receivers on the main thread and read by the worker; mWakeUp ends
	 * the current sleep() after its current 200 ms slice and is then cleared.
	 */
	private volatile boolean mWakeUp;
	/**
	 * When true, get-data runs regardless of its interval and the end-of-cycle sleep is skipped;
	 * the send and get-data processors overwrite it with whether the server still has something
	 * pending.
	 */
	private volatile boolean mForceGetData;

	/**
	 * Only ends the current sleep so a newly available registration id is considered on the next
	 * cycle; any other action is ignored.
	 */
	private final BroadcastReceiver mRegistrationIdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!action.equals("eu.lanmetix.dta.intent.action.ACTION_PUSH_NOTIFICATION_REGISTRATION_ID")) {
				return;
			}
			Log.i(TAG, "Received broadcast from registration service, waking up sleep cycle");
			mWakeUp = true;
		}
	};

	/**
	 * Wakes the loop and forces a get-data on the next cycle, bypassing the get-data interval.
	 */
	private final BroadcastReceiver mGetDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("eu.lanmetix.dta.intent.action.ACTION_PUSH_NOTIFICATION_GET_DATA")) {
				Log.i(TAG, "Received broadcast from Push Notification service to get new data, waking up sleep cycle");
			} else {
				return;
			}
			mWakeUp = true;
			mForceGetData = true;
		}
	};



	/**
	 * Only prepares state; the worker thread starts in start(). Building the connection handler
	 * here can block, since initConnectionHandler repeats until initialization succeeds.
	 */
	public MAPIComm(Context context, String serverAddress, String senderAddress, long cycleTiming, long sendDataTiming, int sendDataCounter, int originalGetDataTiming, long defaultCid) {

		mContext = context;
		mStandardPort = 755;
		mSecurityPort = 443;
		mStandardUrl = Environments.DEFAULT_STANDARD_URL;
		mSecurityUrl = Environments.DEFAULT_SECURITY_URL;

		mMSISDN = senderAddress;
		mCycleTiming = cycleTiming;
		mSendDataTiming = sendDataTiming;
		mSendDataCounter = sendDataCounter;
		mOriginalGetDataTiming = originalGetDataTiming;
		// mGetDataTiming starts at the configured interval and returns to it after any successful
		// get-data.
		mGetDataTiming = originalGetDataTiming;
		mDefaultCid = defaultCid;

		mCurrentThread = null;

		mShouldKeepRunning = false;
		mIsThreadRunning = false;

		// Both helpers are protected, so subclasses can supply their own main-thread handler or
		// connection handler.
		mMainThreadHandler = getMainThreadHandler();
		mConnectionHandler = getMAPConnectionHandler(serverAddress);
		mLastLoopStartTime = 0;
		mSendDataSequence = -1;
		mWakeUp = false;
		mForceGetData = false;
	}

	public long getSendDataTiming() {
		return mSendDataTiming;
	}

	public int getSendDataCounter() {
		return mSendDataCounter;
	}

	public String getStandardUrl() {
		return mStandardUrl;
	}

	public String getSecurityUrl() {
		return mSecurityUrl;
	}

	public int getStandardPort() {
		return mStandardPort;
	}

	public int getSecurityPort() {
		return mSecurityPort;
	}

	public long getLastLoopStartTime() {
		return mLastLoopStartTime;
	}

	public long getCycleTiming() {
		return mCycleTiming;
	}

	/**
	 * Bound to the main looper; updateCommunicationState posts through it so state changes run on
	 * the main thread.
	 */
	protected Handler getMainThreadHandler() {
		return new Handler(mContext.getMainLooper());
	}

	/**
	 * Returns null when construction or initialization throws; start() refuses to run with a null
	 * handler.
	 */
	protected MAPConnectionHandler getMAPConnectionHandler(String serverAddress) {
		MAPConnectionHandler mapConnectionHandler = null;
		try {
			mapConnectionHandler = new MAPConnectionHandler(serverAddress);
			initConnectionHandler(mContext, mapConnectionHandler);
		} catch (Exception e) {
			Log.e(TAG, "Can't create MAPConnectionHandler [" + e.getMessage() + "]");
		}
		return mapConnectionHandler;
	}

	/**
	 * Reopens the client.bks asset on every attempt and repeats until initialize returns true; an
	 * IOException is only logged and the loop tries again, so this returns before success only
	 * when the handler is null.
	 */
	private void initConnectionHandler(Context context, MAPConnectionHandler mapConnectionHandler) {
		boolean needed = true;
		while (needed && (mapConnectionHandler != null)) {
			Log.d(TAG, "Initializing MapConnectionHandler...");
			try {
				InputStream inputStream = context.getResources().getAssets().open("client.bks");

				needed = !mapConnectionHandler.initialize(mStandardPort, mSecurityPort, DNS_TTL, inputStream);
			} catch (IOException e) {
				Log.w(TAG, "Error initializing MapConnectionHandler: " + e.getMessage());
			}
		}
	}

	/**
	 * Each factory builds a new sender or processor per operation; the senders share
	 * mConnectionHandler and mMSISDN.
	 */
	protected IGetDataNodeSender getGetDataNodeSender() throws IllegalArgumentException {

		return new MAPIGetDataNodeSender(mMSISDN, BuildUtils.getFirmwareForEcp(), mConnectionHandler);

	}

	protected ISendDataResponseProcessor getSendDataResponseProcessor() throws IllegalArgumentException {
		return new MAPISendDataResponseProcessor();
	}

	protected IGetDataResponseProcessor getGetDataResponseProcessor() {
		return new MAPIGetDataResponseProcessor(mMSISDN);
	}

	protected ISendDataNodeSender getSendDataNodeSender() throws IllegalArgumentException {
 		// A null firmware is replaced by an empty string before the packet and file sender is
 		// built.
 		String firmware = BuildUtils.getFirmwareForEcp();
		if (firmware == null) {
			Log.w(TAG, "BuildUtils.getFirmwareForEcp() is null.");
			firmware = "";
		}

		return new MAPISendDataNodeSender(mMSISDN,
				mDefaultCid,
				firmware, mConnectionHandler);

	}


	/**
	 * Throws only when the connection handler could not be built; a second call while the thread
	 * runs just logs.
	 */
	public void start() throws Exception {
		if (mIsThreadRunning) {
			Log.w(TAG, "Requesting start communication while thread is started.");
		} else {
			if (mConnectionHandler == null) {
				throw new Exception("Connection handler is null");
			} else {
				// Initialise shouldKeepRunning flag to true
				mShouldKeepRunning = true;

				try {
					// Unregistering first keeps the same receivers from being registered twice; an
					// IllegalArgumentException here is caught and only logged.
					unregisterReceivers();
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Could not unregister receivers: " + e.getMessage());
				}
				registerReceivers();

				Log.i(TAG, "Starting communication thread.");
				mCurrentThread = new Thread(null, mBackgroundProcess, "MAPIComm");
				// Set before the thread starts so isThreadRunning reports true at once and another
				// start() call is refused.
				mIsThreadRunning = true;
				mCurrentThread.start();
				Log.i(TAG, "Communication thread started");
			}
		}
	}

	private void registerReceivers() {
		LocalBroadcastManager.getInstance(DTAApplication.getInstance()).
				registerReceiver(mRegistrationIdReceiver, new IntentFilter("eu.lanmetix.dta.intent.action.ACTION_PUSH_NOTIFICATION_REGISTRATION_ID"));
		LocalBroadcastManager.getInstance(DTAApplication.getInstance()).
				registerReceiver(mGetDataReceiver, new IntentFilter("eu.lanmetix.dta.intent.action.ACTION_PUSH_NOTIFICATION_GET_DATA"));
	}

	/**
	 * Order matters: clearing the flag makes sleep() and the loop exit, abort and finalize end a
	 * pending network call, and the interrupt breaks Thread.sleep, whose InterruptedException also
	 * clears the flag.
	 */
	public void stop() {
		if (mIsThreadRunning) {

			unregisterReceivers();

			Log.i(TAG, "Requesting Communication thread stop.");
			mShouldKeepRunning = false;
			if (mConnectionHandler != null) {
				mConnectionHandler.abort();
				mConnectionHandler.finalize();
			}
			mCurrentThread.interrupt();

			// Waits until doCommunication's finally block, or the runnable's catch, clears
			// mIsThreadRunning.
			while (mIsThreadRunning) {
				sleep(100);
			}

			mCurrentThread = null;

			mIsThreadRunning = false;
			Log.i(TAG, "Communication thread stopped.");
		} else {
			Log.w(TAG, "Requesting stop while thread is stopped");
		}

	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(DTAApplication.getInstance()).
				unregisterReceiver(mRegistrationIdReceiver);
		LocalBroadcastManager.getInstance(DTAApplication.getInstance()).
				unregisterReceiver(mGetDataReceiver);
	}


	/**
	 * Sleeps in 200 ms slices, sleepTime / 200 of them, and after each slice checks whether to
	 * stop or wake early. For example sleep(5000) is 25 slices, about 5 s, but a pending mWakeUp
	 * ends it after the current slice and is consumed.
	 */
	private void sleep(long sleepTime) {

		int intervals = 1;

		while (intervals <= (sleepTime / 200)) {
			try {
				Thread.sleep(200);
				if (mShouldKeepRunning) {
					if (mWakeUp) {
						mWakeUp = false;
						break;
					}
					intervals++;
				} else {
					break;
				}
			} catch (InterruptedException e) {
				// An interrupt, as sent by stop(), ends the loop by clearing mShouldKeepRunning.
				Log.e(TAG, "Interrupt Exception received from system!");
				mShouldKeepRunning = false;
				break;
			}
		}

	}



	/**
	 * @return true if the thread is running
	 */
	public boolean isThreadRunning() {
		return mIsThreadRunning;
	}

	/**
	 * Posts to the main thread so CommunicationModule receives the new state there rather than on
	 * the worker thread.
	 */
	private void updateCommunicationState(final CommunicationState newCommState) {

		Runnable updateCommStateRunnable = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Updating communication state");
				CommunicationModule.getInstance().setCommunicationState(newCommState);
			}
		};

		mMainThreadHandler.post(updateCommStateRunnable);
	}

	/**
	 * Updated send data sequence. It will update it from 0 to 255 round robin..
	 * @param numberOfIncrements amount of increments
	 */
	private void updateSendDataSequence(int numberOfIncrements) {
		// Example: a sequence of 254 with 3 increments goes 255, 0, 1; the initial -1 becomes 0
		// after one increment.
		for (int i = 0; i < numberOfIncrements; i++) {
			mSendDataSequence++;
			if (mSendDataSequence > 0xff) {
				mSendDataSequence = 0;
			}
		}
	}

	/**
	 * Any exception escaping doCommunication is logged and marks the thread as stopped, so stop()
	 * does not wait for it.
	 */
	private final Runnable mBackgroundProcess = new Runnable() {

		@Override
		public void run() {
			try {
				doCommunication();
			} catch (Exception e) {
				Log.e(TAG, "Exception in communication thread: " + e.getMessage(), e);
				mIsThreadRunning = false;
			}
		}
	};


	/**
	 * Runs until mShouldKeepRunning is cleared. Each normal cycle follows the order deactivation,
	 * push registration id, send data, get data; a failure that enters communication exceptional
	 * status continues to the next cycle and skips the later steps.
	 */
	protected void doCommunication() {

		int timingForGetData = 0;

		CommunicationModule commModule = CommunicationModule.getInstance();

		CommunicationState commState = commModule.getCommunicationState();
		// The snapshot is compared at the end of each cycle; newCommState collects the retry and
		// last-operation dates changed while the loop runs.
		CommunicationState newCommState = commState.copy();

		// Each run starts with both exceptional statuses cleared and a fresh check-platform
		// series.
		finishCommStatusExceptional();
		mIsDataStatusExceptional = false;

		// Read in the outer finally to shut the application down after a successful deactivation.
		boolean deactivationDone = false;

		try {
			while (mShouldKeepRunning)  {
				Log.d(TAG,"Starting doCommunication cycle");

				long currentTime = new Date().getTime();
				mLastLoopStartTime = currentTime;

				// Offline: no requests at all, not even check-platform; waits one minute, or less
				// if woken, and checks again.
				if (!NetState.isNetOnline(mContext)) {
					Log.i(TAG, "No internet connection for the moment, nothing sent.");
					Log.d(TAG,"Finishing doCommunication cycle");
					Log.d(TAG,"Sleeping 1 minute;");
					sleep(1000 * 60);
					continue;
				}

				if (! mIsComStatusExceptional) {
					try {
						// While a deactivation is pending nothing else is sent; each attempt ends
						// with continue, which still runs the finally block and its sleep.
						if (GenericPreference.getAppDeactivating()) {
							// Removing the receivers stops push broadcasts from cutting sleeps
							// short or forcing get-data during deactivation.
							unregisterReceivers();
							Log.d(TAG, "doDeactivation");
							deactivationDone = doDeactivation();
							if (deactivationDone) {
								Log.d(TAG, "doDeactivation: success");
								// Delete Push Registration ID for firebase if needed
								if (DTAApplication.getInstance().checkPlayServices()) {
									// Deletes the Firebase instance id only when Play Services are
									// available, before the loop is told to stop.
									FirebaseInstanceId.getInstance().deleteInstanceId();
								}
								mShouldKeepRunning = false;
							} else {
								Log.e(TAG, "Error trying to send deactivation.");
								if (mIsComStatusExceptional) {
									Log.w(TAG, "There was an error while sending deactivation, entering in communication exceptional status");
								}
							}
							continue;
						}

						Log.i(TAG, "No time to deactivation.");
						// While the status is 2 (sending), a later cycle resends only after the
						// retry date set on failure has passed.
						if (needToSendRegistrationId(newCommState.getSendRegistrationIdRetryDate())) {
							Log.d(TAG, "Starting to try to send registration id");
							// 2: registration id is being sent
							GenericPreference.setPushNotificationIdRegistrationStatus(2);

							if (doPushRegistrationId()) {
								Log.d(TAG, "Successfully send Push Notification registration id to server");
								// Reset to 0 only if still 2, so a status changed elsewhere during
								// the submit is kept.
								if (GenericPreference.getPushNotificationIdRegistrationStatus() == 2) {
									// 0: registration id sent
									GenericPreference.setPushNotificationIdRegistrationStatus(0);
								}
							} else {
								Log.e(TAG, "There was an error sending the Push Notification registration id to the server");
								// Passes the two-minute retry delay; needToSendRegistrationId
								// compares the resulting retry date with the current time.
								newCommState.setSendRegistrationIdRetryDate(PUSH_REGISTRATION_ID_RETRY);
								if (mIsComStatusExceptional) {
									Log.w(TAG, "There was an error while sending push registration id, entering in communication exceptional status");
									// Skips send and get data for this cycle; a failure without
									// exceptional status carries on with the next steps.
									continue;
								}
							}
						} else {
							Log.i(TAG, "No time to send push registration id.");
						}

						// A null last date counts as 0, so the first send of a run is due at once.
						if (isTimeToSendData(getLastSendDataTime(newCommState.getLastSendDataDate()))) {
							Log.d(TAG, "Time to send data");

							int result = doSendData();

							// Results 0 (done) and 2 (fatal, not worth retrying) restart the send
							// interval; result 1 leaves the date so the next cycle tries again.
							if ((result == 0) || (result == 2)) {
								newCommState.setLastSendDataDate(new Date()); //reset sendDataTiming
							}

							if (result == 1) {
								Log.d(TAG, "Operation was not successfully, it is needed to repeat. Let's loop again");
								if (mIsComStatusExceptional) {
									Log.w(TAG, "There was an error while sending send data, entering in communication exceptional status");
									continue;
								}
							}

						} else {
							Log.i(TAG, "No time to send data.");
						}

						if (mIsDataStatusExceptional) {
							Log.w(TAG, "No get data operations while in data exceptional status");
						} else {
							long lastGetDataTime = getLastGetDataTime(newCommState.getLastGetDataDate());
							// mForceGetData bypasses the interval; it is set by the get-data
							// broadcast and by processors reporting pending data on the server.
							if (mForceGetData || isTimeToGetData(lastGetDataTime)) {

								Log.d(TAG, "Time to get data");

								int result = doGetData();

								// Backoff: a success resets the failure count and each fatal
								// result (2) raises it. Example: two failures in a row give the
								// 5-minute interval, and one success restores the configured one.
								if (result == 0) {
									timingForGetData = 0;
								} else if (result == 2) {
									timingForGetData++;
								}

								setGetDataTiming(timingForGetData);

								// The last get-data date is reset whatever the result, so the next
								// attempt waits the newly chosen interval.
								newCommState.setLastGetDataDate(new Date()); //reset getDataTiming
								if (mIsComStatusExceptional) {
									Log.w(TAG, "There was an error while sending get data, entering in communication exceptional status");
									continue;
								}
							} else {
								Log.i(TAG, "No time to get data.");
							}
						}

						// Compared with the snapshot taken before the loop, not with the state
						// last posted.
						if (! commState.equals(newCommState)) {
							updateCommunicationState(newCommState);
						}

					} catch (Exception e) {
						// An exception in any step is logged and the cycle still reaches the sleep
						// in finally.
						Log.e(TAG, "Exception during global communication cycle: " + e.getMessage());
					} finally {
						Log.d(TAG, "Finishing doCommunication cycle");
						Log.d(TAG, "Sleeping " + (mCycleTiming / 1000) + " seconds");
						// While mForceGetData is set outside data exceptional status the sleep
						// is skipped, so the next cycle starts at once.
						if (!mForceGetData || mIsDataStatusExceptional) {
							sleep(mCycleTiming);
						}
					}

				} else {
					Log.i(TAG, "No submit operations while in communication exceptional status.");

					// only doing check platform
					checkPlatform();

					Log.d(TAG, "Finishing doCommunication cycle");

					// A check answered OK has already cleared the status, so the cycle ends
					// without sleeping and normal submits resume at once.
					if (mIsComStatusExceptional) {
						if (mOnSecurityError) {
							// Each security error restarts the check-platform series, so the next
							// check is immediate, and counts toward the long retry.
							mNrOfSecurityErrors++;
							mFirstPlatformCheckDate = null;
							Log.d(TAG, "ECP has detected a Security error CheckPlatform (nr of occurance: " + mNrOfSecurityErrors + "), trying to update Comm ID...");
							// If the comm ID could be updated, checks resume after 5 seconds;
							// otherwise the wait is 1 minute for the first three errors and 10
							// minutes from the fourth on.
							if (mConnectionHandler.updateCommId(mContext)) {
								Log.d(TAG, "Comm ID updated, Sleeping 5 seconds");
								sleep(CHECKING_PLATFORM_RETRY_MILLISECONDS);
							} else {
                                int minutes;
								int retry = SECURITY_ERROR_RETRY_MILLISECONDS_SHORT;
								if (mNrOfSecurityErrors >= MAX_SECURITY_ERRORS_FOR_SHORT_RETRY) {
                                    retry = SECURITY_ERROR_RETRY_MILLISECONDS_LONG;
								}
								minutes = retry / (1000 * 60);
								Log.d(TAG, "Comm ID not updated, sleeping " + minutes + " minutes");
								sleep(retry);
							}
						} else {
							Log.d(TAG, "Sleeping 5 seconds");
							// Other failures sleep 5 seconds per cycle, the unit that
							// isItTimeToCheckPlatform counts.
							sleep(CHECKING_PLATFORM_RETRY_MILLISECONDS);
						}
					}
				}

			} // while (mShouldKeepRunning)
		} finally {
			// Cleared on every exit path so stop() stops waiting.
			mIsThreadRunning = false;

			// In our particular case, this method will be called already in a background thread
			if (deactivationDone) {
				// Only a successful deactivation leads here to closing the activities and
				// terminating the application.
				DTAApplication.getInstance().closeActivities();
				DTAApplication.getInstance().terminateApplication();
			}
		}
    }

	/**
	 * A response counts as valid only with status 0 and a non-null, non-empty body; each rejection
	 * is logged with the given service name.
	 */
	private boolean isValidMapConnectionResponse(String serviceName, MAPConnectionResponse mapConnectionResponse) {
		if (mapConnectionResponse == null) {
			Log.d(TAG, serviceName + " mapConnectionResponse null");
			return false;
		}
		if (mapConnectionResponse.getStatus() != 0) {
			Log.d(TAG, serviceName + " mapConnectionResponse no ok: " + MAPConnectionResponseStatus.statusToString(mapConnectionResponse.getStatus()));
			return false;
		}
		if (mapConnectionResponse.getResponse() == null) {
			Log.d(TAG, serviceName + " mapConnectionResponse, getResponse null");
			return false;
		}
		if (mapConnectionResponse.getResponse().equals("")) {
			Log.d(TAG, serviceName + " mapConnectionResponse, getResponse empty");
			return false;
		}

		return true;
	}

	/**
	 * An invalid connection response enters communication exceptional status; a valid one that
	 * parses to a non-OK or unexpected response only returns false, so the loop retries next cycle
	 * without that status.
	 */
	private boolean doDeactivation() {
		boolean success;

		IDeactivation deactivation = getDeactivationData(GenericPreference.getAppDeactivatingOperationId(),
				GenericPreference.getAppDeactivatingCustomerID(),
				GenericPreference.getActivationData().getCustomerName(),
				GenericPreference.getAppDeactivatingPacketID());

		// Deactivation goes only to the security URL, whereas the other submits pass both the
		// standard and the security URL.
		MAPConnectionResponse mapConnectionResponse = mConnectionHandler.doDeactivation(mSecurityUrl, deactivation.toXML());

		if (isValidMapConnectionResponse("Deactivation status", mapConnectionResponse)) {
			IDeactivationResponse deactivationResponse = parseDeactivationDataResponse(mapConnectionResponse);
			if (isValidDeactivationResponse(deactivationResponse)) {
				success = true;
			} else {
				success = false;
			}
		} else {
			startCommunicationStatusExceptional();
			success = false;
		}

		return success;
	}

	/**
	 * Builds the deactivation from the version name split into three numeric parts; a missing or
	 * non-numeric part, or any other exception, is logged and yields null.
	 */
	private IDeactivation getDeactivationData(long operationId, long userId, String customerName, long unitID) {

		IDeactivation deactivationData = null;

		try {
			MAPIManager mapiManager = new MAPIManager(MAPIConstants.Version.V1);
			String[] versions = BuildUtils.getVersionNameSplitted();
			IConfigManager configManager = QfvProtocolManager.getConfigManager();
			String firmware = BuildUtils.getFirmwareForEcp(versions);
			// The config block bytes are sent Base64-encoded with NO_WRAP, so the encoded text has
			// no line breaks.
			byte[] moConfigRequestedData = QfvProtocolManager.getMoStructure(
					configManager.getNewMoConfigDeviceActivationConfirmationBlock(false,
							operationId, Integer.parseInt(versions[0]), Integer.parseInt(versions[1]), Integer.parseInt(versions[2])));

			deactivationData = mapiManager.createNewDeactivation(mMSISDN, "1", firmware,
					Utils.getCommId(DTAApplication.getInstance()), customerName, (int)userId, unitID, Base64.encodeToString(moConfigRequestedData, Base64.NO_WRAP));
		} catch (Exception e) {
			Log.e(TAG, "Error creating IDeactivation: " + e.getMessage());
		}

		return deactivationData;
	}

	/**
	 * Returns null when parsing throws or the server answered with another response type.
	 */
	private IDeactivationResponse parseDeactivationDataResponse(MAPConnectionResponse mapConnectionResponse) {

		IDeactivationResponse deactivationDataResponse = null;

		try {
			MAPIManager mapiManager = new MAPIManager(MAPIConstants.Version.V1);
			IResponse responseObject = mapiManager.parseXML(mapConnectionResponse.getResponse());
			if (responseObject instanceof IDeactivationResponse) {
				deactivationDataResponse = (IDeactivationResponse)responseObject;
			} else {
				Log.e(TAG, "Error parsing DeactivationResponse, unexpected response: " + mapConnectionResponse.getResponse());
			}

		} catch (Exception e) {
			Log.e(TAG, "Error parsing DeactivationResponse: " + e.getMessage());
		}

		return deactivationDataResponse;
	}

	/**
	 * Only a result type of OK is accepted; for the four known error codes the reason is logged
	 * before returning false.
	 */
	private boolean isValidDeactivationResponse(IDeactivationResponse deactivationResponse) {
		if (deactivationResponse == null) {
			return false;
		} else {
			if (deactivationResponse.getResultType() != MAPIConstants.ResultType.OK) {
				if (deactivationResponse.getErrorCode() == MAPIConstants.DeactivationErrorCode.INTERNAL) {
					Log.e(TAG, "It was an internal error on the servers while processing the deactivation request.");
				} else if (deactivationResponse.getErrorCode() == MAPIConstants.DeactivationErrorCode.INVALID_COMM_ID) {
					Log.e(TAG, "The communication id included in the deactivation request was not valid for the device.");
				} else if (deactivationResponse.getErrorCode() == MAPIConstants.DeactivationErrorCode.UNKNOWN_DEVICE) {
					Log.e(TAG, "The device included in the deactivation request was not an existing one.");
				} else if (deactivationResponse.getErrorCode() == MAPIConstants.DeactivationErrorCode.OTHER_COMPANY) {
					Log.e(TAG, "The device included in the deactivation request is activated for a different company.");
				}
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Repeated calls have no effect beyond the first, and only checkPlatform success or a new run
	 * clears the status.
	 */
	private void startCommunicationStatusExceptional() {

		if (!mIsComStatusExceptional) {
			Log.d(TAG, "Changing to communication exceptional status...");
			mIsComStatusExceptional = true;
		}
	}

	private void startDataStatusExceptional() {
		if (!mIsDataStatusExceptional) {
			Log.d(TAG, "Changing to data exceptional status...");
			mIsDataStatusExceptional = true;
		}
	}

	private void finishDataStatusExceptional() {
		if (mIsDataStatusExceptional) {
			Log.i(TAG, "Removing data exceptional status...");
			mIsDataStatusExceptional = false;
		}
	}

	/**
	 * Any exception while reading the id or submitting becomes false, which the loop treats as a
	 * failed attempt and gives a retry date.
	 */
	protected boolean doPushRegistrationId() {
		try {
			return sentRegistrationId(GenericPreference.getPushNotificationRegistrationId(), mConnectionHandler, mMSISDN, mStandardUrl, mSecurityUrl);
		} catch (Exception e) {
			Log.e(TAG, "Exception during doPushRegistrationId: " + e.getMessage());
		}
		return false;
	}


	/**
	 * Returns true only for a PUSH_INFO_RESPONSE with result OK. A failed push info creation, a
	 * non-OK result or a parse error returns false without changing status; an invalid connection
	 * response or an unexpected response type also enters communication exceptional status.
	 */
	private boolean sentRegistrationId(String pNotificationRegistrationId, MAPConnectionHandler mapConnectionHandler, String mMSISDN, String mStandardUrl, String mSecurityUrl) {
		Log.d(TAG, "Registering device with registration id = " + pNotificationRegistrationId);
		MAPIManager mapiManager = new MAPIManager(MAPIConstants.Version.V1);
		IPushInfo pushInfo = null;
		try {
			// The Firebase push info is built when Play Services are available; otherwise the
			// other push info builder is used.
			if (!DTAApplication.getInstance().checkPlayServices()) {
				pushInfo = mapiManager.createNewPushInfoForPushyMe
						(mMSISDN,
								"1",
								BuildUtils.getFirmwareForEcp(),
								pNotificationRegistrationId);
			} else {
				pushInfo = mapiManager.createNewPushInfoForFirebase
						(mMSISDN,
								"1",
								BuildUtils.getFirmwareForEcp(),
								pNotificationRegistrationId);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error creating PushInfo: " + e.getMessage());
		}

		if (pushInfo == null) {
			return false;
		}

		Log.d(TAG, "PushInfo was created correctly");
		MAPConnectionResponse mapConnectionResponse = mapConnectionHandler.doSubmit(mMSISDN, mStandardUrl, mSecurityUrl, pushInfo.toXML());

		if (isValidMapConnectionResponse("Push registration ID", mapConnectionResponse)) {

			try {
				IResponse responseObject = mapiManager.parseXML(mapConnectionResponse.getResponse());
				if (responseObject.getResponseType() == MAPIConstants.ResponseType.PUSH_INFO_RESPONSE) {
					if (responseObject.getResultType() == MAPIConstants.ResultType.OK) {
						Log.d(TAG,"Response for sending registration id: " + responseObject.getResultType());
						return true;
					} else {
						Log.e(TAG, "Failed to send registration id: " + responseObject.getResultType());
						return false;
					}
				} else {
					Log.e(TAG, "Error parsing response, unexpected response: " + mapConnectionResponse);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error parsing Response: " + e.getMessage());
				return false;
			}
		}
		startCommunicationStatusExceptional();
		return false;
	}

	/**
	 * Any other status, such as 0, means nothing to send; status 2 with no retry date stays
	 * unsent.
	 */
	private boolean needToSendRegistrationId(Date registrationIdRetryDate) {
		boolean needToSendRegistrationId = false;

		// 1: pending to send, 2: sending
		if (GenericPreference.getPushNotificationIdRegistrationStatus() == 1) {
			needToSendRegistrationId = true;
		} else if (GenericPreference.getPushNotificationIdRegistrationStatus() == 2) {
			if ((registrationIdRetryDate != null) && (registrationIdRetryDate.getTime() <= new Date().getTime())) {
				needToSendRegistrationId = true;
			}
		}

		return needToSendRegistrationId;
	}

	private long getLastSendDataTime(Date sendDataDate) {
		if (sendDataDate != null) {
			return sendDataDate.getTime();
		} else {
			return 0;
		}
	}

	/**
	 * Due strictly after the interval: with mSendDataTiming at 60000 and the last send at t, the
	 * first due time is t plus 60001 ms.
	 */
	private boolean isTimeToSendData(long sendTime) {

		long currentTime = new Date().getTime();

		return (currentTime > (sendTime + mSendDataTiming));
	}

	/**
	 * Files are sent only after packets finish with 0, including when there were none, so a packet
	 * retry or fatal result postpones files to a later cycle.
	 */
	protected int doSendData() {
		int result = doSendDataPackets();

		if (result == 0) {
			result = doSendDataFiles();
		}

		return result;
	}

	/**
	 * Method to send application packets data
	 *
	 * @return 0 if operation was successfully
	 * 1 if it is necessary to try again later
	 * 2 if it was a fatal error and it is not necessary to try again
	 */
	protected int doSendDataPackets() {

		int returnType = 1;

		List<MobileOriginated> moRows = null;
		try {

			moRows = getMobileOriginatedRows();

			// A null list from the database is treated as retryable, an empty list as done.
			if (moRows == null) {
				Log.d(TAG, "Error retrieving from database, null received");
				returnType = 1;
			} else if (moRows.size() == 0) {
				Log.d(TAG, "There is no packet to be sent");
				returnType = 0;
			} else {

				// Sends at most mSendDataCounter rows per cycle; for example 25 pending rows with
				// a counter of 10 sends the first 10 and leaves the rest for later send intervals.
				if (moRows.size() > mSendDataCounter) {
					moRows = moRows.subList(0, mSendDataCounter);
				}

				ISendDataNodeSender sendDataNodeSender = getSendDataNodeSender();

				MAPConnectionResponse mapConnectionResponse = sendDataNodeSender.sendPackets(moRows, mSendDataSequence);

				// A fatal sender error is returned as 1, retry, without entering any exceptional
				// status.
				if (sendDataNodeSender.fatalErrorSending()) {
					returnType = 1;
				} else {

					if (isValidMapConnectionResponse("Send data packet", mapConnectionResponse)) {

						// Only update after received a response from the server (it should always be OK)
						updateSendDataSequence(moRows.size());

						ISendDataResponseProcessor sendDataResponseProcessor = getSendDataResponseProcessor();

						// The processor returns the rows with updated statuses; only rows whose
						// status is no longer 0 are saved back, and a null result means processing
						// failed, which enters data exceptional status.
						moRows = sendDataResponseProcessor.processPacketsResult(mapConnectionResponse, moRows);

						updateMobileOriginatedRows(moRows);

						mForceGetData = sendDataResponseProcessor.hasServerPendingMT();

						if (sendDataResponseProcessor.fatalErrorProcessing()) {
							returnType = 2;
						} else {
							if (moRows == null) {
								startDataStatusExceptional();
							} else {
								finishDataStatusExceptional();
							}
							returnType = 0;
						}

					} else {
						startCommunicationStatusExceptional();
						returnType = 1;
					}
				}
			}
		} catch (IllegalArgumentException e) {

			// Raised by the sender or processor factories; reported as fatal (2) so the send
			// interval restarts instead of retrying next cycle.
			returnType = 2;
		} finally {
			// Empties the list after use; on a subList view this also removes those elements from
			// the list it was cut from.
			if (moRows != null) {
				moRows.clear();
			}
		}

		return returnType;
	}


	protected List<MobileOriginated> getMobileOriginatedRows() {
		// 0: pending to send
		return MobileOriginatedDataLayer.getInstance().readAllMobileOriginatedByStatus(0);
	}

	protected void updateMobileOriginatedRows(List<MobileOriginated> recordsToUpdate) {
		Log.d(TAG, "Updating MobileOriginated table...");

		if (recordsToUpdate == null) {
			Log.d(TAG, "No need to update.");
			return;
		}

		for (MobileOriginated recordToUpdate : recordsToUpdate) {
			if (recordToUpdate.getStatus() != 0) {
				MobileOriginatedDataLayer.getInstance().saveMobileOriginated(recordToUpdate);
			}
		}
	}

	/**
	 * Method to send application file data
	 *
	 * @return 0 if operation was successfully, or there are no remote logs to be sent
	 * 1 if it is necessary to try again later
	 * 2 if it was a fatal error and it is not necessary to try again
	 */
	protected int doSendDataFiles() {

		try {
			DTAApplicationFile fileToSend = getFirstFileToSend();

			if (fileToSend == null) {
				Log.d(TAG, "There is no file to be sent");
				return 0;
			} else {
				ISendDataNodeSender sendDataNodeSender = getSendDataNodeSender();

				// Uses the same sequence as the packets; it advances by one only after a valid
				// response.
				MAPConnectionResponse mapConnectionResponse = sendDataNodeSender.sendFile(fileToSend, mSendDataSequence);

				if (sendDataNodeSender.fatalErrorSending()) {
					return 1;
				} else {

					if (isValidMapConnectionResponse("Send data file", mapConnectionResponse)) {

						ISendDataResponseProcessor sendDataResponseProcessor = getSendDataResponseProcessor();

						boolean result = sendDataResponseProcessor.processFileResult(fileToSend, mapConnectionResponse);

						// Only update the sequence after received a response from the server (it should always be OK)
						updateSendDataSequence(1);

						mForceGetData = sendDataResponseProcessor.hasServerPendingMT();

						if (sendDataResponseProcessor.fatalErrorProcessing()) {
							return 2;
						} else {
							// A processed file is removed from the database and from disk; an
							// unprocessed one stays queued and data exceptional status suspends
							// get-data.
							if (result) {
								finishDataStatusExceptional();
								deleteRemoteLogs(fileToSend);
							} else {
								startDataStatusExceptional();
							}
						}

					} else {
						startCommunicationStatusExceptional();
						return 1;
					}
				}
			}
		} catch (IllegalArgumentException e) {

			return 2;
		}

		// Returns 0 whenever the file response was valid and not fatal, even when processing
		// failed and the file remains queued.
		return 0;
	}

	/**
	 * Takes the first element in the order findAll returns; an empty list yields null.
	 */
	protected DTAApplicationFile getFirstFileToSend() {
		List<DTAApplicationFile> list = DTAApplication.getInstance().getFileDao().findAll();
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	protected void deleteRemoteLogs(DTAApplicationFile mFileSent) {
		// delete remote logs from database
		DTAApplication.getInstance().getFileDao().deleteFile(mFileSent);

		// delete the file
		DTAApplication.getInstance().getRemoteLogsFileGenerator().deleteFileGenerated();
	}

	private long getLastGetDataTime(Date getDataDate) {
		if (getDataDate != null) {
			return getDataDate.getTime();
		} else {
			return 0;
		}
	}

	private boolean isTimeToGetData(long getTime) {

		long currentTime = new Date().getTime();

		return (currentTime > (getTime + mGetDataTiming));
	}

	/**
	 * Requests data, then, when the processed answer holds results, submits the ACK back through
	 * the standard and security URLs. A fatal sender error, an invalid first response, or a
	 * missing or non-zero-status ACK response returns 2; the invalid first response also enters
	 * communication exceptional status.
	 */
	protected int doGetData() {

		int returnType = 1;

		Log.d(TAG, "It is time to get data");

		// Activating GetData option.
		IGetDataNodeSender getDataNodeSender = getGetDataNodeSender();
		MAPConnectionResponse mapConnectionResponse = getDataNodeSender.send();

		if (getDataNodeSender.fatalErrorSending()) {
			returnType = 2;
		} else {
			if (isValidMapConnectionResponse("Get data", mapConnectionResponse)) {

				IGetDataResponseProcessor getDataResponseProcessor = getGetDataResponseProcessor();

				IGetDataACK getDataAck = getDataResponseProcessor.process(mapConnectionResponse);

				// Keeps the loop polling without sleeping while the server reports more pending.
				mForceGetData = getDataResponseProcessor.hasServerPendingMT();

				returnType = 0;

				if (getDataAck != null) {

					Log.d(TAG, "Processing GDACK.");

					if (getDataAck.getResults().size() > 0) {
						String xmlSendRequest = getDataAck.toXML();
						MAPConnectionResponse mapConnectionResponseFinal = mConnectionHandler.doSubmit(mMSISDN, mStandardUrl, mSecurityUrl, xmlSendRequest);

						if (mapConnectionResponseFinal == null) {
							returnType = 2;
						} else if (mapConnectionResponseFinal.getStatus() == 0) {
							returnType = 0;
						} else {
							returnType = 2;
						}
					} else {
						Log.d(TAG, "No result to sent");
					}
				}

			} else {
				startCommunicationStatusExceptional();
				returnType = 2;
			}
		}

		return returnType;
	}

	/**
	 * A count of 0 restores the configured interval, 1 uses 1 minute, and any higher count 5
	 * minutes.
	 */
	private void setGetDataTiming(int timingForGetData) {

		switch (timingForGetData) {
			case 0:
				mGetDataTiming = mOriginalGetDataTiming;
				break;
			case 1:
				mGetDataTiming = GET_DATA_RETRY_SHORT;
				break;
			default:
				mGetDataTiming = GET_DATA_RETRY_LONG;
		}
	}

	/**
	 * Sends a check-platform request when isItTimeToCheckPlatform allows it. An OK answer ends
	 * communication exceptional status; an invalid connection response records whether it was a
	 * security error, and other outcomes keep the status for a later check.
	 */
	protected void checkPlatform() {

		if (!isItTimeToCheckPlatform()) {
			return;
		}

		// The counter restarts so the next wait is measured from this check.
		mCheckPlatformCounter = 0;
		MAPIManager mapiManager = new MAPIManager(MAPIConstants.Version.V1);
		ICheckPlatform checkPlatformObject = getCheckPlatform(mapiManager);

		if (checkPlatformObject == null) {
			return;
		} else {

			MAPConnectionResponse mapConnectionResponse = mConnectionHandler.doSubmit(mMSISDN, mStandardUrl, mSecurityUrl, checkPlatformObject.toXML());

			if (isValidMapConnectionResponse("Check platform", mapConnectionResponse)) {

				if (parseCheckPlatformResponse(mapiManager, mapConnectionResponse)) {
					finishCommStatusExceptional();
				}
			} else {
				// status 2: security error
				mOnSecurityError = mapConnectionResponse != null && mapConnectionResponse.getStatus() == 2;
			}
		}
	}

	/**
	 * The first call of a series returns true at once. Later calls count cycles, each worth 5
	 * seconds, and allow a check once the count reaches the interval for the time since the series
	 * began. Example: within the first minute, three cycles give 15 s, which meets 15, so a check
	 * goes out every third cycle; after 15 minutes it takes 60 cycles.
	 */
	private boolean isItTimeToCheckPlatform() {

		if (mFirstPlatformCheckDate == null) {
			mFirstPlatformCheckDate = new DateTime();
			return true;

		} else {
			// +1 because of the round
			int timeGap = ((++mCheckPlatformCounter) * CHECKING_PLATFORM_RETRY_MILLISECONDS) / 1000; // how much time had passed from first attempt
			int interval = 0;
			// check how many time since mFirstPlatformCheckDate

			DateTime now = new DateTime();

			interval = getInterval(now);

			Log.d(TAG, "(isItTimeToCheckPlatform) now:              " + now);
			Log.d(TAG, "(isItTimeToCheckPlatform) first check date: " + mFirstPlatformCheckDate);
			Log.d(TAG, "(isItTimeToCheckPlatform) timeGap:  " + timeGap + " seconds");
			Log.d(TAG, "(isItTimeToCheckPlatform) interval: " + interval + " seconds");
			return !(timeGap < interval);
		}
	}

	/**
	 * minutesBetween counts whole minutes, so 59 seconds after the first check still gives 15, and
	 * exactly 5 whole minutes still gives 30.
	 */
	private int getInterval(DateTime now) {
		int interval;

		if (Minutes.minutesBetween(mFirstPlatformCheckDate, now).getMinutes() < 1) {
			// 0 sec  -> 1 min  ->  3 * 5
			interval = 15;
		} else if (Minutes.minutesBetween(mFirstPlatformCheckDate, now).getMinutes() <= 5) {
			// 1 min  -> 5 min  ->  6 * 5
			interval = 30;
		} else if (Minutes.minutesBetween(mFirstPlatformCheckDate, now).getMinutes() < 15) {
			// 5 min  -> 15 min  ->  12 * 5
			interval = 60;
		} else {
			// 15 min  ->  ...   60 * 5
			interval = 300;
		}
		return interval;
	}

	/**
	 * Returns null on any exception, which makes checkPlatform return without sending.
	 */
	private ICheckPlatform getCheckPlatform(MAPIManager mapiManager) {

		ICheckPlatform checkPlatformObject = null;

		try {
			checkPlatformObject = mapiManager.createNewCheckPlatform(
					mMSISDN, "1", BuildUtils.getFirmwareForEcp());
			Log.d(TAG,"checkPlatformObject created correctly");
		} catch (Exception e) {
			Log.e(TAG,"Error creating checkPlatformObject: " + e.getMessage() );
		}

		return checkPlatformObject;
	}

	/**
	 * True only for a CHECK_PLATFORM_RESPONSE whose result is OK; RETRY, other results, a null
	 * parse or any exception return false and leave the exceptional status in place.
	 */
	private boolean parseCheckPlatformResponse(MAPIManager mapiManager, MAPConnectionResponse mapConnectionResponse) {

		try {
			IResponse responseObject = mapiManager.parseXML(mapConnectionResponse.getResponse());

			if (responseObject != null) {

				if (responseObject.getResponseType() == MAPIConstants.ResponseType.CHECK_PLATFORM_RESPONSE) {

					ICheckPlatformResponse checkPlatformResponse = (ICheckPlatformResponse) responseObject;

					if (checkPlatformResponse.getResponseType() != null) {
						if (checkPlatformResponse.getResultType() == MAPIConstants.ResultType.OK) {
							Log.d(TAG, "Platform response ok");
							return true;
						} else if (checkPlatformResponse.getResultType() == MAPIConstants.ResultType.RETRY) {
							Log.d(TAG, "Platform response Retry");
						}
						else {
							Log.e(TAG, "Server returned not supported ICheckPlatformResponse");
						}
					} else {
						Log.e(TAG, "The response CheckPlatformResponse contains a null Response Type: " + mapConnectionResponse.getResponse());
					}
				} else {
					Log.e(TAG, "The response is not a CheckPlatformResponse: " + mapConnectionResponse.getResponse());
				}
			} else {
				Log.e(TAG, "The parsing of " + mapConnectionResponse.getResponse() + " is null.");
			}
		} catch (ClassCastException e) {
			Log.e(TAG, "The response type is CheckPlatformResponse but could not cast to the object: " + mapConnectionResponse);
		} catch (Exception e) {
			Log.e(TAG,"Error parsing MAPConnectionResponse for check platform: " + e.getMessage());
		}

		return false;
	}

	/**
	 * Also restarts the check-platform series and the security error count; called at the start of
	 * each run and after a check answered OK.
	 */
	private void finishCommStatusExceptional() {

		Log.d(TAG, "Exceptional communication status is over");
		mIsComStatusExceptional = false;
		mFirstPlatformCheckDate = null;
		mOnSecurityError = false;
		mNrOfSecurityErrors = 0;
	}

}
