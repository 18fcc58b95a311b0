package eu.lanmetix.dta.scanner;

import android.os.Environment;

import java.io.File;
import java.util.List;

public class PhotoScanUtils extends ScannerUtils {

    private static final String DOC_FOLDER = File.separator + "DCIM" + File.separator + "PhotoScan";

    /**
     * Get all files from PhotoScan folder and return them as a List of files
     *
     * @return list of files if any of Files object if all documents were found
     */
    public static List<File> getFiles() {
        // The path is resolved against the external storage root, giving <root>/DCIM/PhotoScan.
        File imgDir = new File(Environment.getExternalStorageDirectory() + DOC_FOLDER);
        return getAllDocumentFilesForDirectory(imgDir);
    }
}
