/*
 * Hosts a two-pane tablet screen that keeps its list and detail containers filled as a matched
 * pair: either MainListTabletFragment with MessagingTabletFragment, or WorkflowListTabletFragment
 * with WorkflowDetailTabletFragment. Flags read from the launching intent, or from saved state,
 * decide which pair initFragments shows first. After that, onChange, onBackPressed and
 * onReloadWorkflowDetailFragment swap the panes, mostly through replaceFragment. getCurrentIndex
 * reads back which pair is on screen, and both back handling and the clearing of notifications in
 * onResume depend on it. The notification flags and workflow id are exposed to other code and are
 * cleared by resetNotificationInformation.
 */
package eu.lanmetix.dta.activities.tablet;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.MainActivity;
import eu.lanmetix.dta.fragments.tablet.MainListTabletFragment;
import eu.lanmetix.dta.fragments.tablet.MessagingTabletFragment;
import eu.lanmetix.dta.fragments.tablet.WorkflowDetailTabletFragment;
import eu.lanmetix.dta.fragments.tablet.WorkflowListTabletFragment;
import eu.lanmetix.dta.notification.DTANotificationManager;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.updates.UpdateChecker;
import eu.lanmetix.dta.utils.NotificationUtils;
import eu.lanmetix.dta.utils.UiUtils;

/**
 * This is the main activity for tablets holding a list view and a detail view
 */
public class MainTabletActivity extends MainActivity implements MainListTabletFragment.OnListItemSelectionChangeListener {

    private static final String TAG = "MainTabletActivity";

    /**
     * Values returned by getCurrentIndex and received by onChange; onChange acts only on 0 and 1,
     * and any other index does nothing.
     */
    private static final int INDEX_UNKNOWN = -1;
    private static final int INDEX_MESSAGING = 0;
    private static final int INDEX_WORKFLOWS = 1;

    /**
     * Only the workflow flag changes which panes initFragments builds; the messaging flag is read
     * and saved but not used for layout here.
     */
    private boolean mFromMessagingTopBarNotification = false;
    private boolean mFromWorkflowTopBarNotification = false;
    /**
     * A value of 0 means no workflow; it is only set when the workflow flag is true and the id
     * extra is present.
     */
    private long mWorkflowId = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        getWindow().setBackgroundDrawable(UiUtils.setCustomBackground(this.getWindowManager(), this.getResources()));

        // Saved state is preferred over the intent, so a reset done through
        // resetNotificationInformation survives recreation instead of being read again from the
        // same intent.
        if (savedInstanceState != null) {
            mFromMessagingTopBarNotification = savedInstanceState.getBoolean("MessagingNotification", false);
            mFromWorkflowTopBarNotification = savedInstanceState.getBoolean("WorkflowNotification", false);
            mWorkflowId = savedInstanceState.getLong("WorkflowIdTag", 0);
        } else if (getIntent() != null) {
            getExtrasFromIntent();
        }

        ButterKnife.bind(this);


        // Panes are only built on a fresh start; after recreation the fragment manager restores
        // the fragments already in the containers.
        if (savedInstanceState == null) {
            initFragments();

            // Show the location service error if positioning is enabled
            DTAApplication.getInstance().getPositioningModule().showLocationServiceErrorIfPositioningEnabled(this);
        }
    }

    /**
     * If the intent contains a FROM_XXXX_TOP_BAR_NOTIFICATION boolean extra as TRUE,
     * the APP will launch the correspondent view list
     */
    private void getExtrasFromIntent() {
        // The keys are checked in order, so an intent carrying both extras has only the messaging
        // one read, and the workflow flag and id stay false and 0.
        if (getIntent().hasExtra("MessagingNotification")) {
            mFromMessagingTopBarNotification = getIntent().getBooleanExtra("MessagingNotification", false);
            Log.d(TAG, "getExtrasFromIntent: FROM_MESSAGING_TOP_BAR_NOTIFICATION: " + mFromMessagingTopBarNotification);

        } else if (getIntent().hasExtra("WorkflowNotification")) {
            mFromWorkflowTopBarNotification = getIntent().getBooleanExtra("WorkflowNotification", false);
            Log.d(TAG, "getExtrasFromIntent: FROM_WORKFLOW_TOP_BAR_NOTIFICATION: " + mFromWorkflowTopBarNotification);

            // An id extra is ignored unless the workflow flag read just above is true.
            if (mFromWorkflowTopBarNotification && getIntent().hasExtra("WorkflowIdTag")) {
                mWorkflowId = getIntent().getLongExtra("WorkflowIdTag", 0);
                Log.d(TAG, "getExtrasFromIntent: WORKFLOW_ID_TAG: " + mWorkflowId);
            }
        } else {
            Log.i(TAG, "Intent doesn't have FROM_MESSAGING_TOP_BAR_NOTIFICATION or FROM_WORKFLOW_TOP_BAR_NOTIFICATION extra.");
        }
    }

    public void resetNotificationInformation() {
        mFromMessagingTopBarNotification = false;
        mFromWorkflowTopBarNotification = false;
        mWorkflowId = 0;
    }

    public boolean startedFromWorkflowTopBarNotification() {
        return mFromWorkflowTopBarNotification;
    }

    public long getWorkflowIdFromTopBarNotification() {
        return mWorkflowId;
    }

    private void initFragments() {
        // If either container is missing from the inflated layout, no fragment is added at all.
        if ((findViewById(R.id.list_framelayout) != null) && (findViewById(R.id.details_framelayout) != null)) {
            // Example: an intent with WorkflowNotification true and WorkflowIdTag 42 shows the
            // workflow list and detail and discards workflow notifications; every other case shows
            // the main list with messaging.
            if (mFromWorkflowTopBarNotification) {
                WorkflowListTabletFragment workflowListTabletFragment = new WorkflowListTabletFragment();
                // Each fragment receives the full intent extras, including the notification keys,
                // and replaceFragment sets the same bundle again before committing.
                workflowListTabletFragment.setArguments(getIntent().getExtras());

                replaceListLayout(workflowListTabletFragment, "WorkflowListTabletFragment");

                WorkflowDetailTabletFragment workflowDetailTabletFragment = new WorkflowDetailTabletFragment();
                workflowDetailTabletFragment.setArguments(getIntent().getExtras());
                replaceDetailLayout(workflowDetailTabletFragment, "WorkflowDetailTabletFragment");

                NotificationUtils.discardWorkflowTopBarNotifications();
            } else {
                MainListTabletFragment mainListTabletFragment = new MainListTabletFragment();
                mainListTabletFragment.setArguments(getIntent().getExtras());

                replaceListLayout(mainListTabletFragment, "MainListTabletFragment");

                MessagingTabletFragment messagingTabletFragment = new MessagingTabletFragment();
                messagingTabletFragment.setArguments(getIntent().getExtras());
                replaceDetailLayout(messagingTabletFragment, "MessagingTabletFragment");

                NotificationUtils.discardMessagingTopBarNotifications();
            }
        }

    }

    /**
     * Changes the contents of the list layout
     *
     * @param fragment the new fragment
     * @param TAG      the fragment TAG
     */
    private void replaceListLayout(Fragment fragment, String TAG) {
        replaceFragment(R.id.list_framelayout, fragment, TAG);
    }

    /**
     * Changes the contents of the detail layout
     *
     * @param fragment the new fragment
     * @param TAG      the fragment TAG
     */
    private void replaceDetailLayout(Fragment fragment, String TAG) {
        replaceFragment(R.id.details_framelayout, fragment, TAG);
    }

    /**
     * Replaces an existing container fragment for the specified one
     *
     * @param resId    the container resource id
     * @param fragment the new fragment
     * @param TAG      the fragment TAG
     */
    private void replaceFragment(int resId, Fragment fragment, String TAG) {
        // The decision rests on the tag of whatever fragment currently fills the container.
        Fragment oldFragment = getSupportFragmentManager().findFragmentById(resId);

        // No fragment in the container yet: add it and put it on the back stack
        if (oldFragment == null) {
            // Only this first add goes on the back stack, recorded under the tag name.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(resId, fragment, TAG).addToBackStack(TAG).commit();
        } else if (!TAG.equalsIgnoreCase(oldFragment.getTag())) {
            // A differently tagged fragment is present, so the whole back stack is cleared and
            // then replaced; if the tags match, ignoring case, the current fragment stays and the
            // new instance is dropped.
            fragment.setArguments(getIntent().getExtras());
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().replace(resId, fragment, TAG).commit();
        }
    }

    /**
     * Callback executed in the main list. Shows the list and detail views for the selected index
     *
     * @param index the selected index in the list
     */
    @Override
    public void onChange(int index) {
        // Example: index 1 puts the workflow pair in place, discards workflow notifications and
        // resets the flags and id, so getWorkflowIdFromTopBarNotification returns 0 afterwards.
        switch (index) {
            case INDEX_MESSAGING:
                // A fresh instance is passed each time, but replaceFragment keeps the existing one
                // when the tag already matches.
                replaceListLayout(new MainListTabletFragment(), "MainListTabletFragment");
                replaceDetailLayout(new MessagingTabletFragment(), "MessagingTabletFragment");

                NotificationUtils.discardMessagingTopBarNotifications();
                break;
            case INDEX_WORKFLOWS:
                replaceListLayout(new WorkflowListTabletFragment(), "WorkflowListTabletFragment");
                replaceDetailLayout(new WorkflowDetailTabletFragment(), "WorkflowDetailTabletFragment");

                NotificationUtils.discardWorkflowTopBarNotifications();

                //reset notification information
                resetNotificationInformation();

                break;
        }
    }


    @Override
    public void onReloadWorkflowDetailFragment() {
        // Unlike replaceFragment, no tag check is made here, so a new detail instance always takes
        // the place of the current one.
        WorkflowDetailTabletFragment fragment = new WorkflowDetailTabletFragment();
        getSupportFragmentManager().beginTransaction()
                .remove(getSupportFragmentManager().findFragmentById(R.id.details_framelayout))
                .replace(R.id.details_framelayout, fragment, "WorkflowDetailTabletFragment")
                .commit();

        // Needs to reset the selected item of the list
        Fragment listFragment = getSupportFragmentManager().findFragmentById(R.id.list_framelayout);
        // The selection is reset only when the workflow list currently fills the list pane.
        if (listFragment instanceof WorkflowListTabletFragment) {
            ((WorkflowListTabletFragment) listFragment).resetSelectedAssignment();
        }
    }

    /**
     * On BackPressed manually calculate the current view to determine whether to go back or to exit the application
     */
    @Override
    public void onBackPressed() {
        // Back never walks the fragment back stack: an unknown layout finishes, messaging defers
        // to the detail fragment, and workflows return to the messaging pair.
        int index = getCurrentIndex();

        if (index == INDEX_UNKNOWN) {
            finish();
        } else if (index == INDEX_MESSAGING) {
            MessagingTabletFragment fragment = ((MessagingTabletFragment) getSupportFragmentManager().findFragmentById(R.id.details_framelayout));
            // The activity finishes only when the messaging fragment's onBackPressed returns true;
            // otherwise it stays open.
            if (fragment.onBackPressed()) {
                finish();
            }
        } else if (index == INDEX_WORKFLOWS) {
            // The detail pane is swapped before the list pane, and each swap clears the back stack
            // inside replaceFragment.
            replaceDetailLayout(new MessagingTabletFragment(), "MessagingTabletFragment");
            replaceListLayout(new MainListTabletFragment(), "MainListTabletFragment");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read in onCreate and getExtrasFromIntent.
        outState.putBoolean("MessagingNotification", mFromMessagingTopBarNotification);
        outState.putBoolean("WorkflowNotification", mFromWorkflowTopBarNotification);
        outState.putLong("WorkflowIdTag", mWorkflowId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both flags are set true on every pause, whichever pane pair is showing.
        GenericPreference.setLaunchMessagingNotifications(true);

        GenericPreference.setLaunchWorkflowNotifications(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only notifications for the pair now on screen are discarded; with an unknown layout none
        // are.
        int index = getCurrentIndex();
        if (index == INDEX_MESSAGING) {
            NotificationUtils.discardMessagingTopBarNotifications();
        } else if (index == INDEX_WORKFLOWS) {
            NotificationUtils.discardWorkflowTopBarNotifications();
        }

        // The check runs once per time the preference is set: the flag is cleared afterwards
        // whether or not a dialog appeared.
        if (DTAApplication.getInstance().isBridge() && GenericPreference.getShowUpdateAvailableDialog()) {
            UpdateChecker updateChecker = new UpdateChecker();
            // The dialog appears only when check returns true for the fixed number passed, and its
            // release notes come from the same checker.
            if (updateChecker.check(30203)) {
                AlertDialog dialog = DTANotificationManager.getInstance().getMiscNotificationManager().getNewUpdateAvailableDialog(MainTabletActivity.this, updateChecker.getReleaseNotes());
                DTANotificationManager.getInstance().showDialogWithButtons(dialog);
            }
            GenericPreference.setShowUpdateAvailableDialog(false);
        }
    }

    /**
     * Search in the current layout and returns the index
     *
     * @return INDEX_MESSAGING, INDEX_WORKFLOWS or INDEX_UNKNOWN
     */
    private int getCurrentIndex() {
        // Both panes must form a known pair; a mixed pair, such as the main list beside a workflow
        // detail, gives INDEX_UNKNOWN.
        int index = INDEX_UNKNOWN;
        Fragment detailFragment;
        Fragment listFragment;

        listFragment = getSupportFragmentManager().findFragmentById(R.id.list_framelayout);
        detailFragment = getSupportFragmentManager().findFragmentById(R.id.details_framelayout);

        if ((listFragment != null && listFragment instanceof MainListTabletFragment) && (detailFragment != null && detailFragment instanceof MessagingTabletFragment)) {
            index = INDEX_MESSAGING;
        } else if ((listFragment != null && listFragment instanceof WorkflowListTabletFragment) && (detailFragment != null && detailFragment instanceof WorkflowDetailTabletFragment)) {
            index = INDEX_WORKFLOWS;
        } else {
            index = INDEX_UNKNOWN;
        }

        return index;
    }
}
