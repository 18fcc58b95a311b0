/*
 * Static helpers for the local file system: deleting files and whole trees, listing and finding
 * direct children of a directory, copying and reading files, writing text, and naming new JPEG
 * files. Most failures are logged and reported through return values (false, null or an empty
 * result) instead of being thrown, so callers must check them. The close helpers accept null and
 * swallow close errors, which lets the read, copy and write methods close their streams in finally
 * blocks whatever happened.
 */
package eu.lanmetix.dta.utils;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Provides functionality for creation of, reading from and writing to the File instances
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    private static final String GOOGLE_PHOTOS_BASE_URI = "content://com.google.android.apps.photos.contentprovider";

    /**
     * A null path gives false; otherwise the result of File.delete, which is also false for a
     * missing file or a non-empty directory.
     */
    public static boolean deleteFile(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            return file.delete();
        }
        return false;
    }

    /**
     * Returns the absolute paths of the direct children, in no guaranteed order; a null path, a
     * missing path or a regular file all give an empty list, because listFiles returns null for
     * the last two.
     */
    public static List<String> listDirectory(String path) {
        List<String> arrayList = new ArrayList<>();
        if (path == null) {
            return arrayList;
        }
        File directory = new File(path);
        File[] list = directory.listFiles();
        if (list == null) {
            return arrayList;
        }
        for (File file : list) {
            arrayList.add(file.getAbsolutePath());
        }
        return arrayList;
    }

    /**
     * Returns null rather than an empty array when the directory has no entries, and also when the
     * path is missing or is not a directory; the second log message covers both of those cases.
     */
    public static File[] getFilesFromDirectory(final String path) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files.length <= 0) {
                Log.w(TAG, path+" folder is empty.");
                return null;
            }
            return files;
        } else {
            Log.w(TAG, path+" folder is not a directory.");
            return null;
        }
    }

    public static boolean deleteDirectory(String dirPath) {
        return deleteFilesInFolder(dirPath, true);
    }

    public static boolean deleteDirectoryContents(String path) {
        return deleteFilesInFolder(path, false);
    }

    /**
     * Works depth-first: each subdirectory is emptied and removed through deleteDirectory before
     * the loop moves on, and the first regular file that cannot be deleted stops the walk with
     * false, leaving later entries in place. A missing path counts as success, as does a path for
     * which listFiles gives null, such as a regular file, in which case nothing is deleted.
     */
    private static boolean deleteFilesInFolder(String dirPath, boolean deleteFolder) {
        if (dirPath == null) {
            return false;
        }
        File file = new File(dirPath);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files == null) {
                return true;
            }
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f.getAbsolutePath());
                } else {
                    if (!f.delete()) {
                        Log.e(TAG, f.getAbsolutePath()+"has not been deleted.");
                        return false;
                    }
                }
            }
            // With deleteFolder false the emptied directory itself is kept, which is what
            // deleteDirectoryContents relies on.
            return deleteFolder ? file.delete() : true;
        }
        return true;
    }

    /**
     * Creates a new directory and creates a new file in that directory.
     */
    public static boolean createFileInDirectory(String folder, String filename) {
        try {
            File folderFile = new File(folder);
            // mkdirs returns false when the folder already exists, so isDirectory lets an existing
            // folder through; createNewFile then gives false if the file is already there.
            if (folderFile.mkdirs() || folderFile.isDirectory()) {
                return new File(folderFile, filename).createNewFile();
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /**
     * Matches the exact, case-sensitive name among direct children only, with no recursion; null
     * when the directory cannot be listed or nothing matches.
     */
    public static File findFile(String fileName, String directory) {
        File dir = new File(directory);
        File[] fileList = dir.listFiles();
        if (fileList == null) {
            return null;
        }
        for (File file : fileList) {
            if (file.getName().equals(fileName)) {
                return file;
            }
        }
        return null;
    }

    public static boolean existDirectory(String name, String path) {
        File dir = findFile(name, path);
        return dir != null && dir.isDirectory();
    }

    /**
     * Checks for path/folder/name in two lookups; name may itself be a directory, since only its
     * presence is tested.
     */
    public static boolean existFileInFolder(String name, String folder, String path) {
        File dir = findFile(folder, path);
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        File file = findFile(name, dir.getAbsolutePath());
        return file != null;
    }

    /**
     * Overwrites destFile if it exists and copies in 1024-byte chunks until read returns -1. On an
     * I/O error it returns false, and a partly written destination may remain.
     */
    public static boolean copyFile(File sourceFile, File destFile) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(destFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, "Copying from " + sourceFile.getName() + " to " + destFile.getName(), e);
            return false;
        } finally {
            closeInputStream(inputStream);
            closeOutputStream(outputStream);
        }
        return true;
    }

    /**
     * Based on the provided File instance, open a stream and reads it line by line to return a String with the corresponding contents.
     *
     * @param file
     *              file instance, expected to have its contents as plain text.
     * @return
     *              String with the contents of the file.
     */
    public static String readFileContentString(final File file) {
        // Each line gets a newline appended, so any line ending becomes "\n" and non-empty content
        // always ends with one; bytes are decoded with the platform default charset. On an I/O
        // error the text read so far is returned, which is the empty string if opening failed.
        String content = "";
        FileInputStream fstream = null;
        BufferedReader br = null;
        try {
            fstream = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(fstream));
            String line = br.readLine();
            while (line != null) {
                content += line;
                content += "\n";
                line = br.readLine();
            }
        } catch (IOException e) {
            Log.e(TAG, "Reading content of the " + file.getName() + " file", e);
        } finally {
            closerReader(br);
            closeInputStream(fstream);
        }
        return content;
    }

    public static byte[] readFileContentBytes(final File file) {
        // Stays null unless the whole file is read, so callers get null on any I/O error; the full
        // content is held in memory.
        byte[] result = null;

        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        try {
            fis = new FileInputStream(file);
            baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int readNum; (readNum = fis.read(buf)) != -1; ) {
                baos.write(buf, 0, readNum);
            }
            result = baos.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeInputStream(fis);
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "There was a problem closing the ByteArrayOutputStream: ", e);
            }
        }

        return result;
    }

    /**
     * FileWriter replaces any existing file and uses the platform default charset; returns null on
     * a write error, and the writer is flushed and closed in either case.
     */
    public static File writeFileContent(String filePath, String fileName, String content) {
        File file = new File(filePath, fileName);
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(content);
        } catch (IOException e) {
            Log.e(TAG, "There was a problem writing the report in a file", e);
            return null;
        } finally {
            flushAndCloseFileWriter(writer);
        }
        return file;
    }

    private static void flushAndCloseFileWriter(FileWriter writer) {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                Log.w(TAG, "There was a problem flushing the FileWriter: ", e);
            }
            try {
                writer.close();
            } catch (IOException e) {
                Log.w(TAG, "There was a problem closing the FileWriter: ", e);
            }
        }
    }

    public static void closeInputStream(FileInputStream inputStream) {
        if (inputStream != null) {

            try {
                inputStream.close();
            } catch (IOException e) {
                Log.w(TAG, "There was a problem closing the FileInputStream: ", e);
            }
        }
    }

    private static void closeOutputStream(FileOutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.w(TAG, "There was a problem closing the FileOutputStream: ", e);
            }
        }
    }

    public static void closerReader(BufferedReader br) {
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
                Log.w(TAG, "There was a problem closing the BufferedReader: ", e);
            }
        }
    }

    public static void closeWriter(BufferedWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.w(TAG, "There was a problem closing the BufferedWriter: ", e);
            }
        }
    }

    /**
     * Takes ownership of in: it is closed in the finally block whether the copy succeeds or fails,
     * so callers must not reuse it. An existing file is overwritten.
     */
    public static boolean copyTo(InputStream in, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Method for checking if a Uri points for files from Google photos.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        // A plain prefix test on the URI text; null gives false.
        return (uri != null) && uri.toString().startsWith(GOOGLE_PHOTOS_BASE_URI);
    }

    /**
     * The timestamp uses the default locale and time zone with second precision; createTempFile
     * adds its own generated part between the prefix and ".jpg", so two calls in the same second
     * still get different files.
     */
    public static File createImageFile(File mediaStorage) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                mediaStorage      /* directory */
        );
        return image;
    }

}
