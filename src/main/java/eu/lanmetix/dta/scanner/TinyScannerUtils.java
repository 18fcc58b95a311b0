package eu.lanmetix.dta.scanner;

import android.os.Environment;

import java.io.File;
import java.util.List;

public class TinyScannerUtils extends ScannerUtils {

    private static final String ROOT_DOCUMENT_FOLDER = File.separator + "MyTinyScan" + File.separator + "Documents";

    /**
     * Get all files from TinyScanner folder and its subfolders and return them as a List
     *
     * @return List of all Files from Tiny Scanner
     */
    public static List<File> getFiles() {
        File imgDir = new File(Environment.getExternalStorageDirectory() + ROOT_DOCUMENT_FOLDER);
        // Unlike the other scanners, this walks every subfolder below <root>/MyTinyScan/Documents.
        return getFilesForAllSubdirectories(imgDir);
    }
}
