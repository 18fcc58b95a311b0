/*
 * Shrinks a picture file on a background thread until a saved copy is at most 250 KB, then reports
 * it to a callback on the main thread. doInBackground decodes the file and, by the path's ending,
 * takes a PNG path or a JPEG path of up to three stages. Every save goes through saveImage or
 * saveImageWithCompression, which write a new file, measure it and keep it in mCompressedFile only
 * when it passes. Images are shrunk by decoding the original again with a larger sample size.
 * Failures sent through cancelTask hand back the original file; otherwise onPostExecute reports
 * the kept file, or FAILED_WRITE when none was kept.
 */
package eu.lanmetix.aal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressorTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "ImageCompressorTask";

    /**
     * Supplies the content resolver that decodeUri opens the image through.
     */
    private final Context mContext;
    private final File mOriginalFile;
    private final String mDestDir;
    private final OnBitmapCompressed mCallback;
    /**
     * Passed unchanged to FileUtils.createPrivatePictureFile for every output file.
     */
    private final int mFileIndexSuffix;
    private final boolean mNeedsToBeDeletedWhenCompressed;

    /**
     * Holds the most recent kept output; a later kept save replaces it, and null at the end means
     * FAILED_WRITE.
     */
    private File mCompressedFile;
    /**
     * Shared by both save methods: each save opens a fresh stream here and closeStreamsIfPresent
     * closes it in the finally block.
     */
    private FileOutputStream mFileOutputStream;
    private Uri mOrignalFileUri = null;

    private final int MIN_REQUIRED_RESOLUTION = 600;
    /**
     * Limit in kilobytes, since sizes are file length divided by 1024; integer division lets a
     * 256921-byte file count as 250 and pass.
     */
    private final long REQUIRED_MAX_WEIGHT_FILE = 250;
    /**
     * Lightning compression gives up once quality is at or below 70 and the file is still too
     * large.
     */
    private final int MAX_LIGHTNING_COMPRESSION = 70;
    /**
     * The first attempt lowers quality only while it is above 50; after that it shrinks the image
     * instead.
     */
    private final int MAX_FIRST_ATTEMPT_COMPRESSION = 50;
    /**
     * JPEG saves at quality 5 or less are kept whatever their size, so the second attempt keeps
     * its last file even when it is still over the limit.
     */
    private final int MAX_SECOND_ATTEMPT_COMPRESSION = 5;
    /**
     * PNG is lossless, so Android ignores this quality value when saving PNG.
     */
    private final int COMPRESSION_LEVEL_START = 100;

    public ImageCompressorTask(Context context, File file, String destDir, boolean deleteWhenCompressed, OnBitmapCompressed callback, int fileIndexSuffix) {
        mContext = context;
        mOriginalFile = file;
        mDestDir = destDir;
        mCallback = callback;
        mFileIndexSuffix = fileIndexSuffix;
        mNeedsToBeDeletedWhenCompressed = deleteWhenCompressed;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mOrignalFileUri = Uri.fromFile(mOriginalFile);
        Log.d(TAG, "Path: " + mOrignalFileUri);
        int scale = 1;
        final Bitmap originalBitmap = decodeUri(mOrignalFileUri, scale);
        if (originalBitmap != null) {
            // The choice rests only on a case-sensitive path ending, so any name not ending in
            // "jpeg" or "jpg" takes the PNG path.
            if (!mOrignalFileUri.toString().endsWith("jpeg") && !mOrignalFileUri.toString().endsWith("jpg")) {
                compressPNG(originalBitmap, scale);
            } else {
                // 60 and 15 are the first attempt's starting quality and step, used if lightning
                // compression fails.
                compressJPG(originalBitmap, 60, 15, scale);
            }
        } else if (!isCancelled()) {
            cancelTask(OnBitmapCompressed.Result.FAILED_READ);
        }

        //We don't care about the original file, delete it!
        if (mCompressedFile != null && mOriginalFile != mCompressedFile && mNeedsToBeDeletedWhenCompressed) {
            // The test compares references, so it only rules out both variables holding the same
            // File object.
            mOriginalFile.delete();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d(TAG, "Finished. Original file: " + mOrignalFileUri + ". Created file: " + (mCompressedFile == null ? "null" : mCompressedFile.getName()));
        // No file kept means that a write failed.
        mCallback.onBitmapCompressed(mCompressedFile, mCompressedFile == null
                ? OnBitmapCompressed.Result.FAILED_WRITE : OnBitmapCompressed.Result.OK);
    }

    /**
     * Writes the bitmap as PNG to a new file and returns its size in KB, or -1 when writing
     * throws; a file over the limit is deleted at once.
     */
    private long saveImage(Bitmap bitmap) {
        File pictureFile;
        String format = "png";
        pictureFile = FileUtils.createPrivatePictureFile(mDestDir, format, mFileIndexSuffix);
        long fileSize = -1;

        try {
            mFileOutputStream = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, COMPRESSION_LEVEL_START, mFileOutputStream);
            mFileOutputStream.flush();
            fileSize = pictureFile.length() / 1024;
            if (fileSize > REQUIRED_MAX_WEIGHT_FILE) {
                pictureFile.delete();
            } else {
                mCompressedFile = pictureFile;
            }
        } catch (IOException e) {
            Log.d(TAG, "saveImage: Error while saving an image with format PNG", e );
            fileSize = -1;
        } finally {
            closeStreamsIfPresent();
        }
        return fileSize;
    }

    /**
     * Same as saveImage but JPEG at the given quality; a file saved at quality 0 that weighs 300
     * KB is kept yet returned as 300, so callers still treat it as too large.
     */
    private long saveImageWithCompression(Bitmap bitmap, int compressionLevel) {
        File pictureFile;
        String format = "jpg";
        pictureFile = FileUtils.createPrivatePictureFile(mDestDir, format, mFileIndexSuffix);
        long fileSize = -1;

        try {
            mFileOutputStream = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressionLevel, mFileOutputStream);
            mFileOutputStream.flush();
            mFileOutputStream.close();
            fileSize = pictureFile.length() / 1024;

            if (fileSize > REQUIRED_MAX_WEIGHT_FILE && (compressionLevel > MAX_SECOND_ATTEMPT_COMPRESSION)) {
                pictureFile.delete();
            } else {
                mCompressedFile = pictureFile;
            }
        } catch (IOException e) {
            fileSize = -1;
            Log.d(TAG, "saveImageWithCompression: Error while saving an image with format JPG", e);
        } finally {
            closeStreamsIfPresent();
        }
        return fileSize;
    }

    /**
     * inSampleSize divides each side, so scale 2 turns 4000x3000 into 2000x1500; null comes back
     * from a missing file, after cancelling, or from data the decoder cannot read.
     */
    private Bitmap decodeUri(Uri selectedImage, int scale) {
        try {

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = scale;
            return BitmapFactory.decodeStream(mContext
                    .getContentResolver().openInputStream(selectedImage), null, o);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Error while decoding Uri, could not find the file", e);
            cancelTask(OnBitmapCompressed.Result.FAILED_READ);
            return null;
        }
    }

    private void compressPNG(Bitmap bitmap, int scale) {
        // A result of -1 is not over the limit, so a failed first save returns here without
        // reporting anything.
        long fileSize = saveImage(bitmap);

        if (fileSize > REQUIRED_MAX_WEIGHT_FILE) {
            bitmap = decodeUri(mOrignalFileUri, scale * 2);
            fileSize = saveImage(bitmap);
        } else {
            return;
        }
        // Each pass decodes at the current scale, saves, then doubles the scale, so the sample
        // size keeps growing until a file fits or a save fails.
        while (fileSize > REQUIRED_MAX_WEIGHT_FILE && fileSize > 0) {
            Log.d(TAG, "scale= " + scale + ", fileSize= " + fileSize);
            bitmap = decodeUri(mOrignalFileUri, scale);
            fileSize = saveImage(bitmap);
            scale *= 2;
        }
        if (fileSize < 0) {
            fallBackSaveFile();
        }
    }

    private void compressJPG(Bitmap bitmap, int compressInit, int compressRate, int scale) {
        lightningCompressToJPG(bitmap, compressInit, compressRate, scale);
    }

    private void lightningCompressToJPG(Bitmap bitmap, int compressInit, int compressRate,
                                        int scale) {
        Log.i(TAG, "Trying lightning compression first");
        // Always starts from the half-size decode, whatever scale was passed in.
        Bitmap halfBitmap = decodeUri(mOrignalFileUri, 2);
        if (isResolutionBigEnough(halfBitmap)) {
            long fileSize = saveImageWithCompression(halfBitmap, COMPRESSION_LEVEL_START);
            Log.d(TAG, "Size is " + fileSize + "kb with compression level " + COMPRESSION_LEVEL_START);
            int compression = COMPRESSION_LEVEL_START;
            boolean isBitmapTooSmall = false;

            while (fileSize > REQUIRED_MAX_WEIGHT_FILE) {
                if (compression <= MAX_LIGHTNING_COMPRESSION) {
                    isBitmapTooSmall = true;
                    break;
                }
                // The step follows the excess: 420 KB at quality 100 is 170 over, so quality drops
                // by 10 to 90; at 300 KB it is 50 over and drops by 2.
                if (fileSize - REQUIRED_MAX_WEIGHT_FILE > 100) {
                    compression -= 10;
                } else if (fileSize - REQUIRED_MAX_WEIGHT_FILE > 50) {
                    compression -= 5;
                } else if (fileSize - REQUIRED_MAX_WEIGHT_FILE > 10) {
                    compression -= 2;
                } else {
                    compression -= 1;
                }
                fileSize = saveImageWithCompression(halfBitmap, compression);
                Log.d(TAG, "Size is " + fileSize + "kb with compression level " + compression);
            }

            // Reached when quality fell to 70 or below; the full-size bitmap then goes through the
            // slower stages.
            if (isBitmapTooSmall) {
                Log.d(TAG, "Could not compress file with lightning compression..");
                firstAttemptToCompressJPG(bitmap, compressInit, compressRate, scale);
            }
        } else {
            Log.d(TAG, "Image becomes too tiny with lightning compression..");
            firstAttemptToCompressJPG(bitmap, compressInit, compressRate, scale);
        }

    }

    /**
     * Starting at quality 60 with step 15, one pass takes quality to 45; from then on each pass
     * doubles the sample size.
     */
    private void firstAttemptToCompressJPG(Bitmap bitmap, int compressInit, int compressRate,
                                           int scale) {
        int compression = compressInit;

        // The condition itself saves, so every pass writes a file and a fitting one ends the loop
        // with that file kept.
        while (saveImageWithCompression(bitmap, compression) > REQUIRED_MAX_WEIGHT_FILE) {
            Log.d(TAG, "firstAttemptToCompressJPG while loop.");
            if (compression > MAX_FIRST_ATTEMPT_COMPRESSION) {
                compression -= compressRate;
                Log.d(TAG, "First attempt: Compression rate: " + compression);
            } else {
                scale = scale * 2;
                // For a 4000x3000 image, scales 2 and 4 give 2000x1500 and 1000x750; scale 8 gives
                // 500x375, which fails the 600-pixel check.
                Bitmap scaledBitmap = decodeUri(mOrignalFileUri, scale);

                if (isResolutionBigEnough(scaledBitmap)) {
                    Log.d(TAG, "Shrinking bitmap: Scaled bitmap with width: " + scaledBitmap.getWidth() + ", and height: " + scaledBitmap.getHeight() + " (Compression scale: " + scale + " )");
                    long fileSize = saveImageWithCompression(scaledBitmap, compression);
                    if (fileSize < REQUIRED_MAX_WEIGHT_FILE && fileSize > 0) {
                        bitmap = scaledBitmap;
                        // continue reruns the condition with the scaled bitmap at the same
                        // quality, which keeps that file and ends the loop.
                        continue;
                    }
                    if (fileSize < 0) {
                        fallBackSaveFile();
                    }
                } else {
                    // Halving undoes the last doubling, so this decodes at the smallest sample
                    // size tried before the image fell below 600 pixels.
                    Bitmap tinyBitmapAttempt = decodeUri(mOrignalFileUri, scale / 2);
                    secondAttemptToCompressJPG(tinyBitmapAttempt, compression, compressRate);
                    break;
                }
            }
        }
    }

    /**
     * Lowers quality by the step until the file fits; from 45 with step 15 it tries 30, 15 and 0,
     * and the save at 0 is kept regardless of size.
     */
    private void secondAttemptToCompressJPG(Bitmap bitmap, int compressInit, int compressRate) {
        long fileSize = saveImageWithCompression(bitmap, compressInit);
        int compression = compressInit;

        while (fileSize > REQUIRED_MAX_WEIGHT_FILE && fileSize > 0) {
            if (compression > MAX_SECOND_ATTEMPT_COMPRESSION) {
                compression -= compressRate;
                fileSize = saveImageWithCompression(bitmap, compression);
                Log.d(TAG, "Second attempt: Compression rate: " + compression);
            } else {
                if (fileSize < 0) {
                    fallBackSaveFile();
                } else {
                    Log.d(TAG, "Compression reached the max: " + MAX_SECOND_ATTEMPT_COMPRESSION);
                    break;
                }
            }
        }
    }

    private void closeStreamsIfPresent() {
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
                Log.w(TAG, "close() error=" + e.getMessage(), e);
            }
        }
    }

    private void fallBackSaveFile() {
        Log.d(TAG, "Impossible to write in the storage, cancelling the task");
        cancelTask(OnBitmapCompressed.Result.FAILED_WRITE);
    }

    private void cancelTask(final OnBitmapCompressed.Result result) {
        // After cancel(true), AsyncTask skips onPostExecute. That makes this callback, run on the
        // main thread as onPostExecute is, the only report, and it hands back the original file.
        cancel(true);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onBitmapCompressed(mOriginalFile, result);
            }
        });
        Log.d(TAG, "Task canceled, returning original file with path" + Uri.fromFile(mOriginalFile));
    }

    /**
     * Both sides must be at least 600 pixels, so 1200x500 fails.
     */
    private boolean isResolutionBigEnough(Bitmap bitmap) {
        Log.w(TAG, "Bitmap is " + bitmap.getWidth() + "x" + bitmap.getHeight());
        return (bitmap.getWidth() >= MIN_REQUIRED_RESOLUTION && bitmap.getHeight() >= MIN_REQUIRED_RESOLUTION);
    }

    /**
     * OK comes with the compressed file from onPostExecute; FAILED_READ and FAILED_WRITE come with
     * the original file from cancelTask, or with null when onPostExecute finds no kept file.
     */
    public interface OnBitmapCompressed {

        public static enum Result {
            OK, FAILED_READ, FAILED_WRITE
        }

        void onBitmapCompressed(File file, Result result);
    }
}
