/*
 * Reply-selector screen that closes on a tap on its container. It hands its outcome back through
 * activity results: 666 from closeWorkflowDetail, and 667 with the chosen position from
 * openAssignmentReply. onDestroy logs a cancelled analytics funnel step unless openAssignmentReply
 * cleared the flag first.
 */
package eu.lanmetix.dta.activities.mobile;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.UpBugFixAppCompatActivity;

public class WorkflowReplySelectorMobileActivity extends UpBugFixAppCompatActivity {

    private static final String TAG = "WorkflowReplySelectorMobileActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_selector);

        ButterKnife.bind(this);
    }

    @OnClick(R.id.workflow_reply_selector_container)
    public void finishActivity() {
        finish();
    }

    public void closeWorkflowDetail() {
        setResult(666, getIntent());
        finish();
    }

    public void openAssignmentReply(int position) {
        // Cleared before finish so the later onDestroy does not log the chosen reply as a
        // cancellation.
        setNeedsToCancelFunnel(false);
        Intent intent = getIntent();
        // The position is added to the launching intent itself, which is then returned as the
        // result data with code 667.
        intent.putExtra("position", position);
        setResult(667, intent);
        finish();
    }

    /**
     * Defaults to true, so every exit except openAssignmentReply counts as cancelled, including
     * container taps, the back key and closeWorkflowDetail.
     */
    private boolean mNeedsToCancelFunnel = true;

    @Override
    protected void onDestroy() {
        // The funnel step is logged before super.onDestroy.
        if (mNeedsToCancelFunnel) {
            DTAApplication.getInstance().getAnalytics().logFunnel("Cancelled");
        }
        super.onDestroy();
    }

    public void setNeedsToCancelFunnel(boolean needsToCancelFunnel) {
        mNeedsToCancelFunnel = needsToCancelFunnel;
    }
}
