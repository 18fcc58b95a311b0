/*
 * Shows the tablet list of workflow assignments and opens the one a user taps in the detail
 * fragment beside it. A CursorLoader on the workflow content URI only signals when to reload. Each
 * finished load reads every assignment from the workflow module, converts it to AssignmentUi,
 * sorts the list and passes it to the adapter. Macro change callbacks and local broadcasts update
 * the unsolicited-replies button, the scanner button label and the adapter's progress bar. The
 * macro observer and the assignment receiver live from onCreate to onDestroy. The scanner receiver
 * lives only from onResume to onPause.
 */
package eu.lanmetix.dta.fragments.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.InstallScannerAppActivity;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;
import eu.lanmetix.dta.activities.tablet.WorkflowReplySelectorTabletActivity;
import eu.lanmetix.dta.adapters.tablet.WorkflowsTabletAdapter;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.datatypes.AssignmentUi;
import eu.lanmetix.dta.observer.MacroVoyeur;
import eu.lanmetix.dta.parsers.macro.utils.MacroUtils;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.providers.WorkflowContract;
import eu.lanmetix.dta.utils.Utils;
import eu.lanmetix.dta.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorkflowListTabletFragment extends BaseToolbarTabletFragment
    implements LoaderManager.LoaderCallbacks<Cursor>, WorkflowsTabletAdapter.OnWorkflowItemClickListener,
    MacroVoyeur {
  public static final String TAG = "WorkflowListTabletFragment";

  /**
   * Identifies this fragment's single loader, so the callbacks below skip loaders with any other
   * id.
   */
  private static final int WORKFLOW_LOADER_ID = 200;

  private WorkflowsTabletAdapter mAdapter;
  /**
   * Id of the assignment last sent to the detail pane. A tap on that same id does not reopen it.
   * The field starts at 0 and resetSelectedAssignment sets it to -1.
   */
  private long mCurrentAssignmentId;
  /**
   * Kept as a field so onDestroyView can cancel the pending open-from-notification retries.
   */
  private Handler mOpenWorkflowHandler;

  @BindView(R.id.recyclerView)
  RecyclerView mRecyclerView;
  @BindView(R.id.toolbar)
  Toolbar mToolbar;
  @BindView(R.id.button_unsolicited_replies)
  AppCompatButton mButtonUnsolicitedReplies;
  @BindView(R.id.button_scanner)
  AppCompatButton mButtonScanner;

  @Override
  public void onMacroChanged(final int macroId, final short macroVersion) {
    Log.d(TAG, "onMacroChanged for id: " + macroId + " and version: " + macroVersion);
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        updateUnsolicitedReplyButton(true);
      }
    });

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");

    // Needed for the home/up item to reach onOptionsItemSelected.
    this.setHasOptionsMenu(true);
    return inflater.inflate(R.layout.fragment_workflow_list, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ButterKnife.bind(this, view);

    // The third argument tells the adapter whether the activity was started some way other than
    // from the workflow top-bar notification.
    mAdapter = new WorkflowsTabletAdapter(
        getContext(),
        this,
        !((MainTabletActivity)getActivity()).startedFromWorkflowTopBarNotification());

    initToolbar();

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
    mRecyclerView.setLayoutManager(linearLayoutManager);
    mRecyclerView.setAdapter(mAdapter);
    mRecyclerView.setHasFixedSize(true);
    // A zero change duration makes row updates, such as selection changes, redraw at once instead
    // of cross-fading.
    mRecyclerView.getItemAnimator().setChangeDuration(0);
    mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
    // Runs on the first onScrolled only, which RecyclerView also sends after a layout, and then
    // removes itself. It passes the last visible position to the adapter as the highest position
    // to animate.
    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        mRecyclerView.removeOnScrollListener(this);
        int bottomPartiallyvisibleElementPosition = ((LinearLayoutManager)recyclerView.getLayoutManager())
            .findLastVisibleItemPosition();
        mAdapter.setMaxPositionForAnimation(bottomPartiallyvisibleElementPosition);

      }
    });

    // Opening from the notification selects that workflow once its row exists. The first try runs
    // after 100 ms, then retries every 50 ms until the row is bound. An id of 0 (the notification
    // names no single workflow) means there is nothing to open.
    if (((MainTabletActivity)getActivity()).startedFromWorkflowTopBarNotification()) {
      final long workflowIdToOpen = ((MainTabletActivity) getActivity()).getWorkflowIdFromTopBarNotification();
      if (workflowIdToOpen > 0) {
        mOpenWorkflowHandler = new Handler();
        final Handler handleClickWorkflowToOpen = mOpenWorkflowHandler;
        handleClickWorkflowToOpen.postDelayed(new Runnable() {
          @Override
          public void run() {
            // Position -1 means the adapter has no row for that id yet, so the list is not
            // scrolled and the lookup is tried again.
            int positionForItem = mAdapter.getPositionForAssignment(workflowIdToOpen);
            RecyclerView.ViewHolder holderView = mRecyclerView.findViewHolderForAdapterPosition(positionForItem);
            if ((holderView == null) || (holderView.itemView == null)) {
              // We have not available the view holder for this item.
              // - Move the list to the assigned element
              if (positionForItem != -1) {
                mRecyclerView.getLayoutManager().scrollToPosition(positionForItem);
              }
              // - Run again this runnable in 50ms.
              handleClickWorkflowToOpen.postDelayed(this, 50);
            } else {
              // Simulates a tap, so the selection goes through the same adapter path that ends in
              // onClick.
              holderView.itemView.performClick();
            }
          }
        }, 100);
      }
    }
    // Sets the button's first state without animation, because the view has only just been
    // created.
    updateUnsolicitedReplyButton(false);
  }

  @Override
  public void onDestroyView() {
    // Drops any queued retry so it cannot touch the RecyclerView after the view is destroyed.
    if (mOpenWorkflowHandler != null) {
      mOpenWorkflowHandler.removeCallbacksAndMessages(null);
      mOpenWorkflowHandler = null;
    }
    super.onDestroyView();
  }

  @Override
  public void onCreate(
      @Nullable
      Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // Registered here, not in onCreateView, so macro changes and loaded assignments are followed
    // for the fragment's whole lifetime until onDestroy.
    DTAApplication
        .getInstance()
        .getMacroModule()
        .registerVoyeur(this);
    LocalBroadcastManager.getInstance(getActivity()).
        registerReceiver(
            mAssignmentLoaded,
            new IntentFilter("eu.lanmetix.dta.intent.action.ACTION_ASSIGNMENT_LOADED"));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The application or its macro module may already be gone during teardown, so unregistering is
    // skipped in that case.
    if (DTAApplication.getInstance() != null
        && DTAApplication.getInstance().getMacroModule() != null) {
      DTAApplication
          .getInstance()
          .getMacroModule()
          .unregisterVoyeur(this);
    }
    LocalBroadcastManager.getInstance(getActivity()).
        unregisterReceiver(
            mAssignmentLoaded);
  }

  private void initToolbar() {
    // An empty title leaves the toolbar free for the fragment's own content.
    mToolbar.setTitle("");

    AppCompatActivity activity = (AppCompatActivity) getActivity();
    activity.setSupportActionBar(mToolbar);
    // Shows the up arrow, whose android.R.id.home click onOptionsItemSelected turns into a back
    // press.
    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  /**
   * Updates the detail pane only when a fragment with the tag "WorkflowDetailTabletFragment"
   * exists and is visible; otherwise it just logs. A ProtocolParseException from building the
   * AssignmentUi is logged and the pane is left as it was.
   */
  private void openAssignmentDetail(Assignment assignment, int workflowOriginYPos) {
    if (assignment != null) {
      try {
        WorkflowDetailTabletFragment detailFragment =
            (WorkflowDetailTabletFragment) getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag("WorkflowDetailTabletFragment");

        if (detailFragment != null && detailFragment.isVisible()) {
          detailFragment.setAssignmentUi(new AssignmentUi(assignment, MacroId.Type.FORWARD), workflowOriginYPos);
        } else {
          Log.e(TAG, "detail fragment not visible for some reason");
        }
      } catch (ProtocolParseException exception) {
        exception.printStackTrace();
        Log.e(TAG, "Error parsing the assignment. It is not possible to open the detail.");
      }
    }
  }

  @Override
  public void onResume() {
    // The first resume creates the loader. Later resumes restart it, so the list is read again
    // every time the fragment comes back.
    if (getLoaderManager().getLoader(WORKFLOW_LOADER_ID) == null) {
      getLoaderManager().initLoader(WORKFLOW_LOADER_ID, null, this);
    } else {
      getLoaderManager().restartLoader(WORKFLOW_LOADER_ID, null, this);
    }
    super.onResume();
    updateScannerTitle();
    // Paired with the unregister in onPause, so scanner label updates are handled only while the
    // fragment is resumed.
    LocalBroadcastManager.getInstance(getActivity()).
        registerReceiver(
            mScannerPackageUpdateReceiver,
            new IntentFilter("eu.lanmetix.dta.intent.action.ACTION_SCANNER_PACKAGE_UPDATE"));
  }

  @Override
  public void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(getActivity()).
        unregisterReceiver(mScannerPackageUpdateReceiver);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    if (id == WORKFLOW_LOADER_ID) {
      // Requests every column with no filter, ordered by "Time". The cursor only triggers a
      // refresh; onLoadFinished never reads it.
      return new CursorLoader(getActivity(),
          WorkflowContract.WorkflowEntry.CONTENT_URI,
          null,
          null,
          null,
          "Time");
    }
    return null;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    if (loader.getId() == WORKFLOW_LOADER_ID) {
      // The displayed data comes from the workflow module, not from the cursor passed in.
      List<Assignment> assignments = DTAApplication.getInstance().getWorkflowModule()
          .getAllAssignments();
      if (assignments == null || assignments.isEmpty()) {
        // Both a null and an empty result clear the adapter by passing null.
        mAdapter.setAssignments(null);
      } else {
        List<AssignmentUi> workflows = new ArrayList<>();
        for (Assignment assignment : assignments) {
          try {
            // An assignment that fails to parse is logged and skipped, so the list can be shorter
            // than the source.
            AssignmentUi auiItem = new AssignmentUi(assignment, MacroId.Type.FORWARD);
            workflows.add(auiItem);
          } catch (ProtocolParseException exception) {
            Log.e(TAG,
                "Could not parse Assignment to AssignmentUi: " + exception.getMessage());
          }
        }

        // Orders the rows by AssignmentUi's own Comparable ordering.
        Collections.sort(workflows);
        mAdapter.setAssignments(workflows);
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    if (loader.getId() == WORKFLOW_LOADER_ID) {
      mAdapter.setAssignments(null);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      getActivity().onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(final int position, final Assignment assignmentToOpen) {
    // Scrolls the tapped row into view even when it is already the open assignment.
    mRecyclerView.smoothScrollToPosition(position);
    if (mCurrentAssignmentId != assignmentToOpen.getId()) {
      mCurrentAssignmentId = assignmentToOpen.getId();
      Handler handler = new Handler();
      // Posted so the position lookup runs after the current message has finished. The vertical
      // origin is the row's top on screen minus half its height; for example, a row at y=400 with
      // a height of 120 gives 340.
      handler.post(new Runnable() {
        @Override
        public void run() {
          View forwardView = mRecyclerView.getLayoutManager().findViewByPosition(position);
          int[] location = new int[2];
          forwardView.getLocationOnScreen(location);
          openAssignmentDetail(assignmentToOpen, location[1] - forwardView.getMeasuredHeight() /2);
        }
      });
    }
  }

  /**
   * Clears the adapter's highlight and sets the id to -1, so a later tap on any real assignment
   * opens its detail again.
   */
  public void resetSelectedAssignment() {
    mAdapter.resetSelectedId();
    mCurrentAssignmentId = -1;
  }

  @OnClick(R.id.button_scanner)
  public void onOpenScannerApplication() {
    // With no scanner app installed, the user goes to the install screen. Otherwise the analytics
    // event is logged and the scanner app selected in preferences is launched.
    if (DTAApplication.getInstance().getScannerManager().hasNoAppsInstalled()) {
      Intent intent = new Intent(getActivity(), InstallScannerAppActivity.class);
      startActivity(intent);
    } else {
      Log.v(this.TAG, "Launching scanner application selected...");
      DTAApplication.getInstance().getAnalytics().logAction("Workflows", "Launched scan");
      DTAApplication.getInstance().getScannerManager().openSelectedScannerApplication(getContext());
    }
  }

  @OnClick(R.id.button_unsolicited_replies)
  public void openUnsolicitedReplies() {
    Intent intent = new Intent(getActivity(), WorkflowReplySelectorTabletActivity.class);
    Bundle bundle = new Bundle();
    // The flag tells the reply selector that these replies are not tied to any assignment.
    bundle.putBoolean("isUnsolicitedReply", true);
    intent.putExtras(bundle);

    startActivity(intent);
  }

  private void updateUnsolicitedReplyButton(boolean animate) {
    // Counts the responses MacroUtils returns for a null assignment.
    int numUnsolicitedReplies = MacroUtils.getResponsesForAssignment(null).size();
    // The button is shown only when the count is positive and it is not already visible, and
    // hidden only in the opposite case. Any other state is left alone, so an animation never
    // restarts on a button already in place.
    if (numUnsolicitedReplies > 0
        && mButtonUnsolicitedReplies.getVisibility() != View.VISIBLE) {
      if (animate) {
        Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.slide_in_from_left);
        animation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            mButtonUnsolicitedReplies.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // not used
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
            // not used
          }
        });
        // Hides the button but keeps its space until the slide-in starts. The listener then makes
        // it visible, so it never flashes in its final position first.
        mButtonUnsolicitedReplies.setVisibility(View.INVISIBLE);
        mButtonUnsolicitedReplies.startAnimation(animation);
      } else {
        mButtonUnsolicitedReplies.setVisibility(View.VISIBLE);
      }
    } else if (numUnsolicitedReplies <= 0
        && mButtonUnsolicitedReplies.getVisibility() == View.VISIBLE){
      if (animate) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_left);
        animation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            // not used
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // Set to GONE only when the animation ends, so the slide-out stays visible while it
            // plays.
            mButtonUnsolicitedReplies.setVisibility(View.GONE);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
            // not used
          }
        });
        mButtonUnsolicitedReplies.startAnimation(animation);
      } else {
        mButtonUnsolicitedReplies.setVisibility(View.GONE);
      }
    }
  }

  private void updateScannerTitle() {
    // Shows a generic title when no scanner app is installed; otherwise shows the label of the
    // package stored in preferences.
    if (DTAApplication.getInstance().getScannerManager().hasNoAppsInstalled()) {
      mButtonScanner.setText(getString(R.string.scanner_app_title));
    } else {
      mButtonScanner.setText(Utils.getPackageLabel(GenericPreference.getScannerPackage()));
    }
  }

  private BroadcastReceiver mScannerPackageUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("eu.lanmetix.dta.intent.action.ACTION_SCANNER_PACKAGE_UPDATE")) {
        updateScannerTitle();
      }
    }
  };

  private BroadcastReceiver mAssignmentLoaded = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("eu.lanmetix.dta.intent.action.ACTION_ASSIGNMENT_LOADED")) {
        // The adapter's loading indicator is removed once the assignment-loaded broadcast arrives.
        mAdapter.removeProgressBar();
      }
    }
  };

  @Override
  public Toolbar getToolbar() {
    return mToolbar;
  }
}
