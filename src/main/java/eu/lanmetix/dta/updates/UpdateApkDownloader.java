/*
 * Queues an update APK download with the system DownloadManager, optionally deleting an old local
 * copy first, and stores the returned download id in GenericPreference.
 */
package eu.lanmetix.dta.updates;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.broadcastreceivers.ApkDownloadedReceiver;
import eu.lanmetix.dta.preference.GenericPreference;

import java.io.File;

public class UpdateApkDownloader {

    private static final String TAG = "UpdateApkDownloader";
    private static final Uri APK_BASE_URL = Uri.parse("https://appstore.example/ota/app/");

    private final DownloadManager mDownloadManager;
    private final Context mContext;

    public UpdateApkDownloader(Context context) {
        // Only the application context is kept, so an Activity passed in is not retained.
        mContext = context.getApplicationContext();
        mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void download(String remotePath, File localPath, boolean cleanExistingFile) {
        if (cleanExistingFile && localPath.exists()) {
            // A failed delete is only logged; the download is still queued.
            if (!localPath.delete()) {
                Log.w(TAG, "Could not delete " + localPath.getAbsolutePath());
            }
        }

        ApkDownloadedReceiver.setEnabled(mContext, true);
        // remotePath is appended as an already encoded path, so slashes in it add extra segments
        // after APK_BASE_URL.
        final DownloadManager.Request request = new DownloadManager.Request(Uri.withAppendedPath(APK_BASE_URL,
                remotePath));
        request.setTitle(mContext.getString(R.string.downloading_applinc_upgrade));
        request.setDestinationUri(Uri.fromFile(localPath));
        long id = mDownloadManager.enqueue(request);
        GenericPreference.setOngoingDownloadId(id);
    }
}
