/*
 * Drives the tablet's main navigation list with two entries, messaging and workflows, along with
 * business and private mode buttons, a settings button and an update button. Tapping an entry
 * records it and forwards its index to the hosting activity, which must implement
 * OnListItemSelectionChangeListener; onResume reselects the recorded entry. The mode buttons write
 * the positioning preference and start or stop location updates, while the overridden updateUi
 * recolours the buttons and the active icons. When the application reports isBridge, an
 * update-available local broadcast (heard between onStart and onStop) and each onResume decide
 * whether the update button shows, and pressing it starts an APK download.
 */
package eu.lanmetix.dta.fragments.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.SettingsActivity;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;
import eu.lanmetix.dta.adapters.tablet.MainListTabletAdapter;
import eu.lanmetix.dta.adapters.tablet.MainListTabletItem;
import eu.lanmetix.dta.filesystem.AppFileSystem;
import eu.lanmetix.dta.modules.positioning.PositioningModule;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.updates.UpdateApkDownloader;
import eu.lanmetix.dta.updates.UpdateChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainListTabletFragment extends BaseToolbarTabletFragment implements MainListTabletAdapter.OnMainItemClickListener, View.OnClickListener {

    public static final String TAG = "MainListTabletFragment";
    /**
     * Positions of the two entries; they must match the order in initMainListItems, because the
     * same numbers index the adapter's section items and arrive in onClick(int).
     */
    private static final int INDEX_MESSAGING = 0;
    private static final int INDEX_WORKFLOWS = 1;

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.bModeBusiness)
    Button mBtnModeBusiness;
    @BindView(R.id.bModePrivate)
    Button mBtnModePrivate;
    @BindView(R.id.update)
    Button mBtnUpdateNow;

    private MainListTabletAdapter mAdapter;
    /**
     * Kept for the life of this fragment instance, so returning from another screen reselects the
     * same entry in onResume.
     */
    private int mLastSelectedListItem = INDEX_MESSAGING;

    @Override
    public void onStart() {
        super.onStart();

        // Registration depends on isBridge, and onStop applies the same test, so register and
        // unregister stay paired.
        if (DTAApplication.getInstance().isBridge()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("eu.lanmetix.dta.intent.action.ACTION_UPDATE_AVAILABLE");

            LocalBroadcastManager.getInstance(DTAApplication.getInstance().getApplicationContext()).registerReceiver(
                    mUpdateAvailable, intentFilter);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come first, because the adapter setup and listeners below use the bound
        // fields.
        ButterKnife.bind(this, view);

        ((MainTabletActivity) getActivity()).setSupportActionBar(mToolbar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new MainListTabletAdapter(getContext(), this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);

        // The items are set before onResume, whose inherited call to updateUi reads section items
        // 0 and 1 and cannot work on an empty adapter.
        mAdapter.setSectionList(initMainListItems());
        mBtnUpdateNow.setOnClickListener(this);
    }

    @Override
    protected void updateUi(boolean positioningEnabled) {
        super.updateUi(positioningEnabled);
        // In business mode the business button takes the primary colour and the selected icons use
        // the standard active drawables; in private mode the private button takes the private
        // colour and the icons switch to their private variants, while the other button falls back
        // to the list colour.
        if (positioningEnabled) {
            mBtnModeBusiness.setBackgroundResource(R.color.colorPrimary);
            mBtnModePrivate.setBackgroundResource(R.color.colorList);
            mAdapter.getSectionItem(INDEX_MESSAGING).setDrawableResourceSelected(R.drawable.ic_action_messaging_active);
            mAdapter.getSectionItem(INDEX_WORKFLOWS).setDrawableResourceSelected(R.drawable.ic_action_workflows_active);
        } else {
            mBtnModePrivate.setBackgroundResource(R.color.privateMode);
            mBtnModeBusiness.setBackgroundResource(R.color.colorList);
            mAdapter.getSectionItem(INDEX_MESSAGING).setDrawableResourceSelected(R.drawable.ic_action_messaging_active_private);
            mAdapter.getSectionItem(INDEX_WORKFLOWS).setDrawableResourceSelected(R.drawable.ic_action_workflows_active_private);
        }
        // A full refresh lets visible rows pick up the new selected drawables.
        mAdapter.notifyDataSetChanged();
    }

    @OnClick({R.id.bModeBusiness, R.id.bModePrivate})
    public void OnModeChanged(Button button) {
        boolean isBusiness = button.getId() == R.id.bModeBusiness;
        // Tapping the mode that is already in effect does nothing, so location updates are not
        // started or stopped twice.
        if (isBusiness == GenericPreference.getPositioningEnabled()) return;
        // Nothing is repainted here; the colours change in updateUi, which the base class runs
        // from its preference listener and from onResume.
        GenericPreference.setPositioningEnabled(isBusiness);

        PositioningModule positioningModule = DTAApplication.getInstance().getPositioningModule();
        if (isBusiness) {
            positioningModule.startLocationUpdates(true);
            DTAApplication.getInstance().getPositioningModule().showLocationServiceErrorIfPositioningEnabled(getActivity());
        } else {
            positioningModule.stopLocationUpdates(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restore last selected item
        mAdapter.selectPosition(mLastSelectedListItem);

        // Outside isBridge the update button is always hidden; otherwise its visibility is worked
        // out again on every resume, since an update may have been found while the fragment was
        // paused.
        if (DTAApplication.getInstance().isBridge()) {
            setUpdateNowButtonVisibility();
        } else {
            mBtnUpdateNow.setVisibility(View.GONE);
        }
    }

    private void setUpdateNowButtonVisibility() {
        UpdateChecker updateChecker = new UpdateChecker();
        // The button shows only when the checker returns true for the value passed in; the
        // broadcast receiver reuses this method.
        if (updateChecker.check(30203)) {
            mBtnUpdateNow.setVisibility(View.VISIBLE);
        } else {
            mBtnUpdateNow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (DTAApplication.getInstance().isBridge()) {
            // Mirrors onStart so that the receiver is not left registered after the fragment
            // stops.
            LocalBroadcastManager.getInstance(DTAApplication.getInstance().getApplicationContext()).unregisterReceiver(
                    mUpdateAvailable);
        }
    }

    /**
     * On click implementation of OnMainItemClickListener
     *
     * @param position - Position of selected item in the list
     */
    @Override
    public void onClick(int position) {
        // Throws ClassCastException if the host activity does not implement the listener;
        // positions other than the two known indices fall through the switch and change nothing.
        OnListItemSelectionChangeListener activity = (OnListItemSelectionChangeListener) getActivity();

        switch (position) {
            case INDEX_MESSAGING:
                Log.v(TAG, "Pressed messaging");
                mLastSelectedListItem = INDEX_MESSAGING;
                activity.onChange(INDEX_MESSAGING);
                break;
            case INDEX_WORKFLOWS:
                Log.v(TAG, "Pressed assignments");
                mLastSelectedListItem = INDEX_WORKFLOWS;
                activity.onChange(INDEX_WORKFLOWS);
                break;

        }
    }

    /**
     * On click implementation of View.OnClickListener interface
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.update:
                // The button hides itself first, so a second tap cannot start another download; it
                // shows again only when setUpdateNowButtonVisibility next runs.
                v.setVisibility(View.GONE);
                UpdateChecker updateChecker = new UpdateChecker();
                String url = updateChecker.getLastReleaseRemotePath();

                UpdateApkDownloader updateApkDownloader = new UpdateApkDownloader(getActivity().getApplicationContext());

                // The URL comes from a new UpdateChecker, and the APK is written to the update
                // path that AppFileSystem reports.
                File file = new File(AppFileSystem.getUpdateApkPath());
                updateApkDownloader.download(url, file, true);
                break;
        }
    }

    @OnClick(R.id.settings)
    public void openSettings() {
        // Settings opens as a separate activity, so returning from it goes through onResume and
        // refreshes selection and update state.
        getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
    }

    private List<MainListTabletItem> initMainListItems() {
        List<MainListTabletItem> items = new ArrayList<>();
        // List.add with an index needs the list to already hold that many items, so messaging
        // (index 0) must be added before workflows (index 1); reversing these lines would throw
        // IndexOutOfBoundsException.
        items.add(INDEX_MESSAGING, new MainListTabletItem(R.string.messaging, R.drawable.ic_action_messaging, R.drawable.ic_action_messaging_active));
        items.add(INDEX_WORKFLOWS, new MainListTabletItem(R.string.workflows, R.drawable.ic_action_workflows, R.drawable.ic_action_workflows_active));
        return items;
    }

    @Override
    protected Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Created together with the fragment, so it exists before onStart registers it; the same
     * instance must be passed to unregisterReceiver.
     */
    private final BroadcastReceiver mUpdateAvailable = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks isBridge and the action again before working out the button's visibility.
            if (DTAApplication.getInstance().isBridge() && intent.getAction().equals("eu.lanmetix.dta.intent.action.ACTION_UPDATE_AVAILABLE")) {
                setUpdateNowButtonVisibility();
            }
        }
    };

    /**
     * Interface used by Activity that wraps this fragment
     */
    public interface OnListItemSelectionChangeListener {
        /**
         * Receives INDEX_MESSAGING or INDEX_WORKFLOWS from onClick(int).
         */
        void onChange(int listItem);

        void onReloadWorkflowDetailFragment();
    }

}
