package eu.lanmetix.aal.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    public static final String PICTURE_FORMAT_JPEG = "jpg";
    public static final String PICTURE_FORMAT_PNG = "png";
    public static final String PICTURE_FILE_NAME_DATE_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * Delete all folder files and folders recursively including the passed folder.
     *
     * @param path The path to be deleted
     * @return {@code true} if the folder was deleted or its contents can't be listed,
     * {@code false} otherwise.
     */
    public static boolean deleteDirectory(String path) {
        return deleteFilesInFolder(path, true);
    }

    /**
     * Delete all folder files and folders recursively excluding the passed folder.
     *
     * @param path The folder whose contents are to be deleted
     * @return {@code false} if the path is null, {@code true} otherwise.
     */
    public static boolean deleteDirectoryContents(String path) {
        return deleteFilesInFolder(path, false);
    }

    /**
     * A path that does not exist skips deletion and, when the folder itself should go, returns
     * false from delete. Child results are ignored, so a child that survives makes the final
     * delete return false.
     */
    private static boolean deleteFilesInFolder(String path, boolean deleteEmptyDirectory) {
        if (path == null) {
            return false;
        }

        File folder = new File(path);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files == null) {
                // The folder is left in place here even when deleteEmptyDirectory is set.
                return true; // not a directory or not readable
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i].getAbsolutePath());
                } else {
                    files[i].delete();
                }
            }
        }
        if (deleteEmptyDirectory) {
            return (folder.delete());
        } else {
            return true;
        }
    }

    /**
     * Names look like "IMG_<yyyyMMdd_HHmmss>_<index>.<format>". Two calls in the same second with
     * the same index give the same name. Returns null for an empty path.
     */
    public static File createPrivatePictureFile(String outputPath, String imageFormat, int imageIndex) {
        if (!StringUtils.isEmpty(outputPath)) {
            String timeStamp = getFormatTimeStamp();
            return new File(outputPath, "IMG_" + timeStamp + "_" + imageIndex + "." + imageFormat.toLowerCase(Locale.getDefault()));
        }
        return null;
    }

    /**
     * createTempFile adds digits between prefix and suffix and creates the file on disk.
     */
    public static File createPublicPictureFile(String picturePath, String imageFormat) throws IOException {
        File outputPathFolder = new File(picturePath);
        return File.createTempFile("DOCUMENT_" + getFormatTimeStamp(), "." + imageFormat,
            outputPathFolder);
    }

    /**
     * Builds a picture file reference in a specific path and with a specific format.
     *
     * @param folderPath The folder where the file will be saved.
     * @param prefix     Any prefix for the file name generated.
     * @param fileFormat The file format extension.
     * @return The resultant file.
     * @throws FileNotFoundException when the folder is not found.
     */
    public static File createPictureFileInSpecificPath(String folderPath, String prefix,
                                                       String fileFormat) throws FileNotFoundException {
        File parentFolder = new File(folderPath);
        if (!parentFolder.exists()) {
            throw new FileNotFoundException("Directory \"" + folderPath + "\" doesn't exist.");
        }

        // The prefix goes straight before "IMG_" with no separator. The file is only referenced,
        // not created.
        String filePath = folderPath + File.separator
            + prefix + "IMG_" + getFormatTimeStamp()
            + "." + fileFormat.toLowerCase(Locale.getDefault());
        return new File(filePath);
    }

    private static String getFormatTimeStamp() {
        SimpleDateFormat simpleDateFormat =
            new SimpleDateFormat(PICTURE_FILE_NAME_DATE_FORMAT, Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    public static boolean createFolder(String folder) {
        if (StringUtils.isEmpty(folder)) {
            throw new IllegalArgumentException("createFolder: folder can't be empty");
        }

        File folderToCreate = new File(folder);
        // An existing path counts as success whether or not it is a directory.
        return folderToCreate.exists() || folderToCreate.mkdirs();
    }

    public static boolean deleteFolder(String folder) {
        if (StringUtils.isEmpty(folder)) {
            throw new IllegalArgumentException("deleteFolder: folder can't be empty");
        }

        // A missing path is not a directory and throws.
        File fileOrDirectory = new File(folder);
        if (fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                // Each direct child is deleted recursively; a child that can't be deleted
                // stops with false.
                if (!deleteRecursive(new File(fileOrDirectory, child))) {
                    return false;
                }
            }
        } else {
            throw new IllegalArgumentException(fileOrDirectory + " must be a directory");
        }

        // Only reached once every direct child was deleted.
        return deleteRecursive(fileOrDirectory);
    }

    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        return fileOrDirectory.delete();
    }
}
