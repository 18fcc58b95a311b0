/*
 * Uploads a local file, or a string first written to a cache file, to the SFTP server given by
 * Environments.SFTP_ENDPOINT, and reports each outcome through the listener's onFinished with an
 * OperationResult; createFolder and deleteFolder work on the local file system through FileUtils.
 * Both upload entry points go through upload, which checks the file, opens and authenticates an
 * SSH connection, opens an SFTP channel, puts the file and disconnects. A delayed
 * UploadTimeoutCallback posted on mHandler bounds the put, and the shared mIsUploadingFile flag
 * decides whether the timeout or the put's catch block reports a failed transfer.
 */
package eu.lanmetix.aal.remotesync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import eu.lanmetix.aal.Environments;
import eu.lanmetix.aal.datatypes.SFTPAuthData;
import eu.lanmetix.aal.utils.FileUtils;
import eu.lanmetix.aal.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;

import net.schmizz.sshj.xfer.FileSystemFile;

public class SFTPHandler implements IRemoteSyncHandler {

    private static final String TAG = "SFTPHandler";
    /**
     * connect checks the server's host key against this fingerprint; a mismatch makes connect
     * throw, which upload reports as AUTH_ERROR.
     */
    private static final String SFTP_RSA_FINGERPRINT =
        "c0:cd:98:5e:fd:92:f9:ab:91:ca:95:08:b0:76:df:40";

    private static final int UPLOAD_TIMEOUT_MINUTES = 7;
    /**
     * 7 * 60 * 1000 = 420000 ms, the delay before UploadTimeoutCallback aborts a put that is still
     * running.
     */
    private static final int UPLOAD_TIMEOUT_MS = UPLOAD_TIMEOUT_MINUTES * 60 * 1000;
    private static final SFTPAuthData.SFTPAuthServer SFTP_AUTH_SERVER = Environments.SFTP_ENDPOINT;

    private final Context mContext;
    /**
     * volatile because it is read and written both by upload and by the timeout running on
     * mHandler's thread.
     */
    private volatile boolean mIsUploadingFile = false;
    /**
     * Bound to the looper of the thread that constructs this object, so the timeout runs on that
     * thread.
     */
    private final Handler mHandler = new Handler();

    public SFTPHandler(Context context) {
        mContext = context;
    }

    @Override
    public boolean createFolder(String folder) {
        // Creates the folder locally; FileUtils returns true if it already exists or mkdirs
        // succeeds, and throws IllegalArgumentException for an empty name.
        return FileUtils.createFolder(folder);
    }

    @Override
    public boolean deleteFolder(String folder) {
        // Deletes the folder and its contents locally; FileUtils throws IllegalArgumentException
        // for an empty name or a non-directory, and returns false at the first child it cannot
        // delete.
        return FileUtils.deleteFolder(folder);
    }

    private void upload(File fileToCopy, String destinationPath,
                        FileSyncProgressListener progressListener) {
        // Thrown rather than reported, so both public callers turn it into FILE_ERROR.
        if (StringUtils.isEmpty(destinationPath)) {
            throw new IllegalArgumentException("destinationPath can't be null or empty");
        }

        if (!fileToCopy.exists() || ! fileToCopy.canRead()) {
            Log.e(TAG, "File has been deleted or cannot be read, so it cannot be uploaded to SFTP server.");
            progressListener.onFinished(OperationResult.FILE_DELETED_ERROR);
            return;
        }

        Log.d(TAG, "File '" + fileToCopy.getAbsolutePath() + "' exists, continuing upload");
        final SSHClient sshClient = new SSHClient();
        sshClient.addHostKeyVerifier(SFTP_RSA_FINGERPRINT);
        try {
            // Port 22 is fixed; any IOException from connecting or from password authentication is
            // reported as AUTH_ERROR after the client is closed.
            sshClient.connect(SFTP_AUTH_SERVER.getEndpoint(), 22);
            sshClient.authPassword(SFTP_AUTH_SERVER.getUser(), SFTP_AUTH_SERVER.getPass());
        } catch (IOException e) {
            tryCloseSSHConnection(sshClient);
            Log.e(TAG, "Local error opening the connection to the SFTP server. " +
                "The reason is: " + e.getMessage());
            progressListener.onFinished(OperationResult.AUTH_ERROR);
            return;
        }

        final SFTPClient sftpClient;
        try {
            sftpClient = sshClient.newSFTPClient();
        } catch (IOException e) {
            tryCloseSSHConnection(sshClient);
            Log.e(TAG, "Local error creating the SFTP client");
            progressListener.onFinished(OperationResult.UNKNOWN_ERROR);
            return;
        }
        // Keeps put from copying the local file's permissions and times onto the remote file.
        sftpClient.getFileTransfer().setPreserveAttributes(false);

        final UploadTimeoutCallback uploadTimeoutCallback
            = new UploadTimeoutCallback(sftpClient, sshClient, progressListener);
        try {
            Log.d(TAG, "Uploading file");
            // The flag is set before the timeout is scheduled, so a timeout that fires during put
            // finds it true and aborts.
            mIsUploadingFile = true;
            scheduleUploadTimeoutCallback(uploadTimeoutCallback);
            // No separator is added between the remote base path and destinationPath, so one of
            // them must supply it: a base of "/in/" and a destination of "a.txt" give "/in/a.txt".
            sftpClient.put(new FileSystemFile(fileToCopy.getAbsolutePath()),
                SFTP_AUTH_SERVER.getRemotePath() + destinationPath);
        } catch (IOException e) {
            // After a timeout the flag is already cleared, and the timeout has reported the failure.
            if (mIsUploadingFile) {
                mIsUploadingFile = false;
                removeUploadTimeoutCallback(uploadTimeoutCallback);
                abortUpload(sftpClient, sshClient, progressListener, e.getMessage());
            }
            return;
        }
        // Clearing the flag before removing the callback means a timeout that runs after this line
        // does nothing.
        mIsUploadingFile = false;
        removeUploadTimeoutCallback(uploadTimeoutCallback);

        try {
            // A failed disconnect after a completed put is still reported as FILE_ERROR.
            sshClient.disconnect();
        } catch (IOException e) {
            tryCloseSFTPConnection(sftpClient);
            tryCloseSSHConnection(sshClient);
            Log.e(TAG, "Local error putting file " + fileToCopy.getName() + " [" + e.toString() + "]");
            progressListener.onFinished(OperationResult.FILE_ERROR);
            return;
        }

        Log.d(TAG, "File uploaded successfully");
        progressListener.onFinished(OperationResult.NO_ERROR);
    }

    /**
     * Used by both the put failure path and the timeout: closes the SFTP channel, then the SSH
     * connection, then reports FILE_ERROR, skipping each step whose argument is null.
     */
    private void abortUpload(SFTPClient sftpClient, SSHClient sshClient,
                             FileSyncProgressListener progressListener, String abortReason) {
        Log.e(TAG, "Local error sending the file to the SFTP server: " + abortReason);
        if (sftpClient != null) {
            tryCloseSFTPConnection(sftpClient);
        }
        if (sshClient != null) {
            tryCloseSSHConnection(sshClient);
        }
        if (progressListener != null) {
            progressListener.onFinished(OperationResult.FILE_ERROR);
        }
    }

    private void scheduleUploadTimeoutCallback(UploadTimeoutCallback uploadTimeoutCallback) {
        Log.d(TAG, String.format("Scheduling the upload timeout for %d minutes from now",
            UPLOAD_TIMEOUT_MINUTES));
        mHandler.postDelayed(uploadTimeoutCallback, UPLOAD_TIMEOUT_MS);
    }

    private void removeUploadTimeoutCallback(UploadTimeoutCallback uploadTimeoutCallback) {
        Log.d(TAG, "Removing timeout callback from handler...");
        mHandler.removeCallbacks(uploadTimeoutCallback);
    }

    private void tryCloseSSHConnection(SSHClient sshClient) {
        try {
            sshClient.close();
        } catch (IOException e) {
            Log.e(TAG, "Local error closing the connection with the SSH Server");
        }
    }

    private void tryCloseSFTPConnection(SFTPClient sftpClient) {
        try {
            sftpClient.close();
        } catch (IOException e) {
            Log.e(TAG, "Local error closing the connection with the SFTP Server");
        }
    }

    @Override
    public void uploadFile(File fileToCopy, String destinationPath,
                           FileSyncProgressListener progressListener) {
        Log.d(TAG, "Uploading " + fileToCopy.getAbsolutePath() + " to " + destinationPath);
        try {
            // An empty destinationPath surfaces here as IllegalArgumentException and becomes
            // FILE_ERROR.
            upload(fileToCopy, destinationPath, progressListener);
        } catch (IllegalArgumentException ex) {
            progressListener.onFinished(OperationResult.FILE_ERROR);
        }
    }

    @Override
    public void uploadContents(String contents, String destinationPath,
                               IRemoteSyncHandler.FileSyncProgressListener listener) {
        // Save contents to temporary file in app internal storage and sync that way
        File cacheFile;
        OutputStream cacheOutputStream;
        try {
            // With a null suffix the temp file is named "metadatafile", a generated number and
            // ".tmp", inside the app's cache directory.
            cacheFile = File.createTempFile("metadatafile", null, mContext.getCacheDir());
            cacheOutputStream = new FileOutputStream(cacheFile);
            // getBytes encodes with the platform default charset.
            cacheOutputStream.write(contents.getBytes());
            cacheOutputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot save metadata local file, aborting upload");
            listener.onFinished(OperationResult.FILE_ERROR);
            return;
        }

        Log.d(TAG, "Uploading " + contents + " to " + destinationPath);
        try {
            upload(cacheFile, destinationPath, listener);
        } catch (IllegalArgumentException ex) {
            listener.onFinished(OperationResult.FILE_ERROR);
        }
    }

    @Override
    public String getAuthDataReport() {
        String serverReport = "FV server: " + SFTP_AUTH_SERVER.toString();
        String userReport = "SFTP user: " + SFTP_AUTH_SERVER.getUser();
        return "SFTP report: " + serverReport + ". " + userReport + ".";
    }

    /**
     * Posted once per upload; if it fires while the flag is still set, it clears the flag and
     * aborts with the reason "Timeout", closing the connections the put is using, so a put that
     * then throws finds the flag cleared and reports nothing more.
     */
    private class UploadTimeoutCallback implements Runnable {

        private final SFTPClient mSFTPClient;
        private final FileSyncProgressListener mProgressListener;
        private final SSHClient mSSHClient;

        UploadTimeoutCallback(SFTPClient sftpClient, SSHClient sshClient,
                              FileSyncProgressListener fileSyncProgressListener) {
            mSFTPClient = sftpClient;
            mSSHClient = sshClient;
            mProgressListener = fileSyncProgressListener;
        }

        @Override
        public void run() {
            if (mIsUploadingFile) {
                mIsUploadingFile = false;
                abortUpload(mSFTPClient, mSSHClient, mProgressListener, "Timeout");
            }
        }
    }
}
