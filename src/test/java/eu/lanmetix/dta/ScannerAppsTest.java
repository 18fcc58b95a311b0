/*
 * Robolectric tests for the main screen's scanner button and the "scannerApp" setting, with apps
 * installed and removed through the shadow package manager. install and uninstall change the
 * package manager, then broadcast the package change and idle the main looper so the app's
 * receivers react before the next assertion. offered reads the app names that
 * InstallScannerAppActivity lists. The settings are driven through SettingsTest's openSettings,
 * tap and choose.
 */
package eu.lanmetix.dta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.lanmetix.dta.activities.InstallScannerAppActivity;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.views.InstallScannerPreference;
import eu.lanmetix.dta.views.SelectAndInstallScannerPreference;

/** The scanner button, and which scanner apps count as installed (the scanner setting). */
@RunWith(RobolectricTestRunner.class)
public class ScannerAppsTest {

    /**
     * Package names of the scanner apps the tests install; the expected lists and the stored
     * scanner package are compared against these.
     */
    private static final String CAMSCANNER = "com.intsig.camscanner";
    private static final String TINYSCANNER = "com.appxy.tinyscanner";
    private static final String OFFICELENS = "com.microsoft.office.officelens";
    private static final String SCANSNAP = "com.fujitsu.pfu.ScanSnapConnectApplication";
    private static final String PHOTOSCAN = "com.google.android.apps.photos.scanner";

    @Test
    public void scannerButtonOffersTheScannerAppsOrOpensTheChosenOne() {
        MainMobileActivity main = TestApp.openMain(MainMobileActivity.class).get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        View scan = main.findViewById(R.id.scanner_button);
        assertTrue(scan.isShown());

        // With no scanner installed, the click starts InstallScannerAppActivity, which lists all
        // five apps in this fixed order.
        scan.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        InstallScannerAppActivity install = Robolectric.buildActivity(InstallScannerAppActivity.class,
                TestApp.nextStarted(InstallScannerAppActivity.class)).setup().get();
        assertEquals(List.of("CamScanner", "ScanSnap Connect", "Tiny Scanner", "Office Lens", "PhotoScan"),
                offered(install));

        // Once Tiny Scanner is installed, the same click launches it with ACTION_MAIN; this needs
        // the launcher activity that install registers.
        install(TINYSCANNER);
        scan.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals(TINYSCANNER, launch.getComponent().getPackageName());
    }

    @Test
    public void onlyInstalledSupportedScannersCountAndTheSettingFollowsThem() {
        TestApp.activate();
        // An app that is not a scanner does not count, so the setting is still the install-only
        // preference.
        install("com.example.notes");
        PreferenceFragment settings = SettingsTest.openSettings(null);
        assertTrue(settings.findPreference("scannerApp") instanceof InstallScannerPreference);
        SettingsTest.tap(settings, "scannerApp");
        TestApp.nextStarted(InstallScannerAppActivity.class);

        // installed while the settings show: the list offers them in the known order, the first
        // one installed is chosen
        install(OFFICELENS);
        install(CAMSCANNER);
        // The preference is looked up again because the installs replace the object behind the
        // key.
        ListPreference list = (ListPreference) settings.findPreference("scannerApp");
        assertTrue(list instanceof SelectAndInstallScannerPreference);
        assertArrayEquals(new CharSequence[] { CAMSCANNER, OFFICELENS }, list.getEntryValues());
        assertEquals(OFFICELENS, GenericPreference.getScannerPackage());
        // its button offers the others
        SettingsTest.tap(settings, "scannerApp").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        InstallScannerAppActivity install = Robolectric.buildActivity(InstallScannerAppActivity.class,
                TestApp.nextStarted(InstallScannerAppActivity.class)).setup().get();
        assertEquals(List.of("ScanSnap Connect", "Tiny Scanner", "PhotoScan"), offered(install));

        // Entry 0 is CamScanner, the first of the entry values checked above.
        SettingsTest.choose(settings, "scannerApp", 0);
        assertEquals(CAMSCANNER, GenericPreference.getScannerPackage());
        // the chosen one removed: the first installed one takes over
        uninstall(CAMSCANNER);
        assertEquals(OFFICELENS, GenericPreference.getScannerPackage());

        for (String packageName : new String[] { CAMSCANNER, TINYSCANNER, SCANSNAP, PHOTOSCAN }) {
            install(packageName);
        }
        // With all five installed there is nothing left to offer, and the preference is exactly
        // ListPreference rather than one of its subclasses.
        assertEquals(ListPreference.class, settings.findPreference("scannerApp").getClass());
    }

    /** The system installs an app with a launcher activity and tells the apps. */
    static void install(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label is the package name, so a test can tell installed apps apart by label.
        info.applicationInfo.nonLocalizedLabel = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        // The MAIN/LAUNCHER filter makes the package resolvable as a launchable app, which the
        // launch intent checked in the first test depends on.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void uninstall(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).removePackage(packageName);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the rows top to bottom; every child of the list is expected to be a TextView.
     */
    private static List<String> offered(InstallScannerAppActivity install) {
        LinearLayout rows = install.findViewById(R.id.install_scanner_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return names;
    }
}
