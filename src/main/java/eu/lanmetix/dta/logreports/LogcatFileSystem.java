package eu.lanmetix.dta.logreports;

import android.util.Log;

import eu.lanmetix.aal.utils.StringUtils;
import eu.lanmetix.dta.filesystem.AppFileSystem;
import eu.lanmetix.dta.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Helper used for Logcat file system.
 * It gives the directory where are the Logcat folders, and apply a filter to extract some texts or lines from the logfile.
 */

public class LogcatFileSystem {

    private static final String TAG = "LogcatFileSystem";

    /**
     * Circular Logs files directory name on application files directory (Internal memory).
     *
     * @return the Circular files directory path inside the application internal memory.
     */
    public static String getCircularAdbLogsDirectory() {
        // Same "Logcat" directory name that RemoteLogsFileGenerator lists when it collects log
        // files.
        return AppFileSystem.getInternalDirectory("Logcat");
    }

    //region Apply Filters to Logcat File Helper

    //Means there is no date bound.
    private static final String LOG_FILTER_NO_DATE_VALUE = "-1";
    private static final String LOG_FILTER_EXPRESSION_DEFAULT_FORMAT = "%s|" + LOG_FILTER_NO_DATE_VALUE + "|.* (E|W|I|D) .*";
    /**
     * Fixed-width, zero-padded fields mean dates in this layout sort correctly by plain string
     * comparison, which isLineInsideDateRange relies on.
     */
    private static final String LOG_FILTER_EXPRESSION_DATE_PATTERN = "MM-dd HH:mm:ss.SSS";

    /**
     * Apply the filter in the sourceLogFile and copies the filtered file in a new temporary file.
     * Result: The temporary file if was possible to filter the sourceLogFile or null.
     *
     * @param filterExpressionString is a string with the filters for apply them to the Log file in the
     *                               format: "{from}|{to}|{regex}"
     *                               {from}  -> Its "from" date, or -1 if there isn't any from date. Format date: MM-dd HH:mm:ss.SSS
     *                               {to}    -> Its "to" date, or -1 if there isn't any to date. Format date: MM-dd HH:mm:ss.SSS
     *                               {regex} -> Its a regex expression of text that you only want to search.
     * @param logFile               The Log file to apply the filter.
     * @return a file with the filtered text.
     */
    public static File applyFilterToLogcatFile(String filterExpressionString, File logFile) {

        BufferedReader reader = null;
        BufferedWriter writer = null;
        FileInputStream inputStream = null;
        File tempFile = null;

        try {
            // Only the empty string selects the default; null is not checked here.
            if (filterExpressionString.isEmpty()) {
                filterExpressionString = getFormatFilterExpression();
            }
            inputStream = new FileInputStream(logFile);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            // The temp file sits next to the source. If one already exists, createNewFile returns
            // false and this source yields null rather than being overwritten.
            tempFile = new File(logFile.getAbsolutePath() + ".temp");
            if (tempFile.createNewFile()) {
                Log.d(TAG, "Created filtered file: " + tempFile.getAbsolutePath());
                writer = new BufferedWriter(new FileWriter(tempFile));
                // The regex is everything after the second bar, so bars inside it, as in
                // (E|W|I|D), stay part of the pattern.
                int sIndexSRegularExpression = StringUtils.ordinalIndexOf(filterExpressionString, '|', 1);
                String regularExpression = filterExpressionString.substring(sIndexSRegularExpression + 1);
                Pattern pattern = Pattern.compile(regularExpression);
                String line = reader.readLine();
                while (line != null) {
                    // Filter by Date
                    if (isLineInsideDateRange(filterExpressionString, line)) {
                        // Filter by regular expression and write in the temp file.
                        if (pattern.matcher(line).matches()) {
                            // readLine strips the original line ending, so every kept line is
                            // written back with a plain \n.
                            writer.write(String.format("%s\n", line));
                        }
                    }
                    line = reader.readLine();
                }
            } else {
                tempFile = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Applying filter in the log file " + logFile.getName(), e);
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                Log.w(TAG, "Could not delete filtered file: " + tempFile.getAbsolutePath());
            }
            tempFile = null;
        } finally {
            // The writer is closed first so its buffer reaches the temp file before the file is
            // returned.
            FileUtils.closeWriter(writer);
            FileUtils.closerReader(reader);
            FileUtils.closeInputStream(inputStream);
        }
        return tempFile;
    }

    private static String getFormatFilterExpression() {
        SimpleDateFormat sdf = new SimpleDateFormat(LOG_FILTER_EXPRESSION_DATE_PATTERN, Locale.getDefault());
        Date currentDate = new Date();
        // Same time of day one day back, so the default keeps roughly the last 24 hours of lines.
        Date yesterdayDate = new Date(currentDate.getTime() - TimeUnit.DAYS.toMillis(1));
        String from = sdf.format(yesterdayDate);
        // Across a year boundary the yearless dates no longer sort, so no lower bound is used.
        if (from.compareTo(sdf.format(currentDate)) > 0) {
            from = LOG_FILTER_NO_DATE_VALUE;
        }

        Log.d(TAG, "Date now: " + sdf.format(new Date()));
        Log.d(TAG, "Date yesterday: " + from);
        return String.format(LOG_FILTER_EXPRESSION_DEFAULT_FORMAT, from);
    }

    private static boolean isLineInsideDateRange(String filterExpressionString, String line) {
        boolean result = false;
        String from = filterExpressionString.substring(0,
                StringUtils.ordinalIndexOf(filterExpressionString, '|', 0));
        String to = filterExpressionString.substring(StringUtils.ordinalIndexOf(filterExpressionString, '|', 0) + 1,
                StringUtils.ordinalIndexOf(filterExpressionString, '|', 1));

        String lineDate = null;
        // The line date is the text before the second space, e.g. the leading "MM-dd
        // HH:mm:ss.SSS". A line with fewer than two spaces is never in range.
        int indexOfSeparation = StringUtils.ordinalIndexOf(line, ' ', 1);
        if (indexOfSeparation != -1) {
            lineDate = line.substring(0, indexOfSeparation);
        }

        if (lineDate != null) {
            // Both bounds are inclusive and -1 disables a bound. The comparison is lexicographic,
            // so a prefix that is not a date is still compared as text.
            boolean geFrom = (from.equals(LOG_FILTER_NO_DATE_VALUE) || from.compareTo(lineDate) <= 0);
            boolean leTo = (to.equals(LOG_FILTER_NO_DATE_VALUE) || to.compareTo(lineDate) >= 0);
            result = (geFrom && leTo);
        }

        return result;
    }

//endregion
}
