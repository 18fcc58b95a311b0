package eu.lanmetix.dta.widgets;

import android.graphics.Paint;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

public class WidgetUtils {

    /**
     * Estimates width as (characters + 0.5) times the width of "W" in the view's paint, truncated.
     * For example, 5 characters with a 20px "W" gives 110px.
     */
    public static int getPreferredViewWidth(TextView textView, int numberOfCharacters) {
        int result;

        Paint paint = textView.getPaint();
        double textWidth = paint.measureText("W");

        double a = numberOfCharacters + 0.5;
        double b = (textWidth * a);

        result = (int) b;

        return result;
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in "setId(int)".
     */
    public static int generateViewId() {
        // Retries when another thread moves the counter between get and compareAndSet. Results
        // stay within 1..0x00FFFFFF.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1; // Roll over to 1, not 0.
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

}
