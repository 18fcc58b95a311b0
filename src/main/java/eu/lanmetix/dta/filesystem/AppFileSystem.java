package eu.lanmetix.dta.filesystem;

import android.os.Environment;
import android.util.Log;

import eu.lanmetix.dta.DTAApplication;

import java.io.File;

/**
 * Folders and files of the application on the device.
 */
public class AppFileSystem {

    private static final String TAG = "AppFileSystem";

    private static final String UPDATE_APK_NAME = "update.apk";

    /**
     * Folder under the application's internal files directory, e.g. "Attachments" or
     * "RemoteLogsTemp/Logcat", created with its parents when missing.
     *
     * @return the absolute path of the folder, or null when it cannot be created
     */
    public static String getInternalDirectory(String subdirectory) {
        File directory = new File(DTAApplication.getInstance().getFilesDir(), subdirectory);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.e(TAG, "Cannot create directory " + directory.getAbsolutePath());
            return null;
        }
        return directory.getAbsolutePath();
    }

    /**
     * Path of the downloaded update apk. DownloadManager writes only to external storage, so it
     * lies in the application's external downloads folder, which needs no storage permission.
     */
    public static String getUpdateApkPath() {
        File directory = DTAApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(directory, UPDATE_APK_NAME).getAbsolutePath();
    }
}
