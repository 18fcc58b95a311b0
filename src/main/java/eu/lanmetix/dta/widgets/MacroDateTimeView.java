/*
 * Shows one date-time or time-only field of a macro form as a text line. When the field is
 * editable, a tap opens a dialog of number pickers and a date picker. The format code from the
 * field definition decides which pickers appear and whether month comes before day. The value is
 * kept twice: as mDateValue, the epoch milliseconds that getValue returns, and as separate date
 * and clock fields that seed the dialog. setValue keeps the two in step, and validation asks a
 * containing InteractiveMacroContainerView to recheck all its widgets.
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

/** This class is being used to implement field of type DateTime,Time */
public class MacroDateTimeView extends MacroAnimatedView {

	private static final String TAG = "MacroDateTimeView";

	/**
	 * Format codes from getFormat: 1 and 3 drop seconds and year, 2 and 3 put month before day,
	 * and 8 and 9 show only the time, with 9 also dropping seconds. Any other code shows date and
	 * time with seconds in day-first order.
	 */
	private static final int FORMAT_DD_MM_HH_MM = 1;
	private static final int FORMAT_MM_DD_YY_HH_MM_SS = 2;
	private static final int FORMAT_MM_DD_HH_MM = 3;
	private static final int FORMAT_HH_MM_SS = 8;
	private static final int FORMAT_HH_MM = 9;

	private final int mFormat;
	private final IMacroFieldDefinition mMacroFieldDefinition;
	private final View mParent;

	/**
	 * Resolved in the constructor; in this class it is used only to render mDateValue as the
	 * visible text.
	 */
	private SimpleDateFormat mDateFormat;

	private Date mDateValue;

	/*
	 * flag for showing only the time picker
	 */
	private boolean mRequestOnlyTime = false;

	/*
	 * flag for removing seconds from time picker
	 */
	private boolean mRequestNoSeconds = false;

	/*
	 * flag for removing year from date picker
	 */
	private boolean mRequestNoYear = false;

	/**
	 * -1 marks a date part that has no value yet, so the dialog uses today's value for it. The
	 * clock parts default to 0, so an empty field opens at 00:00:00. mMonth uses Calendar.MONTH's
	 * zero-based numbering as setValue stores it, so 0 is January.
	 */
	private int mYear = -1;
	private int mMonth = -1;
	private int mDay = -1;
	private int mMinutes = 0;
	private int mHours = 0;
	private int mSeconds = 0;

	/**
	 * Set to false for forwarded return fields and read-only fields, so their checkValidity does
	 * nothing.
	 */
	private boolean mShouldBeValidated = true;

	/**
	 * The layout and picker references are replaced on every click, so the OK handler reads the
	 * pickers of the most recently opened dialog.
	 */
	private final View.OnClickListener mOnCustomClickListener = new View.OnClickListener() {
		private GregorianCalendar mCurrentDate;
		private CustomNumberPicker mMinutesPicker;
		private CustomNumberPicker mHoursPicker;
		private CustomNumberPicker mSecondsPicker;
		private CustomDatePicker mDatePicker;
		private View mDialogContent;

		@Override
		public void onClick(View v) {
			hideKeyboard();
			mDialogContent = LayoutInflater.from(getContext()).inflate(R.layout.date_time_picker, null);

			if (mDialogContent != null) {
				initHoursPicker();
				initMinutesPicker();
				initSecondsPicker();

				// Starts from the current date, then overwrites only the date parts already
				// chosen; the clock parts come from the fields below.
				mCurrentDate = new GregorianCalendar();
				setCurrentDateToPreviousValueIfPossible();

				mHoursPicker.setValue(mHours);
				mMinutesPicker.setValue(mMinutes);
				mSecondsPicker.setValue(mSeconds);
				// Must run before hideSecondsOrYearIfNeeded, which copies this DONE action to the
				// minutes picker when seconds are hidden.
				mSecondsPicker.setImeOptions(EditorInfo.IME_ACTION_DONE);

				// For formats 8 and 9 the date picker is never looked up. Formats 1 and 3, which
				// are the only ones that hide the year, both show the date, so mDatePicker is set
				// whenever its year picker is hidden.
				if (mRequestOnlyTime) {
					hideDatePicker();
				} else {
					initDatePicker();
				}

				hideSecondsOrYearIfNeeded();
				buildAndShowDialog();
			}
		}

		private void initHoursPicker() {
			mHoursPicker = (CustomNumberPicker) mDialogContent.findViewById(R.id.npHours);

			mHoursPicker.setMaxValue(23);
		}

		private void initMinutesPicker() {
			mMinutesPicker = (CustomNumberPicker) mDialogContent.findViewById(R.id.npMinutes);

			mMinutesPicker.setMaxValue(59);
		}

		private void initSecondsPicker() {
			mSecondsPicker = (CustomNumberPicker) mDialogContent.findViewById(R.id.npSeconds);

			mSecondsPicker.setMaxValue(59);
		}

		private void initDatePicker() {
			mDatePicker = (CustomDatePicker) mDialogContent.findViewById(R.id.date_time_picker_dp);

			// if format is with month first set flag to true to activate
			// english ordering
			mDatePicker.setDayMonthOrderToEnglishNorm(mFormat == FORMAT_MM_DD_YY_HH_MM_SS || mFormat == FORMAT_MM_DD_HH_MM);
			mDatePicker.setInitialDate(mCurrentDate.get(Calendar.DAY_OF_MONTH), mCurrentDate.get(Calendar.MONTH),
					mCurrentDate.get(Calendar.YEAR));
			mDialogContent.findViewById(R.id.date_time_picker_container_layout).setVisibility(View.VISIBLE);
		}

		private void hideDatePicker() {
			mDialogContent.findViewById(R.id.date_time_picker_container_layout).setVisibility(View.GONE);
		}

		private void setCurrentDateToPreviousValueIfPossible() {
			if (mYear != -1)
				mCurrentDate.set(Calendar.YEAR, mYear);
			if (mMonth != -1)
				mCurrentDate.set(Calendar.MONTH, mMonth);
			if (mDay != -1)
				mCurrentDate.set(Calendar.DAY_OF_MONTH, mDay);
		}

		private void hideSecondsOrYearIfNeeded() {
			if (mRequestNoSeconds) {
				mSecondsPicker.setVisibility(View.GONE);
				// With seconds hidden, the minutes picker becomes the last visible one and takes
				// over the DONE keyboard action.
				mMinutesPicker.setImeOptions(mSecondsPicker.getImeOptions());
			}
			if (mRequestNoYear) {
				mDatePicker.hideYearPicker();
			}
		}

		private void buildAndShowDialog() {
			new AlertDialog.Builder(getContext()).setView(mDialogContent)
					.setTitle(mRequestOnlyTime ? R.string.set_time : R.string.set_date_and_time)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Cancel still revalidates the unchanged value, so the field's error
							// state shows even when nothing was picked.
							checkValidity();
						}
					}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							mMinutes = mMinutesPicker.getValue();
							mHours = mHoursPicker.getValue();
							// Seconds are read even when their picker is hidden; in that case it
							// still holds the mSeconds it was given when the dialog opened.
							mSeconds = mSecondsPicker.getValue();
							if (!mRequestOnlyTime) {
								mDay = mDatePicker.getDay();
								mMonth = mDatePicker.getMonth();
								mYear = mDatePicker.getYear();
							} else {
								// if only time is needed initialize the date
								// part with the current date
								GregorianCalendar calendar = new GregorianCalendar();
								mDay = calendar.get(GregorianCalendar.DAY_OF_MONTH);
								mMonth = calendar.get(GregorianCalendar.MONTH);
								mYear = calendar.get(GregorianCalendar.YEAR);

								// if only hours and minutes are needed they does
								// not contain seconds thus update it.
								if (mRequestNoSeconds) {
									mSeconds = 0;
								}
							}

							// The zone is set to GMT before getTime computes the instant, which is
							// the same zone setValue uses to split it back into the fields.
							GregorianCalendar calendar = new GregorianCalendar(mYear, mMonth, mDay, mHours, mMinutes,
									mSeconds);
							calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
							Date timeDate = calendar.getTime();
							// Routing through setValue updates mDateValue, every part field, the
							// text and the validity together.
							MacroDateTimeView.this.setValue(timeDate.getTime());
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
			mMinutes = 0;
			mHours = 0;
			mSeconds = 0;

			// Cleared directly because setValue(null) does nothing when the field is required.
			MacroDateTimeView.this.mValueView.setText("");
			checkValidity();
			return true;
		}
	};

	public MacroDateTimeView(Context context, ITextDefinitionElement textDefinitionElement,
			IMacroFieldDefinition macroFieldDefinition, boolean returnField, View parent) {
		this(context, null, textDefinitionElement, macroFieldDefinition, returnField, parent);
	}

	public MacroDateTimeView(Context context, AttributeSet attrs, ITextDefinitionElement textDefinitionElement,
			IMacroFieldDefinition macroFieldDefinition, boolean returnField, View parent) {
		this(context, attrs, 0, textDefinitionElement, macroFieldDefinition, returnField, parent);
	}

	public MacroDateTimeView(Context context, AttributeSet attrs, int defStyle,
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
		if (mFormat == FORMAT_HH_MM_SS || mFormat == FORMAT_HH_MM) {
			mRequestOnlyTime = true;
		}

		if (mFormat == FORMAT_HH_MM || mFormat == FORMAT_DD_MM_HH_MM || mFormat == FORMAT_MM_DD_HH_MM) {
			mRequestNoSeconds = true;
		}

		if (mFormat == FORMAT_DD_MM_HH_MM || mFormat == FORMAT_MM_DD_HH_MM) {
			mRequestNoYear = true;
		}

		// Forwarded return fields get the forward view and read-only fields get the return view.
		// Only the remaining editable fields get the clickable EditText.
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
		// prevent keyboard from showing
		mValueView.setKeyListener(null);
		mValueView.setFocusable(false);
		mValueView.setOnClickListener(mOnCustomClickListener);
		mValueView.setOnLongClickListener(mOnLongClickListener);
		mValueView.setSingleLine();
	}

	@Override
	public void setValue(Object value) {
		// A required field or a non-null value enters this branch, but only a Number changes
		// anything, so a required field given null keeps its value. Example: 3661000 ms splits in
		// GMT into mHours 1, mMinutes 1 and mSeconds 1.
		if (mMacroFieldDefinition.isRequired() || value != null) {
			if (value instanceof Number) {
				mDateValue = new Date(((Number) value).longValue());

				GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
				calendar.setTime(mDateValue);
				mSeconds = calendar.get(Calendar.SECOND);
				mMinutes = calendar.get(Calendar.MINUTE);
				mHours = calendar.get(Calendar.HOUR_OF_DAY);
				mDay = calendar.get(Calendar.DAY_OF_MONTH);
				mMonth = calendar.get(Calendar.MONTH);
				mYear = calendar.get(Calendar.YEAR);
				mValueView.setText(mDateFormat.format(mDateValue));
				// Revalidates only an EditText; return and read-only fields skip validation inside
				// checkValidity in any case.
				if (mValueView instanceof EditText) {
					checkValidity();
				}
			}
		} else {
			// An optional field given null is emptied, while the part fields keep their last
			// values and still seed the next dialog.
			mValueView.setText(null);
			mDateValue = null;
		}
	}

	@Override
	public Object getValue() {
		// Epoch milliseconds as a Long, or null while the field is empty.
		return mDateValue == null ? null : mDateValue.getTime();
	}

	@Override
	public int getMacroFieldDefinitionId() {
		return mMacroFieldDefinition.getId();
	}

	@Override
	public int getWidgetId() {
		// this is only those widgets that act as return fields so not any for
		// MacroDateTimeView, so id should be 0
		return 0;
	}

	@Override
	public void checkValidity() {
		if (mShouldBeValidated) {
			// The status is computed at once. The error UI and the container-wide recheck are
			// posted to the calling thread's looper, so they run after the current callback, such
			// as a dialog button handler, has returned.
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
