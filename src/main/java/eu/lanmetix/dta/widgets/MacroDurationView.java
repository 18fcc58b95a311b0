/*
 * Shows and edits a duration field of a macro form as days, hours and minutes, and stores the
 * chosen value in milliseconds. The constructor builds one of three views: a text view for forward
 * fields, a read-only text view, or an EditText that cannot be typed into. That EditText opens a
 * picker dialog on click and clears the value on long click. Confirming the dialog turns the three
 * pickers into milliseconds and passes them to setValue, which formats the text and validates.
 * checkValidity checks the value against the field definition, then posts an error-UI update and
 * asks an InteractiveMacroContainerView parent to recheck its widgets.
 */
package eu.lanmetix.dta.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.utils.StringUtils;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.validator.macro.MacroViewValidationStatus;
import eu.lanmetix.dta.validator.macro.MacroViewValidator;
import eu.lanmetix.dta.views.macro.InteractiveMacroContainerView;

/**
 * Creates a view holder of type "MacroDurationView"
 */
public class MacroDurationView extends MacroAnimatedView {
    private static final String TAG = "MacroDurationView";

    //===========================Functional part======================================

    private long[] mMaxDurationArray;
    /**
     * Picker values last confirmed in the dialog. A long click sets all three back to 0, and they
     * fill the pickers when no millisecond value is stored.
     */
    private int mMinutes = 0;
    private int mHours = 0;
    private int mDays = 0;

    //selected duration in milliseconds
    private Long mValueAsMillis;

    /**
     * Flag that keeps the information if this field view should be validated/checked for correctness
     */
    private boolean mShouldBeValidated = true;

    /**
     * Container told about each validation so it can recheck its widgets; this only happens when
     * it is an InteractiveMacroContainerView.
     */
    private final View mParent;
    private final IMacroFieldDefinition mMacroFieldDefinition;
    /**
     * Limits in milliseconds from the field definition; both being 0 means no limits were set.
     */
    private final long mMinDuration;
    private final long mMaxDuration;

    /**
     * Constructs the widget for this field
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public MacroDurationView(Context context, AttributeSet attrs, int defStyleAttr, ITextDefinitionElement element, IMacroFieldDefinition fieldDefinition, boolean isForward, View parent) {
        super(context, attrs, defStyleAttr);

        mState = MacroViewValidationStatus.UNCHECKED;

        mParent = parent;

        mMacroFieldDefinition = fieldDefinition;

        setOrientation(HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        // Read before the views are built, because buildEditTextView derives the day part of the
        // maximum from mMaxDuration.
        mMinDuration = mMacroFieldDefinition.getMinimumDurationValue();
        mMaxDuration = mMacroFieldDefinition.getMaximumDurationValue();

        if (!isForward) {
            if (mMacroFieldDefinition.getMode() == QfvCommConstants.FieldDefinitionMode.READ_ONLY) {
                buildReturnTextView();
            } else {
                buildEditTextView();
            }
        } else {
            buildForwardTextView();
        }

        // The value view takes the field definition id, so getWidgetId and
        // getMacroFieldDefinitionId return the same number.
        mValueView.setId(mMacroFieldDefinition.getId());

        //forward fields and readonly fields don't need validation
        if (isForward || mMacroFieldDefinition.getMode() == QfvCommConstants.FieldDefinitionMode.READ_ONLY) {
            mShouldBeValidated = false;
        }

        addView(mValueView);

        // Only editable fields take their width from the text definition element; forward and
        // read-only views are not resized here.
        if (!isForward && mMacroFieldDefinition.getMode() != QfvCommConstants.FieldDefinitionMode.READ_ONLY) {
            setDynamicWidth(element);
        }
    }

    /**
     * Click listener used to open the numeric picker
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {
        private View mDialogContent;
        private CustomNumberPicker mDaysPicker;
        private CustomNumberPicker mHoursPicker;
        private CustomNumberPicker mMinutesPicker;

        @Override
        public void onClick(View v) {
            hideKeyboard();

            LayoutInflater inflater = LayoutInflater.from(getContext());

            // The dialog content is inflated again on each click, so the picker references always
            // belong to the dialog being shown. If inflation yields null, the field is left
            // unchanged.
            mDialogContent = inflater.inflate(R.layout.duration_picker, null);

            if (null == mDialogContent) {
                return;
            }

            initDaysPicker();
            initHoursPicker();
            initMinutesPicker();

            // Must come after the picker init calls, since it reads mDaysPicker and may hide the
            // days row of the newly inflated layout.
            hideOrSetMaxDays();

            // A stored value takes priority over the component fields; for 95,400,000 ms the
            // pickers show 1 day, 2 hours and 30 minutes.
            if (mValueAsMillis != null) {
                setPickersWithPreviousData();
            } else {
                setPickersWithCurrentData();
            }

            buildAndShowDialog();
        }

        private void initDaysPicker() {
            mDaysPicker = (CustomNumberPicker) mDialogContent.findViewById(R.id.npDays);
        }

        private void initHoursPicker() {
            mHoursPicker = (CustomNumberPicker) mDialogContent.findViewById(R.id.npHours);
            // Hours stop at 23 and minutes at 59, so anything larger must be set with the next
            // larger picker.
            mHoursPicker.setMaxValue(23);
        }

        private void initMinutesPicker() {
            mMinutesPicker = (CustomNumberPicker) mDialogContent.findViewById(R.id.npMinutes);
            mMinutesPicker.setMaxValue(59);
            mMinutesPicker.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        private void hideOrSetMaxDays() {
            // mMinDuration = mMaxDuration = 0 means a duration field without specific upper and
            //lower limits, so up to 9 days can be chosen; otherwise the days picker is hidden
            //or limited by the maximum duration
            if (mMinDuration == mMaxDuration && mMinDuration == 0) {
                mDaysPicker.setMaxValue(9);
            } else {
                // mMaxDurationArray is set only in buildEditTextView, which is also the only place
                // this listener is attached. Index 0 holds whole days: a maximum of 36 hours gives
                // 1, so the days picker allows 0 to 1. A maximum below 24 hours gives 0, so the
                // days row is hidden and only hours and minutes are offered.
                if((int)mMaxDurationArray[0] == 0) {
                    mDialogContent.findViewById(R.id.llDays).setVisibility(View.GONE);
                } else {
                    mDaysPicker.setMaxValue((int) mMaxDurationArray[0]);
                }
            }
        }

        private void setPickersWithPreviousData() {
            // The stored milliseconds are divided by 1000 before conversion, and only days, hours
            // and minutes reach the pickers, so any seconds remainder is not shown.
            long[] durationArray = StringUtils.timeToDayHourMinSec(mValueAsMillis / 1000);
            mDaysPicker.setValue(Long.valueOf(durationArray[0]).intValue());
            mHoursPicker.setValue(Long.valueOf(durationArray[1]).intValue());
            mMinutesPicker.setValue(Long.valueOf(durationArray[2]).intValue());
        }

        private void setPickersWithCurrentData() {
            mDaysPicker.setValue(mDays);
            mHoursPicker.setValue(mHours);
            mMinutesPicker.setValue(mMinutes);
        }

        private void buildAndShowDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setView(mDialogContent)
                    .setTitle(R.string.set_duration)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            //cancel the duration input
                            dialog.dismiss();
                            // Cancelling keeps the previous value but still revalidates, so the
                            // state leaves UNCHECKED even when nothing was chosen.
                            checkValidity();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            //save the duration
                            mDays = mDaysPicker.getValue();
                            mHours = mHoursPicker.getValue();
                            mMinutes = mMinutesPicker.getValue();
                            // Each component is widened to long before multiplying. For example, 1
                            // day, 2 hours and 30 minutes gives 86,400,000 + 7,200,000 + 1,800,000
                            // = 95,400,000 ms, which setValue below then formats and validates.
                            mValueAsMillis = (mMinutes * 60L * 1000L) + (mHours * 60L * 60L * 1000L) + (mDays * 24L * 60L * 60L * 1000L);

                            //update displayed value
                            setValue(mValueAsMillis);
                        }
                    });

            builder.show();
        }
    };

    private final OnLongClickListener mOnLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            //reset duration to empty
            mMinutes = 0;
            mHours = 0;
            mDays = 0;
            mValueView.setText("");
            // Null, not 0, marks the field as empty; getValue returns it and the validator
            // receives it.
            mValueAsMillis = null;

            checkValidity();

            // Returning true consumes the long press, so the click listener does not also open the
            // dialog.
            return true;
        }
    };

    /**
     * Constructs the widget for this field
     *
     * @param context
     * @param attrs
     */
    public MacroDurationView(Context context, AttributeSet attrs, ITextDefinitionElement element, IMacroFieldDefinition fieldDefinition, boolean isReply, View parent) {
        // isReply is passed to the main constructor's isForward parameter, so true builds the
        // forward text view.
        this(context, attrs, 0, element, fieldDefinition, isReply, parent);
    }

    /**
     * Constructs the widget for this field
     *
     * @param context
     */
    public MacroDurationView(Context context, ITextDefinitionElement element, IMacroFieldDefinition fieldDefinition, boolean isReply, View parent) {
        this(context, null, element, fieldDefinition, isReply, parent);
    }

    /**
     * Constructs the view for standard duration input
     */
    private void buildEditTextView() {
        mValueView = new EditText(getContext());
        mValueView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        int paddingSmall = (int) getResources().getDimension(R.dimen.item_workflow_margin_small);

        mValueView.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
        mValueView.setBackgroundResource(R.drawable.widget_content_default);
        // Removing the key listener and focus stops the keyboard from editing the text. The
        // duration changes only through the dialog, the long-click reset or setValue.
        mValueView.setKeyListener(null);
        mValueView.setFocusable(false);

        /*
        determines the style of the hint, depending on if the user wants to input a duration
        in days, hours and minutes or just hours and minutes.
         */
        mMaxDurationArray = StringUtils.timeToDayHourMinSec(mMaxDuration / 1000);
        // A maximum of at least one whole day selects the hint with days; a smaller maximum, or
        // none at all, selects the shorter hint.
        if (mMaxDurationArray[0] > 0) {
            mValueView.setHint(R.string.duration_hint);
        } else {
            mValueView.setHint(R.string.duration_hint_small);
        }

        mValueView.setOnClickListener(mOnClickListener);
        mValueView.setOnLongClickListener(mOnLongClickListener);

        mValueView.setSingleLine();
    }

    @Override
    public void setValue(Object value) {
        // A null value clears only optional fields. For a required field, null falls through to
        // the Number check and returns, leaving the text and stored value untouched.
        if (!(mMacroFieldDefinition.isRequired()) && value == null) {
            mValueView.setText(null);
            mValueAsMillis = null;

            return;
        }

        if (!(value instanceof Number)) {
            return;
        }

        Number durationNumber = (Number)value;

        // Any Number is accepted and cut to a long, so 1500.9 becomes 1500 ms.
        mValueAsMillis = durationNumber.longValue();

        long[] durationArray = StringUtils.timeToDayHourMinSec(mValueAsMillis / 1000);

        String outputValue = "";

        // Values under one day use the two-part string with zero-padded hours and minutes. By
        // contrast, 95,400,000 ms passes "1", "02" and "30" to the three-part string.
        if (durationArray[0] == 0) {
            outputValue = getContext().getString(
                R.string.duration_string_small,
                String.format("%02d", durationArray[1]), String.format("%02d", durationArray[2]));
        } else {
            outputValue = getContext().getString(
                R.string.duration_string,
                Long.toString(durationArray[0]), String.format("%02d", durationArray[1]), String.format("%02d", durationArray[2]));
        }

        mValueView.setText(outputValue);

        // Forward and read-only views are never validated, so only the editable view runs a check
        // here.
        if (mValueView instanceof EditText) {
            checkValidity();
        }
    }

    /**
     * Used to get the value that this field holds currently
     * @return the duration in milliseconds or null, if the
     *         field was not filled out
     */
    @Override
    public Object getValue() {
        //just store the value in milliseconds as a long
        return mValueAsMillis;
    }

    /**
     * Used to identify the id of the field definition
     * @return value of the identifier attribute of the qfieldvalue
     */
    @Override
    public int getMacroFieldDefinitionId() {
        return mMacroFieldDefinition.getId();
    }

    /**
     * Used to identify the widget itself
     * @return id of the widget
     */
    @Override
    public int getWidgetId() {
        return mValueView.getId();
    }

    /**
     * Changes the view background and error label visibility, depending on input correctness
     */
    @Override
    public void checkValidity() {
        if(!mShouldBeValidated){
            return;
        }

        // The stored milliseconds, which are null when empty, are checked against the field
        // definition, and the result is kept for getMacroViewValidationStatus.
        mState = MacroViewValidator.isDurationFieldContentValid(mValueAsMillis, mMacroFieldDefinition);

        Log.d(TAG, "Checking validity: " + mState);

        //show errors in UI
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the looper of the thread that called checkValidity, after the
                // current event has finished. The error UI is updated first, then the parent
                // container is asked to recheck its widgets.
                MacroDurationView.this.handleErrorUi();

                if (MacroDurationView.this.mParent instanceof InteractiveMacroContainerView) {
                    ((InteractiveMacroContainerView) MacroDurationView.this.mParent).checkWidgetsValidity();
                }
            }
        });
    }

    @Override
    public String getVisualValue() {
        // Returns the formatted text on screen, not the milliseconds; it is empty after a
        // long-click reset.
        return mValueView.getText().toString();
    }

    @Override
    public MacroViewValidationStatus getMacroViewValidationStatus() {
        // Stays UNCHECKED for forward and read-only fields, because checkValidity returns before
        // assigning it for them.
        return mState;
    }
}
