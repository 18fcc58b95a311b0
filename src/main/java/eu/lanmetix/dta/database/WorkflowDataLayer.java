package eu.lanmetix.dta.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.qfvcomm.mt.IMtWorkflowMacroDataBlock;
import eu.lanmetix.aal.utils.Pair;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.preference.MacroPreference;
import eu.lanmetix.dta.providers.WorkflowContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes workflow rows through the application's content resolver. Every read uses the
 * fixed column indices below, so they must match the column order the provider returns for a null
 * projection.
 */
public class WorkflowDataLayer {
    private static final String TAG = "WorkflowDataLayer";

    /**
     * These are column positions in rows queried with a null projection. If a column is added or
     * reordered in the table, these indices must change too.
     */
    private static final int ID_COLUMN_INDEX = 0;
    private static final int STATUS_COLUMN_INDEX = 1;
    private static final int GUID_COLUMN_INDEX = 2;
    private static final int TIME_COLUMN_INDEX = 3;
    private static final int DATA_COLUMN_INDEX = 4;
    private static final int LAST_REPLY_COLUMN_INDEX = 5;
    private static final int LAST_REPLY_STATUS_COLUMN_INDEX = 6;
    private static final int MACRO_NUMBER_COLUMN_INDEX = 7;
    private static final int MACRO_VERSION_COLUMN_INDEX = 8;
    private static final int JOB_ID_COLUMN_INDEX = 9;
    private static final int TRIP_COLUMN_INDEX = 10;
    private static final int NOTIFY_COLUMN_INDEX = 11;

    public WorkflowDataLayer() {

    }

    /**
     * This method inserts new Mobile Terminated workflow in data base.
     * @param mt {@link IMtWorkflowMacroDataBlock}
     * @return returns long value corresponding to id of newly inserted Workflow in data base.
     */
    public long insertNewWorkflowInDataBase(IMtWorkflowMacroDataBlock mt) {

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // A new row always starts unread, with reply status UNKNOWN and no ReplyName.
        values.put("Status", Assignment.JobStatus.UNREAD.toInt());
        values.put("Guid", mt.getGuid());
        values.put("Time", mt.getTimestamp());
        values.put("Data", mt.getFields());
        // reply_name = null
        values.put("ReplyStatus", Assignment.ReplyStatus.UNKNOWN.toInt());
        // Cast to short so the stored values match what createNewAssignment reads back with
        // getShort.
        values.put("MacroNumber", (short) mt.getMacroId());
        values.put("MacroVersion", (short) mt.getMacroVersion());
        values.put("JobId", mt.getJobGuid());
        values.put("Trip", mt.getTripId());

        // Notify 1 makes the row appear in getIdsOfAssignmentsToNotifyFromDataBase until the flag
        // is set to 0.
        values.put("Notify", 1);

        // Insert the new row, returning the primary key value of the new row
        Uri uri = DTAApplication.getInstance().getContentResolver().insert(WorkflowContract.WorkflowEntry.CONTENT_URI, values);
        Log.i(TAG, "New workflow inserted: " + uri + " -> " + values.toString());
        return ContentUris.parseId(uri);
    }


    /**
     *
     * This method updates existing workflow in data base.
     * @param assignment {@link Assignment}
     * @return number of affected rows
     */
    public int updateWorkflowInDataBase(Assignment assignment) {
        // The row is chosen by the assignment id. Guid, JobId and Notify are not written, so they
        // keep their stored values.
        Uri uri = Uri.withAppendedPath(Uri.parse(WorkflowContract.BASE_CONTENT_URI + "/workflows/#"),String.valueOf(assignment.getId()));
        ContentValues values = new ContentValues();
        values.put("Status", assignment.getJobStatus().toInt());
        values.put("Time", assignment.getTime());
        values.put("Data", assignment.getFields());
        values.put("ReplyName", assignment.getReply());
        values.put("ReplyStatus", assignment.getReplyStatus().toInt());
        values.put("MacroNumber", assignment.getMacro());
        values.put("MacroVersion", assignment.getVersion());
        values.put("Trip", assignment.getTrip());

        return DTAApplication.getInstance().getContentResolver().update(uri, values, null, new String []{});
    }


    /**
     * Updates notify field for the workflow which id is equal to given workflowId
     * @param workflowId Long value of the workflow id which should be updated
     * @param notifyValue Int value which should be set for the notify column of the workflow
     * @return int value which indicates number of affected rows
     */
    public int updateNotifyValueForWorkflowInDataBase(long workflowId, int notifyValue){
        // Only the Notify column of the addressed row changes.
        Uri uri = Uri.withAppendedPath(Uri.parse(WorkflowContract.BASE_CONTENT_URI + "/workflows/#"),String.valueOf(workflowId));
        // New value for one column
        ContentValues values = new ContentValues();
        values.put("Notify", notifyValue);
        return DTAApplication.getInstance().getContentResolver().update(uri, values, null, new String []{});
    }

    /**
     * Sets the notify column of all entries in Workflow table to 0
     */
    public void updateAllWorkflowsAsNotifiedInDataBase(){
        ContentValues values = new ContentValues();
        values.put("Notify", 0);
        // There is no selection, so every row in the table gets Notify 0.
        DTAApplication.getInstance().getContentResolver().update(WorkflowContract.WorkflowEntry.CONTENT_URI, values, null, new String[]{});

    }

    /**
     * Returns the GUID of the workflow with the given id.
     * @param idWorkflow id of the workflow
     * @return GUID or null if it can't be read
     */
    public String getGuidWorkflowFromDataBase(long idWorkflow) {
        Uri uri = Uri.withAppendedPath(Uri.parse(WorkflowContract.BASE_CONTENT_URI + "/workflows/#"),String.valueOf(idWorkflow));
        Cursor cursor = DTAApplication.getInstance().getContentResolver().query(uri, null, null, null, null, null);
        if (cursor != null) {
            // A cursor with no rows also gives null, the same result as a null cursor.
            String guid = cursor.moveToFirst() ? cursor.getString(GUID_COLUMN_INDEX) : null;
            cursor.close();
            Log.d(TAG, "Workflow with id: " + idWorkflow + " has GUID: " + guid);
            return guid;
        }
        Log.d(TAG, "Workflow with id: " + idWorkflow + " has no GUID");
        return null;
    }

    /**
     * Returns the job id of the workflow with the given id.
     * @param idWorkflow id of the workflow
     * @return job id or null if it can't be read
     */
    public String getJobIdWorkflowFromDataBase(long idWorkflow) {
        Uri uri = Uri.withAppendedPath(Uri.parse(WorkflowContract.BASE_CONTENT_URI + "/workflows/#"),String.valueOf(idWorkflow));
        Cursor cursor = DTAApplication.getInstance().getContentResolver().query(uri, null, null, null, null, null);
        if (cursor != null) {
            // Same as the GUID read: an empty or null cursor gives null.
            String jobId = cursor.moveToFirst() ? cursor.getString(JOB_ID_COLUMN_INDEX) : null;
            cursor.close();
            Log.d(TAG, "Workflow with id: " + idWorkflow + " has JobId: " + jobId);
            return jobId;
        }
        Log.d(TAG, "Workflow with id: " + idWorkflow + " has no JobId");
        return null;
    }

    /**
     * This method removes workflow from data base.
     * @param idWorkflow id of the workflow
     * @return number of deleted rows
     */
    public int deleteWorkflowInDataBase(long idWorkflow) {

        // This stays null unless the workflow was found. The finally block therefore checks the
        // macro deletion list only for an existing workflow.
        Pair<Integer, MacroId.Type> macroIdAndType = null;

        try {

            Uri uri = Uri.withAppendedPath(Uri.parse(WorkflowContract.BASE_CONTENT_URI + "/workflows/#"),String.valueOf(idWorkflow));

            Assignment assignment = findWorkflowInDataBaseById(idWorkflow);
            if(assignment == null) {
                return 0;
            }

            // The stored macro number is paired with the FORWARD type for the deletion-list check.
            short forwardId = assignment.getMacro();
            macroIdAndType = new Pair<Integer, MacroId.Type>((int)forwardId, MacroId.Type.FORWARD);

            return  DTAApplication.getInstance().getContentResolver().delete(uri, null, null);

        }finally {

            // Once the assignment was found, this runs even if the delete throws. The macro is
            // therefore checked whether or not the row was removed.
            deleteMacroForDeletedAssignmentIfRequired(macroIdAndType);

        }

    }

    /**
     * Does nothing for a null pair. Otherwise it deletes the macro only when the id and type pair
     * is in MacroPreference's deletion list, so the lookup depends on Pair equality over both
     * values.
     */
    private void deleteMacroForDeletedAssignmentIfRequired(Pair<Integer, MacroId.Type> macroIdAndType) {

        if(macroIdAndType==null) {
            return;
        }

        if (MacroPreference.getMacroIdsToBeDeleted().contains(macroIdAndType)) {
            DTAApplication.getInstance().getMacroModule().deleteMacroByIdAndTypeIfInDeletionList(macroIdAndType.first, macroIdAndType.second);
        }

    }


    /**
     * This method finds an existing workflow by jobId
     * @param jobId {@link String}
     * @return Workflow {@link Assignment} or null if workflow doesn't exist
     */
    public Assignment findWorkflowInDataBaseByJobId(String jobId) {
        // Scans rows in order and returns the first whose JobId equals jobId. jobId must not be
        // null because equals is called on it. Rows with a null JobId never match.
        Assignment assignment = null;
        // Query for reading the rows
        Cursor cursor = DTAApplication.getInstance().getContentResolver().query(WorkflowContract.WorkflowEntry.CONTENT_URI, null, null, null, null, null);
        if (cursor != null) {
            while(cursor.moveToNext()) {
                if (jobId.equals(cursor.getString(JOB_ID_COLUMN_INDEX))) {
                    assignment = createNewAssignment(cursor);
                    break;
                }
            }
            cursor.close();
        }
        return assignment;
    }


    /**
     * This method returns existing workflow if workflow exist in data base.
     *
     * @param id of the workflow
     * @return Workflow {@link Assignment} or null if workflow doesn't exist
     */
    public Assignment findWorkflowInDataBaseById(long id) {

        // Query for reading the rows
        Cursor cursor = null;
        // Reads the whole table and compares ids in code, so the cost grows with the number of
        // rows.
        cursor = DTAApplication.getInstance().getContentResolver().query(WorkflowContract.WorkflowEntry.CONTENT_URI, null, null, null, null, null);
        if (null == cursor){
            return null;
        }

        try {
            while(cursor.moveToNext()) {
                if (id == cursor.getLong(ID_COLUMN_INDEX)) {
                    // The assignment is built before the finally block closes the cursor.
                    return createNewAssignment(cursor);
                }
            }

        }finally {
            cursor.close();
        }

        return null;
    }

    /**
     * This private method creates instance of new Workflow {@link Assignment} on the current SQLite cursor.
     * @param cursor - {@link Cursor} of the SQlite operation.
     * @return {@link Assignment}
     */
    private Assignment createNewAssignment(Cursor cursor) {

        // Builds from the row at the cursor's current position, so the cursor must already be on a
        // row. Guid, JobId and Notify are not copied into the assignment.
        Assignment.AssignmentBuilder builder = Assignment.newAssignmentBuilder();

        builder.setId(cursor.getLong(ID_COLUMN_INDEX));
        builder.setJobStatus(Assignment.JobStatus.fromInt(cursor.getInt(STATUS_COLUMN_INDEX)));
        builder.setTime(cursor.getLong(TIME_COLUMN_INDEX));
        builder.setReply(cursor.getString(LAST_REPLY_COLUMN_INDEX));
        builder.setReplyStatus(Assignment.ReplyStatus.fromInt(cursor.getInt(LAST_REPLY_STATUS_COLUMN_INDEX)));
        builder.setMacro(cursor.getShort(MACRO_NUMBER_COLUMN_INDEX));
        builder.setVersion(cursor.getShort(MACRO_VERSION_COLUMN_INDEX));
        builder.setFields(cursor.getBlob(DATA_COLUMN_INDEX));
        builder.setTrip(cursor.getString(TRIP_COLUMN_INDEX));
        Assignment workflow = builder.build();
        return workflow;
    }

    /**
     * This method returns all existing Assignments set in data base.
     * @return {@link List<Assignment>} which contains all Assignment objects set in data base
     */
    public List<Assignment> getAllAssignmentsFromDataBase() {

        // A null cursor gives an empty list, the same as a table with no rows.
        List<Assignment> assignmentList = new ArrayList<>();
        // Query for reading the rows
        Cursor cursor = DTAApplication.getInstance().getContentResolver().query(WorkflowContract.WorkflowEntry.CONTENT_URI, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Assignment assignment = createNewAssignment(cursor);
                assignmentList.add(assignment);
            }
            cursor.close();
        }else {
            Log.d(TAG, "Workflow table empty.");
            return assignmentList;
        }

        return assignmentList;
    }

    /**
     * This method returns list of workflow ids which should be shown as notification
     * @return List of workflow ids
     */
    public List<Long> getIdsOfAssignmentsToNotifyFromDataBase(){
        List<Long> assignmentIdsToNotifyList = new ArrayList<>();

        // Only rows with Notify 1 are returned. The argument is passed as the string "1".
        String where = "Notify=?";
        String arg[] = {Integer.toString(1)};

        Cursor cursor = DTAApplication.getInstance().getContentResolver().query(WorkflowContract.WorkflowEntry.CONTENT_URI, null, where, arg, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long workflowId = cursor.getLong(ID_COLUMN_INDEX);
                assignmentIdsToNotifyList.add(workflowId);
            }
            cursor.close();
        }
        return assignmentIdsToNotifyList;
    }
}
