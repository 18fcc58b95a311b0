package eu.lanmetix.dta.scanner;

import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects images from CamScanner's hidden ".images" folder plus the PDFs at the top level of its
 * folder.
 */
public class CamScannerUtils extends ScannerUtils {

    private final static String IMAGE_FOLDER = File.separator + "CamScanner" + File.separator + ".images";
    private final static String PDF_FOLDER = File.separator + "CamScanner";

    /**
     * Get all files from CamScanner image and PDF folder and return them as a List
     *
     * @return List of all Files from CamScanner
     */
    public static List<File> getFiles() {
        File imgDir = new File(Environment.getExternalStorageDirectory() + IMAGE_FOLDER);
        List<File> files = getAllDocumentFilesForDirectory(imgDir);
        File pdfFile = new File(Environment.getExternalStorageDirectory() + PDF_FOLDER);
        // The PDFs are appended after the images, so this list must accept additions.
        files.addAll(getPdfFilesForCamScanner(pdfFile));
        return files;
    }

    /**
     * Get PDF files for directory CamScanner
     *
     * @param directory directory whose documents will be filtered
     * @return Returns list of File objects that are in directory and with pdf extension.
     */
    private static List<File> getPdfFilesForCamScanner(File directory) {
        List<File> files = new ArrayList<>();
        File[] filesArray = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Lower-casing the name lets ".PDF" match as well. Only direct children are
                // listed, not subfolders.
                return name.toLowerCase().endsWith(".pdf");
            }
        });
        // listFiles returns null when the folder is missing or unreadable, and an empty list is
        // returned then. The result is copied because Arrays.asList is fixed-size.
        return filesArray != null ? new ArrayList<>(Arrays.asList(filesArray)) : files;
    }
}
