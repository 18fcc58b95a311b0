/*
 * Shows one date field of a macro form as a text line. When the field is editable, a tap opens a
 * dialog for choosing day, month and, depending on the format, year. The chosen date becomes
 * midnight GMT in epoch milliseconds and is kept in mDateValue, while separate day, month and year
 * fields seed the next dialog. Choosing OK goes through setValue, which formats the text and
 * revalidates. Validation then asks a containing InteractiveMacroContainerView to recheck all its
 * widgets.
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
import eu.lanmetix.aal.qfvcomm.QfvCommConstants.FieldDefinitionMode;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.validator.macro.MacroViewValidationStatus;
import eu.lanmetix.dta.validator.macro.MacroViewValidator;
import eu.lanmetix.dta.views.macro.InteractiveMacroContainerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** This class is being used to implement field of type Date */
public class MacroDateView extends MacroAnimatedView {

	private static final String TAG = "MacroDateView";

	/**
	 * Format codes from getFormat: 1 and 3 hide the year, and 2 and 3 put month before day. Any
	 * other code shows day, month and year in day-first order.
	 */
	private static final int FORMAT_DD_MM = 1;
	private static final int FORMAT_MM_DD_YY = 2;
	private static final int FORMAT_MM_DD = 3;

	private SimpleDateFormat mDateFormat;
	private final IMacroFieldDefinition mMacroFieldDefinition;
	private final View mParent;

	private Date mDateValue;
	/**
	 * -1 marks a part with no value yet, so the dialog uses today's value for it. mMonth follows
	 * Calendar.MONTH's zero-based numbering as setValue stores it.
	 */
	private int mDay = -1;
	private int mMonth = -1;
	private int mYear = -1;
	/*
	 * flag for removing year from date picker
	 */
	private boolean mRequestNoYear = false;

	/**
	 * Set to false for forwarded return fields and read-only fields, so their checkValidity does
	 * nothing.
	 */
	private boolean mShouldBeValidated = true;
	private int mFormat = 0;

	public MacroDateView(Context context, ITextDefinitionElement textDefinitionElement,
			IMacroFieldDefinition macroFieldDefinition, boolean returnField, View parent) {
		this(context, null, textDefinitionElement, macroFieldDefinition, returnField, parent);
	}

	public MacroDateView(Context context, AttributeSet attrs, ITextDefinitionElement textDefinitionElement,
			IMacroFieldDefinition macroFieldDefinition, boolean returnField, View parent) {
		this(context, attrs, 0, textDefinitionElement, macroFieldDefinition, returnField, parent);
	}

	public MacroDateView(Context context, AttributeSet attrs, int defStyle,
			ITextDefinitionElement textDefinitionElement, IMacroFieldDefinition macroFieldDefinition,
			boolean returnField, View parent) {
		super(context, attrs, defStyle);
		mState = MacroViewValidationStatus.UNCHECKED;

		mParent = parent;
		mMacroFieldDefinition = macroFieldDefinition;
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		// A definition without a date-time format throws UnsupportedOperationException, and its
		// plain date format is used instead.
		try {
			// additional fields define if DateTime and specific DateTime format
			// is present for field
			mDateFormat = mMacroFieldDefinition.getDateTimeFormat();
		} catch (UnsupportedOperationException e) {
			// additional fields also define if DateFormat and specific
			// DateFormat is present for field
			mDateFormat = mMacroFieldDefinition.getDateFormat();
		}

		mFormat = macroFieldDefinition.getFormat();
		if (mFormat == FORMAT_DD_MM || mFormat == FORMAT_MM_DD) {
			mRequestNoYear = true;
		}

		// Only fields that are neither forwarded nor read-only get the clickable EditText and its
		// dialog.
		if (!returnField) {
			if (mMacroFieldDefinition.getMode() == FieldDefinitionMode.READ_ONLY) {
				buildReturnTextView();
			} else {
				buildEditTextView();
			}
		} else {
			buildForwardTextView();
		}

		mValueView.setId(mMacroFieldDefinition.getId());

		if (returnField || mMacroFieldDefinition.getMode() == FieldDefinitionMode.READ_ONLY) {
			mShouldBeValidated = false;
		}

		addView(mValueView);
		if (!returnField && mMacroFieldDefinition.getMode() != QfvCommConstants.FieldDefinitionMode.READ_ONLY) {
			setDynamicWidth(textDefinitionElement);
		}

	}

	private void buildEditTextView() {
		mValueView = new EditText(getContext());
		mValueView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				1.0f));
		int padding = (int) getResources().getDimension(R.dimen.item_workflow_margin_small);
		mValueView.setPadding(padding, padding, padding, padding);
		mValueView.setBackgroundResource(R.drawable.widget_content_default);
		// prevent keyboard from showing up
		mValueView.setKeyListener(null);
		mValueView.setFocusable(false);
		// The listener fields are declared below, but instance field initializers run before the
		// constructor body, so both are already set when this is called from the constructor.
		mValueView.setOnClickListener(mOnCustomClickListener);
		mValueView.setOnLongClickListener(mOnLongClickListener);
		mValueView.setSingleLine();
	}

	/**
	 * A fresh layout and picker are inflated on each click, so the OK handler reads the picker of
	 * the most recently opened dialog.
	 */
	private final View.OnClickListener mOnCustomClickListener = new View.OnClickListener() {
		private CustomDatePicker mDatePicker;
		private View mDialogContent;
		private GregorianCalendar mCurrentDate;

		@Override
		public void onClick(View v) {
			hideKeyboard();
			mDialogContent = LayoutInflater.from(getContext()).inflate(R.layout.date_picker, null);

			if (mDialogContent != null) {
				mDatePicker = (CustomDatePicker) mDialogContent.findViewById(R.id.date_time_picker_dp);
				// Starts at today and overwrites only the parts already chosen, so a stored value
				// reopens on its own date and an empty field opens on today.
				mCurrentDate = new GregorianCalendar();
				setDateToPreviousValueIfPossible();
				setInitialDateToSpecificFormat();
				buildAndShowDialog();
			}
		}

		private void setDateToPreviousValueIfPossible() {
			if (mYear != -1)
				mCurrentDate.set(Calendar.YEAR, mYear);
			if (mMonth != -1)
				mCurrentDate.set(Calendar.MONTH, mMonth);
			if (mDay != -1)
				mCurrentDate.set(Calendar.DAY_OF_MONTH, mDay);
		}

		private void setInitialDateToSpecificFormat() {

			// if format is with month first set flag to true to activate
			// english ordering
			mDatePicker.setDayMonthOrderToEnglishNorm(mFormat == FORMAT_MM_DD_YY || mFormat == FORMAT_MM_DD);
			mDatePicker.setDefaultFinalImeOptions(EditorInfo.IME_ACTION_DONE);
			// Tests the format codes directly; these are the same codes for which the constructor
			// sets mRequestNoYear.
			if (mFormat == FORMAT_DD_MM || mFormat == FORMAT_MM_DD) {
				mDatePicker.hideYearPicker();
			}

			mDatePicker.setInitialDate(mCurrentDate.get(Calendar.DAY_OF_MONTH), mCurrentDate.get(Calendar.MONTH),
					mCurrentDate.get(Calendar.YEAR));
		}

		private void buildAndShowDialog() {
			new AlertDialog.Builder(getContext()).setView(mDialogContent).setTitle(R.string.set_date)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Cancel still revalidates the unchanged value, so the error state
							// shows even when nothing was picked.
							checkValidity();
						}
					}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							mDay = mDatePicker.getDay();
							mMonth = mDatePicker.getMonth();
							mYear = mDatePicker.getYear();
							// The time is fixed at 00:00:00, and the zone is set to GMT before
							// getTime, which is the same zone setValue uses to split the instant
							// back into day, month and year.
							GregorianCalendar calendar = new GregorianCalendar(mYear, mMonth, mDay, 0, 0, 0);
							calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
							Date dateDate = calendar.getTime();
							MacroDateView.this.setValue(dateDate.getTime());
						}
					}).show();
		}
	};

	/**
	 * Returning true consumes the long press, so no click follows and no dialog opens. The field
	 * goes back to its empty state and is revalidated.
	 */
	private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			mDateValue = null;
			mYear = -1;
			mMonth = -1;
			mDay = -1;

			// Cleared directly because setValue(null) does nothing for a required field.
			MacroDateView.this.mValueView.setText("");
			checkValidity();
			return true;
		}
	};

	@Override
	public void setValue(Object value) {

		// Only a Number changes the state; for a required field, null or any other type returns
		// untouched. Example: 86400000 ms, one day after the epoch, splits in GMT into mDay 2 and
		// mMonth 0.
		if (mMacroFieldDefinition.isRequired() || value != null) {
			if (value instanceof Number) {
				mDateValue = new Date(((Number) value).longValue());

				GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
				calendar.setTime(mDateValue);

				mDay = calendar.get(Calendar.DAY_OF_MONTH);
				mMonth = calendar.get(Calendar.MONTH);
				mYear = calendar.get(Calendar.YEAR);
				mValueView.setText(mDateFormat.format(mDateValue));
				// Revalidates only an EditText; return and read-only fields skip validation inside
				// checkValidity anyway.
				if (mValueView instanceof EditText) {
					checkValidity();
				}
			} else {
				return;
			}
		} else {
			// An optional field given null is emptied, while mDay, mMonth and mYear keep their
			// last values for the next dialog.
			mValueView.setText(null);
			mDateValue = null;
		}
	}

	@Override
	public Object getValue() {
		return mDateValue == null ? null : mDateValue.getTime();
	}

	@Override
	public int getMacroFieldDefinitionId() {
		return mMacroFieldDefinition.getId();
	}

	@Override
	public int getWidgetId() {
		// Returns the value view's id, which the constructor set to the field definition's id,
		// whereas MacroDateTimeView returns 0.
		return mValueView.getId();
	}

	@Override
	public void checkValidity() {
		if (mShouldBeValidated) {
			// The status is computed at once. The error UI and the container recheck are posted to
			// the calling thread's looper, so they run after the current callback, such as a
			// dialog button handler, returns.
			mState = MacroViewValidator.isDateTimeFieldContentValid(mDateValue, mMacroFieldDefinition);
			Log.d(TAG, "Checking validity: " + mState);
			Handler handler = new Handler();
			handler.post(new Runnable() {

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
	public String getVisualValue() {
		return mValueView.getText().toString();
	}

	@Override
	public MacroViewValidationStatus getMacroViewValidationStatus() {
		return mState;
	}
}
