package eu.lanmetix.dta.scanner;

import android.os.Environment;

import java.io.File;
import java.util.List;

public class OfficeLensUtils extends ScannerUtils {

    private static final String JPG_FOLDER = File.separator + "Documents" + File.separator + "Office Lens";

    /**
     * Get all files from Office lens jpg folder and return them as a List
     *
     * @return List of all Files from Office lens
     */
    public static List<File> getFiles() {
        // The path is resolved against the external storage root, giving <root>/Documents/Office
        // Lens.
        File imgDir = new File(Environment.getExternalStorageDirectory() + JPG_FOLDER);
        return getAllDocumentFilesForDirectory(imgDir);
    }
}
