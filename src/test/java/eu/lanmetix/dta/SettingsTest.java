/*
 * Robolectric tests that open the settings and the acknowledgements from the phone's toolbar menu.
 * They pick list entries, then check the stored values, the GPS request the positioning module
 * makes and the values shown when the settings are opened again. The static helpers open a
 * SettingsActivity, read the keys of the shown preferences and tap or choose through the
 * preference dialogs. ScannerAppsTest uses them as well.
 */
package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.aboutlibraries.ui.LibsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import eu.lanmetix.dta.activities.SettingsActivity;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.modules.positioning.PositioningModule.PositionIntervalMovement;
import eu.lanmetix.dta.modules.positioning.PositioningModule.PositionIntervalStatic;
import eu.lanmetix.dta.preference.GenericPreference;

/** The settings and the acknowledgements, from the phone's toolbar menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Preference keys; each one's value is the index of the chosen entry, stored as a string.
     */
    private static final String MOVING = "positioningIntervalMovement";
    private static final String STATIC = "positioningIntervalStatic";
    private static final String ORDER = "workflowsOrderOfAssignments";

    @Test
    public void menuOpensSettingsWhosePreferencesChangeAndAreKept() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainMobileActivity main = TestApp.openMain(MainMobileActivity.class).get();
        LocationManager location = app.getSystemService(LocationManager.class);
        // The default movement interval makes a GPS request every 120000 ms; after entry 1
        // (FIVE_MINUTES) it is 60000 ms, and it is still a single request.
        assertEquals(120000, gpsIntervalMillis(location));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        PreferenceFragment settings = openSettings(TestApp.nextStarted(SettingsActivity.class));
        assertTrue(shownKeys(settings).containsAll(List.of(MOVING, STATIC, ORDER, "scannerApp",
                app.getString(R.string.preferences_information_key))));
        // each interval restarts positioning with it
        choose(settings, MOVING, 1);
        assertEquals(PositionIntervalMovement.FIVE_MINUTES, GenericPreference.getPositioningIntervalMovement());
        assertEquals(60000, gpsIntervalMillis(location));
        choose(settings, STATIC, 0);
        assertEquals(PositionIntervalStatic.THIRTY_MINUTES, GenericPreference.getPositioningIntervalStatic());
        // The static interval does not show in the GPS request, so it is checked through the
        // module's text form.
        assertTrue(DTAApplication.getInstance().getPositioningModule().toString().contains("static: 30 min"));
        choose(settings, ORDER, 1);
        assertEquals(1, GenericPreference.getOrderOfAssignments());

        // opened again, the settings show what was chosen
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settings = openSettings(TestApp.nextStarted(SettingsActivity.class));
        assertEquals("1", ((ListPreference) settings.findPreference(MOVING)).getValue());
        assertEquals("0", ((ListPreference) settings.findPreference(STATIC)).getValue());
        assertEquals("1", ((ListPreference) settings.findPreference(ORDER)).getValue());
    }

    @Test
    public void acknowledgementsMenuOpensTheLibraryList() throws Exception {
        MainMobileActivity main = TestApp.openMain(MainMobileActivity.class).get();
        shadowOf(main).clickMenuItem(R.id.action_acknowledgements);
        LibsActivity libs = Robolectric.buildActivity(LibsActivity.class,
                TestApp.nextStarted(LibsActivity.class)).setup().get();
        RecyclerView list = find(libs.getWindow().getDecorView(), RecyclerView.class);
        // the libraries are read in the background
        TestApp.await("the libraries listed", () -> list.getAdapter().getItemCount() > 1);
        assertFalse(libs.isFinishing());
    }

    static PreferenceFragment openSettings(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Idling lets the fragment attach before it is looked up in settings_container.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** The keys of the preferences the settings list shows. */
    static List<String> shownKeys(PreferenceFragment settings) {
        // The items come in display order, and each one is cast to Preference; a header or other
        // item type would fail here.
        ListView list = settings.getView().findViewById(android.R.id.list);
        List<String> keys = new ArrayList<>();
        for (int position = 0; position < list.getCount(); position++) {
            keys.add(((Preference) list.getItemAtPosition(position)).getKey());
        }
        return keys;
    }

    /** The user taps the preference in the list; returns the dialog shown last. */
    static AlertDialog tap(PreferenceFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        // The key must be shown; otherwise indexOf gives -1 and the click has no row.
        int position = shownKeys(settings).indexOf(key);
        // A row view is built from the adapter only so that the click carries one; the preference
        // reacts by opening its dialog.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // the dialog's window is laid out at the next frame; a pick closes it through that window
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The last dialog is returned so a caller can press its buttons, as ScannerAppsTest does
        // with the neutral one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The user taps the preference in the list and picks one entry of its dialog. */
    static void choose(PreferenceFragment settings, String key, int entry) {
        // Clicks the entry at that index, then idles so the change listeners store the value and
        // restart whatever depends on it.
        shadowOf(tap(settings, key)).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long gpsIntervalMillis(LocationManager location) {
        List<android.location.LocationRequest> requests =
                shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER);
        // Exactly one GPS request must be active, so a restart that left the old request behind
        // would fail here.
        assertEquals(1, requests.size());
        return requests.get(0).getIntervalMillis();
    }

    /**
     * Searches depth-first and returns the first view of the type, or null if the tree has none.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
