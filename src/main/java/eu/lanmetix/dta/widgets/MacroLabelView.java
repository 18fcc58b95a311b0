package eu.lanmetix.dta.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.lanmetix.dta.R;

/**
 * Creates a simple TextView which is used as a label before an edit view
 */
public class MacroLabelView extends TextView {
    /**
     * Passed as defStyleAttr; 0 means no default style attribute is applied.
     */
    private static final int NO_DEFAULT_STYLE = 0;

    /**
     * Construct the label for the widget
     *
     * @param context  of the application
     * @param attrs    style attributes
     * @param labelStr text string to use as a label
     */
    public MacroLabelView(Context context, AttributeSet attrs, String labelStr) {
        this(context, attrs, NO_DEFAULT_STYLE, labelStr);
    }

    /**
     * Construct the label for the widget
     *
     * @param context  of the application
     * @param labelStr text string to use as a label
     */
    public MacroLabelView(Context context, String labelStr) {
        this(context, null, labelStr);
    }

    /**
     * Construct the label for the widget
     *
     * @param context      of the application
     * @param attrs        style attributes
     * @param defStyleAttr default style attributes
     * @param labelStr     text string to use as a label
     */
    public MacroLabelView(Context context, AttributeSet attrs, int defStyleAttr, String labelStr) {
        super(context, attrs, defStyleAttr);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        setLayoutParams(params);

        // A null label leaves the text empty.
        if (labelStr != null) {
            setText(labelStr);
        }
    }

    /**
     * Appends ":" to the label unless it already ends with it
     */
    private void fixHeaderForForwardLabel() {
        String labelString = getText().toString();

        if (!labelString.substring(labelString.length() - 1).equals(":")) {
            labelString += ":";
            setText(labelString);
        }
    }

    /**
     * Appends "*" to the label unless it already ends with it
     */
    private void fixHeaderForReturnLabel() {
        String labelString = getText().toString();

        // An empty label simply receives the "*".
        // The check stops repeated calls from adding a second "*".
        if (!labelString.endsWith("*")) {
            labelString += "*";
            setText(labelString);
        }
    }

    private void addSpacingForUnit() {
        // The leading space keeps the unit apart from the value before it.
        setText(" " + getText());
    }

    public void setIsSingleLine() {
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setIsForwardHeader() {
        // setTextAppearance(int) exists only from API 23 (M), so older releases need the form that
        // takes a Context. The same split recurs in the methods below.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            setTextAppearance(this.getContext(), R.style.Macro_Forward_Label_Header);
        } else {
            setTextAppearance(R.style.Macro_Forward_Label_Header);
        }
    }

    public void setIsForwardSeparator() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            setTextAppearance(this.getContext(), R.style.Macro_Forward_Value);
        } else {
            setTextAppearance(R.style.Macro_Forward_Value);
        }
    }

    public void setIsForwardUnit() {
        // Applies the style first, then the leading space. The space is prepended to the current
        // text, so every call adds another one.
        setIsForwardSeparator();
        addSpacingForUnit();
    }

    public void setIsForwardLabel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            setTextAppearance(this.getContext(), R.style.Macro_Forward_Label);
        } else {
            setTextAppearance(R.style.Macro_Forward_Label);
        }
    }

    public void setIsReturnHeader() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            setTextAppearance(this.getContext(), R.style.Macro_Return_Label_Header);
        } else {
            setTextAppearance(R.style.Macro_Return_Label_Header);
        }
    }

    public void setIsReturnReadOnly() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            setTextAppearance(this.getContext(), R.style.Macro_Return_Value_ReadOnly);
        } else {
            setTextAppearance(R.style.Macro_Return_Value_ReadOnly);
        }
    }

    public void setIsReturnLabel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            setTextAppearance(this.getContext(), R.style.Macro_Return_Label);
        } else {
            setTextAppearance(R.style.Macro_Return_Label);
        }
    }

    public void setIsReturnSeparator() {
        // The return separator reuses the return label style.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            setTextAppearance(this.getContext(), R.style.Macro_Return_Label);
        } else {
            setTextAppearance(R.style.Macro_Return_Label);
        }
    }

    public void setIsReturnUnit() {
        setIsReturnSeparator();
        addSpacingForUnit();
    }

    public void setIsRequired() {
        // Marks a required field by appending "*" to its label.
        fixHeaderForReturnLabel();
    }
}
