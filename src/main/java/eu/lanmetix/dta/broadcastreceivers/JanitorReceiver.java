package eu.lanmetix.dta.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.lanmetix.dta.modules.janitor.JanitorModule;

/**
 * Target of the janitor alarm that DTAApplication sets every minute: runs the periodic
 * housekeeping of JanitorModule.
 */
public class JanitorReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		JanitorModule.doJanitorWork();
	}

}
