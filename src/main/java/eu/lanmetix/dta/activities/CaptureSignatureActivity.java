package eu.lanmetix.dta.activities;

import android.os.Bundle;

import eu.lanmetix.dta.R;

public class CaptureSignatureActivity extends UpBugFixAppCompatActivity {

    @Override
    public void onCreate(Bundle bundle) {
        if(bundle == null) {
            bundle = new Bundle();
        }
        // The flag is added before super.onCreate, so it is part of the bundle that call receives.
        bundle.putBoolean("extraForceLandscape", true);
        super.onCreate(bundle);
        setContentView(R.layout.activity_capture_signature);
    }
}
