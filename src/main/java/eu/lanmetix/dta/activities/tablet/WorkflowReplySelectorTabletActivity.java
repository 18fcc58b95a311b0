/*
 * Shows a reply chooser and reports the choice to the calling activity as a result.
 * openAssignmentReply returns the launching intent with the response type under "position", while
 * closeWorkflowDetail returns it unchanged, and tapping the container simply finishes. Unless
 * openAssignmentReply ran first, onDestroy logs a "Cancelled" analytics funnel step.
 */
package eu.lanmetix.dta.activities.tablet;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.UpBugFixAppCompatActivity;

/**
 * Overlay activity for choosing how to reply to a workflow assignment
 */

public class WorkflowReplySelectorTabletActivity extends UpBugFixAppCompatActivity {
    private static final String TAG = "WorkflowReplySelectorTabletActivity";

    public static final String IS_UNSOLICITED_REPLY_EXTRA_INTENT = "isUnsolicitedReply";

    private boolean mIsUnsolicitedReply;
    /**
     * Starts true, so any exit other than openAssignmentReply is logged as cancelled.
     */
    private boolean mNeedsToCancelFunnel = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras or getExtras() is null; a missing flag reads as
        // false.
        mIsUnsolicitedReply = getIntent().getExtras().getBoolean(IS_UNSOLICITED_REPLY_EXTRA_INTENT);
        setContentView(R.layout.activity_reply_selector);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.workflow_reply_selector_container)
    void finishActivity() {
        finish();
    }

    public void closeWorkflowDetail() {
        // Result code for the calling activity
        setResult(666, getIntent());
        finish();
    }

    public void openAssignmentReply(int assignmentResponseType) {
        // Cleared before finishing so that onDestroy skips the cancel log.
        setNeedsToCancelFunnel(false);

        Intent intent = getIntent();
        intent.putExtra("position", assignmentResponseType);

        // Result code for the calling activity
        setResult(667, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mNeedsToCancelFunnel) {
            DTAApplication.getInstance().getAnalytics().logFunnel("Cancelled");
        }
        super.onDestroy();
    }

    public void setNeedsToCancelFunnel(boolean needsToCancelFunnel) {
        mNeedsToCancelFunnel = needsToCancelFunnel;
    }

    public boolean isUnsolicitedReply() {
        return mIsUnsolicitedReply;
    }
}
