package eu.lanmetix.dta.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image button that fades in when it becomes enabled and fades out to a dimmed state when it is
 * disabled, so an enabled and a disabled button look different.
 */
public class AnimatedImageView extends ImageView {

    private static final float ALPHA_ENABLED = 1f;
    private static final float ALPHA_DISABLED = 0.3f;
    private static final int ANIMATION_LENGTH = 200;

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        animate().cancel();
        animate().alpha(enabled ? ALPHA_ENABLED : ALPHA_DISABLED).setDuration(ANIMATION_LENGTH);
    }
}
