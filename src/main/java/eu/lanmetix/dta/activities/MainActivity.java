/*
 * Activity with no layout or behaviour of its own beyond the base class's onCreate.
 */
package eu.lanmetix.dta.activities;

import android.os.Bundle;

public class MainActivity extends UpBugFixAppCompatActivity {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
