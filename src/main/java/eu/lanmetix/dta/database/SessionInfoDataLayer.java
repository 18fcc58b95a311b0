/*
 * Holds one eagerly created instance that forwards session-info storage calls to an injected
 * SessionInfoDao and turns a lookup's cursor into a SessionInfo. The save and delete methods check
 * for a missing DAO first and return -1, false or 0, and the clear method only logs.
 * getSessionInfo has no such check and instead maps any exception from its lookup to a placeholder
 * object.
 */
package eu.lanmetix.dta.database;

import android.database.Cursor;
import android.util.Log;

import eu.lanmetix.dta.database.daos.SessionInfoDao;
import eu.lanmetix.dta.datatypes.SessionInfo;

/**
 * Data layer, to abstract access to the database for other application components.
 */

public class SessionInfoDataLayer {
    private static final String TAG = "SessionInfoDataLayer";

    /**
     * Built during class initialisation, so it exists before the first getInstance call and needs
     * no holder class.
     */
    private static final SessionInfoDataLayer instance = new SessionInfoDataLayer();

    // database
    private SessionInfoDao mSessionInfoDao;

    private SessionInfoDataLayer() {}

    public static SessionInfoDataLayer getInstance() {
        return instance;
    }

    /**
     * Set the reference to the db client.
     * @param aDbHelper the db client.
     */
    public void setSessionInfoDao(SessionInfoDao aDbHelper) {
        mSessionInfoDao = aDbHelper;
    }

    /**
     * Get the db client.
     * @return SessionInfoDao the db client.
     */
    public SessionInfoDao getSessionInfoDao() {
        return mSessionInfoDao;
    }

    public long saveSessionInfo(SessionInfo sessionInfo) {
        if (mSessionInfoDao == null) {
            Log.w(TAG, "saveSessionInfo: SessionInfoDao null.");
            return -1;
        }
        return mSessionInfoDao.saveSessionInfo(sessionInfo);
    }

    public boolean deleteSessionInfo(SessionInfo info) {
        if (mSessionInfoDao == null) {
            Log.w(TAG, "deleteSessionInfo (SessionInfo): SessionInfoDao null.");
            return false;
        }
        return deleteSessionInfo(info.getId());
    }

    public boolean deleteSessionInfo(long id) {
        if (mSessionInfoDao == null) {
            Log.w(TAG, "deleteSessionInfo (id): SessionInfoDao null.");
            return false;
        }
        try {
            // A positive row count means the row was deleted. Catching Exception here turns any
            // failure, not only SQL errors, into false.
            int result = mSessionInfoDao.deleteSessionInfo(id);
            if (result > 0) {
                return true;
            }
        } catch (Exception sqle) {
            // An error occurred.
            Log.e(TAG, "Error deleting sessionInfo with id " + id, sqle);
            return false;
        }
        return false;
    }

    public int deleteAllSessionInfoOlderThanTimestamp(long timestamp) {
        if (mSessionInfoDao == null) {
            Log.w(TAG, "deleteAllSessionInfoOlderThanTimestamp: SessionInfoDao null.");
            return 0;
        }
        return mSessionInfoDao.deleteAllSessionInfoOlderThanTimestamp(timestamp);
    }

    public void clearSessionInfoTable() {
        if (mSessionInfoDao == null) {
            Log.w(TAG, "clearSessionInfoTable: SessionInfoDao null.");
            return;
        }
        mSessionInfoDao.clearTable();
    }

    /**
     * There are three outcomes: a parsed SessionInfo when a row exists, null when none does, and
     * new SessionInfo(id, -2) when the DAO call throws. The last case includes a missing DAO,
     * since mSessionInfoDao is not checked first, so callers must handle both null and this
     * placeholder.
     */
    public SessionInfo getSessionInfo(long id) {
        Cursor results;
        try {
            results = mSessionInfoDao.getSessionInfo(id);
        } catch (Exception e) {
            return new SessionInfo(id, -2);
        }

        if (results.getCount() > 0) {
            // Get SessionInfo object from returned cursor.
            results.moveToFirst();
            SessionInfo info;
            try {
                // The finally closes the cursor even if parsing throws.
                info = parseFromCursor(results);
            } finally {
                results.close();
            }
            return info;
        } else {
            results.close();
            return null;
        }
    }

    private SessionInfo parseFromCursor(Cursor cursor) {
        // The _id column becomes the first constructor argument, and date_created is passed on as
        // a raw long rather than a Date.
        long packetId = cursor.getLong(cursor.getColumnIndex("_id"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        long dateCreated = cursor.getLong(cursor.getColumnIndex("date_created"));

        SessionInfo info = new SessionInfo(packetId, status, dateCreated);
        Log.d(TAG, "retrieved sessionInfo: " + info.toString());
        return info;
    }
}
