package eu.lanmetix.dta.logreports;

import eu.lanmetix.dta.filesystem.AppFileSystem;
import eu.lanmetix.dta.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Helper used for log file system. When many log files have been stored, the oldest ones are deleted.
 */
public class ReportFileSystem {


    public static final String LOGS_SD_DIRECTORY = "Logs";
    public static final String LOGS_EXTENSION = "zip";

    /**
     * Cap on stored report zips; updateTemporaryLogsDirectory trims the folder to fewer than this.
     */
    private final static int NUMBER_OF_LOG_FILES = 15;

    /**
     * Temporary Logs directory name on application files directory (Internal memory).
     *
     * @return the temporary logs directory path inside the application internal memory.
     */
    public static String getTemporaryLogsDirectory() {
        return AppFileSystem.getInternalDirectory(LOGS_SD_DIRECTORY);
    }

    public static void updateTemporaryLogsDirectory() {
        File[] logFiles = getTemporaryLogReports();
        // listFiles gives null when the folder is missing or unreadable. With 14 or fewer zips,
        // nothing is deleted.
        if (logFiles == null || logFiles.length < NUMBER_OF_LOG_FILES) {
            return;
        }

        Arrays.sort(logFiles, new Comparator<File>() {
            @Override
            public int compare(File file, File otherFile) {
                // Ascending by last-modified time, so the oldest come first.
                return Long.valueOf(file.lastModified()).compareTo(otherFile.lastModified());
            }
        });

        // Deletes the oldest first until fewer than 15 remain, e.g. 17 zips lose the 3 oldest and
        // 14 stay. A failed delete does not lower the count, so the next oldest is tried.
        int cont = logFiles.length;

        for (File file : logFiles) {
            // If is deleted
            if (file.delete()) {
                --cont;
            }
            if (cont < NUMBER_OF_LOG_FILES) {
                return;
            }
        }
    }

    private static File[] getTemporaryLogReports() {
        File folder = new File(getTemporaryLogsDirectory());
        File[] logFiles = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith(".zip");
            }
        });

        return logFiles;
    }

    /**
     * Save the Log Report in a new Zip.
     *
     * @param dirPath     directory where the zip is created
     * @param logFileName name of the zip file
     * @param jsonReport  content of the report
     * @return 0 on success, 2 if the json was not written, 4 if the zip was not created, 5 if the json was not deleted
     */
    public static int saveACRAReportAsZip(String dirPath, String logFileName, String jsonReport) {

        // Every ".zip" in the name becomes ".json", e.g. report.zip is written as report.json and
        // then zipped under that entry name.
        File logsFile = FileUtils.writeFileContent(dirPath, logFileName.replace(".zip", ".json"), jsonReport);
        if (logsFile == null) {
            return 2;
        }

        boolean zipCreated = ZipCompressor.zip(dirPath, logFileName, logsFile);
        if (!zipCreated) {
            // The json is left on disk when the zip fails.
            return 4;
        }

        //We should maintain only zips, not jsons:
        boolean jsonDeleted = logsFile.delete();
        if (!jsonDeleted) {
            //Even this, the zip was created.
            return 5;
        }
        return 0;
    }
}
