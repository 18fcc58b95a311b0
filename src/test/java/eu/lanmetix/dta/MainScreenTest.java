/*
 * Opens the main screen through the app's start and checks its layout for each form factor. The
 * phone screen must show an action bar, tabs, a content container and a toolbar with a settings
 * item. The tablet screen must show its list and detail panes side by side and a main list that is
 * not empty.
 */
package eu.lanmetix.dta;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;

/** Behind the check, LoadingActivity opens the phone or the tablet main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void phoneShowsTabsWithMessagesAndAssignments() {
        MainMobileActivity main = TestApp.openMain(MainMobileActivity.class).get();
        assertNotNull(main.getSupportActionBar());
        assertTrue(main.findViewById(R.id.tabs).isShown());
        assertNotNull(main.findViewById(R.id.container));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The settings action must be inflated into the toolbar's own menu, not only into the
        // action bar.
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletShowsListAndDetailPanes() {
        MainTabletActivity main = TestApp.openMain(MainTabletActivity.class).get();
        assertNotNull(main.getSupportActionBar());
        assertTrue(main.findViewById(R.id.list_framelayout).isShown());
        assertTrue(main.findViewById(R.id.details_framelayout).isShown());
        RecyclerView mainList = main.findViewById(R.id.recyclerView);
        // At least one item must be listed as soon as the tablet screen is up.
        assertTrue(mainList.getAdapter().getItemCount() > 0);
    }
}
