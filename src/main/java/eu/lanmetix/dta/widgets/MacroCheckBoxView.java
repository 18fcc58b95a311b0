/*
 * Shows a boolean macro-screen field as a CheckBox inside a horizontal LinearLayout. The shorter
 * constructors pass null attributes and style 0 on to the full one, which builds the check box,
 * picks the text style from isForward, and uses the disabled read-only drawable when the field is
 * forward or its definition mode is READ_ONLY. Values go in and out as Boolean, the text form is
 * "1" or "0", and validation does nothing, always reporting OK.
 */
package eu.lanmetix.dta.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.validator.macro.MacroViewValidationStatus;

/**
 * Checkbox widget pro makroobrazovku.
 */

public class MacroCheckBoxView extends LinearLayout implements ICorrectWidget {

    private static final int NO_DEFAULT_STYLE = 0;

    /**
     * Supplies the mode that decides read-only display and the id that also becomes the check
     * box's view id.
     */
    private final IMacroFieldDefinition mMacroFieldDefinition;
    private final CheckBox mValueView;

    public MacroCheckBoxView(Context ctx, IMacroFieldDefinition macroFieldDefinition,
                             boolean isForward, String position) {
        this(ctx, null, macroFieldDefinition, isForward, position);
    }

    public MacroCheckBoxView(Context context, AttributeSet as,
										   final IMacroFieldDefinition macroFieldDefinition,
										   boolean isForward, String position) {
		this(context, as, NO_DEFAULT_STYLE, macroFieldDefinition, isForward, position);
	}
	
    public MacroCheckBoxView(Context context, AttributeSet as, int defStyle,
                             final IMacroFieldDefinition macroFieldDefinition,
                                  boolean isForward, String position) {
        super(context, as, defStyle);

        mMacroFieldDefinition = macroFieldDefinition;

        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.HORIZONTAL);

        mValueView = new CheckBox(getContext());
        mValueView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if(isForward) {
            setForwardTextAppearance();
        }
        else {
            setReturnTextAppearance();
        }

        // A forward field is always read-only, whatever its mode; only a return field not in
        // READ_ONLY mode stays clickable.
        if(isForward || mMacroFieldDefinition.getMode() == QfvCommConstants.FieldDefinitionMode.READ_ONLY) {
            setReadOnlyButtonDrawable();
        }
        else {
            setEditableButtonDrawable();
        }

        // With a null position the check box gets no label text.
        if (position != null) {
            mValueView.setText(position);
        }
        // The view id equals the definition id, so getWidgetId and getMacroFieldDefinitionId
        // return the same number unless the id is changed later.
        mValueView.setId(mMacroFieldDefinition.getId());

        addView(mValueView);
    }

    private void setForwardTextAppearance() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mValueView.setTextAppearance(getContext(), R.style.Macro_Forward_Value);
        }
        else {
            mValueView.setTextAppearance(R.style.Macro_Forward_Value);
        }
    }

    /**
     * Return fields use the label style rather than a value style.
     */
    private void setReturnTextAppearance() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mValueView.setTextAppearance(getContext(), R.style.Macro_Return_Label);
        }
        else {
            mValueView.setTextAppearance(R.style.Macro_Return_Label);
        }
    }

    /**
     * Nastaví drawable pro readonlyový checkbox.
     */
    private void setReadOnlyButtonDrawable() {
        // Disabling stops the user from toggling it; setValue can still change the checked state
        // in code.
        mValueView.setEnabled(false);
        mValueView.setButtonDrawable(R.drawable.macro_checkbox_read_only_background);
    }

    /**
     * Nastaví drawable pro editovatelný checkbox.
     */
    private void setEditableButtonDrawable() {
        mValueView.setButtonDrawable(R.drawable.macro_checkbox_background);
    }


    /**
     * Nastaví boolean pro daný widget.
     *
     * @param value
     */
    public void setValue(final Object value) {
        // Any non-Boolean value, null included, is ignored and the current state is kept.
        if(!(value instanceof Boolean)) {
            return;
        }

        mValueView.setChecked((boolean) value);
    }

    /**
     * Vrátí boolean na daném widgetu.
     *
     * @return
     */
    public Object getValue() {
        // Returns a boxed Boolean, the same type setValue accepts.
        return mValueView.isChecked();
    }

    /**
     * Vrátí textovou reprezentaci daného výstupu daného widgetu.
     * @return
     */
    @Override
    public String getVisualValue() {
        // Checked gives "1", unchecked "0".
        return mValueView.isChecked() ? "1" : "0";
    }

    /**
     * Vrací ID definice daného widgetu.
     *
     * @return
     */
    @Override
    public int getMacroFieldDefinitionId() {
        return mMacroFieldDefinition.getId();
    }

    /**
     * Vrátí zřejmé ID daného objektu.
     *
     * @return
     */
    public int getWidgetId() {
        return mValueView.getId();
    }

    /**
     * Nothing to check, which matches the fixed OK status returned below.
     */
    @Override
    public void checkValidity() {}

    /**
     * Vrátí aktuální stav daného widgetu.
     *
     * @return
     */
    public MacroViewValidationStatus getMacroViewValidationStatus() {
        return MacroViewValidationStatus.OK;
    }

}
