package eu.lanmetix.dta.widgets;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionFieldPosition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.validator.macro.MacroViewValidationStatus;
import eu.lanmetix.dta.validator.macro.MacroViewValidator;
import eu.lanmetix.dta.views.macro.InteractiveMacroContainerView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.regex.Pattern;

/**
 * Creates a view holder of type "MacroNumericView"
 * The number of decimals is taken from the 'numericformat' of the field definition.
 *
 * It can handle scanned barcodes.
 */
public class MacroNumericView extends MacroAnimatedView implements IScannableWidget {
    private static final String TAG = "MacroNumericView";

    //===========================Functional part======================================

    /**
     * Flag that keeps the information if this field view should be validated/checked for correctness
     */
    private boolean mShouldBeValidated = true;

    private final View mParent;
    private final IMacroFieldDefinition mMacroFieldDefinition;
    private int mNumDecimals;
    private double mMinValue;
    private double mMaxValue;
    private int mMaximumLength;
    private NumberFormat mCorrectnessNumberFormat;
    private NumberFormat mVisualNumberFormat;
    private Pattern mPattern;

    /**
     * Constructs the widget for this field
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public MacroNumericView(Context context, AttributeSet attrs, int defStyleAttr, ITextDefinitionElement element, IMacroFieldDefinition fieldDefinition, boolean isForward, View parent) {
        super(context, attrs, defStyleAttr);

        mState = MacroViewValidationStatus.UNCHECKED;

        mParent = parent;

        mMacroFieldDefinition = fieldDefinition;

        setOrientation(HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        //get min and max values + check for defaults:
        //if both are 0, no limits were set and the integer range is used
        mMinValue = mMacroFieldDefinition.getMinimumNumericValue();
        mMaxValue = mMacroFieldDefinition.getMaximumNumericValue();

        // Both limits being 0 is read as "no limits", so a range of exactly 0 to 0 cannot be
        // expressed. The int range applies instead, and its negative minimum also makes the keypad
        // signed.
        if (0.0 == mMinValue && 0.0 == mMaxValue) {
            mMinValue = Integer.MIN_VALUE;
            mMaxValue = Integer.MAX_VALUE;
        }

        //determine the number of characters
        final int noLimit = -1;

        ITextDefinitionFieldPosition fieldPosition = element.getFieldPosition();

        // Without a field position, mMaximumLength stays 0. Every length check tests for > 0, so
        // both 0 and -1 mean no limit.
        if (null != fieldPosition) {
            //-1 means no limit of size
            mMaximumLength = ((fieldPosition.getWidth() > 0) ? fieldPosition.getWidth() : noLimit);
        }

        mNumDecimals = mMacroFieldDefinition.getNumericFormat();

        initializeNumberFormat();

        if (!isForward) {
            if (mMacroFieldDefinition.getMode() == QfvCommConstants.FieldDefinitionMode.READ_ONLY) {
                buildReturnTextView();
            } else {
                buildEditTextView();
            }
        } else {
            buildForwardTextView();
        }

        mValueView.setId(mMacroFieldDefinition.getId());

        //forward fields and readonly fields don't need validation
        if (isForward || mMacroFieldDefinition.getMode() == QfvCommConstants.FieldDefinitionMode.READ_ONLY) {
            mShouldBeValidated = false;
        }

        addView(mValueView);

        if (!isForward && mMacroFieldDefinition.getMode() != QfvCommConstants.FieldDefinitionMode.READ_ONLY) {
            setDynamicWidth(element);
        }
    }

    /**
     * Constructs the widget for this field
     *
     * @param context
     * @param attrs
     */
    public MacroNumericView(Context context, AttributeSet attrs, ITextDefinitionElement element, IMacroFieldDefinition fieldDefinition, boolean isReply, View parent) {
        this(context, attrs, 0, element, fieldDefinition, isReply, parent);
    }

    /**
     * Constructs the widget for this field
     *
     * @param context
     */
    public MacroNumericView(Context context, ITextDefinitionElement element, IMacroFieldDefinition fieldDefinition, boolean isReply, View parent) {
        this(context, null, element, fieldDefinition, isReply, parent);
    }

    /**
     * Constructs the view for standard numeric input
     */
    private void buildEditTextView() {
        mValueView = new EditText(getContext());
        mValueView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        int paddingSmall = (int) getResources().getDimension(R.dimen.item_workflow_margin_small);

        mValueView.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
        mValueView.setBackgroundResource(R.drawable.widget_content_default);

        int inputType = InputType.TYPE_CLASS_NUMBER;

        // The decimal key is offered only when decimals are allowed, and the minus key only when
        // negative values are within range.
        if (mNumDecimals != 0) {
            inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }

        if (mMinValue < 0.0) {
            inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }

        mValueView.setInputType(inputType);
        mValueView.setSingleLine();

        /*
            rejects a leading "+", input beyond the maximum length and input that breaks the decimal format
         */
        InputFilter[] filters = new InputFilter[1];

        // Returning "" rejects the inserted text, and returning null keeps it unchanged. Deletions
        // are unaffected, because their source is already empty.
        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                //prevent users from entering a "+" sign
                if (source.length() > 0 && '+' == source.charAt(0)) {
                    return "";
                }

                // The text that is kept outside the range being replaced
                CharSequence remaining = new StringBuilder(dest).delete(dstart, dend);

                //Do not accept after the limit
                if (mMaximumLength > 0 && mMaximumLength <= remaining.length()) {
                    // The length is tested before the insertion. Text longer than the limit is
                    // flagged by checkValidity as NUMBER_WRONG_LENGTH.
                    return "";
                }

                //only accept input while the kept text matches the decimal pattern
                if (mNumDecimals > 0 && mPattern != null && !mPattern.matcher(remaining).matches()) {
                    // Example with 2 decimals: "3.4" still matches, so "3.45" can be typed. "3.45"
                    // no longer matches, so every further insertion is refused until a character
                    // is deleted.
                    return "";
                }

                //if none of the limits is reached, we can return as usual
                return null;
            }
        };

        mValueView.setFilters(filters);

        /*
            necessary for revalidating the number and having the hidden errormessages vanish
         */
        mValueView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //method needed for implementing, but not needed here
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //method needed for implementing, but not needed here
            }

            //every time the text has changed, revalidate the text.
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit revalidates, so error messages clear as soon as the text becomes
                // valid.
                checkValidity();
            }
        });

        mValueView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus revalidates as well.
                if(!hasFocus){
                    checkValidity();
                }
            }
        });
    }

    @Override
    public void setValue(Object value) {
        //unneeded field that is not filled (only possible if the field is not required)
        if (!(mMacroFieldDefinition.isRequired()) && value == null) {
            mValueView.setText(null);

            return;
        }

        try {
            // A null on a required field throws here. The catch logs it, and the view keeps its
            // text.
            double doubleValue = Double.parseDouble(value.toString());

            // With 2 decimals ("#.00"), 0.5 becomes ".50". With none ("#"), 2.5 becomes "2",
            // because DecimalFormat rounds half-even. The separator follows the default locale.
            String formattedValue = mVisualNumberFormat.format(doubleValue);

            mState = MacroViewValidator.isNumericFieldContentValid(formattedValue, mMacroFieldDefinition);

            // An invalid value is not shown, but mState keeps the failing status.
            if (mState != MacroViewValidationStatus.OK) {
                return;
            }

            mValueView.setText(formattedValue);

            if (mValueView instanceof EditText) {
                checkValidity();
            }
        } catch (Exception exception) {
            Log.v(TAG, "Exception in formatting string", exception);
            return;
        }
    }

    @Override
    public Object getValue() {
        String parsedValue = mValueView.getText().toString();

        if (null != parsedValue) {
            // Swaps '.' for the locale's decimal separator so that mCorrectnessNumberFormat, which
            // uses the default locale, can read it. Where the separator is ',', "3.5" becomes
            // "3,5".
            parsedValue = parsedValue.replace('.', (new DecimalFormatSymbols()).getDecimalSeparator());
        }

        // Validation sees the raw text, not the converted one.
        mState = MacroViewValidator.isNumericFieldContentValid(mValueView.getText().toString(), mMacroFieldDefinition);

        if (mState != MacroViewValidationStatus.OK) {
            return null;
        }

        //the value is parsed with the decimal separator of the current locale

        try {
            // parse reads the longest valid prefix. When nothing parses, it throws and null is
            // returned.
            double value = mCorrectnessNumberFormat.parse(parsedValue).doubleValue();

            return value;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Changes the view background and error label visibility, depending on input correctness
     */
    @Override
    public void checkValidity() {
        if(!mShouldBeValidated){
            return;
        }

        String valueToBeValidated = mValueView.getText().toString();

        mState = MacroViewValidator.isNumericFieldContentValid(valueToBeValidated, mMacroFieldDefinition);

        int stringLength = valueToBeValidated.length();

        // A length overrun replaces whatever status the validator returned.
        if (mMaximumLength > 0 && stringLength > mMaximumLength) {
            mState = MacroViewValidationStatus.NUMBER_WRONG_LENGTH;
            mState.max = mMaximumLength;
        }

        Log.d(TAG, "Checking validity: " + mState);

        //show errors in UI
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                MacroNumericView.this.handleErrorUi();

                if (MacroNumericView.this.mParent instanceof InteractiveMacroContainerView) {
                    ((InteractiveMacroContainerView) MacroNumericView.this.mParent).checkWidgetsValidity();
                }
            }
        });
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

    @Override
    public String getVisualValue() {
        return mValueView.getText().toString();
    }

    @Override
    public MacroViewValidationStatus getMacroViewValidationStatus() {
        return mState;
    }

    private void initializeNumberFormat() {
        StringBuilder formatString = new StringBuilder();
        // '#' keeps integer digits without grouping or a leading zero, and the '0's fix the
        // decimals, e.g. 3 decimals gives "#.000".
        formatString.append('#');

        if (mNumDecimals > 0) {
            formatString.append('.');

            for (int i = 0; i < mNumDecimals; i++) {
                formatString.append('0');
            }
        }

        //optional minus sign, digits and an optional decimal part limited to mNumDecimals - 1 digits
        mPattern = Pattern.compile("[-]?[0-9]*+((\\.[0-9]{0," + (mNumDecimals > 0 ? mNumDecimals - 1 : 0) + "})?)||(\\.)?");
        mVisualNumberFormat = new DecimalFormat(formatString.toString());
        // Parsing uses the default locale pattern, independent of mNumDecimals.
        mCorrectnessNumberFormat = new DecimalFormat();
    }

    @Override
    public boolean supportsScanning() {
        // Read-only fields refuse scans.
        return mMacroFieldDefinition.getMode() != QfvCommConstants.FieldDefinitionMode.READ_ONLY;
    }

    @Override
    public boolean acceptScannedData(String scannedData) {
        if (scannedData == null) {
            return false;
        }

        // Only plain decimal notation passes: "12.5" and "-3" are accepted, while "+3", "1e3",
        // ".5" and "3,5" are rejected.
        if (!(scannedData.matches("-?\\d+(\\.\\d+)?"))) {
            return false;
        }

        double val = Double.parseDouble(scannedData);

        // The value is validated and length-checked as it would be displayed: with 2 decimals, "7"
        // becomes "7.00", which is 4 characters.
        String formattedValue = mVisualNumberFormat.format(val);

        MacroViewValidationStatus validity = MacroViewValidator.isNumericFieldContentValid(formattedValue, mMacroFieldDefinition);

        if (validity != MacroViewValidationStatus.OK) {
            return false;
        }

        // 0 or -1 means there is no length limit.
        return mMaximumLength <= 0 || formattedValue.length() <= mMaximumLength;
    }
}
