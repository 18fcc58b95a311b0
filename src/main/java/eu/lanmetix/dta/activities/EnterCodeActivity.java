/*
 * Collects an activation code typed by the user and returns it to the caller under the extra key
 * "Manual code", which LoadingActivity reads as EXTRA_MANUAL_CODE.
 */
package eu.lanmetix.dta.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.notification.DTANotificationManager;

public class EnterCodeActivity extends UpBugFixAppCompatActivity {

    private static final String TAG = "EnterCodeActivity";
    private EditText mActivationCodeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_code);
        mActivationCodeEditText = findViewById(R.id.write_code);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }

    public void activationCodeOkButtonPressed(View view) {
        Log.d(TAG, "hello ");
        String manualKey = mActivationCodeEditText.getText().toString();
        // An empty field shows a toast and keeps the screen open. Any non-empty text, even
        // whitespace only, is returned unchanged.
        if(!TextUtils.isEmpty(manualKey)) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("Manual code", manualKey);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            DTANotificationManager.getInstance().showLongToast(this, R.string.error_no_activation_code);
        }
    }

}
