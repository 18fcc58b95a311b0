/*
 * Holds one process-wide setup for crash reporting and file logging. initAcra starts ACRA once and
 * routes its reports to an internal sender, which stores each report as a zip in the temporary
 * logs directory. initFileLogger starts a FileLogger thread once at verbose level, and
 * flushFileLogger pushes its buffered lines to disk. The lock in getInstance guards only the
 * creation of the instance.
 */
package eu.lanmetix.dta.logreports;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import eu.lanmetix.dta.filesystem.AppFileSystem;

import java.util.Date;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.util.JSONReportBuilder;
import org.json.JSONObject;

/**
 * Implementation of the ACRA reporter for saving the reports into a zip file.
 */
public class LogReportsFileGenerator {
    private final static String TAG = "LogReportsFileGenerator";
    private final static Object mInitLock = new Object();
    private static LogReportsFileGenerator sIntance;
    private FileLogger mLogger;
    private Thread mLogThread;
    private boolean mIsAcraInitialized = false;
    private boolean mIsFileLoggerInitialized = false;

    private LogReportsFileGenerator() {

    }

    /**
     * Creates the single instance lazily under mInitLock, so concurrent first calls share one
     * object.
     */
    public static LogReportsFileGenerator getInstance() {
        synchronized (mInitLock) {
            if (sIntance == null) {
                sIntance = new LogReportsFileGenerator();
            }
        }

        return sIntance;
    }

    public void initAcra(Application application) {
        // The flag makes repeated calls do nothing, so ACRA is started and the sender installed
        // only once.
        if (!mIsAcraInitialized) {
            ACRA.init(application);
            setCustomSenderToACRA();
            mIsAcraInitialized = true;
        }
    }

    public void initFileLogger() {
        // The flag is set even when startFileLogger found no folder and started nothing, so a
        // later call does not retry.
        if (!mIsFileLoggerInitialized) {
            startFileLogger(Log.VERBOSE);
            mIsFileLoggerInitialized = true;
        }
    }

    /**
     * Starts file logging for logcat output.
     *
     * @param level
     * Log.VERBOSE for verbose (default value)
     * Log.ERROR for Error
     * Log.WARN for Warnings
     * Log.INFO for Info
     * Everything else for Debug
     */
    public void startFileLogger(int level) {
        //Levels outside the android.util.Log range fall back to verbose
        if (level < Log.VERBOSE || level > Log.ASSERT)
            level = Log.VERBOSE;
        // Example: level 9 lies outside VERBOSE..ASSERT (2..7) and becomes VERBOSE, which gives
        // the 'V' filter; ASSERT (7) passes the check, and FileLogger maps it to 'D'.
        Log.d(TAG, "[] Starting logging dump in " + level + " mode");

        String logfolder_path = AppFileSystem.getInternalDirectory(FileLogger.CIRCULAR_LOG_FOLDER_NAME);

        // An empty or null folder path starts no logger and leaves mLogger null, so
        // flushFileLogger does nothing.
        if (!TextUtils.isEmpty(logfolder_path)) {
            mLogger = new FileLogger(level, logfolder_path);
            // Reading logcat blocks, so the logger runs on its own thread.
            mLogThread = new Thread(mLogger);
            mLogThread.start();
        }
    }

    public void flushFileLogger() {
        if (mLogger != null) {
            mLogger.flushLogs();
        }
    }

    private void setCustomSenderToACRA() {
        InternalReportSender customReportSender = new InternalReportSender();
        ACRA.getErrorReporter().setReportSender((customReportSender));
    }

    private static class InternalReportSender implements ReportSender {

        /**
         * Serializes send calls, so only one report at a time is written into the temporary
         * directory.
         */
        private final Object mReportsModificationLock = new Object();

        public InternalReportSender() {

        }

        /**
         * Converts the report to JSON and saves it as a zip named after the current time. A null
         * report, a JSON failure or a missing temporary directory ends the call without saving,
         * and a non-zero result from saveACRAReportAsZip, such as LOG_REPORTS_FILE_NOT_COMPRESSED
         * (4), is only logged.
         */
        @Override
        public void send(CrashReportData report) throws ReportSenderException {

            synchronized (mReportsModificationLock) {
                if (report == null) {
                    Log.e(TAG, "Null report");
                    return;
                }

                //Check if need to print the StackTrace
                printStackTraceIfSolicited(report);

                //Create the report file
                String filename = generateReportFileName();
                JSONObject reportAsJson = null;

                try {
                    reportAsJson = report.toJSON();
                } catch (JSONReportBuilder.JSONReportException e) {
                    Log.e(TAG, "Exception during translating report to JSON (3)", e);
                    return;
                }
                //change the directory to non-permanent storage location
                if (ReportFileSystem.getTemporaryLogsDirectory() == null) {
                    Log.e(TAG, "Could not create/get temporary logs directory (1)");
                } else {
                    ReportFileSystem.updateTemporaryLogsDirectory();
                    int result = ReportFileSystem.saveACRAReportAsZip(ReportFileSystem.getTemporaryLogsDirectory(), filename, reportAsJson.toString());
                    if (result != ErrorCodes.SUCCESS) {
                        Log.e(TAG, "Error saving report into non-permanent directory (" + result + ")");
                    }
                }
            }
        }

        private void printStackTraceIfSolicited(CrashReportData report) {
            // Only logs the stack trace when the report has one; nothing else depends on this
            // step.
            String reportString = report.getProperty(ReportField.STACK_TRACE);

            if (reportString != null) {
                Log.e(TAG, "Generating report because of exception [" + reportString + "]");
            }
        }

        /**
         * Names the file CrashReport_<milliseconds since the epoch>.zip.
         */
        private String generateReportFileName() {
            long curTime = new Date().getTime();
            return "CrashReport_" + curTime + ".zip";
        }
    }
}
