/*
 * Shows a date as three scrolling pickers (day, month and year) and keeps the day picker's maximum
 * equal to the length of the chosen month. init, called by every constructor, inflates the layout
 * and then setDayMonthOrderToEnglishNorm decides which layout picker serves as day and which as
 * month, setting their ranges, this listener and IME actions. Months are zero-based towards
 * callers and Calendar but shown from 1. The IME action of the last visible picker is kept in one
 * field so that hiding the year moves it to the second picker.
 */
package eu.lanmetix.dta.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import eu.lanmetix.dta.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Widget scrollable verze kalendáře.
 */

public class CustomDatePicker extends RelativeLayout implements NumberPicker.OnValueChangeListener {

    /**
     * Picker bounds applied in setDayMonthOrderToEnglishNorm; the month bounds are the one-based
     * values shown, while callers and Calendar use zero-based months, so MIN_MONTH also serves as
     * the offset between the two.
     */
    private static final int MIN_YEAR = 1990;
    private static final int MAX_YEAR = 2100;
    private static final int MIN_MONTH = 1;
    private static final int MAX_MONTH = 12;
    private static final int MIN_DAY_OF_MONTH = 1;
    /**
     * Only the first day maximum; setInitialDate and onValueChange replace it with the real length
     * of the chosen month.
     */
    private static final int MAX_DAY_OF_MONTH = 31;

    /**
     * All three stay null until setDayMonthOrderToEnglishNorm runs, so the layout must be inflated
     * and that method called before any getter or setter here.
     */
    private NumberPicker mDayPicker;
    private NumberPicker mMonthPicker;
    private NumberPicker mYearPicker;

    /**
     * Action of the last visible picker; CustomNumberPicker moves focus right after a full entry
     * unless its action is IME_ACTION_DONE, so DONE here stops focus leaving the date picker.
     */
    private int mDefaultFinalImeOption = EditorInfo.IME_ACTION_NEXT;

    /**
     * True puts the month in the first picker and the day in the second; setDefaultFinalImeOptions
     * reads it to find the last picker once the year is hidden.
     */
    private boolean mIsDayMonthInEnglishNorm = true;

    public CustomDatePicker(Context context) {
        super(context);
        init(context);
    }

    public CustomDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Naplní layout, připojí listener atd.
     *
     * @param ctx
     */
    public void init(Context ctx){
        // Inflating must come first, because the next call looks up the pickers by id among the
        // inflated children.
        LayoutInflater.from(ctx).inflate(R.layout.custom_date_picker, this, true);
        setDayMonthOrderToEnglishNorm(true);
    }

    /**
     * Nastaví počáteční datum do hodnot widgetu.
     *
     * @param day
     * @param month
     * @param year
     */
    public void setInitialDate(int day, int month, int year) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        // Day 1 is set before reading the maximum so that today's day cannot roll the calendar
        // into the next month: on the 31st, year 2024 with month 1 would become March and give 31,
        // while with day 1 it gives 29 for February.
        calendar.set(Calendar.DAY_OF_MONTH, MIN_DAY_OF_MONTH);
        mDayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        mDayPicker.setValue(day);
        // Zero-based month 0 is shown as 1.
        mMonthPicker.setValue(month + MIN_MONTH);
        mYearPicker.setValue(year);
    }

    /**
     * Vrátí den zadaný v datepickeru.
     *
     * @return
     */
    public int getDay() {
        return mDayPicker.getValue();
    }

    /**
     * Vrátí měsíc zadaný v datepickeru.
     *
     * @return
     */
    public int getMonth() {
        return mMonthPicker.getValue() - MIN_MONTH;
    }

    /**
     * Vrátí rok zadaný v datepickeru.
     *
     * @return
     */
    public int getYear() {
        return mYearPicker.getValue();
    }

    /**
     * Listener na změnu v některém numberpickeru.
     *
     * @param numberPicker
     * @param i
     * @param i1
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        // Handles a change in any of the three pickers; the old and new values passed in are not
        // used, and every value is read back from the pickers.
        int year = mYearPicker.getValue();
        int month = mMonthPicker.getValue() - MIN_MONTH;
        int dayOfMonth = mDayPicker.getValue();

        // Each guard resets one picker and returns without recomputing the day maximum.
        if(year < MIN_YEAR){
            mYearPicker.setValue(MIN_YEAR);
            return;
        }
        if(month < MIN_MONTH - 1){
            mMonthPicker.setValue(MIN_MONTH);
            return;
        }
        if(dayOfMonth < MIN_DAY_OF_MONTH) {
            mDayPicker.setValue(MIN_DAY_OF_MONTH);
            return;
        }

        // Example: month picker showing 4 gives zero-based 3 and a maximum of 30; February 2023
        // gives 28. CustomNumberPicker.setMaxValue also recomputes the zero-padding width from the
        // new maximum.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, MIN_DAY_OF_MONTH);
        mDayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /**
     * Skryje pouze YearPicker a poslednímu viditelnému pickeru nastaví koncovou IME akci.
     */
    public void hideYearPicker(){
        // The second picker is now last in the row and takes the final action; it is the day under
        // English order and the month otherwise.
        mYearPicker.setVisibility(View.GONE);
        ((CustomNumberPicker)findViewById(R.id.numberPicker2)).setImeOptions(mDefaultFinalImeOption);
    }

    /**
     * Nastavení formátu pro zobrazení dne a měsíce.
     *
     * @param isDayMonthInEnglishNorm
     */
    public void setDayMonthOrderToEnglishNorm(boolean isDayMonthInEnglishNorm){
        mIsDayMonthInEnglishNorm = isDayMonthInEnglishNorm;
        if(isDayMonthInEnglishNorm){
            mDayPicker = (NumberPicker)CustomDatePicker.this.findViewById(R.id.numberPicker2);
            mMonthPicker = (NumberPicker)CustomDatePicker.this.findViewById(R.id.numberPicker);
        } else {
            mDayPicker = (NumberPicker)CustomDatePicker.this.findViewById(R.id.numberPicker);
            mMonthPicker = (NumberPicker)CustomDatePicker.this.findViewById(R.id.numberPicker2);
        }

        mYearPicker = (NumberPicker)CustomDatePicker.this.findViewById(R.id.numberPicker3);

        // Ranges, listener and IME options are set again on every call; the casts need the layout
        // pickers to be CustomNumberPicker, or a ClassCastException is thrown.
        mDayPicker.setMinValue(MIN_DAY_OF_MONTH);
        mDayPicker.setMaxValue(MAX_DAY_OF_MONTH);
        mDayPicker.setOnValueChangedListener(CustomDatePicker.this);
        ((CustomNumberPicker)mDayPicker).setImeOptions(EditorInfo.IME_ACTION_NEXT);

        mMonthPicker.setMinValue(MIN_MONTH);
        mMonthPicker.setMaxValue(MAX_MONTH);
        mMonthPicker.setOnValueChangedListener(CustomDatePicker.this);
        ((CustomNumberPicker)mMonthPicker).setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // The year is last by default, so only it gets the final action here.
        mYearPicker.setMinValue(MIN_YEAR);
        mYearPicker.setMaxValue(MAX_YEAR);
        mYearPicker.setOnValueChangedListener(CustomDatePicker.this);
        ((CustomNumberPicker)mYearPicker).setImeOptions(mDefaultFinalImeOption);
    }

    /**
     * Nastaví IME_OPTION pro poslední viditelný EditText date pickeru.
     *
     * @param defaultFinalImeOption F. ze statických konstant EditorInfo.IME_ACTION_, např. EditorInfo.IME_ACTION_NEXT
     */
    public void setDefaultFinalImeOptions(int defaultFinalImeOption) {
        mDefaultFinalImeOption = defaultFinalImeOption;
        // With the year hidden, the option goes to the second picker, as in hideYearPicker.
        if(mYearPicker.getVisibility() != View.GONE) {
            ((CustomNumberPicker) mYearPicker).setImeOptions(mDefaultFinalImeOption);
        }
        else {
            if(mIsDayMonthInEnglishNorm) {
                ((CustomNumberPicker) mDayPicker).setImeOptions(mDefaultFinalImeOption);
            }
            else {
                ((CustomNumberPicker) mMonthPicker).setImeOptions(mDefaultFinalImeOption);
            }
        }
    }
}
