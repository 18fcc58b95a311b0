/*
 * Displays the workflow assignments in a list. When the hosting activity reports that it was
 * opened from a workflow top-bar notification, it also pushes the detail screen for that
 * assignment straight away. A cursor loader on the workflow content URI acts only as a refresh
 * trigger: each delivery makes the fragment read all assignments from the workflow module, wrap
 * them as forward-type AssignmentUi items, sort them and hand them to the adapter. The fragment
 * listens for macro changes from onCreate until onDestroy, and it shows the unsolicited-reply
 * button only while replies without an assignment exist. View fields are bound in onViewCreated
 * and cleared in onDestroyView, so any code that reaches them outside that window must check for
 * null.
 */
package eu.lanmetix.dta.fragments.mobile;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.activities.mobile.WorkflowReplySelectorMobileActivity;
import eu.lanmetix.dta.adapters.mobile.WorkflowsMobileAdapter;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.datatypes.AssignmentUi;
import eu.lanmetix.dta.observer.MacroVoyeur;
import eu.lanmetix.dta.parsers.macro.utils.MacroUtils;
import eu.lanmetix.dta.providers.WorkflowContract;
import eu.lanmetix.dta.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment for show the list of {@link eu.lanmetix.dta.datatypes.Assignment}
 * <p>
 * When started from a workflow top bar notification, the screen will show a
 * {@link WorkflowDetailMobileFragment} for the related assignment
 */
public class WorkflowListMobileFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, MacroVoyeur {

    private static final String TAG = "WorkflowListMobileFragment"; // Log tag

    /**
     * Identifies the only loader this fragment starts; onCreateLoader, onLoadFinished and
     * onLoaderReset switch on it and ignore any other id.
     */
    private static final int WORKFLOW_LOADER_ID = 200; // Loader ID for our cursor loader

    private WorkflowsMobileAdapter mAdapter; // The list adapter for the Workflows RecyclerView

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    @BindView(R.id.unsolicited_reply)
    FloatingActionButton mUnsolicitedReply;

    /**
     * Assignment whose detail should open when the view first appears; it is set and consumed
     * within onViewCreated and is null the rest of the time.
     */
    private Assignment mAssignmentToOpen;

    private Unbinder mUnbinder;

    public WorkflowListMobileFragment() {
    }

    @Override
    public void onMacroChanged(int macroId, short macroVersion) {
        Log.d(TAG, "onMacroChanged for id: " + macroId +
                " and version: " + macroVersion);

        // Posts to the UI thread so the button update runs there, whatever thread delivers the
        // callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Callbacks keep arriving between onDestroyView and onDestroy, for example while
                // the list sits on the back stack behind the detail screen. During that time
                // unbinding has already set this field to null, so the check skips the update.
                if (mUnsolicitedReply != null) {
                    updateReplyButton();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_workflows, container, false);
        view.setBackground(
                UiUtils.setCustomBackground(getActivity().getWindowManager(), getResources()));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding must happen before anything touches mRecyclerView or mUnsolicitedReply; the
        // returned Unbinder is kept so onDestroyView can release the views.
        mUnbinder = ButterKnife.bind(this, view);

        mAdapter = new WorkflowsMobileAdapter(this);
        mAssignmentToOpen = null;

        // Check if we open the Detail of the Assignment from the top bar notification
        if (((MainMobileActivity) getActivity()).startedFromWorkflowTopBarNotification()) {
            // The cast means this fragment only works inside MainMobileActivity; ids of zero or
            // below are treated as no assignment, so only the list is shown.
            long assignmentId =
                    ((MainMobileActivity) getActivity()).getWorkflowIdFromTopBarNotification();

            // Get the related assignment from its id
            if (assignmentId > 0) {
                mAssignmentToOpen = DTAApplication.getInstance().getWorkflowModule().getAssignment(assignmentId);
            }
        }

        // Set up the RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        // A zero change duration makes updated rows redraw in place instead of cross-fading.
        mRecyclerView.getItemAnimator().setChangeDuration(0L);

        // Sets the starting visibility; later changes come through onMacroChanged.
        updateReplyButton();

        if (mAssignmentToOpen != null) {
            // The detail opens only after the list is set up, so Back from the detail returns to a
            // working list; the field is cleared afterwards.
            openAssignmentDetail();
            mAssignmentToOpen = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered only in onDestroy, so macro callbacks also reach the
        // fragment while its view is destroyed.
        DTAApplication.getInstance().getMacroModule().registerVoyeur(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both the application instance and its macro module are checked for null, so teardown
        // does not fail when either is unavailable.
        if (DTAApplication.getInstance() != null
                && DTAApplication.getInstance().getMacroModule() != null) {
            DTAApplication.getInstance().getMacroModule().unregisterVoyeur(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the Unbinder keeps a later call from unbinding again, which would throw
        // IllegalStateException.
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    /**
     * Requires mAssignmentToOpen to be non-null. It wraps that assignment as a forward-type
     * AssignmentUi and puts a WorkflowDetailMobileFragment in place of whatever fills
     * workflow_container. The back-stack entry lets Back return to the list, and a parse failure
     * is logged while the list stays visible.
     */
    private void openAssignmentDetail() {
        AssignmentUi assignmentUi = null;
        try {
            assignmentUi =
                    new AssignmentUi(mAssignmentToOpen, MacroId.Type.FORWARD);
            WorkflowDetailMobileFragment fragment = new WorkflowDetailMobileFragment();
            fragment.setAssignmentUi(assignmentUi);

            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.workflow_container, fragment)
                    .addToBackStack(null)
                    .commit();

        } catch (ProtocolParseException pe) {
            pe.printStackTrace();
            Log.e(TAG, "Error parsing the new/updated the assignment received." +
                    " It is not possible to open the detail.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses the loader with this id if it already exists, so resuming reconnects
        // to the existing query instead of starting a new one; results arrive in onLoadFinished.
        getLoaderManager().initLoader(WORKFLOW_LOADER_ID, null, this);

        MainMobileActivity activity = (MainMobileActivity) getActivity();
        // Reset notifications tracking
        activity.resetNotificationInformation();
        // Reanable UI indicator of pending Workflows
        if (!activity.isShowingMessagingTab()) {
            activity.updateTopBarNotificationsVisibilityStatus(1);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every column of every row with no selection, ordered by the Time column.
        // onLoadFinished never reads the rows, so this order does not decide the order shown.
        switch (id) {
            case WORKFLOW_LOADER_ID:
                //Loads all the assignments ordered by time
                return new CursorLoader(getActivity(),
                        WorkflowContract.WorkflowEntry.CONTENT_URI,
                        null,
                        null,
                        null,
                        "Time");
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor dataCursor) {
        // The cursor content is ignored. Its delivery, on the first load and again whenever the
        // loader sees the content change, only triggers a fresh read from the workflow module.
        switch (loader.getId()) {
            case WORKFLOW_LOADER_ID:

                // Get all the assignments
                List<Assignment> assignmentList =
                        DTAApplication.getInstance().getWorkflowModule().getAllAssignments();

                if (assignmentList != null && !assignmentList.isEmpty()) {
                    // Create a list of assignmentUi to populate the adapter order naturally
                    List<AssignmentUi> assignmentUiList = new ArrayList<>();
                    for (Assignment assignment : assignmentList) {
                        // Assignments that fail to parse are logged and left out rather than
                        // aborting the list; for example, three assignments with one failing give
                        // the adapter two items.
                        try {
                            final AssignmentUi assignmentUi = new AssignmentUi(assignment, MacroId.Type.FORWARD);

                            assignmentUiList.add(assignmentUi);
                        } catch (ProtocolParseException e) {
                            Log.e(TAG, "Could not parse Assignment to AssignmentUi: " + e.getMessage());
                        }

                    }
                    // Uses AssignmentUi's own ordering, so the displayed order comes from that
                    // comparison rather than from the query.
                    Collections.sort(assignmentUiList);
                    mAdapter.setAssignments(assignmentUiList);

                } else {
                    // A null list and an empty list from the module both reach the adapter as
                    // null.
                    mAdapter.setAssignments(null);
                }

                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case WORKFLOW_LOADER_ID:
                // Empties the list when the loader's data is released.
                mAdapter.setAssignments(null);
        }
    }

    /**
     * Starts the reply selector with no assignment extra, so the selector runs with a null
     * assignment and shows the unsolicited titles and options. The log line calls
     * getResponsesForAssignment(null) a second time just to get its count.
     */
    @OnClick(R.id.unsolicited_reply)
    public void createUnsolicitedReply() {
        DTAApplication.getInstance().getAnalytics().logFunnel("Start unsolicited reply");
        Log.d(TAG, "createUnsolicitedReply: Launching " +
                "WorkflowReplySelectorMobileActivity with " +
                MacroUtils.getResponsesForAssignment(null).size() + " options");
        startActivity(new Intent(getActivity(), WorkflowReplySelectorMobileActivity.class));
    }

    /**
     * Shows the button when at least one reply exists for a null assignment, which is the same set
     * the reply selector lists in unsolicited mode, and removes it from the layout otherwise. It
     * must only run while the view is bound.
     */
    private void updateReplyButton() {
        if (MacroUtils.getResponsesForAssignment(null).size() > 0) {
            mUnsolicitedReply.setVisibility(View.VISIBLE);
        } else {
            mUnsolicitedReply.setVisibility(View.GONE);
        }
    }
}
