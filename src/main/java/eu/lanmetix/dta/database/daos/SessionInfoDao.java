/*
 * Writes, deletes and reads session_info rows through the SQLiteDatabase given to the constructor.
 * Every save goes through insertSessionInfo, which writes the caller's own _id with a
 * replace-on-conflict insert. A save therefore also acts as an update keyed by id. Reads return a
 * raw Cursor for one id, and the delete methods return the number of rows removed.
 */
package eu.lanmetix.dta.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import eu.lanmetix.dta.database.tables.TableSessionInfo;
import eu.lanmetix.dta.datatypes.SessionInfo;

public class SessionInfoDao {

    private static final String TAG = "SessionInfoDao";

    private SQLiteDatabase mDatabase;

    /**
     * Leaves mDatabase null, so the other methods need an instance built with the database
     * constructor.
     */
    public SessionInfoDao() {
    }

    public SessionInfoDao(SQLiteDatabase database) {
        mDatabase = database;
    }

    public long saveSessionInfo(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            throw new IllegalArgumentException("null session info");
        }
        mDatabase.beginTransaction();
        // insertWithOnConflict returns -1 on failure; that case returns early without
        // setTransactionSuccessful, so endTransaction rolls back.
        long rowId = -1;
        try {
            rowId = insertSessionInfo(sessionInfo);
            if (rowId > 0) {
                Log.d(TAG, "sessionInfo created with id: " + rowId);
            } else {
                Log.e(TAG, "sessionInfo error with id: " + rowId);
                return rowId;
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return rowId;
    }

    private long updateSessionInfo(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            throw new IllegalArgumentException("null sessionInfo");
        }
        long sessionInfoId = sessionInfo.getId();
        ContentValues values = new ContentValues();
        // Only status is rewritten, and the object's id is returned rather than the count of
        // updated rows.
        values.put("status", sessionInfo.getStatus());

        int updated = mDatabase.update("session_info", values,
                "_id =?",
                new String[]{Long.toString(sessionInfoId)});
        if (updated < 1) {
            Log.e(TAG, "Calling update session info but not modifying anything for id: " + sessionInfoId);
        }
        return sessionInfoId;
    }

    private long insertSessionInfo(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            throw new IllegalArgumentException("null sessionInfo");
        }
        ContentValues values = new ContentValues();
        values.put("_id", sessionInfo.getId());
        values.put("status", sessionInfo.getStatus());
        // date_created comes from the object, not the clock, so the age-based delete compares
        // against whatever time the caller recorded.
        values.put("date_created", sessionInfo.getDateCreated());

        // If _id is the table's key, CONFLICT_REPLACE removes an existing row with the same id
        // first, so saving id 5 twice leaves one row with the latest status.
        return mDatabase.insertWithOnConflict("session_info", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }


    public int deleteSessionInfo(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            throw new IllegalArgumentException("null sessionInfo");
        }

        return deleteSessionInfo(sessionInfo.getId());
    }


    public int deleteSessionInfo(long sessionInfoId) {
        return mDatabase.delete("session_info",
                "_id =?",
                new String[]{Long.toString(sessionInfoId)});
    }

    public int deleteAllSessionInfoOlderThanTimestamp(long timeMillis) {
        // The cutoff is inclusive: rows whose date_created equals timeMillis are deleted too.
        return mDatabase.delete("session_info", "date_created<=?",
                new String[]{Long.toString(timeMillis)});
    }


    public void clearTable() {
        mDatabase.delete("session_info", null, null);
    }


    public Cursor getSessionInfo(long sessionInfoId) {
        String[] columns = TableSessionInfo.COLUMNS;
        String[] args = {String.valueOf(sessionInfoId)};

        // No ordering or limit is given; the cursor holds every row matching this _id.
        return mDatabase.query("session_info", columns,
                "_id =?", args,
                null, null, null, null);
    }

}
