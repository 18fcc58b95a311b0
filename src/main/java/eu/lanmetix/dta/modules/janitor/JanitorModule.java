package eu.lanmetix.dta.modules.janitor;

import android.os.SystemClock;
import android.util.Log;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.database.MobileOriginatedDataLayer;
import eu.lanmetix.dta.database.MobileTerminatedDataLayer;
import eu.lanmetix.dta.database.SessionInfoDataLayer;

/**
 * Periodic housekeeping. The schedule lives in static fields, so there is one schedule per process
 * no matter how many callers run it.
 */
public class JanitorModule {

    private final static String TAG = "JanitorModule";
    public static final long ALARM_INTERVAL_MILIS = 1000 * 60;      // run every 1 minute (in ms)

    private static long mLastTimeLongTasksRan = 0;
    private static final long LONG_TASKS_INTERVAL_MILIS = 1000 * 60 * 60 * 12;      // run long tasks every 12 hours (in ms)
    private static final long MOBILE_ORIGINATED_ANCIENT_LIMIT_DAYS = 30;                          // remove every entry in the mo table that is older than X days
    /**
     * 30 days * 86,400 = 2,592,000 seconds.
     */
    private static final long MOBILE_ORIGINATED_ANCIENT_LIMIT_SECONDS = MOBILE_ORIGINATED_ANCIENT_LIMIT_DAYS * 60 * 60 * 24;

    public static void doJanitorWork() {
        // elapsedRealtime counts from boot and ignores wall-clock changes. Because the last-run
        // time starts at 0, the first call runs the long tasks only if the device has been up more
        // than 12 hours.
        if (SystemClock.elapsedRealtime() - mLastTimeLongTasksRan > LONG_TASKS_INTERVAL_MILIS) {
            doLongTasks();
            // This is stamped after the long tasks finish. If they throw, it is not updated and
            // the next call retries them.
            mLastTimeLongTasksRan = SystemClock.elapsedRealtime();
        }
        doShortTasks();
    }

    private static void doLongTasks() {

        Log.d(TAG, "running long tasks in janitor");

        // The cutoff is in Unix seconds. For example, 1,700,000,000 - 2,592,000 = 1,697,408,000.
        // All three tables use this same 30-day cutoff; the mo and mt rows hold milliseconds.
        long timeNowSeconds = System.currentTimeMillis() / 1000;

        // Purge entries from the 3 tables that are older than 30 days

        // mo table
        if (MobileOriginatedDataLayer.getInstance().getMobileOriginatedDao() != null) {
            int changes = MobileOriginatedDataLayer.getInstance().deleteAllMobileOriginatedOlderThanTimestamp((timeNowSeconds - MOBILE_ORIGINATED_ANCIENT_LIMIT_SECONDS) * 1000);
            if (changes > 0) {
                Log.i(TAG, "Deleted " + changes + " entries from mobile originated table because they were older than " + MOBILE_ORIGINATED_ANCIENT_LIMIT_DAYS + " days");
            }
        }

        // mt table
        if (MobileTerminatedDataLayer.getInstance().getMobileTerminatedDao() != null) {
            int changes = MobileTerminatedDataLayer.getInstance().deleteAllMobileTerminatedOlderThanTimestamp((timeNowSeconds - MOBILE_ORIGINATED_ANCIENT_LIMIT_SECONDS) * 1000);
            if (changes > 0) {
                Log.i(TAG, "Deleted " + changes + " entries from mobile terminated table because they were older than " + MOBILE_ORIGINATED_ANCIENT_LIMIT_DAYS + " days");
            }
        }

        // session info table
        if (SessionInfoDataLayer.getInstance().getSessionInfoDao() != null) {
            int changes = SessionInfoDataLayer.getInstance().deleteAllSessionInfoOlderThanTimestamp(timeNowSeconds - MOBILE_ORIGINATED_ANCIENT_LIMIT_SECONDS);
            if (changes > 0) {
                Log.i(TAG, "Deleted " + changes + " entries from session info table because they were older than " + MOBILE_ORIGINATED_ANCIENT_LIMIT_DAYS + " days");
            }
        }
    }

    private static void doShortTasks() {
        Log.d(TAG, "Running short task in janitor");

        // Delete expired workflows
        if (DTAApplication.getInstance().getWorkflowModule() != null) {
            int modifiedWorkflows = DTAApplication.getInstance().getWorkflowModule().deleteExpiredWorkflows();
            if (modifiedWorkflows > 0) {
                Log.i(TAG, "Deleted " + modifiedWorkflows + " expired workflows");
            }
        }


    }
}
