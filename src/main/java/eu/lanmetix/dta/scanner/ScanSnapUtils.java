package eu.lanmetix.dta.scanner;

import android.os.Environment;

import java.io.File;
import java.util.List;

public class ScanSnapUtils extends ScannerUtils {

    private final static String PDF_FOLDER = File.separator + "ScanSnap";

    /**
     * Get all files from ScanSnap pdf folder and return them as a List of Files.
     *
     * @return list of files if any of Files object if all documents were found
     */
    public static List<File> getFiles() {
        // The path is resolved against the external storage root, giving <root>/ScanSnap.
        File pdfFile = new File(Environment.getExternalStorageDirectory() + PDF_FOLDER);
        return getAllDocumentFilesForDirectory(pdfFile);
    }
}
