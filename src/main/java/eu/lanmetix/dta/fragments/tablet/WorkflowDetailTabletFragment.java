/*
 * Shows one assignment in the tablet detail pane: a header with a navigation action, a
 * macro-driven detail form, and floating reply and delete buttons. setAssignmentUi is the entry
 * point; it stores the AssignmentUi, draws it, and animates the container in, broadcasting an
 * assignment-loaded action when the reveal ends. While resumed, the fragment observes the workflow
 * and macro modules; a change to the shown job re-fetches the assignment and redraws or reloads
 * the pane, and a macro change rebuilds the AssignmentUi to refresh the buttons. Reply and
 * selector activities share one request code, and their results come back through
 * onActivityResult.
 */
package eu.lanmetix.dta.fragments.tablet;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import eu.lanmetix.dta.activities.tablet.WorkflowReplySelectorTabletActivity;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.datatypes.AssignmentUi;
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

public class WorkflowDetailTabletFragment extends BaseToolbarTabletFragment
        implements WorkflowVoyeur, MacroVoyeur {
    public final static String TAG = "WorkflowDetailTabletFragment";
    /**
     * Request code for both the reply selector and the reply activity; onActivityResult reacts
     * only when it matches together with one of the two result codes below.
     */
    public final static int ASSIGNMENT_REQUESTCODE = 1;
    public final static int ASSIGNMENT_DELETED = 666;
    public final static int ASSIGNMENT_OPEN_REPLY = 667;
    /**
     * Extra key for the chosen reply index; onActivityResult reads it with a default of -1, which
     * openAssignmentReply treats as no selection and ignores.
     */
    public final static String EXTRA_ASSIGNMENT_REPLY_POSITION = "position";

    /**
     * Null until setAssignmentUi runs; the observer callbacks and onResume check for null, while
     * drawUi, the button updaters and the click handlers assume it is set. validateMacros and
     * onUpdateWorkflow replace it on the UI thread.
     */
    private AssignmentUi mAssignmentUi;

    @BindView(R.id.container_detail) FrameLayout mContainer;
    @BindView(R.id.workflow_details) MacroDetailView mDetails;
    @BindView(R.id.workflow_header) WorkflowHeaderView mHeader;
    @BindView(R.id.workflow_delete) FloatingActionButton mDelete;
    @BindView(R.id.workflow_reply) FloatingActionButton mReply;
    @BindView(R.id.toolbar) Toolbar mToolbar;
    /**
     * Spacer below the form whose height is set to a floating button's height when that button
     * would cover the last rows of data.
     */
    @BindView(R.id.empty_margin) Space mEmptyMargin;
    @BindView(R.id.scrollview_detail) ScrollView mScrollView;


    /**
     * One-shot listener: it removes itself on the first layout pass after drawUi registers it, so
     * the overlap check runs once per draw. API levels below 16 only have the older removal method
     * name.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mFABReplyLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < 16) {
                mReply.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                mReply.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The margin equals the button height; for example, form bottom at 900 and button top
            // at 880 overlap, so the spacer grows by the button's height and the form can scroll
            // clear of it.
            if (isFABOverlappingForm(mReply)) {
                Log.d(TAG, "Adding margin to scrollview to prevent reply FAB overlapping data");
                mEmptyMargin.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mReply.getHeight()));
            }
        }
    };

    /**
     * Same one-shot check as the reply listener, for the delete button; the button updaters leave
     * at most one of the two visible, so only that one can add the margin.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mFABDeleteLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < 16) {
                mDelete.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                mDelete.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            if (isFABOverlappingForm(mDelete)) {
                Log.d(TAG, "Adding margin to scrollview to prevent delete FAB overlapping data");
                mEmptyMargin.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mDelete.getHeight()));
            }
        }
    };

    /**
     * Starts navigation to the assignment position: in bridge mode the navigation module bridge
     * handles it, otherwise a chooser lists google.navigation handlers plus extra geo handlers.
     */
    private final View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            DTAApplication.getInstance().getAnalytics().logAction("Workflows", "Start navigation");

            if (DTAApplication.getInstance().isBridge()) {
                DTAApplication.getInstance().getNavigationModuleBridge().navigateToPosition(getActivity(), mAssignmentUi.getPosition());
            } else {
                // Find mappers
                PackageManager packageManager = DTAApplication.getInstance().getPackageManager();
                // Locale.ENGLISH keeps a dot as decimal separator whatever the device locale; %f
                // prints six decimals, e.g. latitude 52.1 and longitude 4.3 give
                // ll=52.100000,4.300000.
                Intent genericMapsIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(String.format(Locale.ENGLISH, "google.navigation:ll=%f,%f",
                                mAssignmentUi.getPosition().getLatitude(), mAssignmentUi.getPosition().getLongitude())));
                Intent chooser = Intent.createChooser(genericMapsIntent, getString(R.string.navigation_chooser));

                // Geo-URI handlers whose package does not also handle google.navigation, so no app
                // appears twice in the chooser.
                NavigationHashSet mappers = getExtraNavigationApps(packageManager);
                List<Intent> extraAppsToLaunch = new ArrayList<>();

                for (ResolveInfo mapper : mappers) {
                    String mApplication = mapper.activityInfo.packageName;
                    Log.d(TAG, "Adding extra intent for " + mApplication);

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f",
                                    mAssignmentUi.getPosition().getLatitude(), mAssignmentUi.getPosition().getLongitude(),
                                    mAssignmentUi.getPosition().getLatitude(), mAssignmentUi.getPosition().getLongitude())));
                    // An explicit component makes each extra entry open that exact activity,
                    // whatever else handles the geo URI.
                    intent.setComponent(new ComponentName(mApplication, mapper.activityInfo.name));
                    // Each extra entry is labelled with the activity's loaded label and icon, with
                    // the package name as its source package.
                    extraAppsToLaunch.add(new LabeledIntent(intent, mApplication, mapper.loadLabel(packageManager), mapper.icon));
                }

                // EXTRA_INITIAL_INTENTS adds these labelled geo intents to the chooser next to the
                // google.navigation matches.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraAppsToLaunch.toArray(new LabeledIntent[extraAppsToLaunch.size()]));
                startActivity(chooser);
            }
        }
    };

    /**
     * Observer callback; only a change to the job currently displayed triggers revalidation, and
     * nothing happens before an assignment is set.
     */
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

        // Revalidates when the changed macro is the assignment's macro, or for any macro id when
        // the reported version is 0.
        if (mAssignmentUi != null && (macroId == mAssignmentUi.getAssignment().getMacro() || version == 0)) {
            validateMacros();
        }
    }

    /**
     * Binds the views; setAssignmentUi reads mContainer, so it may only be called after this has
     * run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workflow_detail , container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Header and details are drawn first, then an UNREAD job is marked READ; the resulting change
     * callback is a status-only UNREAD to READ change, which validateAssignment ignores, so this
     * does not redraw in a loop.
     */
    private void drawUi() {
        mHeader.initView(mAssignmentUi, getArguments(), mOnNavigationClickListener);
        mDetails.setViewAndData(mAssignmentUi.getMacroViewData(), mAssignmentUi);

        if (mAssignmentUi.getJobStatus() == Assignment.JobStatus.UNREAD) {
            DTAApplication.getInstance().getWorkflowModule().updateWorkflowStatus(mAssignmentUi.getAssignment(), Assignment.JobStatus.READ);
        }

        // The layout listeners fire on the next layout pass, after the two updaters below have set
        // button visibility, so the overlap check sees the final state.
        mReply.getViewTreeObserver().addOnGlobalLayoutListener(mFABReplyLayoutListener);
        mDelete.getViewTreeObserver().addOnGlobalLayoutListener(mFABDeleteLayoutListener);
        updateReplyButton();
        updateDeleteButton();
    }

    /**
     * Registers as observer and revalidates, so changes made while paused and unobserved still
     * reach the screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        DTAApplication.getInstance().getWorkflowModule().registerVoyeur(this);
        DTAApplication.getInstance().getMacroModule().registerVoyeur(this);

        if (mAssignmentUi != null) {
            validateAssignment(mAssignmentUi.getAssignment().getId());
            validateMacros();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here pairs with onResume, so callbacks only arrive while the fragment is
        // resumed.
        DTAApplication.getInstance().getWorkflowModule().unregisterVoyeur(this);
        DTAApplication.getInstance().getMacroModule().unregisterVoyeur(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The deleted result goes through the same toast-and-reload path as a job that disappeared
        // from the module.
        if (requestCode == ASSIGNMENT_REQUESTCODE && resultCode == ASSIGNMENT_DELETED) {
            onDeleteWorkflow();
        } else if (requestCode == ASSIGNMENT_REQUESTCODE &&
                resultCode == ASSIGNMENT_OPEN_REPLY && mAssignmentUi != null) {
            // A missing extra yields -1, and openAssignmentReply then opens nothing.
            int position = data.getIntExtra(EXTRA_ASSIGNMENT_REPLY_POSITION, -1);
            openAssignmentReply(position);
        }
    }

    /**
     * With several possible responses the user picks one in the selector activity, whose result
     * returns here; with exactly one it opens at index 0; with none it does nothing, though
     * updateReplyButton already hides the button in that case.
     */
    @OnClick(R.id.workflow_reply)
    public void replyToWorkflow() {
        Assignment assignment = mAssignmentUi.getAssignment();

        if (assignment != null) {

            DTAApplication.getInstance().getAnalytics().logFunnel("Start workflow reply");
            List<ResponseId> responses = MacroUtils.getResponsesForAssignment(assignment);

            //If there is more than one possible reply lets allow the use to choose which one
            if (responses.size() > 1) {
                Log.d(TAG, "replyToWorkflow: Launching WorkflowReplySelectorMobileActivity with " + responses.size() + " options");

                Intent intent = new Intent(getActivity(), WorkflowReplySelectorTabletActivity.class);

                Bundle bundle = new Bundle();
                // The selector gets the assignment as a Serializable plus a flag marking this as a
                // reply to an existing assignment, not an unsolicited one.
                bundle.putSerializable("extra_selector_assignment", assignment);
                bundle.putBoolean("isUnsolicitedReply", false);

                intent.putExtras(bundle);

                startActivityForResult(intent, ASSIGNMENT_REQUESTCODE);
            } else if (responses.size() == 1){ //If there is only one possible reply then just open that directly
                Log.d(TAG, "replyToWorkflow: Launching WorkflowReplyActivity since there is only on reply");

                int position = 0;
                openAssignmentReply(position);
            }
        }
    }

    /**
     * Recomputes the response list and opens the reply form for the entry at position; negative
     * positions are ignored, and a position must be below the list size or get throws.
     */
    private void openAssignmentReply(int position) {
        Assignment assignment = mAssignmentUi.getAssignment();

        if (assignment != null) {
            List<ResponseId> responses = MacroUtils.getResponsesForAssignment(assignment);

            if (position >= 0) {
                ResponseId response = responses.get(position);
                // The reply form is addressed by the response's macro id and version with the
                // RETURN type, while the detail view is built with FORWARD.
                MacroViewData.MacroViewId macroViewId = new MacroViewData.MacroViewId(
                        response.macroId, MacroId.Type.RETURN, response.macroVersion);
                Intent intent = new Intent(getActivity(), WorkflowReplyActivity.class);
                // The cast selects the Parcelable overload of putExtra for the assignment.
                intent.putExtra("extra_reply_assignment", (Parcelable) assignment);
                intent.putExtra("extra_prefill_definition_version", response.prefillVersion);
                intent.putExtra("extra_reply_macro_view_id", macroViewId);

                startActivityForResult(intent, ASSIGNMENT_REQUESTCODE);
            }
        }
    }

    /**
     * Asks for confirmation first; on successful deletion the hosting activity, which must
     * implement OnListItemSelectionChangeListener, reloads the detail pane, and on failure a short
     * toast is shown and the pane stays.
     */
    @OnClick(R.id.workflow_delete)
    public void deleteWorkflow() {
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.delete_message_title))
                .setMessage(getString(R.string.assignment_delete))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!DTAApplication.getInstance().getWorkflowModule().deleteAssignment(mAssignmentUi.getAssignment())) {
                            DTANotificationManager.getInstance().showShortToast(getContext(), R.string.assignment_delete_fail);
                        } else {
                            ((MainListTabletFragment.OnListItemSelectionChangeListener) getActivity()).onReloadWorkflowDetailFragment();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Reply is shown when the assignment has at least one response and is not FINISHED; showing it
     * also hides delete.
     */
    private void updateReplyButton() {
        Assignment assignment = mAssignmentUi.getAssignment();

        if (assignment != null) {
            if (!MacroUtils.getResponsesForAssignment(assignment).isEmpty()
                    && assignment.getJobStatus() != Assignment.JobStatus.FINISHED) {
                mReply.setVisibility(View.VISIBLE);
                mDelete.setVisibility(View.GONE);
            } else {
                mReply.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after updateReplyButton in every caller, so FINISHED shows only delete, an unfinished
     * job with responses shows only reply, and one without responses shows neither.
     */
    private void updateDeleteButton() {
        Assignment assignment = mAssignmentUi.getAssignment();

        if (assignment != null) {
            if (assignment.getJobStatus() == Assignment.JobStatus.FINISHED) {
                mDelete.setVisibility(View.VISIBLE);
                mReply.setVisibility(View.GONE);
            } else {
                mDelete.setVisibility(View.GONE);
            }
        }
    }

    /**
     * y is the vertical centre of the reveal animation. An invisible container means nothing is
     * shown yet, so it draws at once and reveals; otherwise it hides the old content first and
     * draws inside the hide animation's end callback.
     */
    public void setAssignmentUi(AssignmentUi assignmentUi, int y) {
        mAssignmentUi = assignmentUi;

        if (mContainer.getVisibility() != View.VISIBLE) {
            drawUi();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                circuralRevealPostKitKat(y);
            } else {
                mContainer.startAnimation(createSlideInAnimationPreLollipop());
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                circularHideAndRevealPostKitKat(y);
            } else {
                mContainer.startAnimation(createSlideOutAndSlideInAnimationPreLollipop());
            }
        }
    }

    /**
     * Compares the form's bottom edge with the button's top edge in parent coordinates, and only
     * for a visible button; a hidden button never adds the margin.
     */
    private boolean isFABOverlappingForm(View view) {
        return view.getVisibility() == View.VISIBLE && (mDetails.getY() + mDetails.getHeight() >= view.getY());

    }

    /**
     * Reacts to the fresh copy of the job: a missing job counts as deleted; an UNREAD to READ
     * status-only change comes from drawUi itself and is ignored; other status-only changes redraw
     * silently; other differences redraw with an updated toast; an equal copy leaves the UI alone.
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
        } else if (newAssignment.equals(mAssignmentUi.getAssignment())) {
            Log.v(TAG, "New assignment is same as old assignment, not updating UI");
        }
    }

    /**
     * Only unanswered jobs (UNREAD or READ) can gain or lose a reply, so only they are rebuilt;
     * the new FORWARD AssignmentUi re-resolves macro data and only the buttons are refreshed, not
     * the details.
     */
    private void validateMacros() {
        if (mAssignmentUi.getJobStatus() == Assignment.JobStatus.UNREAD
                || mAssignmentUi.getJobStatus() == Assignment.JobStatus.READ) {
            Log.d(TAG, "Updating assignment reply button");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAssignmentUi = new AssignmentUi(mAssignmentUi.getAssignment(), MacroId.Type.FORWARD);

                        updateReplyButton();
                        updateDeleteButton();
                    } catch (ProtocolParseException e) {
                        Log.e(TAG, "Could not parse new assignment reply: " + e.getMessage());
                    }
                }
            });
        } else {
            Log.d(TAG, "Assignment already got replied to, not updating");
        }
    }

    /**
     * Tells the user the assignment is gone and asks the activity to reload the pane; an
     * IllegalStateException from these calls is swallowed, leaving the pane as it is.
     */
    private void onDeleteWorkflow() {
        try {
            DTANotificationManager.getInstance().showLongToast(getContext(), R.string.assignment_deleted);

            ((MainListTabletFragment.OnListItemSelectionChangeListener) getActivity()).onReloadWorkflowDetailFragment();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * When showNotification is true a long toast tells the user the assignment changed;
     * status-only updates pass false.
     */
    private void onUpdateWorkflow(final Assignment assignment, final boolean showNotification) {
        try {
            // Built here and assigned on the UI thread, where macro revalidation also rebuilds
            // it, so the posted drawUi draws the new data. A parse error reloads the pane instead.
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
            // On a parse error the pane is reloaded through the activity instead of showing stale
            // data.
            Log.e(TAG, "Could not parse updated assignment: " + e.getMessage());

            ((MainListTabletFragment.OnListItemSelectionChangeListener) getActivity()).onReloadWorkflowDetailFragment();
        }
    }


    /**
     * Makes the container visible as the slide starts and broadcasts the loaded action when it
     * ends, matching the Lollipop reveal path.
     */
    private Animation createSlideInAnimationPreLollipop() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_left);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LocalBroadcastManager.getInstance(DTAApplication.getInstance()).sendBroadcast(new Intent("eu.lanmetix.dta.intent.action.ACTION_ASSIGNMENT_LOADED"));
            }
        });

        return animation;
    }

    /**
     * Slides the old content out, then redraws, scrolls back to the top and slides the new content
     * in; the container stays visible, so the next setAssignmentUi also takes the replace branch.
     */
    private Animation createSlideOutAndSlideInAnimationPreLollipop() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_right);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                drawUi();

                mScrollView.scrollTo(0, 0);
                mContainer.startAnimation(createSlideInAnimationPreLollipop());
            }
        });

        return animation;
    }

    /**
     * Grows a circle from the container's left edge at height y; the radius is the container
     * diagonal so the circle covers it from any point on that edge, e.g. 600 by 800 gives 1000.
     * The container must be visible before start.
     */
    private void circuralRevealPostKitKat(int y) {
        int cx = mContainer.getLeft();
        int cy = y;
        int finalRadius = (int) Math.hypot(mContainer.getWidth(), mContainer.getHeight());

        Animator anim = ViewAnimationUtils.createCircularReveal(mContainer, cx, cy, 0, finalRadius);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LocalBroadcastManager.getInstance(DTAApplication.getInstance()).sendBroadcast(new Intent("eu.lanmetix.dta.intent.action.ACTION_ASSIGNMENT_LOADED"));
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        mContainer.setVisibility(View.VISIBLE);
        anim.start();
    }

    /**
     * Shrinks a circle from max(width, height), e.g. 800 for 600 by 800, to zero in 100 ms, then
     * hides the container, redraws with the new assignment and reveals again from the same y.
     */
    private void circularHideAndRevealPostKitKat(final int y) {
        int cx = mContainer.getLeft();
        int cy = y;
        int initialRadius = Math.max(mContainer.getWidth(), mContainer.getHeight());

        Animator anim = ViewAnimationUtils.createCircularReveal(mContainer, cx, cy, initialRadius, 0);
        anim.setDuration(100);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mContainer.setVisibility(View.INVISIBLE);
                drawUi();
                circuralRevealPostKitKat(y);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        anim.start();
    }
    /**
     * Both queries use placeholder coordinates only to find which activities can handle each URI
     * scheme; the geo handlers are then reduced to packages that are not already google.navigation
     * handlers.
     */
    private NavigationHashSet getExtraNavigationApps(PackageManager packageManager) {
        NavigationHashSet geoMappers = new NavigationHashSet(packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=0,0")), 0));

        // Remove duplicates from geo intent
        NavigationHashSet googleMappers = new NavigationHashSet(packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:ll=0,0")), 0));

        geoMappers.removeDuplicates(googleMappers);

        return geoMappers;
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Set of resolved activities that can drop entries by package name against another set.
     */
    private class NavigationHashSet extends HashSet<ResolveInfo> {
        public NavigationHashSet(Collection<? extends ResolveInfo> c) {
            super(c);
        }

        /**
         * Removes every entry whose package name appears in otherMappers, comparing packages
         * rather than activities; removal goes through the iterator so the set can change during
         * the loop, and the inner loop stops at the first match.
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
