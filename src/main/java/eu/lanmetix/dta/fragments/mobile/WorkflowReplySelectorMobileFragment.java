/*
 * Lists the replies a user can send. These are either for one assignment passed in the hosting
 * activity's intent or, when none is passed, the unsolicited replies. The adapter is built in
 * onCreateView and rebuilt on each macro change, after which the screen finishes if no real choice
 * remains. Workflow and macro listeners are registered in onResume and removed in onPause, so
 * updates are acted on only while the fragment is resumed. A workflow change that removes the
 * shown assignment closes the detail through the hosting activity.
 */
package eu.lanmetix.dta.fragments.mobile;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.mobile.WorkflowReplySelectorMobileActivity;
import eu.lanmetix.dta.adapters.mobile.WorkflowReplySelectorMobileAdapter;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.datatypes.AssignmentUi;
import eu.lanmetix.dta.observer.MacroVoyeur;
import eu.lanmetix.dta.observer.WorkflowVoyeur;
import eu.lanmetix.dta.parsers.macro.utils.MacroUtils;

/**
 * Fragment with recyclerView of the replies for an assignment
 * to show in the {@link WorkflowReplySelectorMobileActivity}
 */

public class WorkflowReplySelectorMobileFragment extends Fragment implements
        WorkflowVoyeur, MacroVoyeur {

    /**
     * Key for the Serializable Assignment in the hosting activity's intent; when it is absent the
     * fragment runs in unsolicited mode.
     */
    public static final String EXTRA_SELECTOR_ASSIGNMENT = "extra_selector_assignment";

    private static final String TAG = "WorkflowReplySelectorMobileFragment"; // Log tag

    @BindView(R.id.recycler_view_workflow_replies)
    RecyclerView mRecyclerView;

    @BindView(R.id.replies_title)
    TextView mTitle;

    @BindView(R.id.reply_subtitle)
    TextView mSubTitle;

    private WorkflowReplySelectorMobileAdapter mAdapter; // The list adapter for the RecyclerView

    private Assignment mAssignment;

    @Override
    public void onWorkflowChanged(long workflowId) {
        // Acts only when the changed workflow is the one shown and the workflow module no longer
        // returns it; the cast requires the host to be WorkflowReplySelectorMobileActivity.
        if (mAssignment != null && workflowId == mAssignment.getId()
                && DTAApplication.getInstance().getWorkflowModule().getAssignment(workflowId) == null) {
            ((WorkflowReplySelectorMobileActivity) getActivity()).closeWorkflowDetail();
        }
    }

    @Override
    public void onMacroChanged(int macroId, short macroVersion) {
        Log.d(TAG, "onMacroChanged for id: " + macroId +
                " and version: " + macroVersion);

        // The reply list is fetched again for the same assignment, so a macro update can add or
        // remove options.
        mAdapter = new WorkflowReplySelectorMobileAdapter(
                MacroUtils.getResponsesForAssignment(mAssignment),
                R.layout.item_reply_workflow_selector,
                getActivity(), mAssignment);

        // Finishes when nothing is left, or when an assignment has exactly one reply. For example,
        // an assignment down to one reply closes, while unsolicited mode with one reply keeps
        // showing it.
        if (mAdapter.getItemCount() == 0 || (mAdapter.getItemCount() == 1 && mAssignment != null)) {
            // Nothing left to choose from, close this
            getActivity().finish();
        } else {
            // Posting makes the adapter swap run on the UI thread, whatever thread delivers the
            // callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.setAdapter(mAdapter);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getActivity().getIntent().getExtras();
        // Read in onCreate so the assignment is set before onCreateView builds the adapter and
        // titles; missing extras give null.
        mAssignment = extras != null ? (Assignment) extras.getSerializable(EXTRA_SELECTOR_ASSIGNMENT) : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        DTAApplication.getInstance().getWorkflowModule().registerVoyeur(this);
        DTAApplication.getInstance().getMacroModule().registerVoyeur(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        DTAApplication.getInstance().getWorkflowModule().unregisterVoyeur(this);
        DTAApplication.getInstance().getMacroModule().unregisterVoyeur(this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reply_selector, container, false);
        ButterKnife.bind(this, view);

        mAdapter = new WorkflowReplySelectorMobileAdapter(
                MacroUtils.getResponsesForAssignment(mAssignment),
                R.layout.item_reply_workflow_selector,
                getActivity(), mAssignment);

        setTitleFromAssignement(mAssignment);

        // Set up the RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Lays the rows out from the top of the list.
        layoutManager.setStackFromEnd(false);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.getItemAnimator().setChangeDuration(0L);

        return view;
    }

    /**
     * Falls back to the unsolicited titles both for a null assignment and when the assignment
     * cannot be parsed as a return-type macro. The assignment branch sets only the title and
     * leaves the subtitle as laid out.
     */
    public void setTitleFromAssignement(final Assignment assignment) {
        if (assignment == null) {
            setUnsolicitedReplyTitles();
        } else {
            AssignmentUi assignmentUi = null;
            try {
                assignmentUi =
                        new AssignmentUi(assignment, MacroId.Type.RETURN);
                if (getActivity() != null)
                    mTitle.setText(assignmentUi.getMacroName());
            } catch (ProtocolParseException pe) {
                setUnsolicitedReplyTitles();
            }
        }
    }

    private void setUnsolicitedReplyTitles() {
        // getString needs the fragment to be attached, so both titles are skipped when it is not.
        if (getActivity() != null) {
            mTitle.setText(getString(R.string.unsolicited_reply_report_event));
            mSubTitle.setText(getString(R.string.unsolicited_replies_selector_subtitle));
        }
    }

    /**
     * Finish the activity when user tap on the cancel button
     */
    @OnClick(R.id.replies_cancel)
    void finishActivity() {
        getActivity().finish();
    }

}
