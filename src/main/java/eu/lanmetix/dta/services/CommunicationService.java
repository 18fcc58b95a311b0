/*
 * Keeps a single process-wide MAPIComm running for an activated device and watches it with a
 * 15-minute wakeup alarm. Each start command checks that the app is activated with a phone number.
 * handleStart then creates the MAPIComm if absent, or replaces it when its timing, URL or port
 * settings differ from the current values or its last loop began more than a minute ago, and then
 * starts it. The alarm fires CommThreadAliveReceiver, which restarts the shared instance's thread
 * if it has stopped. onDestroy stops the instance and clears the static reference, so the next
 * start builds a new one.
 */
package eu.lanmetix.dta.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.datatypes.ActivationKeyData;
import eu.lanmetix.dta.notification.DTANotificationManager;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.utils.Utils;
import eu.lanmetix.dta.utils.Environments;

import java.util.Date;

/**
 * Service that runs the MAPI communication (SendData and GetData) and periodically checks,
 * through an alarm, that the communication thread is still alive.
 */
public class CommunicationService extends Service {

    public static final String TAG = "CommunicationService";

    /* Constants */
    private static final int MAX_COMMUNICATION_LOOP_DURATION = 60000; //in ms
    private static final int CHECK_THREAD_ALIVE_TIMING = 5;
    private static final int CHECK_THREAD_ALIVE_START_DELAY = 1;

    /**
     * These four values are passed to every new MAPIComm. The first three are also compared in
     * needsToRefreshCommunication, but GET_DATA_TIMING (3,600,000) is not, so changing it alone
     * does not replace a running instance.
     */
    private static final int CYCLE_TIMING = 6000;
    private static final int SEND_DATA_TIMING = 6000;
    private static final int SEND_DATA_COUNTER = 20;
    private static final int GET_DATA_TIMING = 60 * 60 * 1000;

    /**
     * Notification id for startForeground; Android rejects an id of 0.
     */
    private static final int FOREGROUND_ID = 6669;

    /* Singleton instance of MAPIComm */
    private static MAPIComm sMAPIComm = null;
    /**
     * Phone number read from activation data in onStartCommand before handleStart runs;
     * createMAPIComm passes it to each new MAPIComm.
     */
    private String mMSISDN;

    /* Lifecycle Callbacks */

    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(TAG, "onCreate service");

        // From Android O the service runs in the foreground, posting its notification as soon as
        // it is created.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            Log.i(TAG, "Post-Oreo, need to run in foreground");
            startForeground(FOREGROUND_ID,
                    DTANotificationManager.getInstance().getMiscNotificationManager()
                            .getForegroundNotification(this));
        } else
            Log.d(TAG, "Pre-Oreo, no need to run in foreground");

        // From Android M a single exact alarm is set 900,000 ms (15 minutes) ahead that may fire
        // even while idle, and the receiver re-arms it after each check. Older versions use an
        // inexact repeating alarm whose first check is due immediately. Both use an equal
        // PendingIntent, so a new onCreate replaces the alarm rather than adding one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //We need to set the alarm after the service is created
            AlarmManager alarmManager2 = (AlarmManager) DTAApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            alarmManager2.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 900000L, //15 minutes, in milliseconds
                    getNextPendingIntentForCheckingThreadStatus());
        }
        else
        {
            //We need to set the repeating alarm after the service is created
            AlarmManager alarmManager2 = (AlarmManager) DTAApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            alarmManager2.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    900000L, //15 minutes, in milliseconds
                    getNextPendingIntentForCheckingThreadStatus());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand service");

        ActivationKeyData activationData = GenericPreference.getActivationData();

        // If the app is not activated or there is no phone number, there is nothing to communicate
        boolean needToRestartFromZero = !GenericPreference.getAppActivated() ||
                activationData == null ||
                TextUtils.isEmpty(activationData.getPhone());

        // stopSelf ends the service and the default return value is used, so no communication is
        // started.
        if (needToRestartFromZero)
        {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        mMSISDN = activationData.getPhone();
        Log.d(TAG, "mMSISDN retrieved from preferences with value: " + mMSISDN);

        handleStart();

        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // does not read the intent, so a restart with a null intent follows the same path.
        return START_STICKY;
    }

    /* Internal methods */

    private void handleStart() {
        // sMAPIComm is static, so it outlives individual service instances within the process and
        // is shared with CommThreadAliveReceiver.
        if (sMAPIComm == null) {
            Log.v(TAG, "MAPI Communication not created, creating.");
            sMAPIComm = createMAPIComm();
        } else {
            Log.d(TAG,"MAPI Communication created, checking config...");

            // A stale instance is stopped before its replacement is built. A settings refresh is
            // checked first, so it takes precedence over the loop-duration check.
            if (needsToRefreshCommunication()) {
                Log.v(TAG, "Refreshing communication config...");
                sMAPIComm.stop();
                sMAPIComm = null;
                sMAPIComm = createMAPIComm();
            }
            else if (hasToStartNewCommunicationLoop())
            {
                Log.v(TAG, "Starting new communication loop...");
                //on this scenario, we need to start the communication thread from scratch, so we stop it and re-start it.
                sMAPIComm.stop();
                sMAPIComm = null;
                sMAPIComm = createMAPIComm();
            }
        }

        // start is called on every start command, including on an existing instance that was left
        // unchanged.
        startCommunicationThread(sMAPIComm);
    }

    /**
     * Exceptions from start are only logged, so neither a start command nor the alarm receiver
     * fails because of them.
     */
    private static void startCommunicationThread(MAPIComm sCommunication)
    {
        try {
            sCommunication.start();
        }
        catch (Exception e)
        {
            Log.w(TAG, "Error starting MAPI Communication");
        }
    }

    private MAPIComm createMAPIComm() {
        ActivationKeyData activationKeyData = GenericPreference.getActivationData();
        // The customer id is read fresh from preferences for each new instance; onStartCommand has
        // already checked that activation data exists.
        long customerId = activationKeyData.getCustomerId();
        return new MAPIComm(getBaseContext(), Utils.getCommId(getBaseContext()), mMSISDN,
                CYCLE_TIMING,
                SEND_DATA_TIMING,
                SEND_DATA_COUNTER,
                GET_DATA_TIMING,
                customerId);
    }

    private boolean needsToRefreshCommunication() {
        // Only the cycle timing, send-data timing and counter, both URLs and the two ports are
        // compared.
        return sMAPIComm.getCycleTiming() != CYCLE_TIMING
                || sMAPIComm.getSendDataTiming() != SEND_DATA_TIMING
                || sMAPIComm.getSendDataCounter() != SEND_DATA_COUNTER
                || !sMAPIComm.getStandardUrl().equals(Environments.DEFAULT_STANDARD_URL)
                || !sMAPIComm.getSecurityUrl().equals(Environments.DEFAULT_SECURITY_URL)
                || sMAPIComm.getStandardPort() != 755
                || sMAPIComm.getSecurityPort() != 443;
    }

    private boolean hasToStartNewCommunicationLoop() {
        long timeNow = new Date().getTime();
        long millisecondsTakenToSendComm = timeNow - sMAPIComm.getLastLoopStartTime();
        Log.v(TAG,"Service Execution Check: " + millisecondsTakenToSendComm + " ms");
        // For example, a loop that started 75,000 ms ago gives 75,000 > 60,000, so the instance is
        // rebuilt; exactly 60,000 ms is not enough.
        return millisecondsTakenToSendComm > MAX_COMMUNICATION_LOOP_DURATION;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is refused, so the service can only be used through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void onDestroy() {

        // The communication is stopped and the reference cleared; the next start command builds a new MAPIComm.
        if (sMAPIComm != null) {
            sMAPIComm.stop();
        }
        // The reference is cleared in every case, so handleStart always creates a new instance
        // after destruction.
        sMAPIComm = null;

        super.onDestroy();
    }

    //Indicar a la aplicación que cierre todas las notificaciones del tipo activity
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

        Log.e(TAG, "Application was removed from task manager, hiding all interactive notifications");

        // hide all notifications that requires the app to be running
        DTANotificationManager.getInstance().removeAllNotificationsWhichCanOpenApp(getBaseContext());
    }

    /**
     * Request code 0 and the same explicit intent on every call yield an equal PendingIntent,
     * which lets each new alarm replace the previous one.
     */
    public static PendingIntent getNextPendingIntentForCheckingThreadStatus() {

        Context context = DTAApplication.getInstance().getApplicationContext();
        Intent intent2 = new Intent(context, CommThreadAliveReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent2, 0);
        return pendingIntent;
    }

    public static class CommThreadAliveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v(TAG, "Checking if thread is alive");

            // With no instance, for example after onDestroy, nothing is restarted, but on M and
            // later the next check is still scheduled.
            if (sMAPIComm != null && !sMAPIComm.isThreadRunning()) {
                Log.w(TAG, "Communication thread died, restarting..");
                startCommunicationThread(sMAPIComm);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // exact alarms do not repeat, so schedule the next check
                AlarmManager alarmManager2 = (AlarmManager) DTAApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
                alarmManager2.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 900000L, //15 minutes, in milliseconds
                        getNextPendingIntentForCheckingThreadStatus());
            }
        }
    }
}
