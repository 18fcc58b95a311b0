/*
 * Shows the reply choices for one assignment as a two-column grid, or the unsolicited-reply
 * choices when the launching intent carries no assignment. onCreate reads the assignment and the
 * unsolicited flag from the host activity. onCreateView binds the views and builds the adapter
 * from the macro responses. onResume and onPause register and unregister the fragment with the
 * workflow and macro modules. While it is registered, a removed assignment closes the detail
 * through the activity, and a macro change rebuilds the adapter, then either finishes the activity
 * or swaps the new list in on the UI thread.
 */
package eu.lanmetix.dta.fragments.tablet;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.tablet.WorkflowReplySelectorTabletActivity;
import eu.lanmetix.dta.adapters.tablet.WorkflowReplySelectorTabletAdapter;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.datatypes.AssignmentUi;
import eu.lanmetix.dta.observer.MacroVoyeur;
import eu.lanmetix.dta.observer.WorkflowVoyeur;
import eu.lanmetix.dta.parsers.macro.utils.MacroUtils;

/**
 * Fragment presenting the user the list of message replies
 */
public class WorkflowReplySelectorTabletFragment extends Fragment implements WorkflowVoyeur, MacroVoyeur {
    /**
     * Intent extra key under which the host activity passes the Serializable Assignment; when the
     * extra is absent, the fragment runs in unsolicited mode.
     */
    public static final String EXTRA_SELECTOR_ASSIGNMENT = "extra_selector_assignment";
    private static final String TAG = "WorkflowReplySelectorTabletFragment";
    @BindView(R.id.recycler_view_workflow_replies)
    RecyclerView mRecyclerView;
    @BindView(R.id.replies_title)
    TextView mTitle;
    @BindView(R.id.reply_subtitle)
    TextView mSubTitle;
    private WorkflowReplySelectorTabletAdapter mAdapter;
    private Assignment mAssignment;
    /**
     * Copied from the host activity in onCreate and passed to every adapter this fragment builds.
     */
    private boolean mIsUnsolicitedReply;


    @Override
    public void onWorkflowChanged(long id) {
        // Only changes to the assignment being shown matter here. A null lookup means it no longer
        // exists in the workflow module, so the detail is closed; a changed but still present
        // assignment leaves the list as it is.
        if (mAssignment != null) {
            if (id == mAssignment.getId()) {
                Assignment ass = DTAApplication.getInstance().getWorkflowModule().getAssignment(id);
                if (ass == null) {
                    ((WorkflowReplySelectorTabletActivity) getActivity()).closeWorkflowDetail();
                }
            }
        }
    }

    @Override
    public void onMacroChanged(final int id, final short version) {
        Log.d(TAG, "onMacroChanged for id: " + id + " and version: " + version);
        // Builds a new adapter from the current responses rather than updating the old one, so the
        // list follows the changed macro.
        mAdapter = new WorkflowReplySelectorTabletAdapter(MacroUtils.getResponsesForAssignment(mAssignment), R.layout.item_reply_workflow_selector, getActivity(), mAssignment,
                mIsUnsolicitedReply);
        // Finishes when there is nothing to choose: no replies at all, or a single reply for an
        // assignment. In unsolicited mode one reply is still shown; for example, a count of 1 with
        // a null mAssignment takes the else branch.
        if (mAdapter.getItemCount() == 0 || (mAdapter.getItemCount() == 1 && mAssignment != null)) {
            getActivity().finish();
        } else {
            // The adapter is set through runOnUiThread because a RecyclerView may only be changed
            // on the main thread.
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
        // Reads the activity's intent, not fragment arguments; a missing bundle or extra leaves
        // mAssignment null, which selects the unsolicited titles in setTitleFromAssignement.
        Bundle bundle = getActivity().getIntent().getExtras();
        mAssignment = bundle != null ? (Assignment) bundle.getSerializable(EXTRA_SELECTOR_ASSIGNMENT) : null;
        // The unsolicited flag is only read from this activity type; under any other host it stays
        // false.
        if (getActivity() instanceof WorkflowReplySelectorTabletActivity) {
            mIsUnsolicitedReply = ((WorkflowReplySelectorTabletActivity) getActivity()).isUnsolicitedReply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits callbacks to the time the fragment
        // is resumed, when its views and activity are present.
        DTAApplication.getInstance().getWorkflowModule().registerVoyeur(this);
        DTAApplication.getInstance().getMacroModule().registerVoyeur(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        DTAApplication.getInstance().getWorkflowModule().unregisterVoyeur(this);
        DTAApplication.getInstance().getMacroModule().unregisterVoyeur(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reply_selector, container, false);

        ButterKnife.bind(this, view);

        // onCreate has already run, so mAssignment and mIsUnsolicitedReply are set before the
        // adapter is built.
        mAdapter = new WorkflowReplySelectorTabletAdapter(MacroUtils.getResponsesForAssignment(mAssignment), R.layout.item_reply_workflow_selector, getActivity(), mAssignment,
                mIsUnsolicitedReply);

        setTitleFromAssignement(mAssignment);

        if (mRecyclerView == null) {
            Log.e(TAG, "recyclerview is null");
        } else {
            GridLayoutManager glm = new GridLayoutManager(getActivity(), 2);
            mRecyclerView.setLayoutManager(glm);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setHasFixedSize(true);
            // A change duration of zero turns off the change animation when items are rebound.
            mRecyclerView.getItemAnimator().setChangeDuration(0);
        }
        return view;
    }

    /**
     * The title is taken from the return macro name, and the subtitle is only set in the
     * unsolicited case. An assignment whose macro cannot be parsed is shown with the unsolicited
     * titles.
     */
    public void setTitleFromAssignement(Assignment assignment) {
        if (assignment == null) {
            setUnsolicitedReplyTitles();
        } else {
            try {
                AssignmentUi ui = new AssignmentUi(assignment, MacroId.Type.RETURN);
                if (getActivity() != null) {
                    mTitle.setText(ui.getMacroName());
                }
            } catch (ProtocolParseException e) {
                setUnsolicitedReplyTitles();
            }
        }
    }

    private void setUnsolicitedReplyTitles() {
        // getString needs a fragment attached to an activity, hence the check.
        if (getActivity() != null) {
            mTitle.setText(getString(R.string.unsolicited_reply_report_event));
            mSubTitle.setText(getString(R.string.unsolicited_replies_selector_subtitle));
        }
    }

    /**
     * Bound to the cancel view by the generated binding; it closes the whole host activity, not
     * only this fragment.
     */
    @OnClick (R.id.replies_cancel)
    void finishActivity(){
        getActivity().finish();
    }


}
