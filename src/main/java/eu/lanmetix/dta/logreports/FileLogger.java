/*
 * Runs logcat as a child process on its own thread and copies its output into a ring of at most 20
 * text files in a folder given at construction. run stops logcat processes found under /proc,
 * picks the file after the most recently modified one, then reads logcat line by line and moves to
 * the next file after about a megabyte. The writer is shared with flushLogs and with a crash
 * handler that the constructor installs, all guarded by one static lock, so a crash stack trace
 * lands in the current file. killCurrent stops the child process, which ends the read loop.
 */
package eu.lanmetix.dta.logreports;

import android.util.Log;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.Date;
import java.util.TreeSet;

/**
 * Logging thread that writes the logcat into files
 */
public class FileLogger implements Runnable {
    public static final String CIRCULAR_LOG_FOLDER_NAME = "Logcat";
    /**
     * Static and overwritten by every constructor call, so every instance and getInitialFileIndex
     * use the folder set most recently.
     */
    public static String sCircularLogFolderPath;
    /**
     * Enabling the 20 last files
     */
    public static final int LOG_FILES_COUNT = 20;
    /**
     * Rotation threshold of 1,048,576, compared with the count of characters written.
     */
    private static final int LOG_FILE_SIZE_BYTES = 1024 * 1024;
    private static final String OLD_FILE_PREFIX = "logcat.txt";
    private static final String TAG = "FileLogger";
    private static final String LOGCAT_BINARY_NAME = "logcat";
    private static final String PROC_DIR = "/proc";
    private static final String STATUS_FILE = "status";
    private static final String LOG_FILENAME_PREFIX = "logcat.";
    private static final String LOG_FILENAME_SUFFIX = ".txt";
    /**
     * Static, so it serializes writer access across the logger thread, flushLogs callers and the
     * crash handler.
     */
    private static final Object mStreamLock = new Object();
    /**
     * logcat priority letter for the filter spec; for example, 'W' builds *:W, which keeps
     * warnings and above.
     */
    private final char mPriority;
    private int mCurrentFileIndex;
    private Process mProcess;
    private BufferedReader mReader;
    /**
     * Characters written to the current file, not counting the appended newlines; reset on each
     * rotation.
     */
    private long mCurrentFileSize;
    private BufferedWriter mWriter;

    public FileLogger(int level, String LOCATION_STORAGED_LOGS) {
        sCircularLogFolderPath = LOCATION_STORAGED_LOGS;

        //Replace the default handler if not caught yet
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }

        //Map the android.util.Log level to the logcat priority filter
        switch (level) {
            // Every value not matched below, including Log.DEBUG and Log.ASSERT, maps to 'D'.
            default:
                mPriority = 'D';
                break;
            case Log.INFO:
                mPriority = 'I';
                break;
            case Log.WARN:
                mPriority = 'W';
                break;
            case Log.ERROR:
                mPriority = 'E';
                break;
            case Log.VERBOSE:
                mPriority = 'V';
                break;
        }
    }

    /**
     * Returns the index to write next: the number N in the newest logcat.N.txt, by modification
     * time, plus one. For example, if logcat.7.txt is newest, 8 is returned; if logcat.19.txt is
     * newest, 20 is returned and updateOutputFile wraps it to 0. An empty folder or a non-numeric
     * N gives 0.
     */
    private int getInitialFileIndex() {
        // Ordered by lastModified, so last() is the newest file; of two files with equal times
        // only one is kept in the set.
        TreeSet<File> data = new TreeSet<>(new Comparator<File>() {
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });

        for (File file : new File(sCircularLogFolderPath).listFiles()) {
            String fileName = file.getName();
            // The length check excludes logcat..txt, whose number would be empty.
            if (fileName.startsWith(LOG_FILENAME_PREFIX)
                    && fileName.endsWith(LOG_FILENAME_SUFFIX)
                    && fileName.length() > LOG_FILENAME_PREFIX.length() + LOG_FILENAME_SUFFIX.length()) {
                data.add(file);
            }

            // Files whose names start with the plain logcat.txt prefix are deleted during the
            // scan.
            if (fileName.startsWith(OLD_FILE_PREFIX)) {
                Log.d(TAG, "deleting logcat file from older versions: " + fileName);
                file.delete();
            }
        }

        if (data.isEmpty())
            return 0;
        String lastModifiedFileName = data.last().getName();
        //get the number of the last file, and add 1
        //the file name is logcat.X.txt, where X is the number
        String indexString = lastModifiedFileName.substring(LOG_FILENAME_PREFIX.length(),
                lastModifiedFileName.length() - LOG_FILENAME_SUFFIX.length());
        Log.d(TAG, "Last modified logfile: " + lastModifiedFileName);
        int index;
        try {
            index = Integer.valueOf(indexString);
        } catch (NumberFormatException e) {
            return 0;
        }
        return index+1;
    }

    /**
     * Closes the current writer, wraps the index back to 0 once it passes 19, and opens
     * logcat.<index>.txt. FileOutputStream without append truncates an existing file, which is how
     * the oldest file in the ring is reused.
     */
    private void updateOutputFile() throws IOException {
        synchronized (mStreamLock) {
            if (mWriter != null)
                mWriter.close();
        }
        if (mCurrentFileIndex > LOG_FILES_COUNT - 1) {
            mCurrentFileIndex = 0;
        }
        final String fileName = LOG_FILENAME_PREFIX + mCurrentFileIndex + LOG_FILENAME_SUFFIX;
        final File file = new File(sCircularLogFolderPath, fileName);
        Log.d(TAG, "Opening output logcat file: " + file.getAbsolutePath() + "\n");

        file.createNewFile();

        synchronized (mStreamLock) {
           mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
           // Header line marking when this file was started.
           mWriter.write("Starting new file at " + new Date().toString() + "\n");
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "Starting logcat watcher on files...");
        File logdir = new File(sCircularLogFolderPath);

        // Creates the folder on first run; getInitialFileIndex then lists it.
        if (!logdir.exists())
            logdir.mkdir();

        try {
            Log.d(TAG, "Killing previous logcats");
            // Other logcat processes are stopped before this child starts, so the scan cannot
            // match the new one.
            killPreviousLogcats();
            mCurrentFileIndex = getInitialFileIndex();
            updateOutputFile();

            Log.d(TAG, "Starting new logcat");
            // threadtime adds date, time, pid and tid to each line; only the main buffer is read,
            // and *:<priority> keeps every tag at mPriority or above.
            mProcess = Runtime.getRuntime().exec(new String[]{LOGCAT_BINARY_NAME, "-v", "threadtime", "-b", "main", "*:" + mPriority});
            mReader = new BufferedReader(new InputStreamReader(mProcess.getInputStream(),
                    Charset.defaultCharset()));
            String line;
            while ((line = mReader.readLine()) != null) {
                //Skip firebase lines on bridge devices
                if (line.toLowerCase().contains("firebase") && DTAApplication.getInstance().isBridge()) {
                    continue;
                }
                mCurrentFileSize += line.length();
                synchronized (mStreamLock) {
                    mWriter.write(line + "\n");
                }
                // Example: with 1,048,570 characters written, a 10-character line brings the count
                // to 1,048,580, which is past the limit, so the index advances and the next line
                // goes to a new file.
                if (mCurrentFileSize > LOG_FILE_SIZE_BYTES) {
                    Log.d(TAG, "Rotating log file");
                    mCurrentFileIndex++;
                    mCurrentFileSize = 0;
                    updateOutputFile();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException killing/executing logcat: " + e);
        } finally{
            FileUtils.closerReader(mReader);
            synchronized (mStreamLock) {
                try {
                    if (mWriter != null)
                        mWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException closing log file", e);
                }
                mWriter = null;
            }
            // Copied to a local because killCurrent sets the field to null.
            Process process = mProcess;
            if (process != null)
                process.destroy();
        }
    }

    /**
     * Scans /proc for directories whose names start and end with a digit, reads each one's status
     * file, and kills the process when any line ends with logcat. Unreadable entries and
     * non-numeric names are skipped through the caught exceptions.
     */
    private void killPreviousLogcats() {
        File proc = new File(PROC_DIR);
        File[] files = proc.listFiles();
        if (files == null)
            return;
        int pid = -1;
        int count = 0;
        for (File file : files) {
            if (!file.isDirectory() || !file.canRead()) {
                continue;
            }
            String name = file.getName();
            if (!Character.isDigit(name.charAt(0)) || !Character.isDigit(name.charAt(name.length() - 1)))
                continue;
            File statusFile = new File(file.getAbsolutePath() + "/" + STATUS_FILE);
            BufferedReader reader = null;
            try {
                pid = Integer.valueOf(name);
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(statusFile)));
                String line = reader.readLine();
                while (line != null) {
                    if (line.endsWith(LOGCAT_BINARY_NAME)) {
                        count++;
                        Log.d(TAG, "Found logcat process with pid " + pid + ". Killing it");
                        // Stops reading this status file after the first match.
                        killByPid(pid);
                        break;
                    }
                    line = reader.readLine();
                }

            } catch (IOException e) {
                //this will most likely happen on some other programs folders
            } catch (NumberFormatException e) {
                //not a process folder
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e) {
                        //do nothing
                    }
            }
        }
        Log.d(TAG, "Found " + count + " logcat processes");
    }

    /**
     * Any RuntimeException from killProcess is logged, and the scan goes on.
     */
    private void killByPid(int pid) {
        try {
            android.os.Process.killProcess(pid);
        } catch (RuntimeException e) {
            Log.d(TAG, "Cannot kill " + pid + ": " + e);
        }
    }

    /**
     * Closing the reader and destroying the process end run's read loop, by end of stream or an
     * IOException, after which run closes the writer. Does nothing when no process is running.
     */
    public void killCurrent() {
        if (mProcess != null) {
            Log.d(TAG, "Destroying logcat process");
            FileUtils.closerReader(mReader);
            mProcess.destroy();
            mProcess = null;
        }
    }

    /**
     * Pushes buffered lines to the current file without closing it; does nothing before the first
     * file is opened or after run has finished.
     */
    public void flushLogs() {
        synchronized (mStreamLock) {
            if (mWriter != null) {
                try {
                    Log.d(TAG, "Flushing log files");
                    mWriter.flush();
                } catch (IOException e) {
                    Log.e(TAG, "IOException flushing log files", e);
                }
            }
        }
    }

    /**
     * As an inner class, it writes to the writer of the FileLogger that installed it, then hands
     * the exception on to the handler that was the default before it.
     */
    private class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultUEH;

        public CustomExceptionHandler() {
            defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            //write stack trace to the stream
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String errorReport = sw.toString();
            pw.close();
            synchronized (mStreamLock) {
                // The first flush writes out buffered log lines so the crash marker follows them
                // in order; the second pushes the trace to disk before the delegate handler runs.
                if (mWriter != null) try {
                    mWriter.flush();
                    mWriter.write("===CRASH DETECTECTED===\n" + errorReport);
                    mWriter.flush();
                } catch (IOException e1) {
                    // do nothing
                }
            }

            //continue to the native handler (or return to the app)
            defaultUEH.uncaughtException(t, e);
        }
    }
}
