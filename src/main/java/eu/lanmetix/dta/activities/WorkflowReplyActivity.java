/*
 * Hosts the workflow reply screen on top of the base activity's orientation and broadcast
 * handling. The back key first lets the reply fragment close its attachments panel.
 * closeWorkflowDetail ends the screen with result code 666 and the launching intent as data.
 */
package eu.lanmetix.dta.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.fragments.WorkflowReplyFragment;

public class WorkflowReplyActivity extends UpBugFixAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_reply);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

    }

    public void closeWorkflowDetail() {
        // The launching intent is handed back unchanged as the result data, together with code
        // 666.
        setResult(666, getIntent());
        finish();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_worflow_reply);

        // Only a false return from the fragment lets normal back handling run; a true return
        // consumes the press and keeps the activity open.
        if (fragment != null && fragment instanceof WorkflowReplyFragment) {
            if (!((WorkflowReplyFragment)fragment).hideAttachmentsPanelIfShown()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
