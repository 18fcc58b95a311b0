/*
 * Serves remote log requests that arrive as MagicHandler commands. "#setlogfilter" stores a filter
 * string in preferences, and "#getremotelogs" reads it back, filters each file of the internal
 * Logcat directory through LogcatFileSystem, zips the results and inserts the zip as a
 * DTAApplicationFile through the file DAO. The filter preference is removed only after that insert
 * returns a positive id; otherwise it is kept for the next request and the RemoteLogsTemp folder
 * is deleted. generateFile fills both folder fields, and generateZip and deleteFileGenerated then
 * reuse them, so deletion acts on the folders of the last generation.
 */
package eu.lanmetix.dta.logreports;

import android.util.Log;

import eu.lanmetix.dta.database.daos.IFileDao;
import eu.lanmetix.dta.datatypes.DTAApplicationFile;
import eu.lanmetix.dta.filesystem.AppFileSystem;
import eu.lanmetix.dta.modules.messaging.MagicHandler;
import eu.lanmetix.dta.preference.IPreferenceRepository;
import eu.lanmetix.dta.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * It installs the command in the MagicHandler to get the logfiles and its filters command.
 * Then, it persist them and send when it is receiving the correct command #getremotelogs.
 */

public class RemoteLogsFileGenerator implements IFileGenerator {

    private static final String TAG = "RemoteLogsFileGenerator";

    public static final String REMOTE_LOGS_TEMP_DIR = "RemoteLogsTemp";
    /**
     * Nested under REMOTE_LOGS_TEMP_DIR, so the filtered copies live inside the folder that
     * receives the zip and that deleteFileGenerated removes.
     */
    public static final String LOGCAT_TEMP_DIR = REMOTE_LOGS_TEMP_DIR + File.separator + "Logcat";

    private String mRemoteLogsTempFolder;
    private String mLogcatTempFolder;

    private final MagicHandler mMagicHandler;
    private final IPreferenceRepository mPreferenceRepository;
    private final IFileDao mFileDao;

    /**
     * Constructs the remote logs file generator.
     *
     * @param magicHandler         handler where the commands are installed
     * @param preferenceRepository repository where the filter is persisted
     * @param fileDao              dao where the generated file is stored
     */
    public RemoteLogsFileGenerator(MagicHandler magicHandler, IPreferenceRepository preferenceRepository, IFileDao fileDao) {
        mMagicHandler = magicHandler;
        mPreferenceRepository = preferenceRepository;
        mFileDao = fileDao;
    }

    @Override
    public void installSetFilterOnFileCommand() {
        mMagicHandler.addCommand(new MagicHandler.MagicHandlerCommand() {
            @Override
            public String getCommand() {
                return "#setlogfilter";
            }

            @Override
            public String execute(String[] args) {
                if (args.length >= 1) {
                    Log.d(TAG, "Received setlogfilter for remote logs with " + args.length + " params: " + Arrays.toString(args));
                    // Only the first argument is stored, and any further arguments are dropped.
                    // The value is read later in the "{from}|{to}|{regex}" form that
                    // LogcatFileSystem.applyFilterToLogcatFile parses.
                    String filters = args[0];
                    mPreferenceRepository.saveInPreference("filterForRemoteLogs", filters);
                } else {
                    Log.w(TAG, "Received setlogfilter for remote logs without params ()." + args.length);
                }

                return null;
            }
        });
    }

    @Override
    public void installGetFileCommand() {
        mMagicHandler.addCommand(new MagicHandler.MagicHandlerCommand() {
            @Override
            public String getCommand() {
                return "#getremotelogs";
            }

            @Override
            public String execute(String[] args) {
                if (args.length > 0) {
                    Log.w(TAG, "Received getremotelogs with " + args.length + " params: " + Arrays.toString(args));
                }

                // Null comes back when a folder path cannot be resolved or no zip is produced, and
                // sendRemoteLogsFile counts null as a failure.
                DTAApplicationFile fileGenerated = generateRemoteLogsFile();
                if (sendRemoteLogsFile(fileGenerated)) {
                    //If the file is correctly persisted to send to the server side, then delete the filter...
                    mPreferenceRepository.deleteFromPreference("filterForRemoteLogs");
                } else {
                    Log.w(TAG, "Remote logs not sent. Filter for remote logs is not deleted, for next try.");
                    // Deletes the RemoteLogsTemp folder, which holds any zip written during this
                    // attempt.
                    deleteFileGenerated();
                }
                return null;
            }
        });
    }

    private DTAApplicationFile generateRemoteLogsFile() {
        String filterString = (String) mPreferenceRepository.getFromPreference("filterForRemoteLogs");

        return generateFile(filterString);
    }

    private DTAApplicationFile generateFile(String filters) {
        DTAApplicationFile fileGeneratedZip = null;
        // Both folder paths are resolved again on every generation, and a null path stops the
        // generation before any log file is read.
        setRemoteLogsTemporaryFolder();
        if (mRemoteLogsTempFolder == null) {
            //It's improbable that a problem with the disk will exist.
            return null;
        }

        setLogcatTemporaryFolder();
        if (mLogcatTempFolder == null) {
            //It's improbable that a problem with the disk will exist.
            return null;
        }

        // False here only means the Logcat directory could not be listed. Files that fail to
        // filter are skipped, and if none was copied, generateZip finds an empty folder and
        // returns null.
        boolean isValueFilterApplied = copyFilteredFilesFromLogcatToTemporaryFolder(filters);
        if (isValueFilterApplied) {
            String remoteLogFilePath = generateZip();
            if (remoteLogFilePath != null) {
                fileGeneratedZip = new DTAApplicationFile();
                fileGeneratedZip.setPath(remoteLogFilePath);
            }
        }
        // The filtered copies are not needed once the zip step has run, successful or not, so the
        // Logcat subfolder is removed on every path past the folder checks while the zip beside it
        // is kept.
        if (!FileUtils.deleteDirectory(mLogcatTempFolder)) {
            Log.w(TAG, "Error deleting " + mLogcatTempFolder + " file.");
        }
        return fileGeneratedZip;
    }

    private void setRemoteLogsTemporaryFolder() {
        mRemoteLogsTempFolder = AppFileSystem.getInternalDirectory(REMOTE_LOGS_TEMP_DIR);
    }

    private void setLogcatTemporaryFolder() {
        mLogcatTempFolder = AppFileSystem.getInternalDirectory(LOGCAT_TEMP_DIR);
    }

    private boolean copyFilteredFilesFromLogcatToTemporaryFolder(String filters) {
        File[] logcatFiles = getFileListFromLogcat();
        if (logcatFiles == null) {
            Log.w(TAG, "No logcat files");
            return false;
        }
        List<String> filteredFiles = new ArrayList<>();
        for (File sourceFile : logcatFiles) {
            // Writes a "<name>.temp" file next to the source inside the Logcat directory, and
            // returns null when that temp file already exists or an IOException occurs.
            File file = LogcatFileSystem.applyFilterToLogcatFile(filters, sourceFile);
            if (file == null) {
                Log.w(TAG, "There was a problem applying the filter in " + sourceFile.getName() + " file.");
                continue;
            } else {
                // The path is recorded before the copy, so the temp file is deleted even when
                // copying fails.
                filteredFiles.add(file.getAbsolutePath());
            }
            // The copy keeps the source file name, so each zip entry carries the name of its
            // original Logcat file.
            boolean fileCreated = FileUtils.copyFile(file, new File(mLogcatTempFolder + File.separator + sourceFile.getName()));
            if (!fileCreated) {
                Log.w(TAG, "There was a problem copying the filtered file for " + sourceFile.getName() + " in the temporary folder.");
            }
        }
        // The .temp files sit in the Logcat directory itself. Left there, the next listing would
        // filter them as well, and applyFilterToLogcatFile would return null for any source whose
        // temp name is already taken.
        deleteLogcatFilteredFiles(filteredFiles);
        return true;
    }

    private File[] getFileListFromLogcat() {
        // flushFileLogger runs before the directory is listed, so whatever it writes out is in the
        // files that are listed and filtered next.
        LogReportsFileGenerator.getInstance().flushFileLogger();
        String path = AppFileSystem.getInternalDirectory("Logcat");
        if (path == null) {
            //Probably never can be true.
            return null;
        }
        return FileUtils.getFilesFromDirectory(path);
    }

    private void deleteLogcatFilteredFiles(List<String> filteredFiles) {
        for (String filteredFile : filteredFiles) {
            FileUtils.deleteFile(filteredFile);
        }
    }

    private String generateZip() {
        File folderToZip = new File(mLogcatTempFolder);
        String zipFileName = generateZipFileName();
        // The zip is written into the parent RemoteLogsTemp folder rather than the folder being
        // compressed, so it never becomes one of its own entries.
        boolean zipCreated = ZipCompressor.zip(mRemoteLogsTempFolder, zipFileName, folderToZip);
        if (!zipCreated) {
            return null;
        }
        return mRemoteLogsTempFolder + File.separator + zipFileName;
    }

    private String generateZipFileName() {
        // Milliseconds since the epoch keep names distinct between requests; a time value of 1000
        // gives "logcat_1000.zip".
        return "logcat_" + new Date().getTime() + ".zip";
    }

    /**
     * Nothing is transmitted here: the file is only inserted through the DAO, and a null file or
     * an id of zero or less gives false.
     */
    private boolean sendRemoteLogsFile(DTAApplicationFile fileGenerated) {
        if (fileGenerated == null) {
            return false;
        }

        boolean result = true;
        long newFileId = mFileDao.insertFile(fileGenerated);
        if (newFileId <= 0) {
            result = false;
        }
        return result;
    }

    @Override
    public boolean deleteFileGenerated() {
        // Uses the path set by the last generateFile call; before any generation the field is
        // still null.
        return FileUtils.deleteDirectory(mRemoteLogsTempFolder);
    }
}
