/*
 * Base for macro-screen widgets that show their value in a TextView and mark invalid input with an
 * error background and a shake animation. A subclass first builds mValueView with
 * buildForwardTextView or buildReturnTextView, because setDynamicWidth, handleErrorUi and
 * hideKeyboard all use it. setDynamicWidth stores a preferred width and registers a layout
 * listener that, after the next layout, either caps the widget at that width or lets it fill its
 * parent. Subclasses set mState and then call handleErrorUi, which uses mIsShowingError so that
 * the animation is not restarted while an error is already shown.
 */
package eu.lanmetix.dta.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.validator.macro.MacroViewValidationStatus;

/**
 * Obecný předek pro všechny animace daného TextView (chyba na vstupu hodnot atd.).
 */

public abstract class MacroAnimatedView extends LinearLayout implements ICorrectWidget {

    private final static String TAG = "MacroAnimatedView";

    protected TextView mValueView;

    /**
     * Starts as UNCHECKED, which handleErrorUi treats like OK, so a new widget shows the default
     * background.
     */
    protected MacroViewValidationStatus mState = MacroViewValidationStatus.UNCHECKED;
    /**
     * Set when the error background is applied and cleared only when the state returns to OK or
     * UNCHECKED.
     */
    protected boolean mIsShowingError = false;

    protected static final int NO_DEFAULT_STYLE = 0;

    /**
     * Filled in setDynamicWidth and read by the layout listener; zero until then.
     */
    protected int mPreferredWidth;

    /**
     * Listener, který po rozvržení upraví šířku widgetu podle preferované šířky.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // The listener removes itself first, so it acts once for each setDynamicWidth call;
            // below Jelly Bean only the older method name exists.
            ViewTreeObserver viewTreeObserver = getViewTreeObserver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            } else {
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }

            Log.d(TAG, "Width available = " + getWidth() + ", preferred width = " + mPreferredWidth);

            // Example: 600 px available with 400 px preferred gives a fixed 400 px width; 300 px
            // available gives MATCH_PARENT with weight 1. Either way the earlier layout params are
            // replaced.
            if (getWidth() > mPreferredWidth) {
                LayoutParams params = new LayoutParams(mPreferredWidth, LayoutParams.WRAP_CONTENT);
                setLayoutParams(params);
            } else {
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
                setLayoutParams(params);
            }

        }
    };

    /**
     * Creates no child views, so mValueView stays null until a build method runs.
     */
    public MacroAnimatedView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Vytvoření defaultních layout parametrů pro daný view a vytvoření TextView hodnoty.
     */
    private void setLayoutParams() {
        // A new TextView is made on every call, so a second build call replaces mValueView; the
        // view is not added to this layout here.
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mValueView = new TextView(getContext());
        mValueView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Vytvoření forward textview podle výchozí definice.
     */
    protected void buildForwardTextView() {
        setLayoutParams();

        // The Context form is the one available before Marshmallow; both branches apply the same
        // style.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mValueView.setTextAppearance(getContext(), R.style.Macro_Forward_Value);
        }
        else {
            mValueView.setTextAppearance(R.style.Macro_Forward_Value);
        }
    }

    /**
     * Vytvoření return textview podle výchozí definice.
     */
    protected void buildReturnTextView() {
        setLayoutParams();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mValueView.setTextAppearance(getContext(), R.style.Macro_Return_Value_ReadOnly);
        }
        else {
            mValueView.setTextAppearance(R.style.Macro_Return_Value_ReadOnly);
        }
    }

    /**
     * Korekce daného textview v závislosti na podmínkách widgetu.
     *
     * @param rootElement
     */
    protected void setDynamicWidth(ITextDefinitionElement rootElement) {

        // The width comes from WidgetUtils, using mValueView and the width in the element's field
        // position, so mValueView must already be built.
        mPreferredWidth = WidgetUtils.getPreferredViewWidth(mValueView, rootElement.getFieldPosition().getWidth());

        ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    /**
     * Vyřízení události, která vede ke zobrazení chyby.
     */
    protected void handleErrorUi() {
        // Any state other than OK or UNCHECKED counts as an error.
        if(mState == MacroViewValidationStatus.OK || mState == MacroViewValidationStatus.UNCHECKED) {
            mValueView.setBackgroundResource(R.drawable.widget_content_default);
            mIsShowingError = false;
        }
        else {
            shakeContentView();
        }
    }

    /**
     * Zobrazí zobrazení chyby widgetu.
     */
    private void shakeContentView() {
        // Chceme táhnout animaci pouze v případě, kdy se nezobrazuje -> vyvarování se stacku aniamcí
        if(!mIsShowingError) {
            // The flag is set before the animation starts, so further error calls during the shake
            // do nothing until the state becomes OK or UNCHECKED again.
            mValueView.setBackgroundResource(R.drawable.widget_content_error);
            mIsShowingError = true;
            Animation animation = AnimationUtils.loadAnimation(DTAApplication.getInstance(), R.anim.shake);
            mValueView.startAnimation(animation);
        }

    }

    /**
     * Skrytí virtuální klávesnice.
     */
    protected void hideKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mValueView.getWindowToken(), 0);
    }
}
