/*
 * Checks which analytics hits are sent by reading Robolectric's captured log for the tag GAv4 and
 * picking the messages that contain a given parameter, such as an event action. One test opens the
 * main screen and switches to private mode. The other hands the screen from one activity to the
 * next and expects a single session start and a single session end.
 */
package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import eu.lanmetix.dta.activities.SettingsActivity;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;

/** Screens and actions reach the analytics stand-in's tracker, which logs each hit as GAv4. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void openingTheAppAndUserActionsReachTheTracker() {
        MainMobileActivity main = TestApp.openMain(MainMobileActivity.class).get();
        List<String> started = hits("&ea=Session started");
        assertEquals(1, started.size());
        assertTrue(started.get(0).contains("&tid=UA-0-0"));

        // the user goes private and confirms
        main.findViewById(R.id.rbPrivate).performClick();
        // The confirmation dialog appears only after the main looper runs the click's posted work.
        // The tracking event is checked only after the positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, hits("&ea=Disable location tracking").size());
    }

    @Test
    public void sessionLastsWhileAnyScreenOfTheAppIsShown() {
        ActivityController<MainMobileActivity> first = TestApp.openMain(MainMobileActivity.class);
        // the main screen opens again over itself, as a notification does
        first.pause();
        ActivityController<MainMobileActivity> main = Robolectric.buildActivity(MainMobileActivity.class).setup();
        first.stop();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                TestApp.nextStarted(SettingsActivity.class)).setup();
        main.stop();
        settings.pause().stop();
        assertEquals(1, hits("&ea=Session started").size());
        assertEquals(1, hits("&ea=Session ended").size());
    }

    private static List<String> hits(String field) {
        // Any log message that contains the fragment counts, so a longer action that begins with
        // the same text would count as well.
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (item.msg.contains(field)) {
                hits.add(item.msg);
            }
        }
        return hits;
    }
}
