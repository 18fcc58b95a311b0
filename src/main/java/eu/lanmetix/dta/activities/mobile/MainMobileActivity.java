/*
 * Main phone screen built from a ViewPager of sections with tabs. Page 0 is the messaging fragment
 * and page 1 shows a scanner button; other pages hide the keyboard. Notification flags come from
 * the launch intent or from saved state. They pick the tab shown on each resume and are readable
 * through getters until resetNotificationInformation clears them. The business and private radio
 * buttons toggle the positioning preference, asking for confirmation before turning it off. Tab
 * color, radio state and the menu title are refreshed from that preference on resume, on a redraw
 * broadcast and on preference changes, with the listeners removed again in onPause.
 */
package eu.lanmetix.dta.activities.mobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.tabs.TabLayout;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.InstallScannerAppActivity;
import eu.lanmetix.dta.activities.MainActivity;
import eu.lanmetix.dta.activities.SettingsActivity;
import eu.lanmetix.dta.adapters.mobile.MainSectionPagerMobileAdapter;
import eu.lanmetix.dta.fragments.mobile.MessagingMobileFragment;
import eu.lanmetix.dta.modules.positioning.PositioningModule;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.utils.NotificationUtils;
import eu.lanmetix.dta.utils.UiUtils;

public class MainMobileActivity extends MainActivity {

    private static final String TAG = "MainMobileActivity";

    /**
     * The adapter that provides the fragments for each of the sections.
     */
    private MainSectionPagerMobileAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private MenuItem mPositionItem;
    /**
     * Mirrors which radio is logically selected; it stops a repeated private tap from reopening
     * the dialog and is set back to true when the dialog is declined or cancelled.
     */
    private boolean mBusinessStatus = true;
    private boolean mFromMessagingTopBarNotification = false;
    private boolean mFromWorkflowTopBarNotification = false;
    /**
     * Zero means no workflow id was supplied.
     */
    private long mWorkflowId = 0;

    @BindView(R.id.rbPrivate)
    RadioButton mPrivateButton;

    @BindView(R.id.rbBusiness)
    RadioButton mBusinessButton;

    @BindView(R.id.scanner_button)
    Button mOpenScannerApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Saved state takes priority over the intent because getIntent still carries the original
        // extras after recreation; reading the bundle keeps flags that
        // resetNotificationInformation has already cleared.
        if (savedInstanceState != null) {
            mFromMessagingTopBarNotification = savedInstanceState.getBoolean("MessagingNotification", false);
            mFromWorkflowTopBarNotification = savedInstanceState.getBoolean("WorkflowNotification", false);
            mWorkflowId = savedInstanceState.getLong("WorkflowIdTag", 0);
        } else if (getIntent() != null) {
            getExtrasFromIntent();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the
        // sections of the app.
        mSectionsPagerAdapter = new MainSectionPagerMobileAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        // The adapter is set before the listener and TabLayout are attached, so the tabs can read
        // the page titles.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        setOnPageChangeListener();

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        DTAApplication.getInstance().getPositioningModule().showLocationServiceErrorIfPositioningEnabled(this);
    }

    private void getExtrasFromIntent() {
        // The messaging extra is checked first, so when both extras are present the workflow
        // extras are ignored; the workflow id is read only when the workflow flag is true,
        // otherwise it stays 0.
        if (getIntent().hasExtra("MessagingNotification")) {
            mFromMessagingTopBarNotification = getIntent().getBooleanExtra("MessagingNotification", false);
            Log.d(TAG, "getExtrasFromIntent: FROM_MESSAGING_TOP_BAR_NOTIFICATION: " + mFromMessagingTopBarNotification);
        } else if (getIntent().hasExtra("WorkflowNotification")) {
            mFromWorkflowTopBarNotification = getIntent().getBooleanExtra("WorkflowNotification", false);
            Log.d(TAG, "getExtrasFromIntent: FROM_WORKFLOW_TOP_BAR_NOTIFICATION: " + mFromWorkflowTopBarNotification);
            if (mFromWorkflowTopBarNotification && getIntent().hasExtra("WorkflowIdTag")) {
                mWorkflowId = getIntent().getLongExtra("WorkflowIdTag", 0);
                Log.d(TAG, "getExtrasFromIntent: WORKFLOW_ID_TAG: " + mWorkflowId);
            }
        } else {
            Log.i(TAG, "Intent doesn't have FROM_MESSAGING_TOP_BAR_NOTIFICATION or FROM_WORKFLOW_TOP_BAR_NOTIFICATION extra.");
        }
    }

    /**
     * onResume switches to the flagged tab on every resume, so callers clear the flags once the
     * notification is handled to stop that jump.
     */
    public void resetNotificationInformation() {
        mFromMessagingTopBarNotification = false;
        mFromWorkflowTopBarNotification = false;
        mWorkflowId = 0;
    }

    private void setOnPageChangeListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int position) {
                updateTopBarNotificationsVisibilityStatus(position);
                if (position == 0) {
                    // This line will force update options menu items
                    invalidateOptionsMenu();
                    ((MessagingMobileFragment) mSectionsPagerAdapter.getItem(position)).forceDataSetChange();

                } else if (position == 1) {
                    invalidateOptionsMenu();
                } else {
                    // Any page other than 0 and 1 hides the soft keyboard using the pager's window
                    // token.
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    public void updateTopBarNotificationsVisibilityStatus(int pageSelected) {
        // Page 0 dismisses messaging top-bar notifications and hides the scanner button. Page 1
        // dismisses workflow ones and shows it, but only once the adapter exists. Every other
        // case, including page 1 with no adapter, re-enables launching both notification kinds.
        if (pageSelected == 0) {
            // Close open topbar notifications
            NotificationUtils.discardMessagingTopBarNotifications();
            hideScannerIcon();
        } else if (pageSelected == 1 && mSectionsPagerAdapter != null) {
            // Close open topbar notifications
            NotificationUtils.discardWorkflowTopBarNotifications();
            showScannerIcon();
        } else {
            GenericPreference.setLaunchMessagingNotifications(true);
            GenericPreference.setLaunchWorkflowNotifications(true);
        }
    }

    private void showScannerIcon() {
        mOpenScannerApp.setVisibility(View.VISIBLE);
    }

    private void hideScannerIcon() {
        mOpenScannerApp.setVisibility(View.GONE);
    }

    @OnClick(R.id.scanner_button)
    public void onOpenScannerApplication() {
        // With no scanner app installed the user is sent to the install screen; otherwise the
        // launch is logged to analytics before the selected app is opened.
        if (DTAApplication.getInstance().getScannerManager().hasNoAppsInstalled()) {
            startActivity(new Intent(this, InstallScannerAppActivity.class));
        } else {
            Log.v(TAG, "Launching scanner application selected...");
            DTAApplication.getInstance().getAnalytics().logAction("Workflows", "Launched scan");
            DTAApplication.getInstance().getScannerManager().openSelectedScannerApplication(this);
        }
    }

    @OnClick(R.id.rbBusiness)
    public void onBusinessPressed() {
        // No guard is needed here because setBusinessMode returns early when positioning is
        // already on.
        mBusinessStatus = true;
        setBusinessMode(true);
    }

    @OnClick(R.id.rbPrivate)
    public void onPrivatePressed() {
        // Only acts while business mode is current, so a second private tap does not show the
        // confirmation dialog again.
        if (mBusinessStatus) {
            mBusinessStatus = false;
            setBusinessMode(false);
        }
    }

    private void setBusinessMode(boolean businessMode) {
        PositioningModule positioningModule = DTAApplication.getInstance().getPositioningModule();

        // Already enabled: returning avoids restarting location updates and repainting.
        if (businessMode && GenericPreference.getPositioningEnabled()) {
            return;
        }

        if (businessMode) {
            GenericPreference.setPositioningEnabled(true);
            positioningModule.startLocationUpdates(true);
            positioningModule.showLocationServiceErrorIfPositioningEnabled(this);
            updateAppModeButtonUi();
            updateTabUi();
            updateToolbarColors();
        } else {
            // Turning positioning off needs confirmation, so the preference changes only on the
            // positive button. The no and cancel paths put the radio back to match the
            // still-enabled preference and reset mBusinessStatus, so the next private tap asks
            // again.
            new AlertDialog.Builder(MainMobileActivity.this)
                    .setTitle(getString(R.string.information))
                    .setMessage(getString(R.string.disable_positioning_message))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The radio already shows private after the tap, so only the tabs and
                            // toolbar are repainted here.
                            GenericPreference.setPositioningEnabled(false);
                            positioningModule.stopLocationUpdates(true);
                            updateTabUi();
                            updateToolbarColors();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateAppModeButtonUi();
                            mBusinessStatus = true;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            updateAppModeButtonUi();
                            mBusinessStatus = true;
                        }
                    })
                    .show();
        }
    }

    private void updateAppModeButtonUi() {
        // The checked radio follows the stored preference, not the last tap; this is how a
        // declined dialog undoes the private selection.
        if (GenericPreference.getPositioningEnabled()) {
            mBusinessButton.setChecked(true);
        } else {
            mPrivateButton.setChecked(true);
        }
    }

    private void updateTabUi() {
        TabLayout tabLayout = findViewById(R.id.tabs);

        // The tab background uses colorPrimary while positioning is on and the privateMode color
        // while it is off.
        if (GenericPreference.getPositioningEnabled()) {
            tabLayout.setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        } else {
            tabLayout.setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.privateMode)));
        }
    }

    public boolean startedFromMessagingTopBarNotification() {
        return mFromMessagingTopBarNotification;
    }

    public boolean startedFromWorkflowTopBarNotification() {
        return mFromWorkflowTopBarNotification;
    }

    public long getWorkflowIdFromTopBarNotification() {
        return mWorkflowId;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The messaging flag wins over the workflow flag; since the flags persist until reset,
        // every resume returns to that tab.
        if (mFromMessagingTopBarNotification) {
            mViewPager.setCurrentItem(0);
        } else if (mFromWorkflowTopBarNotification) {
            mViewPager.setCurrentItem(1);
        }
        // Applied directly for the current page, so the notification state matches the shown tab
        // even when no page-change callback runs.
        updateTopBarNotificationsVisibilityStatus(mViewPager.getCurrentItem());
        // Registered in onResume and removed in onPause, so preference changes and redraw
        // broadcasts are handled only while visible.
        GenericPreference.getPreferences().registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        updatePositioningMenuTitle();
        updateTabUi();
        updateAppModeButtonUi();
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mRedrawToolbarsReceiver, new IntentFilter("eu.lanmetix.dta.intent.action.ACTION_REDRAW_TOOLBARS"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the current values, including ones already reset, lets onCreate restore them
        // instead of re-reading the intent's extras.
        outState.putBoolean("MessagingNotification", mFromMessagingTopBarNotification);
        outState.putBoolean("WorkflowNotification", mFromWorkflowTopBarNotification);
        outState.putLong("WorkflowIdTag", mWorkflowId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen re-enables both notification kinds, the same as showing a page other
        // than 0 or 1.
        GenericPreference.setLaunchMessagingNotifications(true);
        GenericPreference.setLaunchWorkflowNotifications(true);
        GenericPreference.getPreferences().unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(mRedrawToolbarsReceiver);
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Changes to any other key are ignored.
            if (key.equals("positioning_enabled")){
                updatePositioningMenuTitle();
            }
        }
    };

    /**
     * Kept apart from the base class's private receiver of the same name; that one stays
     * registered from onCreate to onDestroy. A redraw broadcast while resumed therefore repaints
     * the toolbar colors as well as the tabs and radios.
     */
    private final BroadcastReceiver mRedrawToolbarsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTabUi();
            updateAppModeButtonUi();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        updatePositioningMenuTitle();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }

        if (id == R.id.action_acknowledgements) {
            // The string resource fields are passed so the library can read its configuration from
            // the app's strings.
            new LibsBuilder()
                    .withFields(R.string.class.getFields())
                    .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                    .withActivityTitle(getString(R.string.acknowledgements))
                    .withAboutIconShown(true)
                    .withAboutAppName(getString(R.string.app_full_name))
                    .withAboutDescription(getString(R.string.acknowledgements_description))
                    .withActivityTheme(UiUtils.getThemeToApplyForAboutLibraries())
                    .start(MainMobileActivity.this);
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isShowingMessagingTab()) {
            // On the messaging tab, the fragment's true result finishes the activity. A false
            // result leaves it open without calling the superclass, so the fragment has handled
            // the press.
            if (((MessagingMobileFragment) mSectionsPagerAdapter.getItem(0)).onBackPressed()) {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Changes the title and color of the positioning menu item based on the current positioning status.
     */
    private void updatePositioningMenuTitle() {
        // Returns without change while no menu item is held.
        if (mPositionItem == null) {
            return;
        }
        String title;
        int color;
        // The labels are inverted on purpose: while positioning is off, the title offers the
        // positioning_on text, and the reverse when it is on.
        if (!GenericPreference.getPositioningEnabled()) {
            title = getString(R.string.positioning_on);
            color = ContextCompat.getColor(this, R.color.colorPositioningOn);
        } else {
            title = getString(R.string.positioning_off);
            color = ContextCompat.getColor(this, R.color.colorPositioningOff);
        }
        SpannableString s = new SpannableString(title);
        // Only the text after the first colon is colored; for a title "Ab:Cd" the span runs from 3
        // to 5, and with no colon indexOf gives -1, so the span starts at 0 and covers the whole
        // title.
        s.setSpan(new ForegroundColorSpan(color), title.indexOf(":") + 1, s.length(), 0);
        mPositionItem.setTitle(s);
    }

    public boolean isShowingMessagingTab() {
        return mViewPager.getCurrentItem() == 0;
    }

}
