package eu.lanmetix.dta.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * Number picker, který automaticky vynuluje číslo (text) podle zadaného max. value (míněno např.
 * od 1 do 9 nebo od 1 do 99 atd.). Ve výchozím nastavení je daný picker nastaven na 1 číslici.
 */
public class CustomNumberPicker extends NumberPicker {

    private EditText mEditText;
    private int mMaxDigits = 1;

    public CustomNumberPicker(Context context) {
        super(context);
        init(context);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Keeps the text field that the platform NumberPicker creates as a child. IME options and the
     * auto-focus watcher both act on it.
     */
    private void init(Context context){
        for(int i = 0; i < getChildCount(); i++){
            View v = getChildAt(i);
            if(v instanceof  EditText){
                mEditText = (EditText)v;
            }
        }
        setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    /**
     * Nastavení IME akce vnitřního EditTextu. Při změně se nastaví autofokus.
     *
     * @param imeOptions
     */
    public void setImeOptions(int imeOptions) {
        // The focus watcher is attached only when the option actually changes.
        if(mEditText.getImeOptions() != imeOptions){
            mEditText.setImeOptions(imeOptions);
            setupAutoFocus();
        }
    }

    /**
     * Vrací imeoption ze zadaného EditTextu.
     * @return
     */
    public int getImeOptions(){
        return mEditText.getImeOptions();
    }

    /**
     * Nastavení autofokusu na daný EditText.
     */
    private void setupAutoFocus(){
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field, e.g. after deleting the digit, is skipped so parseInt never gets
                // an empty string.
                if (editable.length() == 0) {
                    return;
                }

                Integer value = Integer.parseInt(editable.toString());
                // Moves on once no further digit could fit or the field is full. With max 12,
                // typing 2 moves on because 20 > 12. Typing 1 waits, since 10 ≤ 12 and one digit
                // is below the two allowed.
                if ((value * 10) > getMaxValue() || editable.length() >= mMaxDigits) {

                    // Kontrola, zda je daný editText poslední - jestli je, nechceme přesouvat
                    // focus na další
                    if(mEditText.getImeOptions() == EditorInfo.IME_ACTION_DONE) {
                        return;
                    }

                    // Clears focus, then hands it to the next focusable view to the right, if any.
                    clearFocus();
                    View v = focusSearch(View.FOCUS_RIGHT);
                    if(v != null) {
                        v.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * Nastavení max. hodnoty. Při jeho změně se automaticky přepočte počet číslic daného picker
     * widgetu.
     *
     * @param maxValue
     */
    @Override
    public void setMaxValue(int maxValue) {
        // Digit count and formatter follow every new maximum, so the date picker's changing day
        // maximum keeps the padding.
        super.setMaxValue(maxValue);
        calculateMaxDigits();
    }

    /**
     * Aktualizace potřebného formátu podle zadaného max. value.
     */
    private void updateFormatForMaxDigits() {
        // Zero-pads to the digit count, e.g. with two digits 5 shows as 05.
        String format = "%0"+ mMaxDigits +"d";
        final String formatString = format;
        setFormatter(new Formatter() {
            @Override
            public String format(int i) {
                return String.format(Locale.getDefault(), formatString, i);
            }
        });
    }

    /**
     * Změřuje potřebný počet číslic pro zadané max. value.
     */
    private void calculateMaxDigits() {
        // Digits of the maximum: 31 gives 2, 2100 gives 4, 9 gives 1. A maximum below 1 breaks the
        // log10 result, so it must be at least 1.
        mMaxDigits = (int) Math.log10(getMaxValue()) + 1;
        updateFormatForMaxDigits();
    }
}
