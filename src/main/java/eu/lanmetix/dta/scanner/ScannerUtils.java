package eu.lanmetix.dta.scanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the documents a scanner app has saved: PDFs and JPEG or PNG images. The lists come newest
 * first, the order in which DocumentAdapter groups them under today, yesterday and older.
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
        return sortNewestFirst(files);
    }

    /**
     * Documents in the directory and in every folder below it.
     *
     * @return a modifiable list, empty when the directory is missing or unreadable
     */
    public static List<File> getFilesForAllSubdirectories(File directory) {
        List<File> files = new ArrayList<>();
        addDocumentFiles(directory, true, files);
        return sortNewestFirst(files);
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

    private static List<File> sortNewestFirst(List<File> files) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file, File otherFile) {
                return Long.valueOf(otherFile.lastModified()).compareTo(file.lastModified());
            }
        });
        return files;
    }
}
