package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.lanmetix.dta.activities.LoadingActivity;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;

/** J3: behind the check, LoadingActivity opens the phone or the tablet main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private <T extends AppCompatActivity> T openMain(Class<T> expected) {
        TestApp.activate();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T main = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void phoneShowsTabsWithMessagesAndAssignments() {
        MainMobileActivity main = openMain(MainMobileActivity.class);
        assertNotNull(main.getSupportActionBar());
        assertTrue(main.findViewById(R.id.tabs).isShown());
        assertNotNull(main.findViewById(R.id.container));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletShowsListAndDetailPanes() {
        MainTabletActivity main = openMain(MainTabletActivity.class);
        assertNotNull(main.getSupportActionBar());
        assertTrue(main.findViewById(R.id.list_framelayout).isShown());
        assertTrue(main.findViewById(R.id.details_framelayout).isShown());
        RecyclerView mainList = main.findViewById(R.id.recyclerView);
        assertTrue(mainList.getAdapter().getItemCount() > 0);
    }
}
