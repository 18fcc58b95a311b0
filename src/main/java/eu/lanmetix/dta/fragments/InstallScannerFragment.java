/*
 * Shows the supported scanner apps that are not yet installed as tappable rows, each opening its
 * Play Store page through a market URI. onCreateView only inflates the layout and keeps the title
 * and list views; onResume, which runs after it, fills them from ScannerManager each time. The
 * views must therefore exist before the first resume. The title depends on whether any scanner app
 * is installed at all.
 */
package eu.lanmetix.dta.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.scanner.ScannerManager;

/**
 * Fills InstallScannerAppActivity: one row per supported scanner app that is not installed, whose
 * tap opens the app's page in the Play Store.
 */
public class InstallScannerFragment extends Fragment {

    private static final String TAG = "InstallScannerFragment";

    private TextView mTitle;
    private LinearLayout mScannerList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_install_scanner, container, false);
        mTitle = view.findViewById(R.id.install_scanner_title);
        mScannerList = view.findViewById(R.id.install_scanner_list);
        return view;
    }

    /**
     * Rebuilt on every resume, so a scanner installed from the Play Store is gone on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        ScannerManager scannerManager = DTAApplication.getInstance().getScannerManager();
        mTitle.setText(scannerManager.hasNoAppsInstalled() ? R.string.install_scanner_title : R.string.install_scanner_title_others);
        // Rows from the previous resume are cleared first, or each return to the screen would
        // append duplicates.
        mScannerList.removeAllViews();
        // The same dimension spaces the icon from the text and pads each row on all sides.
        int padding = (int) getResources().getDimension(R.dimen.item_workflow_margin_small);
        // Each pair holds a package name as first and its icon drawable resource as second.
        for (final Pair<String, Integer> scanner : scannerManager.getPackageAndDrawableForUninstalledAvailableScanners()) {
            TextView row = new TextView(getContext());
            row.setText(scannerManager.getScannerNameByPackage(scanner.first));
            // The icon sits at the start edge, so it follows the layout direction.
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(scanner.second, 0, 0, 0);
            row.setCompoundDrawablePadding(padding);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStorePage(scanner.first);
                }
            });
            mScannerList.addView(row);
        }
    }

    private void openStorePage(String packageName) {
        Log.v(TAG, "Opening store page of " + packageName);
        try {
            // Without a store app no activity takes the market URI; the exception is logged and
            // the tap does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity to open store page of " + packageName, e);
        }
    }
}
