/*
 * Turns an Assignment, plus the macro view data that describes its fields, into display values for
 * an assignment list. Both constructors end in init, which stores the inputs and reads the macro
 * name in the current language. For the FORWARD direction only, init also decodes the field bytes
 * and picks out job name, address, time, type and position by the field ids that the workflow app
 * definition names. Getters replace null strings with empty ones. compareTo orders entries by the
 * time field, falling back to the zone-shifted updated time, in the direction a stored preference
 * selects.
 */
package eu.lanmetix.dta.datatypes;

import android.util.Log;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.aal.qfvcomm.IMacroField;
import eu.lanmetix.aal.qfvcomm.IMacroFieldDefinition;
import eu.lanmetix.aal.qfvcomm.IMtWorkflowAppDefinition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroTextDefinitionBlock;
import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.utils.LanguageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AssignmentUi implements Comparable<AssignmentUi> {

    private static final String TAG = "AssignmentUi";
    private Assignment mAssignment;
    private Assignment.JobStatus mJobStatus;
    private MacroViewData mMacroViewData;
    private MacroId.Type mDirection;

    private String mMacroName;
    private String mJobName;
    private String mAddress;
    private String mTime;
    /**
     * Raw value of the time field. It stays 0 when no time field was read or formatting failed,
     * and 0 makes getHeaderTime and compareTo fall back to mUpdatedTime.
     */
    private long mTimeAsLong = 0;
    /**
     * mHasTimeField says the workflow definition names a time field. mHasTimeFieldData says the
     * data actually held a field with that id, even if its value could not be read.
     */
    private boolean mHasTimeField = false;
    private boolean mHasTimeFieldData = false;
    private String mType;
    private Position mPosition = null;// TODO: It could be interesting to keep a list of Positions here instead of a single one

    /**
     * Receives an assignment; its macro view data is taken from the cache
     *
     * @param assignment
     * @param direction
     * @throws ProtocolParseException
     */
    public AssignmentUi(Assignment assignment, MacroId.Type direction) throws ProtocolParseException {
        // The view is always looked up as FORWARD, whatever direction is passed. A cache miss
        // yields null, and init then throws ProtocolParseException.
        MacroViewData.MacroViewId viewId = new MacroViewData.MacroViewId(assignment.getMacro(), MacroId.Type.FORWARD, assignment.getVersion());
        MacroViewData macroViewData = DTAApplication.getInstance().getMacroModule().getMacroFromCache(viewId);
        init(assignment, macroViewData, direction);
    }

    /**
     * Receives an assignment and its macroviewdata
     *
     * @param assignment
     * @param macroViewData
     * @param direction
     * @throws ProtocolParseException
     */
    public AssignmentUi(Assignment assignment, MacroViewData macroViewData, MacroId.Type direction) throws ProtocolParseException {
        init(assignment, macroViewData, direction);
    }

    private void init(Assignment assignment, MacroViewData macroViewData, MacroId.Type direction) throws ProtocolParseException {
        mAssignment = assignment;
        mMacroViewData = macroViewData;
        mDirection = direction;
        // A null assignment is only logged. The next check then dereferences it, so a
        // NullPointerException follows instead of a ProtocolParseException.
        if (mAssignment == null) {
            Log.e(TAG, "init: The Assignment. is null");
        }
        if (mMacroViewData == null) {
            Log.e(TAG, "init: The MacroViewData for the Assignment " + mAssignment.toString() + " is null");
            throw new ProtocolParseException("Macro view data is null due to missing macro with id " + mAssignment.getMacro());
        }

        if (mAssignment.getFields() == null) {
            Log.e(TAG, "init: An Assignment without fields was parsed: " + mAssignment.toString());
            throw new ProtocolParseException("Assignment has no fields " + mAssignment.getMacro());
        }

        // With no text block for the current language, the macro name stays null and getMacroName
        // returns an empty string.
        IMtMacroTextDefinitionBlock textBlock = mMacroViewData.getMacroTextBlocks(LanguageUtils.getCurrentLanguage().toTextDefinitionLanguage());
        if (textBlock != null) {
            mMacroName = textBlock.getName();
        }

        List<IMacroFieldDefinition> macroDefinitionList = mMacroViewData.getMacroDefinitionFields();

        // Fields are decoded for every direction, but only the FORWARD branch below reads the
        // result.
        List<IMacroField> mMacroFieldList = QfvProtocolManager.getConfigManager().
                parseMacroFieldsWithData(mAssignment.getFields(), macroDefinitionList);
        // For any other direction only the macro name is filled: job status stays null,
        // mUpdatedTime and mTimeAsLong stay 0, and every display string falls back to empty.
        if (direction == MacroId.Type.FORWARD) {
            setUpdatedTime(mAssignment.getTime());
            mJobStatus = assignment.getJobStatus();
            // at this point, the Macro Name was already set with the value taken from the macroViewData
            IMtWorkflowAppDefinition workflowApp = mMacroViewData.getMtWorkflowAppDefinition();
            int nameFieldId = workflowApp.getNameFieldId();
            int addressFieldId = workflowApp.getAddressFieldId();
            int positionFieldId = workflowApp.getPositionFieldId();
            int timeFieldId = workflowApp.getTimeFieldId();
            // Only a positive time field id marks the definition as having a time field.
            if (timeFieldId > 0) {
                mHasTimeField = true;
            }

            int typeFieldId = workflowApp.getTypeFieldId();

            // The branches are exclusive and checked in the order name, address, time, type,
            // position, so a field whose id matches two roles fills only the first. A later field
            // with the same id overwrites an earlier value.
            for (IMacroField macroField : mMacroFieldList) {
                if (macroField.getId() == nameFieldId) {
                    if (macroField.getType() == QfvCommConstants.FieldDefinitionType.TEXT) {
                        try {
                            mJobName = macroField.getTextValue();
                        } catch (UnsupportedOperationException e) {
                            Log.e(TAG, "nameField as text: " + e.getLocalizedMessage(), e);
                        }
                    } else if (macroField.getType() == QfvCommConstants.FieldDefinitionType.NUMERIC) {
                        try {
                            // The cast expects a Double, and only UnsupportedOperationException is
                            // caught here.
                            Double value = (Double) macroField.getNumericValue();
                            // Whole numbers drop the decimals and others keep two: 7.0 gives "7"
                            // and 3.5 gives "3.50". String.format uses the default locale, so the
                            // decimal separator may differ.
                            if (value == Math.floor(value)) {
                                mJobName = String.format("%.0f", value);

                            } else {
                                mJobName = String.format("%.2f", value);
                            }
                        } catch (UnsupportedOperationException e) {
                            Log.e(TAG, "nameField as numeric: " + e.getLocalizedMessage(), e);
                        }
                    } else {
                        Log.w(TAG, "macroField id " + macroField.getId() + "is not a text or a number (" + macroField.getType().toString() + ")");
                    }
                } else if (macroField.getId() == addressFieldId) {
                    if (macroField.getType() == QfvCommConstants.FieldDefinitionType.TEXT) {
                        try {
                            mAddress = macroField.getTextValue();
                        } catch (UnsupportedOperationException e) {
                            Log.e(TAG, "address: " + e.getLocalizedMessage(), e);
                        }
                    } else {
                        Log.w(TAG, "macroField id " + macroField.getId() + "is not a text (" + macroField.getType().toString() + ")");
                    }
                } else if (macroField.getId() == timeFieldId) {
                    // Set before the type check, so a field of the wrong type, or one that fails
                    // to format, still counts as present.
                    mHasTimeFieldData = true;
                    if (macroField.getType() == QfvCommConstants.FieldDefinitionType.DATETIME || macroField.getType() == QfvCommConstants.FieldDefinitionType.DATE) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat(DTAApplication.getInstance().
                                    getString(R.string.workflow_date_format));
                            // Formatting in GMT shows the stored value without a local zone shift.
                            // The same number is read as epoch milliseconds for the Date and kept
                            // raw in mTimeAsLong.
                            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                            mTime = sdf.format(new Date(((Number) macroField.getValue()).longValue()));
                            // If anything above throws, mTimeAsLong keeps 0 and the entry sorts by
                            // its updated time.
                            mTimeAsLong = ((Number) macroField.getValue()).longValue();
                        } catch (Exception e) {
                            Log.e(TAG, "time: " + e.getLocalizedMessage(), e);
                        }
                    } else {
                        Log.w(TAG, "macroField id " + macroField.getId() + "is not a date/datetime (" + macroField.getType().toString() + ")");
                    }
                } else if (macroField.getId() == typeFieldId) {
                    if (macroField.getType() == QfvCommConstants.FieldDefinitionType.TEXT) {
                        try {
                            mType = macroField.getTextValue();
                        } catch (UnsupportedOperationException e) {
                            Log.e(TAG, "typeFieldId as text: " + e.getLocalizedMessage(), e);
                        }
                    } else if (macroField.getType() == QfvCommConstants.FieldDefinitionType.NUMERIC) {
                        try {
                            Double value = (Double) macroField.getNumericValue();
                            if (value == Math.floor(value)) {
                                mType = String.format("%.0f", value);

                            } else {
                                mType = String.format("%.2f", value);
                            }
                        } catch (UnsupportedOperationException e) {
                            Log.e(TAG, "typeFieldId as numeric: " + e.getLocalizedMessage(), e);
                        }
                    } else {
                        Log.w(TAG, "macroField id " + macroField.getId() + "is not a text or a number (" + macroField.getType().toString() + ")");
                    }
                } else if (macroField.getId() == positionFieldId && macroField.getType() ==
                        QfvCommConstants.FieldDefinitionType.TEXT) {
                    try {
                        if (macroField.getValue() != null) {
                            // Any exception from parsing is logged and leaves mPosition null.
                            mPosition = Position.newPositionFromFvForMapsFormat(macroField.getValue().toString());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception parsing position. Probably field not supported in FV", e);
                    }
                }
            }
        }
    }

    public String getMacroName() {
        // Null becomes empty so views can show the value directly. The other string getters do the
        // same.
        return mMacroName != null ? mMacroName : "";
    }

    public String getJobName() {
        return mJobName != null ? mJobName : "";
    }

    public String getAddress() {
        return mAddress != null ? mAddress : "";
    }


    public String getTime() {
        return mTime != null ? mTime : "";
    }

    public long getTimeAsLong() {
        // Negative raw values are reported as 0, so -5 gives 0.
        return mTimeAsLong < 0 ? 0 : mTimeAsLong;
    }

    public boolean hasTimeField() {
        return mHasTimeField;
    }

    public boolean hasTimeFieldData() {
        return mHasTimeFieldData;
    }

    public String getType() {
        return mType != null ? mType : "";
    }

    public Position getPosition() {
        return mPosition;
    }

    public Assignment getAssignment() {
        return mAssignment;
    }

    public MacroViewData getMacroViewData() {
        return mMacroViewData;
    }

    public long getUpdatedTime() {
        return mUpdatedTime;
    }

    public long getHeaderTime() {
        // Checks the raw field, so a negative time value is returned unchanged. A value of 0
        // switches to the updated time converted back to a Unix timestamp.
        return mTimeAsLong == 0 ? DateUtils.convertUtpTimeToUnixTimestamp(mUpdatedTime) : mTimeAsLong;
    }

    public Assignment.JobStatus getJobStatus() {
        return mJobStatus;
    }

    @Override
    public int compareTo(AssignmentUi assignmentUi) {
        // The preference is read on every comparison. A value of 1 sorts descending, and any other
        // value sorts ascending.
        boolean orderDesc = GenericPreference.getOrderOfAssignments() == 1 ? true : false;

        long timeUnix = 0;
        // Each side uses its time field when it is positive, and otherwise its updated time
        // converted to a Unix timestamp. So one entry may be compared by its field time and the
        // other by its updated time.
        if (assignmentUi.getTimeAsLong() > 0)
            timeUnix = assignmentUi.getTimeAsLong();
        else
            timeUnix = DateUtils.convertUtpTimeToUnixTimestamp(assignmentUi.getUpdatedTime());

        long selfUnix = 0;
        if (this.mTimeAsLong > 0)
            selfUnix = this.mTimeAsLong;
        else
            selfUnix = DateUtils.convertUtpTimeToUnixTimestamp(this.mUpdatedTime);

        // The sign is mapped to ±1 instead of returning the long difference as an int. For
        // example, self 2000 and other 1000 give a delta of 1000, which returns -1 when descending
        // and places self first.
        long updatedDelta = selfUnix - timeUnix;
        if (updatedDelta > 0)
            return orderDesc ? -1 : 1;
        if (updatedDelta < 0)
            return orderDesc ? 1 : -1;

        return 0;
    }

    /**
     * Set only for FORWARD assignments and stays 0 otherwise.
     */
    private long mUpdatedTime; //Updated time in UTP, shifted by the local time zone offset

    /**
     * Converts to a Unix timestamp, adds the default zone's offset at that instant and converts
     * back. getOffset reads its argument as epoch milliseconds and returns milliseconds, so a zone
     * two hours east adds 7,200,000.
     */
    private void setUpdatedTime(long utpTime) {
        long unixTime = DateUtils.convertUtpTimeToUnixTimestamp(utpTime);
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(unixTime);
        mUpdatedTime = DateUtils.convertUnixTimestampToUtpTime(unixTime + offset);
    }
}
