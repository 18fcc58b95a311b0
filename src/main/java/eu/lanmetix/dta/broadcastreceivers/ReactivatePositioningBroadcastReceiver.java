/*
 * Handles the notification action that turns positioning back on: it saves the choice in
 * preferences, restarts location updates on the application's positioning module, and opens the
 * external location alert dialog when that module reports a location service error. Every intent
 * this receiver gets, whatever its action, ends with a local broadcast asking the toolbars to
 * redraw.
 */
package eu.lanmetix.dta.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.modules.positioning.PositioningModule;
import eu.lanmetix.dta.preference.GenericPreference;

public class ReactivatePositioningBroadcastReceiver extends BroadcastReceiver
{

	public static final String TAG = "ReactivatePositioningBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("eu.lanmetix.dta.intent.action.POSITIONING_REACTIVATED"))
		{
			Log.v(TAG, "Positioning reactivated through notification");
			
			// get back the positioning module from the application
			PositioningModule psModule = DTAApplication.getInstance().getPositioningModule();
			// Without a positioning module, the preference is left unchanged and nothing is
			// started.
			if(null!=psModule)
			{
				// activate it in the user preferences
				GenericPreference.setPositioningEnabled(true);
				psModule.startLocationUpdates(true);
				
				// The error is read after the start call, so it covers that attempt.
				if(null!=psModule.getLocationServiceError())
				{
					DTAApplication.getInstance().launchExternalLocationAlertDialog();
				}
			}
		}
		
		// in any case 
		LocalBroadcastManager.getInstance(DTAApplication.getInstance()).sendBroadcast(new Intent("eu.lanmetix.dta.intent.action.ACTION_REDRAW_TOOLBARS"));
	

	}

}
