package eu.lanmetix.dta.broadcastreceivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.preference.GenericPreference;

/**
 * Listens for DownloadManager completions and, when the finished download is the one recorded in
 * preferences, hands the downloaded APK to the system package installer.
 */
public class ApkDownloadedReceiver extends BroadcastReceiver
{

	private static final String	TAG	= "ApkDownloadedReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
		{
			// get the refid from the download manager extra
			long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			// Every completed download broadcasts here. Only the id saved in preferences is acted
			// on, and a broadcast without the extra gives 0.
			long ongoingId = GenericPreference.getOngoingDownloadId();

			// check that we were responsible for this download
			if (completedId == ongoingId)
			{
				// we stop showing the update available dialog
				GenericPreference.setShowUpdateAvailableDialog(false);
				
				// clear the ongoing downlaod id preference
				GenericPreference.setOngoingDownloadId(-1);

				// The dialog flag and the stored id are reset before the status check, so success
				// and failure both end this download. A repeated broadcast for the same id is then
				// ignored.
				DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				boolean successful = isDownloadSucessful(downloadManager, ongoingId);

				// we make sure that the download was succesful
				if (successful)
				{

					// deactivate the receiver
					setEnabled(context, false);

					// The receiver is disabled just above, so later completions are not delivered
					// until setEnabled(context, true) runs again.
					Uri dataUri = downloadManager.getUriForDownloadedFile(completedId);
					Log.d(TAG, "APK downloaded successfully in " + dataUri.toString());

					Log.d(TAG, "Requesting user to install AppLinc update...");

					installUpdateNonRoot(context.getApplicationContext(), dataUri);

				}
				else
				{
					Toast.makeText(context, R.string.error_downloading_update, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Checks if the Download was successful by looking it up in the download
	 * manager and checking its status
	 * 
	 * @param downloadManager
	 * @param itemDownloadId
	 *            the id of the download
	 * 
	 * @return true if the download finished successfully
	 */
	private boolean isDownloadSucessful(final DownloadManager downloadManager, final long itemDownloadId)
	{
		boolean downloaded = false;

		DownloadManager.Query downloadQuery = new DownloadManager.Query();
		downloadQuery.setFilterById(itemDownloadId);
		Cursor downloads = downloadManager.query(downloadQuery);
		// An id the download manager no longer knows gives an empty cursor and so counts as not
		// successful.
		if (downloads.moveToFirst())
		{
			int columnIndex = downloads.getColumnIndex(DownloadManager.COLUMN_STATUS);
			int status = downloads.getInt(columnIndex);
			downloaded = (status == DownloadManager.STATUS_SUCCESSFUL);
		}
		downloads.close();
		return downloaded;
	}

	/**
	 * Switches the manifest-declared receiver on or off at runtime. The setting persists across
	 * restarts, and DONT_KILL_APP keeps the running process alive while it changes.
	 */
	public static void setEnabled(Context context, boolean enabled)
	{
		String enabledOrDisabled = enabled ? "Enabling" : "Disabling";
		Log.d(TAG, enabledOrDisabled + " ApkDownloadedReceiver...");
		PackageManager packageManager = context.getPackageManager();
		ComponentName componentName = new ComponentName(context, ApkDownloadedReceiver.class);
		packageManager.setComponentEnabledSetting(componentName, 
				(enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED), 
				PackageManager.DONT_KILL_APP);
	}
	
	
	/**
	 * Opens the installer for the APK at the download manager's content uri, which it may read.
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
	 * context, not from an activity.
	 */
	private void installUpdateNonRoot(Context context, Uri uri)
	{
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.getApplicationContext().startActivity(installIntent);
	}

}
