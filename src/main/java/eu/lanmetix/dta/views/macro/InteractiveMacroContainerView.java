/*
 * Wraps a macro's field widgets with validation feedback. It shows a check mark when every widget
 * reports OK, or an error text from MacroUtils for the first failing widget it meets.
 * checkWidgetsValidity reads the widget set filled by the superclass's addFieldView. The show and
 * hide methods keep the check mark and the feedback text from being visible at the same time. Both
 * indicators start INVISIBLE, so they keep their layout space.
 */
package eu.lanmetix.dta.views.macro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.parsers.macro.utils.MacroUtils;
import eu.lanmetix.dta.validator.macro.MacroViewValidationStatus;
import eu.lanmetix.dta.widgets.ICorrectWidget;
import eu.lanmetix.dta.widgets.MacroLabelView;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is used to present interactive macros (macros that can be filled in) in the assignment workflow.
 */

public class InteractiveMacroContainerView extends MacroContainerView {

    private static final String TAG = "MacroContainerView";

    private TextView mTvFeedbackText;
    private ImageView mIvCheckMark;

    public InteractiveMacroContainerView(Context context, MacroLabelView macroLabelView) {
        super(context, macroLabelView);
        initFeedback();
    }

    public InteractiveMacroContainerView(Context context, AttributeSet attrs, MacroLabelView macroLabelView) {
        super(context, attrs, macroLabelView);
        initFeedback();
    }

    public InteractiveMacroContainerView(Context context, AttributeSet attrs, int defStyleAttr, MacroLabelView macroLabelView) {
        super(context, attrs, defStyleAttr, macroLabelView);
        initFeedback();
    }

    /**
     * The two ids are looked up among the children that the superclass constructor has already
     * inflated into this view, so this must run after that constructor.
     */
    private void initFeedback() {
        mIvCheckMark = (ImageView) findViewById(R.id.iv_check_mark);
        mIvCheckMark.setVisibility(View.INVISIBLE);

        mTvFeedbackText = (TextView) findViewById(R.id.tv_feedback);
        mTvFeedbackText.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks the validity of the fields in this Macro
     * @return whether or not this Macro is valid
     */
    public boolean checkWidgetsValidity() {
        // Statuses are collected so a second pass can tell UNCHECKED widgets from OK ones once no
        // widget has failed.
        List<MacroViewValidationStatus> validationStatuses = new ArrayList<>();
        // mWidgets is a HashSet, so when several widgets fail, which error is shown depends on
        // hash order rather than on-screen order.
        for (ICorrectWidget widget : mWidgets) {
            MacroViewValidationStatus status = widget.getMacroViewValidationStatus();
            validationStatuses.add(status);
            //stop validating when a widget is not valid.
            if (status != MacroViewValidationStatus.UNCHECKED && status != MacroViewValidationStatus.OK) {
                updateFeedbackText(MacroUtils.getErrorMessageForErrorStatus(status, getContext()));
                return false;
            } else {
                hideFeedbackText();
            }
        }
        //If all views passed the validation, show checkmark and return.
        for (MacroViewValidationStatus validationStatus : validationStatuses) {
            if (validationStatus != MacroViewValidationStatus.OK) {
                return false;
            }
        }
        showCheckMarkCorrect();
        return true;
    }

    public void showCheckMarkCorrect() {
        mIvCheckMark.setVisibility(View.VISIBLE);
        hideFeedbackText();
    }

    public void hideCheckMarkCorrect() {
        mIvCheckMark.setVisibility(View.INVISIBLE);
    }

    /**
     * The check mark is hidden first so an error and the success mark never show together.
     */
    public void updateFeedbackText(String feedback) {
        hideCheckMarkCorrect();
        mTvFeedbackText.setText(feedback);
        mTvFeedbackText.setVisibility(View.VISIBLE);
    }

    /**
     * The text is cleared and made INVISIBLE rather than GONE, so the row's height stays steady as
     * feedback comes and goes.
     */
    public void hideFeedbackText() {
        mTvFeedbackText.setText("");
        mTvFeedbackText.setVisibility(View.INVISIBLE);
    }
}
