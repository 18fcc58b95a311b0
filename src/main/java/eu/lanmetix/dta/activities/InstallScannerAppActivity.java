/*
 * Shows a fragment container and closes the screen when its root is tapped. On tablets, a one-shot
 * global layout listener resizes the fragment after the first layout. The click handler and the
 * fragment field are wired by InstallScannerAppActivity_ViewBinding when ButterKnife.bind runs.
 */
package eu.lanmetix.dta.activities;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import eu.lanmetix.dta.R;

public class InstallScannerAppActivity extends UpBugFixAppCompatActivity {

    private final static String TAG = "InstallScannerAppActivity";

    @BindView(R.id.fragment_install_scanner)
    View mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_scanner_app);
        ButterKnife.bind(this);

        if(getResources().getBoolean(R.bool.isTablet)) {
            // on tablets, center the fragment at half the screen width
            mFragment.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the listener runs once; setLayoutParams below causes
                    // another layout that would otherwise call it again.
                    mFragment.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Display display = getWindowManager().getDefaultDisplay();
                    Point displaySize = new Point();
                    display.getSize(displaySize);
                    int width = displaySize.x;
                    // For a display 1280 pixels wide this gives a fragment 640 pixels wide, with
                    // height fitted to its content.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    mFragment.setLayoutParams(params);
                }
            });
        }
    }

    @OnClick(R.id.activity_root)
    void finishActivity() {
        finish();
    }
}
