package eu.lanmetix.dta.fragments.mobile;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.datatypes.macro.ResponseId;
import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.WorkflowReplyActivity;
import eu.lanmetix.dta.activities.mobile.WorkflowReplySelectorMobileActivity;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.datatypes.AssignmentUi;
import eu.lanmetix.dta.fragments.WorkflowReplyFragment;
import eu.lanmetix.dta.notification.DTANotificationManager;
import eu.lanmetix.dta.observer.MacroVoyeur;
import eu.lanmetix.dta.observer.WorkflowVoyeur;
import eu.lanmetix.dta.parsers.macro.utils.MacroUtils;
import eu.lanmetix.dta.views.macro.MacroDetailView;
import eu.lanmetix.dta.views.macro.WorkflowHeaderView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Detail of one {@link Assignment} on phones, shown in place of {@link WorkflowListMobileFragment}
 * in workflow_container; Back returns to the list. setAssignmentUi must be called before the
 * fragment is added. The arguments, when set, hold the transition names of the header views keyed
 * by the workflow_*_transition strings. It listens for workflow and macro changes only between
 * onResume and onPause.
 */
public class WorkflowDetailMobileFragment extends Fragment implements WorkflowVoyeur, MacroVoyeur {

    public final static String TAG = "WorkflowDetailMobileFragment";

    /**
     * Request code shared by the reply selector and the reply screen. Both answer 666 when the
     * assignment is gone; the selector answers 667 with the chosen reply's "position".
     */
    private static final int ASSIGNMENT_REQUESTCODE = 1;
    private static final int ASSIGNMENT_DELETED = 666;
    private static final int ASSIGNMENT_OPEN_REPLY = 667;
    private static final String EXTRA_ASSIGNMENT_REPLY_POSITION = "position";

    private AssignmentUi mAssignmentUi;

    @BindView(R.id.workflow_header)
    WorkflowHeaderView mHeader;

    @BindView(R.id.workflow_details)
    MacroDetailView mDetails;

    @BindView(R.id.workflow_reply)
    FloatingActionButton mReply;

    private final View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            DTAApplication.getInstance().getAnalytics().logAction("Workflows", "Start navigation");

            if (DTAApplication.getInstance().isBridge()) {
                DTAApplication.getInstance().getNavigationModuleBridge().navigateToPosition(getActivity(), mAssignmentUi.getPosition());
            } else {
                PackageManager packageManager = DTAApplication.getInstance().getPackageManager();
                // Locale.ENGLISH keeps a decimal point, e.g. "52.500000,4.100000".
                Intent genericMapsIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(String.format(Locale.ENGLISH, "google.navigation:ll=%f,%f",
                                mAssignmentUi.getPosition().getLatitude(), mAssignmentUi.getPosition().getLongitude())));
                Intent chooser = Intent.createChooser(genericMapsIntent, getString(R.string.navigation_chooser));

                // Apps that handle geo URIs but not google.navigation are added as labelled
                // entries that open the maps URL in that exact activity.
                List<Intent> extraAppsToLaunch = new ArrayList<>();
                for (ResolveInfo mapper : getExtraNavigationApps(packageManager)) {
                    String mApplication = mapper.activityInfo.packageName;
                    Log.d(TAG, "Adding extra intent for " + mApplication);

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f",
                                    mAssignmentUi.getPosition().getLatitude(), mAssignmentUi.getPosition().getLongitude(),
                                    mAssignmentUi.getPosition().getLatitude(), mAssignmentUi.getPosition().getLongitude())));
                    intent.setComponent(new ComponentName(mApplication, mapper.activityInfo.name));
                    extraAppsToLaunch.add(new LabeledIntent(intent, mApplication, mapper.loadLabel(packageManager), mapper.icon));
                }

                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraAppsToLaunch.toArray(new LabeledIntent[extraAppsToLaunch.size()]));
                startActivity(chooser);
            }
        }
    };

    public WorkflowDetailMobileFragment() {
    }

    public void setAssignmentUi(AssignmentUi assignmentUi) {
        mAssignmentUi = assignmentUi;
    }

    @Override
    public void onWorkflowChanged(long jobId) {
        Log.d(TAG, "On workflow changed for id: " + jobId);

        if (mAssignmentUi != null && mAssignmentUi.getAssignment().getId() == jobId) {
            validateAssignment(jobId);
        }
    }

    @Override
    public void onMacroChanged(int macroId, short version) {
        Log.d(TAG, "onMacroChanged for id: " + macroId + " and version: " + version);

        // A version of 0 triggers revalidation whatever the macro id.
        if (mAssignmentUi != null && (macroId == mAssignmentUi.getAssignment().getMacro() || version == 0)) {
            validateMacros();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workflow_detail_mobile, container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A detail restored without its assignment draws nothing: WorkflowRootMobileFragment puts
        // the list back in its place.
        if (mAssignmentUi != null) {
            drawUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        DTAApplication.getInstance().getWorkflowModule().registerVoyeur(this);
        DTAApplication.getInstance().getMacroModule().registerVoyeur(this);

        // Revalidates on resume because changes made while paused, or by the reply screen, were
        // not observed.
        if (mAssignmentUi != null) {
            validateAssignment(mAssignmentUi.getAssignment().getId());
            validateMacros();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        DTAApplication.getInstance().getWorkflowModule().unregisterVoyeur(this);
        DTAApplication.getInstance().getMacroModule().unregisterVoyeur(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ASSIGNMENT_REQUESTCODE && resultCode == ASSIGNMENT_DELETED) {
            onDeleteWorkflow();
        } else if (requestCode == ASSIGNMENT_REQUESTCODE &&
                resultCode == ASSIGNMENT_OPEN_REPLY && mAssignmentUi != null) {
            // A missing extra gives -1, which openAssignmentReply ignores.
            openAssignmentReply(data.getIntExtra(EXTRA_ASSIGNMENT_REPLY_POSITION, -1));
        }
    }

    private void drawUi() {
        mHeader.initView(mAssignmentUi, getArguments(), mOnNavigationClickListener);
        mDetails.setViewAndData(mAssignmentUi.getMacroViewData(), mAssignmentUi);

        // Marking the job read fires onWorkflowChanged. validateAssignment ignores the UNREAD to
        // READ step, so this does not cause another redraw.
        if (mAssignmentUi.getJobStatus() == Assignment.JobStatus.UNREAD) {
            DTAApplication.getInstance().getWorkflowModule().updateWorkflowStatus(mAssignmentUi.getAssignment(), Assignment.JobStatus.READ);
        }

        updateReplyButton();
    }

    @OnClick(R.id.workflow_reply)
    public void replyToWorkflow() {
        Assignment assignment = mAssignmentUi.getAssignment();

        if (assignment != null) {
            DTAApplication.getInstance().getAnalytics().logFunnel("Start workflow reply");
            List<ResponseId> responses = MacroUtils.getResponsesForAssignment(assignment);

            // With several replies the user chooses one in the selector, which answers with its
            // position; a single reply opens directly.
            if (responses.size() > 1) {
                Log.d(TAG, "replyToWorkflow: Launching WorkflowReplySelectorMobileActivity with " + responses.size() + " options");

                Intent intent = new Intent(getActivity(), WorkflowReplySelectorMobileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(WorkflowReplySelectorMobileFragment.EXTRA_SELECTOR_ASSIGNMENT, assignment);
                intent.putExtras(bundle);

                startActivityForResult(intent, ASSIGNMENT_REQUESTCODE);
            } else if (responses.size() == 1) {
                Log.d(TAG, "replyToWorkflow: Launching WorkflowReplyActivity since there is only on reply");

                openAssignmentReply(0);
            }
        }
    }

    /**
     * position indexes the list from getResponsesForAssignment, the order the selector showed.
     * Negative positions do nothing.
     */
    private void openAssignmentReply(int position) {
        Assignment assignment = mAssignmentUi.getAssignment();

        if (assignment != null && position >= 0) {
            ResponseId response = MacroUtils.getResponsesForAssignment(assignment).get(position);
            // The reply form is the RETURN view of the response's macro id and version.
            MacroViewData.MacroViewId macroViewId = new MacroViewData.MacroViewId(
                    response.macroId, MacroId.Type.RETURN, response.macroVersion);
            Intent intent = new Intent(getActivity(), WorkflowReplyActivity.class);
            // The cast picks the Parcelable overload, which WorkflowReplyFragment reads.
            intent.putExtra(WorkflowReplyFragment.EXTRA_REPLY_ASSIGNMENT, (Parcelable) assignment);
            intent.putExtra(WorkflowReplyFragment.EXTRA_PREFILL_DEFINITION_VERSION, response.prefillVersion);
            intent.putExtra(WorkflowReplyFragment.EXTRA_REPLY_MACRO_VIEW_ID, macroViewId);

            startActivityForResult(intent, ASSIGNMENT_REQUESTCODE);
        }
    }

    /**
     * Unfinished jobs with at least one response show the reply button.
     */
    private void updateReplyButton() {
        Assignment assignment = mAssignmentUi.getAssignment();

        if (assignment != null) {
            if (!MacroUtils.getResponsesForAssignment(assignment).isEmpty()
                    && assignment.getJobStatus() != Assignment.JobStatus.FINISHED) {
                mReply.setVisibility(View.VISIBLE);
            } else {
                mReply.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Branch order matters: the UNREAD to READ case must come before the general status-only case,
     * or the read marking in drawUi would redraw and toast. A null assignment means it was
     * removed, so the list is shown again.
     */
    private void validateAssignment(long jobId) {
        Assignment newAssignment = DTAApplication.getInstance().getWorkflowModule().getAssignment(jobId);
        if (newAssignment == null) {
            Log.v(TAG, "Assignment is null, going back to list");

            onDeleteWorkflow();
        } else if (newAssignment.differsOnlyInStatus(mAssignmentUi.getAssignment())
                && newAssignment.getJobStatus() == Assignment.JobStatus.READ
                && mAssignmentUi.getAssignment().getJobStatus() == Assignment.JobStatus.UNREAD) {
            Log.v(TAG, "Assignment went from unread to read, not updating UI");
        } else if (newAssignment.differsOnlyInStatus(mAssignmentUi.getAssignment())) {
            Log.v(TAG, "Assignment changed job status, updating UI without notification");

            onUpdateWorkflow(newAssignment, false);
        } else if (!newAssignment.equals(mAssignmentUi.getAssignment())) {
            Log.v(TAG, "New assignment is different from old assignment, updating UI with notification");

            onUpdateWorkflow(newAssignment, true);
        }
    }

    private void validateMacros() {
        // Only jobs not yet answered (UNREAD or READ) can change their reply options.
        if (mAssignmentUi.getJobStatus() == Assignment.JobStatus.UNREAD
                || mAssignmentUi.getJobStatus() == Assignment.JobStatus.READ) {
            // Macro changes arrive on the module's thread; the views are only touched on the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Rebuilt so the response list reflects current macros. On a parse error
                        // the previous mAssignmentUi is kept.
                        mAssignmentUi = new AssignmentUi(mAssignmentUi.getAssignment(), MacroId.Type.FORWARD);

                        updateReplyButton();
                    } catch (ProtocolParseException e) {
                        Log.e(TAG, "Could not parse new assignment reply: " + e.getMessage());
                    }
                }
            });
        }
    }

    private void onUpdateWorkflow(final Assignment assignment, final boolean showNotification) {
        try {
            // Built here and assigned on the UI thread, where macro revalidation also rebuilds
            // it, so the posted drawUi draws the new data.
            final AssignmentUi assignmentUi = new AssignmentUi(assignment, MacroId.Type.FORWARD);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAssignmentUi = assignmentUi;
                    drawUi();

                    if (showNotification) {
                        DTANotificationManager.getInstance().showLongToast(getContext(), R.string.assignment_updated);
                    }
                }
            });
        } catch (ProtocolParseException e) {
            Log.e(TAG, "Could not parse updated assignment: " + e.getMessage());

            closeDetail();
        }
    }

    private void onDeleteWorkflow() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DTANotificationManager.getInstance().showLongToast(getContext(), R.string.assignment_deleted);

                closeDetail();
            }
        });
    }

    /**
     * Goes back to the list. Workflow changes arrive on the module's thread, so the back stack is
     * popped on the UI thread; a fragment already gone, or whose state is saved, stays as it is.
     */
    private void closeDetail() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    getParentFragmentManager().popBackStack();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Could not go back to the list: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Apps that handle geo URIs, without those that also handle google.navigation: those already
     * appear in the chooser. The coordinates in both query URIs only serve to match handlers.
     */
    private NavigationHashSet getExtraNavigationApps(PackageManager packageManager) {
        NavigationHashSet geoMappers = new NavigationHashSet(packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=0,0")), 0));

        NavigationHashSet googleMappers = new NavigationHashSet(packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:ll=0,0")), 0));

        geoMappers.removeDuplicates(googleMappers);

        return geoMappers;
    }

    private class NavigationHashSet extends HashSet<ResolveInfo> {
        public NavigationHashSet(Collection<? extends ResolveInfo> c) {
            super(c);
        }

        /**
         * Removes, by package name, every entry whose app also appears in otherMappers.
         */
        public void removeDuplicates(NavigationHashSet otherMappers) {
            Iterator<ResolveInfo> geoMappersIterator = iterator();

            while (geoMappersIterator.hasNext()) {
                ResolveInfo geoMapper = geoMappersIterator.next();
                for (ResolveInfo googleMapper : otherMappers) {
                    if (geoMapper.activityInfo.packageName.equals(googleMapper.activityInfo.packageName)) {
                        geoMappersIterator.remove();
                        break;
                    }
                }
            }
        }
    }
}
