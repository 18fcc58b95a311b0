/*
 * Queues file uploads and their JSON metadata uploads to a remote endpoint, one at a time, and
 * keeps the queue in a database so it survives restarts. putFileWithMetadata turns a readable
 * local file into two queued operations: the file itself, then a JSON description naming the
 * file's remote path. executeOperation always runs the head of sPendingOperations, and only
 * removeCurrentOperation pops the head and starts the next one, so uploads stay in order. Waits
 * for a connection and retries of failed uploads are posted to the main looper, and uploads run on
 * a one-thread executor. At construction, a background task re-queues operations saved in the
 * database and deletes unreferenced attachment files.
 */
package eu.lanmetix.dta.modules.filesync;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import eu.lanmetix.aal.remotesync.EndPointHandler;
import eu.lanmetix.aal.remotesync.IRemoteSyncHandler;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.database.FileSyncOperationDataLayer;
import eu.lanmetix.dta.datatypes.ActivationKeyData;
import eu.lanmetix.dta.datatypes.operation.IFileSyncOperation;
import eu.lanmetix.dta.datatypes.operation.RemotePutFileOperation;
import eu.lanmetix.dta.datatypes.operation.RemotePutMetadataOperation;
import eu.lanmetix.dta.filesystem.AppFileSystem;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.utils.NetState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileSyncModule {

    private static final String TAG = "FileSyncModule";
    /**
     * The retry delays are derived from this value; getRetryInterval returns them in milliseconds
     * for Handler.postDelayed.
     */
    private static final int ONE_SECOND_IN_MILLIS = 1000;
    private static final int RETRY_THREE_SECONDS_IN_MILLIS = 3 * ONE_SECOND_IN_MILLIS;
    private static final int RETRY_THIRTY_SECONDS_IN_MILLIS = 30 * ONE_SECOND_IN_MILLIS;
    private static final int RETRY_FIVE_MINUTES_IN_MILLIS = 5 * 60 * ONE_SECOND_IN_MILLIS;
    /**
     * Size of each retry tier: with a limit of 10, attempts 0 to 9 wait 3 seconds, attempts 10 to
     * 19 wait 30 seconds, and later attempts wait 5 minutes.
     */
    private static final int RETRY_LIMIT = 10;

    /**
     * Remote folder for file contents; the metadata "Path" value repeats this name as the "data/"
     * prefix.
     */
    private static final String REMOTE_DATA_FOLDER = "data";
    private static final String REMOTE_METADATA_FOLDER = "json";
    private static final String REMOTE_METADATA_EXTENSION = ".json";

    /**
     * Keys of the metadata map serialised to JSON; callers supply Name, ScanTime and the workflow
     * GUIDs, and putFileWithMetadata fills Path, Size and MSISDN itself.
     */
    public static final String METADATA_KEY_NAME = "Name";
    private static final String METADATA_KEY_MSISDN = "MSISDN";
    private static final String METADATA_KEY_PATH = "Path";
    private static final String METADATA_KEY_SIZE = "Size";
    public static final String METADATA_KEY_SCAN_TIME = "ScanTime";
    public static final String METADATA_KEY_WORKFLOWGUID = "WorkflowGUID";
    public static final String METADATA_KEY_WORKFLOWREPLYGUID = "WorkflowReplyGUID";

    /**
     * 300 * 1024 = 307200 bytes; larger files are still queued, and only a warning is logged.
     */
    private static final long FILE_SIZE_WARNING = 300 * 1024;// 300 K

    /**
     * FIFO queue whose head is the operation currently executing or waiting to retry; every access
     * goes through mInternalAccessLock.
     */
    private static List<IFileSyncOperation> sPendingOperations;
    /**
     * Java monitors are reentrant, so methods that already hold this lock can call
     * executeOperation or putOperation, which lock it again.
     */
    private final Object mInternalAccessLock = new Object();
    /**
     * Created lazily by checkExecutor, so it must be called before any execute call.
     */
    private ThreadPoolExecutor mExecutor;

    private final IRemoteSyncHandler mRemoteSyncHandler;
    private final Handler mHandler;

    /**
     * Counts consecutive waits for a connection and selects the retry tier; it is reset as soon as
     * a connection is seen.
     */
    private int mRetryCounterNoConnection = 0;
    /**
     * Counts consecutive retryable upload failures for the current head; it is reset when an
     * operation succeeds or is dropped.
     */
    private int mRetryCounterError = 0;

    public FileSyncModule() {
        // Replaces the shared static queue, so anything queued by an earlier instance is no longer
        // tracked here.
        sPendingOperations = new ArrayList<IFileSyncOperation>();
        // Bound to the main looper, so database tasks and delayed retries are posted from, and run
        // on, the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        mRemoteSyncHandler = new EndPointHandler(DTAApplication.getInstance());
        // Runs before the initialization task, which can call putOperation and execute the first
        // restored operation.
        checkExecutor();
        // Start module initialization. Restore DB operations.
        new FileSyncModuleInitializationTask().execute();
    }

    /**
     * Returns false when the file is missing, unreadable or cannot be hashed, and in that case
     * nothing is queued. The metadata map is modified in place. With delete set, the local file is
     * removed after its upload finishes or is abandoned.
     */
    public boolean putFileWithMetadata(String file, HashMap<String, Object> metadata, boolean delete) {
        File localFile = new File(file);
        if (localFile.exists() && localFile.canRead()) {
            if (localFile.length() > FILE_SIZE_WARNING) {
                Log.w(TAG, "Adding file " + file + " with big size (" + localFile.length() + ") for uploading");
            }
            // The MD5 hex digest names both remote files, so identical content from the same phone
            // maps to the same remote names.
            String md5 = getMd5FromFile(localFile);
            if (md5 == null) {
                return false;
            }
            ActivationKeyData data = GenericPreference.getActivationData();
            String phone = data != null ? data.getPhone() : null;
            // For phone p and digest m, the metadata is uploaded as "p_m.json".
            String remoteMetadataFileName = phone + "_" + md5 + REMOTE_METADATA_EXTENSION;
            String extension = "";
            // For "photo.jpg" the extension is ".jpg" and the data file becomes "p_m.jpg"; with no
            // dot after index 0, the name has no extension.
            if (file.lastIndexOf(".") > 0) {
                extension = file.substring(file.lastIndexOf("."));
            }
            String remoteDataFileName = phone + "_" + md5 + extension;
            metadata.put(METADATA_KEY_PATH, "data/" + remoteDataFileName);
            metadata.put(METADATA_KEY_SIZE, localFile.length());
            if (data != null) {
                metadata.put(METADATA_KEY_MSISDN, data.getPhone());
            } else {
                Log.e(TAG, "Activation key data is null? Should not happen..");
            }
            Gson gson = new Gson();
            String json = gson.toJson(metadata);
            Log.d(TAG, "JSON generated: " + json);

            // The file operation is queued before its metadata operation, so the JSON describing a
            // file is uploaded only after the queue has handled that file.
            putOperation(new RemotePutFileOperation(localFile, REMOTE_DATA_FOLDER, remoteDataFileName, delete), false);
            putOperation(new RemotePutMetadataOperation(json, localFile.getAbsolutePath(), REMOTE_METADATA_FOLDER,
                    remoteMetadataFileName), false);

            return true;
        }
        return false;
    }

    /**
     * Pops the head of the queue, deletes its database row, and chains the next operation. It must
     * only be called when the head has finished or been abandoned.
     */
    private void removeCurrentOperation() {
        synchronized (mInternalAccessLock) {
            final IFileSyncOperation operation = sPendingOperations.remove(0);
            // The database delete is posted to the main looper so that the AsyncTask is started
            // from the main thread.
            mHandler.post(new Runnable() {
                public void run() {
                    // Delete operation from DB
                    new DeleteOperationFromDbTask(operation.getId()).execute();
                }
            });
            // Start executing the next one if there is
            executeOperation();
        }
    }

    /**
     * Drops queued metadata operations whose local path equals the given path, together with their
     * database rows. Operations of other types are left in place, so the file operation at the
     * head is not touched here.
     */
    private void removeOperationsDependOn(String localFileName) {
        synchronized (mInternalAccessLock) {
            for (ListIterator<IFileSyncOperation> iterator = sPendingOperations.listIterator(); iterator.hasNext(); ) {
                final IFileSyncOperation operation = iterator.next();
                if (operation instanceof RemotePutMetadataOperation) {
                    if (localFileName != null && localFileName.equals(operation.getLocalFilePath())) {
                        Log.d(TAG, "Removing operation " + operation + " depending on failed file operation for "
                                + localFileName);
                        iterator.remove();
                        mHandler.post(new Runnable() {
                            public void run() {
                                // Delete operation from DB
                                new DeleteOperationFromDbTask(operation.getId()).execute();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Starts the head operation if a connection exists; otherwise schedules itself again. An empty
     * queue ends the chain, and the next putOperation restarts it.
     */
    private void executeOperation() {
        synchronized (mInternalAccessLock) {
            if (sPendingOperations.isEmpty()) {
                // Nothing to do
                return;
            }

            IFileSyncOperation operation = sPendingOperations.get(0);
            // Without any connection, nothing is removed and the head is retried later; for
            // example, the 11th consecutive wait (counter 10) uses the 30-second tier.
            if (NetState.hasAnyTypeOfConnection()) {
                mRetryCounterNoConnection = 0; // As we have connection now.
                Log.d(TAG, "Executing " + operation);
                // Operations of any other type are neither run nor removed, so the queue would
                // stay at that head.
                if (operation instanceof RemotePutFileOperation) {
                    executePutFileOperation(operation);
                } else if (operation instanceof RemotePutMetadataOperation) {
                    executePutMetaDataOperation(operation);
                }
            } else {
                long interval = getRetryInterval(mRetryCounterNoConnection++);
                Log.d(TAG, "Operation needs connection, so waiting " + (interval / 1000) + " secs.");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeOperation();
                    }
                }, interval);
            }
        }
    }

    /**
     * Uploads the file to "/data/<remote name>" on the executor thread. Success, or an error that
     * should not be retried, pops the head. A retryable error leaves the head in place and re-runs
     * executeOperation after the backoff delay.
     */
    private void executePutFileOperation(IFileSyncOperation operation) {
        final RemotePutFileOperation putOperation = (RemotePutFileOperation) operation;

        mExecutor.execute(new Runnable() {
            public void run() {
                mRemoteSyncHandler.uploadFile(putOperation.getLocalFile(),
                        "/" + putOperation.getRemoteFolder() + "/" + putOperation.getRemoteFileName(),
                        new IRemoteSyncHandler.FileSyncProgressListener() {

                            @Override
                            public void onProgress(long progress, long total) {
                            }

                            @Override
                            public void onFinished(IRemoteSyncHandler.OperationResult result) {
                                if (result == IRemoteSyncHandler.OperationResult.NO_ERROR) {
                                    Log.i(TAG, "Operation " + operation.getClass() + " for file " + putOperation.getRemoteFileName()
                                            + " finished successfully");
                                    removeCurrentOperation();
                                    deleteLocalFileIfNeeded();
                                    mRetryCounterError = 0; // Reset
                                } else {
                                    Log.i(TAG, "Operation " + operation.getClass() + " for file " + putOperation.getRemoteFileName()
                                            + " finished with error: " + result);
                                    // Retryable errors keep the operation at the head, so later
                                    // operations wait behind it while the delay grows through the
                                    // three tiers.
                                    if (result.shouldRetry()) {
                                        Log.d(TAG, "Scheduling retry of operation");
                                        long interval = getRetryInterval(mRetryCounterError++);
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                executeOperation();
                                            }
                                        }, interval);
                                    } else {
                                        Log.w(TAG, "Not retrying operation");
                                        String localFileName = putOperation.getLocalFile().getAbsolutePath();
                                        // Dependent metadata is removed before the head is popped,
                                        // because removeCurrentOperation immediately starts the
                                        // next operation, which would otherwise be the metadata
                                        // for the abandoned file.
                                        removeOperationsDependOn(localFileName);
                                        removeCurrentOperation();
                                        // On an abandoned upload the local file is still deleted
                                        // when requested, so a file marked for deletion does not
                                        // outlive its operation.
                                        deleteLocalFileIfNeeded();
                                        mRetryCounterError = 0; // Reset
                                    }
                                }
                            }
                        });
            }

            // Deletes the local file only when the operation was queued with delete set; the
            // result of File.delete is ignored.
            private void deleteLocalFileIfNeeded() {
                if (putOperation.getShouldDelete()) {
                    String localFileName = putOperation.getLocalFile().getAbsolutePath();
                    Log.d(TAG, "Deleting " + localFileName);
                    new File(localFileName).delete();
                }
            }

        });

    }

    /**
     * Uploads the JSON string to "/json/<remote name>" and uses the same success, retry and
     * abandon handling as file uploads. No files depend on metadata, so nothing else is removed
     * and no local file is deleted.
     */
    private void executePutMetaDataOperation(IFileSyncOperation operation) {
        final RemotePutMetadataOperation putOperation = (RemotePutMetadataOperation) operation;

        mExecutor.execute(new Runnable() {
            public void run() {
                mRemoteSyncHandler.uploadContents(putOperation.getMetadata(),
                        "/" + putOperation.getRemoteFolder() + "/" + putOperation.getRemoteFileName(),
                        new IRemoteSyncHandler.FileSyncProgressListener() {
                            @Override
                            public void onProgress(long progress, long total) {
                                Log.d(TAG, "Progress uploading contents: " + progress + " of " + total);
                            }

                            @Override
                            public void onFinished(IRemoteSyncHandler.OperationResult result) {
                                if (result == IRemoteSyncHandler.OperationResult.NO_ERROR) {
                                    Log.i(TAG, "Operation " + operation.getClass() + " finished successfully");
                                    removeCurrentOperation();
                                    mRetryCounterError = 0; // Reset
                                } else {
                                    Log.i(TAG, "Operation " + operation.getClass() + " finished with error: " + result);
                                    if (result.shouldRetry()) {
                                        Log.d(TAG, "Scheduling retry of operation");
                                        long interval = getRetryInterval(mRetryCounterError++);
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                executeOperation();
                                            }
                                        }, interval);
                                    } else {
                                        Log.w(TAG, "Not retrying operation");
                                        removeCurrentOperation();
                                        mRetryCounterError = 0; // Reset
                                    }
                                }

                            }
                        });
            }
        });
    }

    /**
     * Appends an operation to the queue and, if the queue was empty, starts executing it. New
     * operations are also stored in the database, while restored ones (fromDB true) are not, which
     * avoids duplicate rows.
     */
    private void putOperation(final IFileSyncOperation operation, boolean fromDB) {
        synchronized (mInternalAccessLock) {
            if (!fromDB) {
                // The insert runs asynchronously, so the operation can start executing before
                // StoreOperationInDbTask has assigned its row id.
                mHandler.post(new Runnable() {
                    public void run() {
                        // Insert operation in the DB
                        new StoreOperationInDbTask(operation).execute();
                    }
                });
            }
            checkExecutor();

            int position = sPendingOperations.size();
            sPendingOperations.add(position, operation);

            Log.v(TAG, "Operation added, operations Pending: " + sPendingOperations.size());

            // A size of 1 means nothing was running; otherwise the running operation reaches this
            // one through removeCurrentOperation.
            if (sPendingOperations.size() == 1) {
                // The operation just added is the first in the list so in that case
                // starts the execution, otherwise the current operation shall apply the queued
                // one.
                executeOperation();
            }
        }
    }

    /**
     * Creates a single-thread executor whose only thread stops after 5 seconds idle and is
     * recreated when new work arrives, so uploads never run in parallel.
     */
    private void checkExecutor() {
        if (mExecutor == null) {
            mExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    return new Thread(r, "FileSync module timer thread");
                }
            });
            mExecutor.setKeepAliveTime(5, TimeUnit.SECONDS);
            mExecutor.allowCoreThreadTimeOut(true);
        }
    }

    /**
     * Streams the file through MD5 in 8 KB chunks and returns 32 lowercase hex characters, or null
     * if any step fails.
     */
    private String getMd5FromFile(File file) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            Log.e(TAG, "Exception while getting digest", e1);
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(file);

        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            // read returns -1 at end of stream; with a non-empty buffer it never returns 0 before
            // that.
            while ((read = is.read(buffer)) > 0) {
                md5.update(buffer, 0, read);
            }
            byte[] md5sum = md5.digest();
            // Signum 1 makes the digest non-negative. toString(16) drops leading zeros, so a
            // digest starting with a zero byte gives 30 characters, and the "%32s" format plus
            // replace pads them back to 32.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = String.format("%32s", bigInt.toString(16));
            output = output.replace(' ', '0');
            return output;
        } catch (IOException e) {
            Log.e(TAG, "Unable to process file for MD5", e);
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }

    /**
     * Compares abstract paths with File.equals, so the same file reached through a differently
     * written path does not match. Only the list passed in is checked, not the live queue.
     */
    private boolean isAttachmentLinkedToPendingOperation(File attachment, List<IFileSyncOperation> operationsFromDB) {
        synchronized (mInternalAccessLock) {
            for (IFileSyncOperation operation : operationsFromDB) {
                // Check if the attachment is needed for pending operations to not to delete it accidentally!
                File pendingOperationAttachment = new File(operation.getLocalFilePath());
                if (attachment.equals(pendingOperationAttachment)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Inserts one operation in the database, then copies the new row id onto the matching queued
     * operation, which is found with equals, so that a later delete can target that row.
     */
    private class StoreOperationInDbTask extends AsyncTask<Void, Void, Void> {
        private final IFileSyncOperation mOperation;

        public StoreOperationInDbTask(IFileSyncOperation operation) {
            mOperation = operation;
        }

        @Override
        protected Void doInBackground(Void... args) {
            long rowId = FileSyncOperationDataLayer.getInstance().insertOperation(mOperation);
            // Check if current operation exists in list of pending operations to update it with
            // assigned row id from the database.
            synchronized (mInternalAccessLock) {
                // If the operation already left the queue, no id is set here, and the warning
                // below is logged.
                for (IFileSyncOperation pendingOperation : sPendingOperations) {
                    if (pendingOperation.equals(mOperation)) {
                        pendingOperation.setId(rowId);
                        Log.v(TAG, "Insert operation updated with id " + rowId);
                        return null;
                    }
                }
            }
            // Current operation doesn't exist in the list of pending operations so that's
            // strange but not catastrophic, let client method finish as expected.
            Log.w(TAG, "Couldn't update inserted operation with id " + rowId);
            return null;
        }
    }

    /**
     * Deletes a row by id in the background; the outcome is only logged.
     */
    private static class DeleteOperationFromDbTask extends AsyncTask<Void, Void, Void> {
        private final long mId;

        public DeleteOperationFromDbTask(long id) {
            mId = id;
        }

        @Override
        protected Void doInBackground(Void... args) {
            boolean success = FileSyncOperationDataLayer.getInstance().deleteOperation(mId);
            if (success) {
                Log.v(TAG, "Operation with id " + mId + " deleted");
            } else {
                Log.w(TAG, "Could not delete operation with id " + mId);
            }
            return null;
        }
    }

    /**
     * Restores saved operations into the queue in database order, then deletes every entry of the
     * Attachments folder that no restored operation refers to.
     */
    private class FileSyncModuleInitializationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            // Name thread for debug purposes
            Thread.currentThread().setName("FileSyncModuleInitializationTask");
            Log.i(TAG, "Starting module initialization task");
            List<IFileSyncOperation> operationsFromDB = FileSyncOperationDataLayer.getInstance().findAll();
            Log.i(TAG, "There were " + operationsFromDB.size() + " pending operations in the database that will be run right now");
            // Holding the lock while adding all restored operations keeps other threads from
            // interleaving their additions with the restored sequence.
            synchronized (mInternalAccessLock) {

                for (IFileSyncOperation operation : operationsFromDB) {
                    Log.d(TAG, "Adding operation: " + operation);
                    // As the initialization operations are from DB, in order to not to insert duplicated
                    // rows into DB, at the end method will be called with 'fromDB' param = true
                    putOperation(operation, true);
                }
            }
            // Delete every file in the Attachments folder that is not linked to any pending operation.
            String attachmentsFolderPath = AppFileSystem.getInternalDirectory("Attachments");
            if (attachmentsFolderPath != null) {
                File attachmentsFolder = new File(attachmentsFolderPath);
                File[] attachments = attachmentsFolder.listFiles();
                // listFiles returns null when the folder is missing or cannot be listed, and then
                // the cleanup is skipped.
                if (attachments != null) {
                    for (File attachment : attachments) {
                        // Checked against the list read from the database, so files queued after
                        // that read are not protected by this check.
                        if (!isAttachmentLinkedToPendingOperation(attachment, operationsFromDB)) {
                            if (attachment.delete()) {
                                Log.d(TAG, attachment.getName() + " deleted since not linked to any delivery operation");
                            } else {
                                Log.e(TAG, attachment.getName() + " could not be deleted for some obscure reason");
                            }
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Stores the token in GenericPreference and reads it from there; the Context argument is
     * ignored.
     */
    private final IRemoteSyncHandler.ITokenStorage mTokenStorage = new IRemoteSyncHandler.ITokenStorage() {

        @Override
        public String getToken(Context context) {
            return GenericPreference.getDropboxToken();
        }

        @Override
        public void setToken(Context context, String token) {
            GenericPreference.setDropboxToken(token);
        }
    };

    /**
     * Maps a zero-based attempt count to a delay: for example, 0 gives 3000 ms, 15 gives 30000 ms
     * and 25 gives 300000 ms.
     */
    private long getRetryInterval(int tries) {
        if (tries < RETRY_LIMIT) {
            return RETRY_THREE_SECONDS_IN_MILLIS;
        } else if (tries < RETRY_LIMIT * 2) {
            return RETRY_THIRTY_SECONDS_IN_MILLIS;
        } else {
            return RETRY_FIVE_MINUTES_IN_MILLIS;
        }
    }

}
