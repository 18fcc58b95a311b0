/*
 * Checks the navigation button of an assignment on two kinds of device. The phone test installs
 * navigation apps through ShadowPackageManager, delivers an assignment with the
 * DeleteAndExpiryTest helpers, taps it and inspects the chooser intent the button starts. The
 * tablet test forces DTAApplication's static sIsBridge flag to true and checks the planned-trip
 * log and the home intent. The flag's earlier value is kept in mWasBridge and restored after the
 * test.
 */
package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;

/**
 * An assignment's navigation button opens a chooser of navigation apps with the job's
 * position; on the navigation device the trip is planned through its navigation app.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Null unless the tablet test changed sIsBridge; otherwise the flag's value before that test.
     */
    private Boolean mWasBridge;

    @After
    public void backToTheDeviceOfTheSandbox() {
        // The flag is static and outlives the test, so it is restored only when this test class
        // changed it.
        if (mWasBridge != null) {
            ReflectionHelpers.setStaticField(DTAApplication.class, "sIsBridge", mWasBridge);
        }
    }

    // an installed app whose activity views the scheme's links
    private static void installNavigationApp(String packageName, String... schemes) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName(packageName, packageName + ".Navigate");
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit activity intents resolve only to filters with CATEGORY_DEFAULT, so without it
        // the app would not be offered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter takes all the given schemes.
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void navigationButtonOpensAChooserOfNavigationApps() throws Exception {
        installNavigationApp("com.example.maps", "google.navigation", "geo");
        // One app takes google.navigation and geo links, the other only geo links.
        installNavigationApp("com.example.geonav", "geo");
        MainMobileActivity main = TestApp.openMain(MainMobileActivity.class).get();
        DeleteAndExpiryTest.defineJobMacro();
        DeleteAndExpiryTest.deliverAssignment(1, new Date());
        RecyclerView list = AssignmentsTest.phoneAssignments(main);
        TestApp.await("the assignment listed", () -> list.getAdapter().getItemCount() == 1);
        // Tapping the assignment shows its details, which hold the navigation button.
        AssignmentsTest.tap(list, 0);

        main.findViewById(R.id.navigation_imageview).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent navigate = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The main intent uses the google.navigation scheme with the job's latitude and longitude
        // to six decimals.
        assertEquals("google.navigation:ll=52.491667,4.900000", navigate.getDataString());
        // the app that takes only geo: links is offered with a geo link, in its own activity
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Only the geo-only app is added as an extra intent; com.example.maps, which takes the
        // main link, is not.
        assertEquals(1, extra.length);
        Intent geoApp = (Intent) extra[0];
        assertEquals(new ComponentName("com.example.geonav", "com.example.geonav.Navigate"), geoApp.getComponent());
        // The geo link repeats the position both as its path and as its q query.
        assertEquals("geo:52.491667,4.900000?q=52.491667,4.900000", geoApp.getDataString());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void onTheNavigationDeviceTheTripIsPlanned() throws Exception {
        ShadowBuild.setBrand("TomTom");
        ShadowBuild.setModel("TomTom Bridge");
        // DTAApplication reads Build once, when its class loads: in a shared sandbox that was earlier
        mWasBridge = ReflectionHelpers.getStaticField(DTAApplication.class, "sIsBridge");
        // Setting the flag directly makes the app take the navigation-device path whatever value
        // it read earlier.
        ReflectionHelpers.setStaticField(DTAApplication.class, "sIsBridge", true);
        MainTabletActivity main = TestApp.openMain(MainTabletActivity.class).get();
        DeleteAndExpiryTest.defineJobMacro();
        DeleteAndExpiryTest.deliverAssignment(1, new Date());
        RecyclerView list = AssignmentsTest.tabletAssignments(main);
        TestApp.await("the assignment listed", () -> list.getAdapter().getItemCount() == 1);
        AssignmentsTest.tap(list, 0);

        main.findViewById(R.id.navigation_imageview).performClick();
        // The planned trip is logged with full double precision: 52.49166666666667 is the same
        // latitude the phone link shows as 52.491667.
        assertTrue(ShadowLog.getLogsForTag("NavAppClient").stream()
                .anyMatch(item -> item.msg.equals("Trip planned to 52.49166666666667,4.9")));
        // the navigation app is brought to the front
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent has CATEGORY_HOME.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
