/*
 * Reacts to this app's own package being replaced: it clears both stored map connection security
 * items, then touches the application singleton so startup runs after the update.
 */
package eu.lanmetix.dta.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.preference.GenericPreference;

public class UpgradeReceiver extends BroadcastReceiver
{
	private static final String TAG = "UpgradeReceiver";

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		Log.d(TAG, "Package replaced");
		// The log line above runs for any broadcast, but only ACTION_MY_PACKAGE_REPLACED clears
		// the items and starts the application.
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))
		{
			Log.d(TAG, "Application upgraded, starting up services and modules (if device activated)");

			Log.d(TAG, "Removing MapConnectionSecurity Credentials");
			GenericPreference.setMapConnectionSecurityItemOne("");
			GenericPreference.setMapConnectionSecurityItemTwo("");
						
			// start up the application so its services and modules run
			DTAApplication.getInstance();
		}
	}

}
