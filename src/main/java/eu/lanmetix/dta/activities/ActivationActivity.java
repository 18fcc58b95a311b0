package eu.lanmetix.dta.activities;

import android.content.Intent;
import android.os.Bundle;

import eu.lanmetix.dta.R;

public class ActivationActivity extends UpBugFixAppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
    }

    /**
     * Returns RESULT_CANCELED with an action string that LoadingActivity compares exactly, so the
     * app closes when activation is abandoned.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent("eu.lanmetix.dta.intent.action.ACTIVATION_BACK_PRESSED");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

}
