/*
 * Shows the text value of one macro field and chooses its view from direction and mode: a forward
 * text view, a read-only return text view, or a single-line EditText for editable return values.
 * Only the editable case is validated; it re-runs checkValidity on every text change and whenever
 * it loses focus. checkValidity stores the validator result in mState right away and posts the
 * error background and the container recheck to a Handler. setValue shows a value only when the
 * validator accepts it. Scanned data is checked the same way but never written into the field.
 */
package eu.lanmetix.dta.widgets;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.validator.macro.MacroViewValidationStatus;
import eu.lanmetix.dta.validator.macro.MacroViewValidator;
import eu.lanmetix.dta.views.macro.InteractiveMacroContainerView;

/**
 * Widget showing the text value of a macro field, either editable or read-only.
 */
public class MacroTextView extends MacroAnimatedView implements IScannableWidget {

    private static final String TAG = "MacroTextView";

    private IMacroFieldDefinition mMacroFieldDefinition;
    private boolean mShouldBeValidated = true;
    /**
     * Guards only the write of mState inside setValue.
     */
    private final Object mLock = new Object();
    /**
     * Used only in checkValidity, to ask an InteractiveMacroContainerView to recheck all of its
     * widgets.
     */
    private final View mParent;

    public MacroTextView(Context context, ITextDefinitionElement fieldValue,
            IMacroFieldDefinition fieldDefinition, boolean isForward, View parent) {
        this(context, null, fieldValue, fieldDefinition, isForward, parent);
    }

    public MacroTextView(Context context, AttributeSet attrs, ITextDefinitionElement fieldValue, IMacroFieldDefinition fieldDefinition, boolean isForward,
            View parent) {
        this(context, attrs, 0, fieldValue, fieldDefinition, isForward, parent);
    }

    public MacroTextView(Context context, AttributeSet attrs, int defStyle, ITextDefinitionElement fieldValue, IMacroFieldDefinition fieldDefinition,
            boolean isForward, View parent) {
        super(context, attrs, defStyle);

        // Stays UNCHECKED for forward and read-only fields, since their checkValidity is skipped.
        mState = MacroViewValidationStatus.UNCHECKED;
        mParent = parent;
        mMacroFieldDefinition = fieldDefinition;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Forward fields always use the forward view; return fields use the read-only view in
        // READ_ONLY mode and an EditText otherwise.
        if (!isForward) {
            if (mMacroFieldDefinition.getMode() == QfvCommConstants.FieldDefinitionMode.READ_ONLY) {
                buildReturnTextView();
            } else {
                buildEditTextView();
            }
        } else {
            buildForwardTextView();
        }

        // The value view takes the field definition id, so getWidgetId equals
        // getMacroFieldDefinitionId.
        mValueView.setId(mMacroFieldDefinition.getId());

        if (isForward || mMacroFieldDefinition.getMode() == QfvCommConstants.FieldDefinitionMode.READ_ONLY) {
            mShouldBeValidated = false;
        }

        addView(mValueView);

        // Make web addresses in the text clickable
        mValueView.setAutoLinkMask(Linkify.WEB_URLS);

        // Only an editable return value gets a dynamic width
        if (!isForward && mMacroFieldDefinition.getMode() != QfvCommConstants.FieldDefinitionMode.READ_ONLY) {
            setDynamicWidth(fieldValue);
        }
    }

    /**
     * Builds the ValueLabel when the field is not an readOnlyField (editable
     * edit-text)
     */
    private void buildEditTextView() {
        mValueView = new EditText(getContext());
        mValueView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        int padding = (int) getResources().getDimension(R.dimen.item_workflow_margin_small);

        mValueView.setPadding(padding, padding, padding, padding);
        mValueView.setBackgroundResource(R.drawable.widget_content_default);

        // If it is password field the text will be hidden using dots
        if (mMacroFieldDefinition.getMode() == QfvCommConstants.FieldDefinitionMode.PASSWORD) {
            ((EditText) mValueView).setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        mValueView.setBackgroundResource(R.drawable.widget_content_default);

        ((EditText) mValueView).setSingleLine();

        // Limit the input to the maximum field length
        ((EditText) mValueView).setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMacroFieldDefinition.getMaximumLengthValue()) });

        ((EditText) mValueView).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires for every change, typed or set by setText, so each edit updates mState and
                // the error background.
                checkValidity();
            }
        });

        // Also check validity when the field loses focus
        mValueView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only losing focus triggers a check; gaining focus does nothing.
                if (!hasFocus) {
                    checkValidity();
                }
            }
        });
    }

    @Override
    public void setValue(Object o) {
        // If macro field is not required, just clear the text
        if (!mMacroFieldDefinition.isRequired() && o == null) {
            ((TextView) mValueView).setText(null);

            return;
        }

        // A null value on a required field throws at o.toString(), ends in the catch and leaves
        // text and mState as they were.
        try {
            synchronized (mLock) {
                mState = MacroViewValidator.isTextFieldContentValid(o.toString(), mMacroFieldDefinition);
            }

            // A rejected value is not shown, but mState still holds the rejecting status.
            if (mState == MacroViewValidationStatus.OK) {
                ((TextView) mValueView).setText(o.toString());

                // Only an editable field re-checks here, updating the error background and the
                // parent container.
                if (mValueView instanceof EditText) {
                    checkValidity();
                }
            }
        } catch (Exception e) {
        }

        // Password values are kept out of the log.
        if (mMacroFieldDefinition.getMode() != QfvCommConstants.FieldDefinitionMode.PASSWORD) {
            Log.d(TAG, "Value text set to: " + ((TextView) mValueView).getText().toString());
        }
    }

    @Override
    public Object getValue() {
        // Returns the text as shown, so an unset field yields an empty string rather than null.
        return ((TextView) mValueView).getText().toString();
    }

    @Override
    public void checkValidity() {
        if (mShouldBeValidated) {
            // The same text is read in either branch, since EditText is a TextView.
            mState = MacroViewValidator.isTextFieldContentValid(mValueView instanceof EditText ? ((EditText) mValueView).getText().toString()
                    : ((TextView) mValueView).getText().toString(), mMacroFieldDefinition);

            Log.d(TAG, "Checking validity: " + mState);
            // new Handler() binds to the calling thread's Looper, so the UI update and container
            // recheck run after the current event.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    handleErrorUi();
                    if (mParent instanceof InteractiveMacroContainerView) {
                        ((InteractiveMacroContainerView) mParent).checkWidgetsValidity();
                    }
                }
            });
        }
    }

    @Override
    public int getMacroFieldDefinitionId() {
        return mMacroFieldDefinition.getId();
    }

    @Override
    public int getWidgetId() {
        return mValueView.getId();
    }

    @Override
    public String getVisualValue() {
        return mValueView instanceof EditText ? ((EditText) mValueView).getText().toString() : ((TextView) mValueView).getText().toString();
    }

    @Override
    public MacroViewValidationStatus getMacroViewValidationStatus() {
        return mState;
    }

    @Override
    public boolean supportsScanning() {
        // Forward fields also report support here, as only READ_ONLY mode is excluded.
        return mMacroFieldDefinition.getMode() != QfvCommConstants.FieldDefinitionMode.READ_ONLY;
    }

    @Override
    public boolean acceptScannedData(String data) {
        // A null scan is rejected before it reaches the validator.
        if (data == null) {
            return false;
        }

        // Check if the scanned value is valid.
        MacroViewValidationStatus state = MacroViewValidator.isTextFieldContentValid(data, mMacroFieldDefinition);

        // Only reports whether the data would pass validation; placing it into the field happens
        // elsewhere.
        return state == MacroViewValidationStatus.OK;
    }
}
