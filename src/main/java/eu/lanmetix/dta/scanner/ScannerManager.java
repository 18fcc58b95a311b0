/*
 * Tracks which of a fixed set of scanner apps are installed and which one is selected. Three
 * parallel arrays hold package ids, display names and icons by index. mInstalledApps caches the
 * installed subset and is refreshed at construction and whenever a package-added or
 * package-removed broadcast names a supported package. Each refresh also reconciles the scanner
 * package saved in GenericPreference. That saved package decides which app to launch and which
 * helper class lists its document files.
 */
package eu.lanmetix.dta.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScannerManager {

    public static final String TAG = "ScannerManager";

    /**
     * Index order is shared with SUPPORTED_SCANNERS_NAMES and SUPPORTED_SCANNERS_DRAWABLE, and
     * getAllDocumentFiles maps indices 0 to 4 to fixed helper classes. Adding or reordering an
     * entry means updating all three arrays and that chain together.
     */
    private static final String[] SUPPORTED_SCANNERS = {"com.intsig.camscanner", "com.fujitsu.pfu.ScanSnapConnectApplication", "com.appxy.tinyscanner", "com.microsoft.office.officelens", "com.google.android.apps.photos.scanner"};
    private static final String[] SUPPORTED_SCANNERS_NAMES = {"CamScanner", "ScanSnap Connect", "Tiny Scanner", "Office Lens", "PhotoScan"};
    private static final int[] SUPPORTED_SCANNERS_DRAWABLE = {R.drawable.ic_camscanner, R.drawable.ic_scansnap, R.drawable.ic_tinyscanner,  R.drawable.ic_officelens, R.drawable.ic_photoscan};

    /**
     * Filled in SUPPORTED_SCANNERS order, so element 0 is the first installed package in array
     * order.
     */
    private final List<String> mInstalledApps = new ArrayList<>();

    public ScannerManager() {
        // The receiver is registered before the first refresh, and each new ScannerManager
        // registers its own receiver.
        registerPackageReceiver();
        refreshInstalledApps();
    }

    private void registerPackageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data Uri, so without this scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        DTAApplication.getInstance().registerReceiver(mPackageReceiver, intentFilter);
    }

    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Data looks like "package:a.b.c", so splitting on ':' gives "a.b.c" at index 1.
            // Splitting "android.intent.action.PACKAGE_ADDED" on '.' gives "PACKAGE_ADDED" at
            // index 3.
            Log.i(TAG, intent.getAction().split("\\.")[3] + ": " + intent.getData().toString().split("\\:")[1]);
            String packageName = intent.getData().toString().split("\\:")[1];
            // Changes to other packages are ignored; only a supported package triggers the refresh
            // and the scanner-update local broadcast.
            if (Arrays.asList(SUPPORTED_SCANNERS).contains(packageName)) {
                refreshInstalledApps();
                Intent update = new Intent("eu.lanmetix.dta.intent.action.ACTION_SCANNER_PACKAGE_UPDATE");
                LocalBroadcastManager.getInstance(DTAApplication.getInstance()).sendBroadcast(update);
            }
        }
    };

    private void refreshInstalledApps() {
        // Rebuilt from scratch so that an uninstalled scanner drops out.
        mInstalledApps.clear();
        for (String supportedScanner : SUPPORTED_SCANNERS) {
            if (Utils.isAppInstalled(supportedScanner)) {
                mInstalledApps.add(supportedScanner);
            }
        }
        // Runs after the rebuild so that hasAppsInstalled sees the fresh list.
        storeInstalledPackage();
    }

    public boolean hasNoAppsInstalled() {
        return mInstalledApps.isEmpty();
    }

    public boolean hasAppsInstalled() {
        return !mInstalledApps.isEmpty();
    }

    public boolean hasAllAppsInstalled() {
        // Comparing sizes is enough because each distinct array entry is added at most once per
        // refresh.
        return mInstalledApps.size() == SUPPORTED_SCANNERS.length;
    }

    private void storeInstalledPackage() {
        // A saved package that is no longer installed is cleared first, so the null check below
        // can replace it. Example: the saved package is uninstalled and two others remain, so the
        // preference is cleared and then set to the first of the two in array order.
        verifyIfCurrentAppIsInstalled();
        if (hasAppsInstalled()) {
            // An existing valid choice is kept even when other scanners are installed.
            if (GenericPreference.getScannerPackage() == null) {
                Log.d(TAG, "No previous scanners set, saving to preferences: " + mInstalledApps.get(0));
                GenericPreference.setScannerPackage(mInstalledApps.get(0));
            } else {
                Log.v(TAG, "Previous scanner was set, no change..");
            }
        }
    }

    public void openSelectedScannerApplication(Context activity) {
        if (hasAppsInstalled()) {
            String packageName = GenericPreference.getScannerPackage();
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                Log.v(TAG, "Opening " + packageName + " application ...");
                // NEW_TASK lets the launch work from a Context that is not an Activity.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(launchIntent);
            } else {
                Log.w(TAG, "Trying to open " + packageName + " application, but there is no launch intent for that package.");
            }
        } else {
            Log.w(TAG, "Trying to open scanner application, but there is no application installed.");
        }
    }

    private void verifyIfCurrentAppIsInstalled() {
        String packageName = GenericPreference.getScannerPackage();
        if (packageName != null && !Utils.isAppInstalled(packageName)) {
            Log.d(TAG, "Current scanner is not installed anymore, removing from preferences");
            GenericPreference.clearScannerPackage();
        }
    }

    public List<Pair<String, Integer>> getPackageAndDrawableForUninstalledAvailableScanners() {
        List<Pair<String, Integer>> scannersPairs = new ArrayList<>();
        for (int i = 0; i < SUPPORTED_SCANNERS.length; i++) {
            // Returns each supported package not in the cache, paired with its icon at the same
            // index.
            if (!mInstalledApps.contains(SUPPORTED_SCANNERS[i])) {
                scannersPairs.add(new Pair<>(SUPPORTED_SCANNERS[i], SUPPORTED_SCANNERS_DRAWABLE[i]));
            }
        }
        return scannersPairs;
    }

    public List<PackageInfo> getInstalledScanners() {
        List<PackageInfo> scannersPackageInfo = new ArrayList<>();
        PackageManager packageManager = DTAApplication.getInstance().getPackageManager();
        for (String supportedScanner : SUPPORTED_SCANNERS) {
            // Queries the system afresh rather than mInstalledApps. A package that disappears
            // before getPackageInfo is silently skipped.
            if (Utils.isAppInstalled(supportedScanner)) {
                try {
                    scannersPackageInfo.add(packageManager.getPackageInfo(supportedScanner, 0));
                } catch (PackageManager.NameNotFoundException e) {
                    // no action needed
                }
            }
        }
        return scannersPackageInfo;
    }

    public List<File> getAllDocumentFiles() {
        if (GenericPreference.getScannerPackage() == null) {
            // Both a missing selection and an unrecognised package yield an empty list.
            return new ArrayList<>();
        }
        if (GenericPreference.getScannerPackage().equals(SUPPORTED_SCANNERS[0])) {
            return CamScannerUtils.getFiles();
        } else if (GenericPreference.getScannerPackage().equals(SUPPORTED_SCANNERS[1])) {
            return ScanSnapUtils.getFiles();
        } else if (GenericPreference.getScannerPackage().equals(SUPPORTED_SCANNERS[2])) {
            return TinyScannerUtils.getFiles();
        } else if (GenericPreference.getScannerPackage().equals(SUPPORTED_SCANNERS[3])) {
            return OfficeLensUtils.getFiles();
        } else if (GenericPreference.getScannerPackage().equals(SUPPORTED_SCANNERS[4])) {
            return PhotoScanUtils.getFiles();
        } else {
            return new ArrayList<>();
        }
    }

    public String getScannerNameByPackage(String packageName) {
        String unknown = DTAApplication.getInstance().getString(R.string.unknown);
        try {
            // Names are read with the index of the package array. A names array shorter than that
            // throws ArrayIndexOutOfBoundsException, which the IndexOutOfBoundsException catch
            // turns into the unknown string.
            for (int i = 0; i < SUPPORTED_SCANNERS.length; i++) {
                if (SUPPORTED_SCANNERS[i].equals(packageName)) {
                    return SUPPORTED_SCANNERS_NAMES[i];
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Scanner name was not added for " + packageName + ", returning unknown", e);
            return unknown;
        }
        // Reached when nothing matches, including a null packageName, since equals(null) is false.
        return unknown;
    }
}
