package eu.lanmetix.dta.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.InstallScannerAppActivity;

/**
 * Scanner entry of the settings while some, but not all, scanner apps are installed: the list of
 * the installed ones, plus a button that offers the others for installation.
 */
public class SelectAndInstallScannerPreference extends ListPreference {

    public SelectAndInstallScannerPreference(Context context) {
        super(context);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // The neutral button closes the list without changing the selected scanner.
        builder.setNeutralButton(R.string.install_scanner_title_others, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getContext().startActivity(new Intent(getContext(), InstallScannerAppActivity.class));
            }
        });
    }
}
