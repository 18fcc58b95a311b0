/*
 * Builds a full-screen window background from a raw image and picks bar colors and themes from the
 * positioning preference. setCustomBackground reads the default display size, decodes the raw
 * background and scales it so it covers the screen. It then crops the centre to exactly the screen
 * size and wraps the result in a repeating BitmapDrawable. The color and theme helpers all branch
 * on GenericPreference.getPositioningEnabled, choosing the regular resources when it is true and
 * the private-mode ones otherwise. isAllowedToSetOrientation separately guards orientation
 * requests on API 26.
 */
package eu.lanmetix.dta.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.preference.GenericPreference;

import java.io.IOException;
import java.io.InputStream;

public class UiUtils {
    private static final String TAG = "UiUtils";
    
    /**
     * The helper calls must stay in this order: scaling needs the decoded size, and cropping needs
     * a bitmap at least as large as the screen in both directions.
     */
    public static BitmapDrawable setCustomBackground(WindowManager windowManager, Resources resources){
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        Bitmap originalImage = getOriginalImage(resources);
        Bitmap scaledImage = getScaledImage(metrics, originalImage);
        Bitmap finalImage = getCenterCroppedImage(metrics, scaledImage);
        return getBackground(resources, finalImage);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressWarnings("deprecation")
    private static Bitmap getOriginalImage(Resources resources){
        Bitmap result;
        boolean tablet = resources.getBoolean(R.bool.isTablet);
        if(tablet){
            InputStream raw = resources.openRawResource(R.raw.background);
            result = decodeAndClose(raw);
        }
        else{
            InputStream raw = resources.openRawResource(R.raw.background);
            //TODO: use a raw image for small devices when it is provided
            result = decodeAndClose(raw);
        }
        return result;
    }

    /**
     * Decodes the whole stream and closes it in finally, so the stream is released even if
     * decoding throws; a failure to close is only logged, not rethrown.
     */
    private static Bitmap decodeAndClose(InputStream raw){
        try {
            return BitmapFactory.decodeStream(raw);
        } finally {
            try {
                raw.close();
            } catch (IOException e) {
                Log.w(TAG, "Could not close background stream", e);
            }
        }
    }

    private static Bitmap getScaledImage(DisplayMetrics metrics, Bitmap originalImage){
        double toHeight = metrics.heightPixels;
        double toWidth = metrics.widthPixels;
        double originalHeight = originalImage.getHeight();
        double originalWidth = originalImage.getWidth();
        Log.d(TAG, "Original image size:" + originalHeight + "x" + originalWidth);
        Log.d(TAG, "Screen size:" + metrics.heightPixels + "x" + metrics.widthPixels);

        double heightScaleFactor = toHeight/originalHeight;
        double widthScaleFactor = toWidth/originalWidth;
        double newWidth, newHeight;

        // Applies the larger of the two factors to both sides, which keeps the aspect ratio and
        // makes the image cover the screen. Example: a screen 1920 high by 1080 wide and a
        // 1000x1000 image give a height factor of 1.92 and a width factor of 1.08, so the else
        // branch scales the image to 1920x1920.
        if(heightScaleFactor < widthScaleFactor){
            newHeight = originalHeight*widthScaleFactor;
            newWidth = originalWidth*widthScaleFactor;
        } else {
            newHeight = originalHeight*heightScaleFactor;
            newWidth = originalWidth*heightScaleFactor;
        }

        return Bitmap.createScaledBitmap(originalImage, (int) Math.round(newWidth), (int) Math.round(newHeight), true);
    }

    private static Bitmap getCenterCroppedImage(DisplayMetrics metrics, Bitmap originalImage){
        double originalHeight = originalImage.getHeight();
        double originalWidth = originalImage.getWidth();
        Log.d(TAG, "Scaled image size:" + originalHeight + "x" + originalWidth);
        // Each offset is half the overflow on its axis. In the 1920x1920 example, the width offset
        // is (1920-1080)/2 = 420 and the height offset is 0, so the crop takes columns 420 to
        // 1499. The casts below truncate any half pixel.
        double initialCenterHeight = (originalHeight - metrics.heightPixels)/2;
        double initialCenterWidth = (originalWidth - metrics.widthPixels)/2;
        double initialHeight = 0 + initialCenterHeight;
        double initialWidth = 0 + initialCenterWidth;

        return Bitmap.createBitmap(originalImage, (int) initialWidth, (int) initialHeight, metrics.widthPixels, metrics.heightPixels);
    }

    private static BitmapDrawable getBackground(Resources resources, Bitmap finalImage){
        Log.d(TAG, "Final image size:" + finalImage.getHeight() + "x" + finalImage.getWidth());
        BitmapDrawable background = new BitmapDrawable(resources, finalImage);
        // REPEAT on both axes fills any area larger than the bitmap by tiling the image instead of
        // stretching it.
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return background;
    }


    public static void setToolBarColor(Context context, ActionBar actionBar){
        // A missing action bar is ignored, so callers need not check for one.
        if(actionBar == null) return;

        if(GenericPreference.getPositioningEnabled())
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.colorPrimary)));
        else
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.privateMode)));
    }

    public static void setStatusBarColor(Context context, Window window){
        if(window == null) return;

        // Status bar colouring exists only from Lollipop on. The translucent flag is cleared and
        // system-bar background drawing is enabled first, because setStatusBarColor has no effect
        // otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if(GenericPreference.getPositioningEnabled())
                window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            else
                window.setStatusBarColor(ContextCompat.getColor(context, R.color.privateModeDark));
        }
    }

    /**
     * Returns a theme resource id for the caller to apply: the regular theme while positioning is
     * enabled, the private theme otherwise. The About Libraries variant below follows the same
     * rule.
     */
    public static int getThemeToApply(){
        if(GenericPreference.getPositioningEnabled())
            return R.style.AppTheme;
        else
            return R.style.AppTheme_Private;
    }

    public static int getThemeToApplyForAboutLibraries(){
        if(GenericPreference.getPositioningEnabled())
            return R.style.AppTheme_AboutLibraries;
        else
            return R.style.AppTheme_AboutLibraries_Private;
    }

    /**
     * Check whether it is allowed to set the orientation of an activity or not.
     * On API 26 a translucent theme does not allow it.
     * @return true allowed to set orientation
     *         false not allowed (and setRequestedOrientation will crash)
     */
    @TargetApi(26)
    public static boolean isAllowedToSetOrientation(Resources.Theme theme) {
        TypedValue typedValue = new TypedValue();
        // Only API 26 exactly is checked. On any other level, and when the theme does not resolve
        // windowIsTranslucent, the answer is true. The resolved boolean is turned into "true" or
        // "false" text and parsed back, so a translucent theme returns false.
        if (Build.VERSION.SDK_INT == 26 && theme.resolveAttribute(android.R.attr.windowIsTranslucent, typedValue, true)) {
            boolean translucent = Boolean.valueOf(TypedValue.coerceToString(typedValue.type, typedValue.data));
            return !translucent;
        } else {
            return true;
        }
    }
}
