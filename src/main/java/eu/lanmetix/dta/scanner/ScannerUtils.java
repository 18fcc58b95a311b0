package eu.lanmetix.dta.scanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the documents a scanner app has saved: PDFs and JPEG or PNG images.
 */
public class ScannerUtils {

    private static final String[] DOCUMENT_EXTENSIONS = {".pdf", ".jpg", ".jpeg", ".png"};

    /**
     * Documents directly in the directory; its subfolders are not read.
     *
     * @return a modifiable list, empty when the directory is missing or unreadable
     */
    public static List<File> getAllDocumentFilesForDirectory(File directory) {
        List<File> files = new ArrayList<>();
        addDocumentFiles(directory, false, files);
        return files;
    }

    /**
     * Documents in the directory and in every folder below it.
     *
     * @return a modifiable list, empty when the directory is missing or unreadable
     */
    public static List<File> getFilesForAllSubdirectories(File directory) {
        List<File> files = new ArrayList<>();
        addDocumentFiles(directory, true, files);
        return files;
    }

    private static void addDocumentFiles(File directory, boolean recursive, List<File> files) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (recursive) {
                    addDocumentFiles(child, true, files);
                }
            } else if (isDocument(child)) {
                files.add(child);
            }
        }
    }

    private static boolean isDocument(File file) {
        String name = file.getName().toLowerCase();
        for (String extension : DOCUMENT_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
