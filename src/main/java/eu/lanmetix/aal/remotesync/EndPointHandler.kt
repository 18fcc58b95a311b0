/*
 * Implements IRemoteSyncHandler by sending files to a server with FileSystemController's multipart
 * POST, while folder operations stay on the local disk through FileUtils. uploadFile and
 * uploadContents each start a coroutine and return at once. uploadContents first writes its text
 * to a temporary file in the cache directory and deletes it when that coroutine ends. Both paths
 * meet in upload, which checks the destination and the file, calls the server on the IO dispatcher
 * and reports the outcome as an OperationResult through the listener.
 */
package eu.lanmetix.aal.remotesync

import android.content.Context
import android.util.Log
import eu.lanmetix.aal.Environments
import eu.lanmetix.aal.networking.FileSystemController
import eu.lanmetix.aal.networking.model.FileSystemResponse
import eu.lanmetix.aal.utils.FileUtils
import eu.lanmetix.aal.utils.StringUtils
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Supported protocols:
 * - SFTP
 */

class EndPointHandler(mContext: Context) : IRemoteSyncHandler {

    // --------------------------------------------------------------------------------------------
    // -------------------------------------  Properties  ----------------------------------------
    // --------------------------------------------------------------------------------------------

    private val mContext: Context = mContext

    // --------------------------------------------------------------------------------------------
    // ----------------------------------  IRemoteSyncHandler interface  ------------------------------
    // --------------------------------------------------------------------------------------------

    override fun createFolder(folderPath: String): Boolean {
        // Works on local paths only: the result is whatever FileUtils reports, and no request
        // reaches the server.
        return FileUtils.createFolder(folderPath)
    }

    override fun deleteFolder(folderPath: String): Boolean {
        return FileUtils.deleteFolder(folderPath)
    }

  // --------------------------------------------------------------------------------------------
    // ----------------------------------  IRemoteSyncHandler interface  ------------------------------
    // --------------------------------------------------------------------------------------------


    override fun uploadFile(file: File,
                            destinationPath: String,
                            progressListener: IRemoteSyncHandler.FileSyncProgressListener) {
        Log.d(TAG, "Uploading " + file.absolutePath + " to " + destinationPath)
        try {

            // launch returns at once, so this method returns before the upload runs, and the
            // outcome arrives only through progressListener.onFinished; GlobalScope binds the work
            // to no lifecycle, so it keeps running after the caller is gone.
            GlobalScope.launch {
                upload(file, destinationPath, progressListener)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            progressListener.onFinished(IRemoteSyncHandler.OperationResult.FILE_ERROR)
        }
    }

    override fun uploadContents(contents: String,
                                destinationPath: String,
                                progressListener: IRemoteSyncHandler.FileSyncProgressListener) {

        val tmpFile: File
        try {
            // A null suffix makes createTempFile use .tmp, so the name is metadatafile, a unique
            // number, then .tmp, inside the app cache directory.
            tmpFile = File.createTempFile("metadatafile", null, mContext.cacheDir)

            val outStream: OutputStream = FileOutputStream(tmpFile)
            // toByteArray with no argument encodes the text as UTF-8.
            outStream.write(contents.toByteArray())
            outStream.close()
        } catch (e: Exception) {
            Log.e(TAG, "Cannot save metadata local file, aborting upload")
            e.printStackTrace()
            progressListener.onFinished(IRemoteSyncHandler.OperationResult.FILE_ERROR)
            return
        }
        Log.d(TAG, "Uploading " + contents + " to " + destinationPath)
        try {
            GlobalScope.launch {
                try {
                    upload(tmpFile, destinationPath, progressListener)
                } finally {
                    // finally runs whether upload returns or throws, so the temporary copy is
                    // removed whatever the outcome.
                    tmpFile.delete()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            progressListener.onFinished(IRemoteSyncHandler.OperationResult.FILE_ERROR)
        }
    }

    private suspend fun upload(file: File,
                               destinationPath: String,
                               progressListener: IRemoteSyncHandler.FileSyncProgressListener) {
        // The checks and the network call run on the IO dispatcher; each branch below ends with a
        // single onFinished call, so the listener hears the outcome once per upload.
        withContext(Dispatchers.IO) {
            // This check runs inside the coroutine, so it is reported through the listener rather
            // than to the caller of uploadFile or uploadContents.
            if (StringUtils.isEmpty(destinationPath)) {
                Log.e(TAG, "destinationPath can't be null or empty")
                progressListener.onFinished(IRemoteSyncHandler.OperationResult.FILE_ERROR)
                return@withContext
            }

            // The file is checked here, when the coroutine actually runs, because it may have
            // vanished since uploadFile was called; a missing or unreadable file gives
            // FILE_DELETED_ERROR.
            if (!file.exists() || !file.canRead()) {
                Log.e(TAG, "File has been deleted or cannot be read, so it cannot be uploaded to FileSystem server.")
                progressListener.onFinished(IRemoteSyncHandler.OperationResult.FILE_DELETED_ERROR)
                return@withContext
            } else {
                Log.d(TAG, "File  " + file.absolutePath + " exists, continuing upload")
            }

            // Each upload builds its own controller; these controllers share RetrofitService's
            // lazily built Retrofit instance, so only the API proxy is created anew.
            val fileSystemController = FileSystemController()

            val response: FileSystemResponse

            try {
                Log.d(TAG, "Build type release")
                // destinationPath becomes the file_name part, and the environment part is always
                // prod here.
                response = fileSystemController.uploadFile(destinationPath, "prod", file)

            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "Local error opening the connection to the FileSystem server:  " + e.message)
                // Any exception from the request is reported as AUTH_ERROR, including a failed
                // connection or a non-2xx status that Retrofit raises as an exception.
                progressListener.onFinished(IRemoteSyncHandler.OperationResult.AUTH_ERROR)
                return@withContext
            }

            Log.d(TAG, "Response is: " + response + " ")

            // Only the error field decides the outcome: a reply without an error counts as success
            // even when status or data are missing.
            if (response.error != null) {
                Log.e(TAG, "Local error: " + response.error)
                progressListener.onFinished(IRemoteSyncHandler.OperationResult.UNKNOWN_ERROR)
                return@withContext
            }

            Log.d(TAG, "File uploaded successfully")
            progressListener.onFinished(IRemoteSyncHandler.OperationResult.NO_ERROR)
        }
    }

    override fun getAuthDataReport(): String {
        var report = "Endpoint server: "
        var repMsg = "SFTP report: "
        // The result reads SFTP report: Endpoint server: followed by Environments.SFTP_ENDPOINT,
        // because report gets the endpoint before it is appended to repMsg.
        report += Environments.SFTP_ENDPOINT
        repMsg += report
        return repMsg
    }

    // --------------------------------------------------------------------------------------------
    // -------------------------------------  Constants  ----------------------------------------
    // --------------------------------------------------------------------------------------------

    companion object {
        private const val TAG = "EndpointHandler"
    }
}
