/*
 * Packs a single file, or the top-level files of a folder, into a zip whose entries carry only
 * bare file names, and extracts a zip into an existing directory. zip chooses the folder or file
 * path by checking fileToZip. Each writer opens one ZipOutputStream at
 * targetDirectoryFullPath/zipFileName and copies data through a 2048-byte buffer. unzip walks the
 * entries of one shared ZipInputStream and hands each file entry to extractFile. IOExceptions are
 * logged and turned into a false result, and streams are closed in finally blocks through helpers
 * that log close errors.
 */
package eu.lanmetix.dta.logreports;

import android.util.Log;

import eu.lanmetix.dta.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipCompressor {

    private static final String TAG = "ZipCompressor";

    /**
     * Chunk size for every copy loop; it affects only how data is moved, not the archive contents.
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * Zip a file or a directory file.
     *
     * @param targetDirectoryFullPath directory where the zip is created
     * @param zipFileName             the name of the file that it ends with ".zip". E.g.: log.zip
     * @param fileToZip               file or directory to compress
     * @return true if the zip was created
     */
    public static boolean zip(String targetDirectoryFullPath, String zipFileName, File fileToZip) {
        boolean result;
        // A path that does not exist is not a directory, so it goes to zipFile, where opening it
        // fails and the result is false.
        if (fileToZip.isDirectory()) {
            result = zipDirectory(targetDirectoryFullPath, zipFileName, fileToZip);
        } else {
            result = zipFile(targetDirectoryFullPath, zipFileName, fileToZip);
        }
        return result;
    }

    private static boolean zipDirectory(String targetDirectoryFullPath, String zipFileName, File folderToZip) {
        boolean result = true;
        ZipOutputStream outputStream = null;
        FileInputStream inputStream = null;
        // listFiles gives null for an unreadable path and an empty array for an empty folder. Both
        // cases return false without creating the archive file.
        File[] folderFiles = folderToZip.listFiles();
        if (folderFiles != null && folderFiles.length > 0) {
            try {
                byte data[] = new byte[BUFFER_SIZE];
                File folderLogs = new File(targetDirectoryFullPath, zipFileName);
                outputStream = new ZipOutputStream(new FileOutputStream(folderLogs));

                // Expects a flat folder of plain files, each added under its bare name. A
                // subdirectory cannot be opened as a FileInputStream, so its presence ends the
                // loop with an IOException and a false result.
                for (File file : folderFiles) {
                    int count;
                    // Only one input stream is open at a time: it is reassigned for each file and
                    // closed once its entry is written.
                    inputStream = new FileInputStream(file);
                    outputStream.putNextEntry(new ZipEntry(file.getName()));
                    while ((count = inputStream.read(data)) > 0) {
                        outputStream.write(data, 0, count);
                    }
                    outputStream.closeEntry();
                    FileUtils.closeInputStream(inputStream);
                }

                outputStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "There was a problem compressing the file " + zipFileName, e);
                result = false;
            } finally {
                // Covers a stream left open when an entry fails midway. After a clean loop it
                // closes the last file's stream a second time, which FileInputStream permits.
                FileUtils.closeInputStream(inputStream);
                closeZipOutputStream(outputStream);
            }
        } else {
            Log.w(TAG, "Logcat folder is empty.");
            result = false;
        }

        return result;
    }

    private static boolean zipFile(String targetDirectoryFullPath, String zipFileName, File fileToZip) {
        boolean result = true;
        ZipOutputStream outputStream = null;
        FileInputStream inputStream = null;
        try {
            byte data[] = new byte[BUFFER_SIZE];
            int count;
            // An existing file with this name is overwritten.
            File folderLogs = new File(targetDirectoryFullPath, zipFileName);
            outputStream = new ZipOutputStream(new FileOutputStream(folderLogs));

            inputStream = new FileInputStream(fileToZip);
            // The entry takes only the source's name, so "/x/report.json" is stored as
            // "report.json".
            outputStream.putNextEntry(new ZipEntry(fileToZip.getName()));
            while ((count = inputStream.read(data)) > 0) {
                outputStream.write(data, 0, count);
            }
            outputStream.closeEntry();

            outputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "There was a problem compressing the file " + zipFileName, e);
            result = false;
        } finally {
            FileUtils.closeInputStream(inputStream);
            closeZipOutputStream(outputStream);
        }

        return result;
    }

    /**
     * Close errors are logged and swallowed, so they never change the result the caller has
     * already computed.
     */
    private static void closeZipOutputStream(ZipOutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "There was a problem closing the ZipOutputStream", e);
            }
        }
    }

    /**
     * Unzip a file in a target directory.
     *
     * @param zipFilePath         path of the zip file
     * @param targetDirectoryPath directory where the entries are extracted
     * @return false when there is a problem.
     */
    public static boolean unzip(String zipFilePath, String targetDirectoryPath) {
        boolean result = true;
        File destDir = new File(targetDirectoryPath);
        // The target must already exist as a directory; it is never created here.
        if (!destDir.isDirectory()) {
            Log.w(TAG, targetDirectoryPath + " is not a directory.");
            return false;
        }

        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            fileInputStream = new FileInputStream(zipFilePath);
            zipInputStream = new ZipInputStream(fileInputStream);
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            while (nextEntry != null) {
                // Entry names are joined without cleaning. With target "/d/out", an entry named
                // "../x.txt" canonicalizes to "/d/x.txt" and fails the "/d/out/" prefix test
                // below. The appended separator also rejects a sibling path such as
                // "/d/out2/x.txt".
                String filePath = targetDirectoryPath + File.separator + nextEntry.getName();
                // Skip entries that would be written outside the target directory.
                if (!new File(filePath).getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    Log.w(TAG, filePath + " is outside the target directory.");
                } else if (!nextEntry.isDirectory()) {
                    // extractFile logs its own failures, and a file that cannot be written makes
                    // the result false.
                    if (!extractFile(zipInputStream, filePath)) {
                        // One failed entry does not stop the loop: the remaining entries are still
                        // extracted, and false is returned at the end.
                        result = false;
                    }
                } else {
                    File dir = new File(filePath);
                    // mkdir creates a single level and a failure is only logged. A nested file is
                    // therefore extracted only when an existing folder or an earlier entry
                    // provides its parent; otherwise extractFile fails and the result becomes
                    // false.
                    boolean dirCreated = dir.mkdir();
                    if (!dirCreated) {
                        Log.w(TAG, filePath + " directory not created.");
                    }
                }
                // Close ZipEntry and take the next one
                zipInputStream.closeEntry();
                // getNextEntry returns null at the end of the archive, which ends the loop.
                nextEntry = zipInputStream.getNextEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "There was a problem un compressing the file " + zipFilePath, e);
            result = false;
        } finally {
            FileUtils.closeInputStream(fileInputStream);
            closeZipInputStream(zipInputStream);
        }

        return result;
    }

    private static void closeZipInputStream(ZipInputStream zipInputStream) {
        if (zipInputStream != null) {
            try {
                zipInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "There was a problem closing the ZipInputStream", e);
            }
        }
    }

    /**
     * Reads only the current entry, because ZipInputStream.read returns -1 at the end of that
     * entry, not at the end of the archive. The shared stream stays open so the caller can move on
     * to the next entry.
     */
    private static boolean extractFile(ZipInputStream zipInputStream, String filePath) {
        boolean result = true;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // An existing file at filePath is overwritten. A missing parent directory makes this
            // constructor throw, which becomes a false result.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(filePath));
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read;
            while ((read = zipInputStream.read(bytesIn)) != -1) {
                bufferedOutputStream.write(bytesIn, 0, read);
            }
            bufferedOutputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "There was a problem extracting the file " + filePath, e);
            result = false;
        } finally {
            // Only the output stream is closed here; closing the ZipInputStream would stop
            // extraction of the remaining entries.
            closeBufferedOutputStream(bufferedOutputStream);
        }
        return result;
    }

    private static void closeBufferedOutputStream(BufferedOutputStream bufferedOutputStream) {
        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "There was a problem closing the BufferedOutputStream", e);
            }
        }
    }
}
