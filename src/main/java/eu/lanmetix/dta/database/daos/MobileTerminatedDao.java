/*
 * Stores and reads mobile_terminated rows through the SQLiteDatabase given to the constructor,
 * choosing insert or update by whether the object's id already names a row. Both save methods run
 * inside a transaction and call existsMobileTerminated. A new object then goes to
 * createMobileTerminated, which writes the new row id back into the object. A known object goes to
 * updateMobileTerminated, which rewrites only segments_parsed. The listener hears only of newly
 * inserted rows, and only after the transaction has ended; reads return raw Cursors ordered by
 * date_created.
 */
package eu.lanmetix.dta.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import eu.lanmetix.dta.database.tables.TableMobileTerminated;
import eu.lanmetix.dta.datatypes.MobileTerminated;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MobileTerminatedDao implements ITerminatedDAO {

    private static final String TAG = "MobileTerminatedDao";
    private final SQLiteDatabase mDatabase;

    /**
     * Optional single listener; while null, inserts are not announced, and a new setter call
     * replaces the old one.
     */
    private InsertedMobileTerminatedListener mInsertedMobileTerminatedListener;

    public MobileTerminatedDao(SQLiteDatabase sqLiteDatabase) {
        mDatabase = sqLiteDatabase;
    }

    @Override
    public void setOnInsertedMobileTerminatedListener(InsertedMobileTerminatedListener insertedMobileTerminatedListener) {
        mInsertedMobileTerminatedListener = insertedMobileTerminatedListener;
    }

    @Override
    public long saveMobileTerminated(MobileTerminated mobileTerminated) {
        if (mobileTerminated == null) {
            throw new NullPointerException("null mobile terminated");
        }

        long result;
        boolean created = false;
        // Any return inside the try skips setTransactionSuccessful, so endTransaction in the
        // finally block rolls the work back.
        mDatabase.beginTransaction();
        try {

            if (existsMobileTerminated(mobileTerminated)) {
                result = updateMobileTerminated(mobileTerminated);
                // updateMobileTerminated returns the object's own id, which existsMobileTerminated
                // has already checked to be at least 1, so this branch is taken even when no row
                // changed.
                if (result > 0) {
                    Log.d(TAG, "Mobile Terminated updated with id: " + result);
                } else {
                    return result;
                }
            } else {
                // For an object with id 0 whose insert yields row 7, the object now carries id 7
                // and 7 is returned.
                result = createMobileTerminated(mobileTerminated);
                if (result > 0) {
                    Log.d(TAG, "mobileTerminated created with id: " + result);
                    created = true;
                } else {
                    Log.e(TAG, "mobileTerminated error with id: " + result);
                    return result;
                }
            }
            mDatabase.setTransactionSuccessful();

        } finally {
            mDatabase.endTransaction();
        }
        // The listener is only told about newly inserted rows
        if (created && mInsertedMobileTerminatedListener != null) {
            // Runs after endTransaction, so the row is committed by the time the listener gets the
            // object with its new id.
            mInsertedMobileTerminatedListener.onInsertedMobileTerminated(mobileTerminated);
        }
        return result;
    }

    /**
     * One failed insert makes the method return false and rolls back the rows already written for
     * the list. A null element throws when its id is read. A full pass returns true.
     */
    @Override
    public boolean saveMobileTerminatedList(List<MobileTerminated> mobileTerminatedList) {
        if (mobileTerminatedList == null) {
            throw new NullPointerException("null mobile terminated list");
        }
        boolean wasInserted = false;
        mDatabase.beginTransaction();
        // Listener calls are held back in this list until the batch commits, so rolled-back rows
        // are never announced.
        List<MobileTerminated> mobileTerminatedListInserted = new ArrayList<>();
        try {
            for (MobileTerminated mobileTerminated : mobileTerminatedList) {
                if (!existsMobileTerminated(mobileTerminated)) {
                    long rowId = createMobileTerminated(mobileTerminated);
                    if (rowId > 0) {
                        Log.d(TAG, "mobileTerminated in list created with id: " + rowId);
                        mobileTerminatedListInserted.add(mobileTerminated);
                    } else {
                        Log.e(TAG, "mobileTerminated in list error with id: " + rowId);
                        return false;
                    }
                } else {
                    // An update never fails the batch; its result is only logged.
                    long rowId = updateMobileTerminated(mobileTerminated);
                    if (rowId > 0) {
                        Log.d(TAG, "mobileTerminated in list updated with id: " + rowId);
                    }
                }
            }
            // Reached only after every element was handled; the early return false leaves this
            // flag false, so the finally block notifies nobody.
            wasInserted = true;
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
            if (mInsertedMobileTerminatedListener != null && wasInserted) {
                for (MobileTerminated mobileTerminated : mobileTerminatedListInserted) {
                    mInsertedMobileTerminatedListener.onInsertedMobileTerminated(mobileTerminated);
                }
            }
        }
        return true;
    }

    /**
     * Check whether a mobile terminated with the same id already exists in the database
     *
     * @return true if exists, false otherwise.
     */
    private boolean existsMobileTerminated(MobileTerminated mMobileTerminated) {

        // An id below 1 marks an object that was never saved, so it is treated as new without a
        // query.
        if (mMobileTerminated.getId() < 1) {
            Log.d(TAG, "Mobile Terminated does not have id set: "
                    + mMobileTerminated.getId() + " Mobile Terminated: " + mMobileTerminated.toString());
            return false;
        }

        // Any nonzero count of rows with this _id means the object already exists.
        return DatabaseUtils.queryNumEntries(mDatabase,
                "mobile_terminated", "_id=?",
                new String[]{Long.toString(mMobileTerminated.getId())}) != 0;
    }

    private long updateMobileTerminated(MobileTerminated mMobileTerminated) {
        long mobileTerminatedId = mMobileTerminated.getId();
        ContentValues values = new ContentValues();
        // Only segments_parsed is rewritten; application_id, data, packet_id and date_created keep
        // their inserted values.
        values.put("segments_parsed", mMobileTerminated.getSegmentsParsed());

        int updated = mDatabase.update("mobile_terminated", values,
                "_id=?",
                new String[]{Long.toString(mobileTerminatedId)});

        if (updated < 1) {
            Log.e(TAG, "Calling update mobile terminated but not modifying anything");
        }

        // The caller gets the object's id, not the row count; a miss shows up only in the log.
        return mobileTerminatedId;
    }

    private long createMobileTerminated(MobileTerminated mobileTerminated) {
        ContentValues values = new ContentValues();
        values.put("application_id", mobileTerminated.getApplicationId());
        values.put("data", mobileTerminated.getData());
        // Epoch milliseconds from the clock at insert time; the age-based delete compares against
        // this column.
        values.put("date_created", new Date().getTime());
        values.put("packet_id", mobileTerminated.getPacketId());

        long newRowId = mDatabase.insert("mobile_terminated", null, values);
        // insert returns -1 on failure, and that value is stored too, so the object keeps id -1
        // and counts as new on its next save.
        mobileTerminated.setId(newRowId);
        return newRowId;
    }

    /**
     * Delete a mobile terminated from the database
     *
     * @param mobileTerminated mobile terminated object with id > 0
     */
    @Override
    public int deleteMobileTerminated(MobileTerminated mobileTerminated) {
        if (mobileTerminated == null) {
            throw new NullPointerException("null mobileTerminated");
        }

        return deleteMobileTerminated(mobileTerminated.getId());
    }


    /**
     * Delete a mobile Terminated from the database
     *
     * @param mobileTerminatedId The mobile Terminated id
     */
    @Override
    public int deleteMobileTerminated(long mobileTerminatedId) {
        return mDatabase.delete("mobile_terminated", "_id=?", new String[]{Long.toString(mobileTerminatedId)});
    }

    @Override
    public int deleteAllMobileTerminatedOlderThanTimestamp(long timeMillis) {
        // The cutoff is inclusive: a row created exactly at timeMillis is deleted too.
        return mDatabase.delete("mobile_terminated", "date_created<=?", new String[]{Long.toString(timeMillis)});
    }

    @Override
    public void emptyTable() {
        mDatabase.delete("mobile_terminated", null, null);
    }

    /**
     * Return the oldest MobileTerminated's data for an application. Get a MobileTerminated element from the
     * database.
     *
     * @return A cursor with the oldest MobileTerminated data for this application.
     */
    @Override
    public Cursor readMobileTerminated(int applicationId) {
        // Limit "1" with date_created ascending yields only the oldest row for the application.
        return readMobileTerminated(applicationId, "1");
    }

    /**
     * Return all the MobileTerminated's data for an application. Get a MobileTerminated element from the
     * database.
     *
     * @return A cursor with all the MobileTerminated data for this application.
     */
    @Override
    public Cursor readAllMobileTerminated(int applicationId) {
        // A null limit returns every row for the application, oldest first.
        return readMobileTerminated(applicationId, null);
    }

    /**
     * Return a MobileTerminated data for an application. Get a MobileTerminated element from the
     * database.
     */
    @Override
    public Cursor readMobileTerminated(int applicationId, String mLimit) throws NullPointerException {
        String Columns[] = TableMobileTerminated.COLUMNS;
        String Selection = "application_id=?";
        // mLimit is passed through as the SQL LIMIT text; null means no limit.
        String selection[] = {Integer.toString(applicationId)};
        return mDatabase.query("mobile_terminated", Columns, Selection, selection, null,
                null, "date_created ASC", mLimit);
    }

    /**
     * Return a MobileTerminated data for its id. Get a MobileTerminated element from the
     * database.
     */
    @Override
    public Cursor readMobileTerminated(long id) throws NullPointerException {
        String Columns[] = TableMobileTerminated.COLUMNS;
        String Selection = "_id=?";
        // An int argument selects the application overload instead; only a long reaches this
        // lookup by row id.
        String args[] = {id + ""};
        return mDatabase.query("mobile_terminated", Columns, Selection, args, null,
                null, "date_created ASC", "1");
    }
}
