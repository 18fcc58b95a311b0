package eu.lanmetix.dta.views;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.InstallScannerAppActivity;

/**
 * Scanner entry of the settings while no scanner app is installed. A tap opens the screen that
 * offers the supported scanner apps for installation.
 */
public class InstallScannerPreference extends Preference {

    public InstallScannerPreference(Context context) {
        super(context);
        setSummary(R.string.no_scanner_info);
        // Preference.performClick starts this intent, since SettingsFragment's tree click handler
        // returns false.
        setIntent(new Intent(context, InstallScannerAppActivity.class));
    }
}
