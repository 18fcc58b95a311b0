/*
 * Wraps a DAO for stored mobile-originated records behind one shared instance. It turns cursor
 * rows into MobileOriginated objects and reports failures as return values instead of exceptions.
 * The DAO is injected with setMobileOriginatedDao and is the only shared state. Until it is set,
 * each data method logs a warning and returns early, with -1, false, 0, null or an empty list
 * where a value is expected. The list reads pass each row through parseFromCursor, collect the _id
 * of rows whose parsing throws, and delete them after the cursor is closed through
 * handleErroneousMobileOriginated and deleteMobileOriginated(long).
 */
package eu.lanmetix.dta.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import eu.lanmetix.dta.database.daos.IOriginatedDao;
import eu.lanmetix.dta.datatypes.MobileOriginated;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is a singleton that represents the data layer.
 */
public class MobileOriginatedDataLayer implements IOriginatedDataLayer {

    /// TAG
    private static final String TAG = "MobileOriginatedDataLayer";

    /// Instance
    private static class SingletonHolder {
        /**
         * The instance is created when SingletonHolder is first loaded, which happens on the first
         * getInstance call. Class initialisation makes that creation happen once even with
         * concurrent callers.
         */
        public static final MobileOriginatedDataLayer INSTANCE = new MobileOriginatedDataLayer();
    }

    /// Our database access object.
    private IOriginatedDao mMobileOriginatedDao;

    /**
     * Get our data layer instance.
     *
     * @return MobileOriginatedDataLayer the single instance of the data layer.
     */
    public static MobileOriginatedDataLayer getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private MobileOriginatedDataLayer() {
    }

    @Override
    public void setMobileOriginatedDao(IOriginatedDao aDbHelper) {
        // There is no null check, so passing null puts the layer back into its no-DAO state, where
        // every data method returns its fallback.
        mMobileOriginatedDao = aDbHelper;
    }

    public IOriginatedDao getMobileOriginatedDao() {
        return mMobileOriginatedDao;
    }

    @Override
    public void setUpdatedMobileOriginatedListener(IOriginatedDao.UpdatedMobileOriginatedListener aListener) {
        // Without a DAO the listener is dropped, not stored, so it has to be registered after
        // setMobileOriginatedDao has been called.
        if (mMobileOriginatedDao == null) {
            Log.w(TAG, "setUpdatedMobileOriginatedListener :MobileOriginatedDAO null.");
            return;
        }

        mMobileOriginatedDao.setUpdatedMobileOriginatedListener(aListener);
    }

    @Override
    public long saveMobileOriginated(MobileOriginated iMobileOriginated) {
        // Test our DAO before saving.
        if (mMobileOriginatedDao == null) {
            Log.w(TAG, "saveMobileOriginated: MobileOriginatedDAO null.");
            // -1 means nothing was saved because there is no DAO; otherwise the DAO's returned id
            // is passed through unchanged.
            return -1;
        }

        long mobileOriginatedId = mMobileOriginatedDao.saveMobileOriginated(iMobileOriginated);
        return mobileOriginatedId;
    }

    @Override
    public boolean deleteMobileOriginated(MobileOriginated iMobileOriginated) {
        if (mMobileOriginatedDao == null) {
            Log.w(TAG, "deleteMobileOriginated: MobileOriginatedDAO null.");
            return false;
        }
        // Only the id of the given object is used; the actual delete and its error handling are in
        // the id overload below.
        return deleteMobileOriginated(iMobileOriginated.getId());
    }

    @Override
    public boolean deleteMobileOriginated(long iId) {
        if (mMobileOriginatedDao == null) {
            Log.w(TAG, "deleteMobileOriginated: MobileOriginatedDAO null.");
            return false;
        }
        try {
            int result = mMobileOriginatedDao.deleteMobileOriginated(iId);
            // True only when the DAO reports at least one deleted row; an id with no matching row
            // gives false, just like an SQLiteException.
            if (result > 0) {
                return true;
            }
        } catch (SQLiteException sqle) {
            // An error occurred.
            Log.e(TAG, "Error deleting mobileOriginated with id " + iId, sqle);
            return false;
        }
        return false;
    }

    /**
     * Remove all entries with a timestamp older than the supplied.
     *
     * @param timestamp The timestamp with which to compare.
     */
    public int deleteAllMobileOriginatedOlderThanTimestamp(long timestamp) {
        if (mMobileOriginatedDao == null) {
            Log.w(TAG, "deleteAllMobileOriginatedOlderThanTimestamp: MobileOriginatedDAO null.");
            // 0 is returned both when there is no DAO and when the DAO finds nothing old enough to
            // delete.
            return 0;
        }
        return mMobileOriginatedDao.deleteAllMobileOriginatedOlderThanTimestamp(timestamp);
    }

    @Override
    public void emptyMobileOriginatedTable() {
        if (mMobileOriginatedDao == null) {
            Log.w(TAG, "emptyMobileOriginatedTable: MobileOriginatedDAO null.");
            return;
        }
        mMobileOriginatedDao.emptyTable();
    }

    @Override
    public MobileOriginated readMobileOriginatedFromId(long iId) {
        if (mMobileOriginatedDao == null) {
            Log.w(TAG, "readMobileOriginatedFromId: MobileOriginatedDAO null.");
            return null;
        }

        Cursor results;
        try {
            // Only a NullPointerException raised by the DAO call itself becomes null here; the
            // getCount call below is outside this try.
            results = mMobileOriginatedDao.readMobileOriginatedFromId(iId);
        } catch (NullPointerException e) {
            return null;
        }

        // If we found an MobileOriginated, return it. Else return null.
        if (results.getCount() > 0) {
            // Get MobileOriginated object from returned cursor.
            results.moveToFirst();
            MobileOriginated mobileOriginated;
            try {
                // The finally closes the cursor even if parsing throws; in that case the exception
                // reaches the caller instead of null.
                mobileOriginated = parseFromCursor(results);
            } finally {
                results.close();
            }
            return mobileOriginated;
        } else {
            results.close();
            return null;
        }
    }

    @Override
    public MobileOriginated readMobileOriginatedForApplication(int applicationId) {
        if (mMobileOriginatedDao == null) {
            Log.w(TAG, "readMobileOriginatedForApplication: MobileOriginatedDAO null.");
            return null;
        }

        Cursor results;
        try {
            // Uses the same all-rows query as readAllMobileOriginatedForApplication but returns
            // only the row the cursor lists first. For an application whose rows come back as ids
            // 4 then 9, the result is row 4.
            results = mMobileOriginatedDao.readAllMobileOriginatedForAplication(applicationId);
        } catch (NullPointerException e) {
            return null;
        }

        // If we found an MobileOriginated, return it. Else return null.
        if (results.getCount() > 0) {
            // Get MobileOriginated object from returned cursor.
            results.moveToFirst();
            MobileOriginated mobileOriginated;
            try {
                mobileOriginated = parseFromCursor(results);
            } finally {
                results.close();
            }
            return mobileOriginated;
        } else {
            results.close();
            return null;
        }
    }

    @Override
    public List<MobileOriginated> readAllMobileOriginatedForApplication(int aplicationId) {
        if (mMobileOriginatedDao == null) {
            Log.w(TAG, "readAllMobileOriginatedForApplication: MobileOriginatedDAO null.");
            return new ArrayList<MobileOriginated>(0);
        }

        // Declared outside the try so the NullPointerException handler can still delete any
        // corrupt rows found before the failure.
        List<Long> corruptMobileOriginateds = new ArrayList<Long>();

        try {
            Cursor results = mMobileOriginatedDao.readAllMobileOriginatedForAplication(aplicationId);
            // If the DAO returns a null cursor, getCount throws NullPointerException, which the
            // outer catch turns into an empty list.
            List<MobileOriginated> mobileOriginateds = new ArrayList<MobileOriginated>(results.getCount());
            // moveToNext starts before the first row, so the loop visits each row once and ends
            // after the last.
            while (results.moveToNext()) {
                try {
                    MobileOriginated mobileOriginated = parseFromCursor(results);
                    mobileOriginateds.add(mobileOriginated);
                } catch (RuntimeException e) {
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    for (StackTraceElement stackElement : stackTrace) {
                        Log.e(TAG, "StackTrace: " + stackElement);
                    }
                    // The cursor still points at the failing row, so this reads that row's own
                    // _id.
                    corruptMobileOriginateds.add(results.getLong(results.getColumnIndex("_id")));
                }
            }
            results.close();

            // Runs only after the cursor is closed and deletes the corrupt rows one by one. A
            // delete that hits an SQLiteException just logs and returns false, and the parsed list
            // is returned either way.
            handleErroneousMobileOriginated(corruptMobileOriginateds);

            return mobileOriginateds;
        } catch (NullPointerException e) {
            Log.e(TAG, "readAllMobileOriginatedForApplication() exception: " + e.getMessage());
            handleErroneousMobileOriginated(corruptMobileOriginateds);
            return new ArrayList<MobileOriginated>(0);
        }
    }

    @Override
    public List<MobileOriginated> readAllMobileOriginatedByStatus(int state) {
        if (mMobileOriginatedDao == null) {
            Log.w(TAG, "readAllMobileOriginatedByStatus: MobileOriginatedDAO null.");
            // Unlike readAllMobileOriginatedForApplication, a missing DAO gives null here, not an
            // empty list, so callers must check for null.
            return null;
        }

        List<Long> corruptMobileOriginateds = new ArrayList<Long>();

        try {
            Cursor results = mMobileOriginatedDao.readAllMobileOriginatedByStatus(state);
            List<MobileOriginated> mobileOriginateds = new ArrayList<MobileOriginated>(results.getCount());
            while (results.moveToNext()) {
                try {
                    MobileOriginated mobileOriginated = parseFromCursor(results);
                    mobileOriginateds.add(mobileOriginated);
                } catch (RuntimeException e) {
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    for (StackTraceElement stackElement : stackTrace) {
                        Log.e(TAG, "StackTrace: " + stackElement);
                    }
                    corruptMobileOriginateds.add(results.getLong(results.getColumnIndex("_id")));
                }
            }
            results.close();

            handleErroneousMobileOriginated(corruptMobileOriginateds);

            return mobileOriginateds;
        } catch (NullPointerException e) {
            Log.e(TAG, "readAllMobileOriginatedByStatus() exception: " + e.getMessage());
            handleErroneousMobileOriginated(corruptMobileOriginateds);
            // A null cursor or any other NullPointerException in the read also gives null, after
            // the corrupt ids gathered so far are deleted.
            return null;
        }
    }

    @Override
    public List<MobileOriginated> readAllMobileOriginated() {
        List<Long> corruptMobileOriginateds = new ArrayList<Long>();

        if (mMobileOriginatedDao == null) {
            Log.w(TAG, "readAllMobileOriginated: MobileOriginatedDAO null.");
            return null;
        }
        try {
            // Runs the same parse, skip and delete loop as the other list reads, but over every
            // stored row; both a missing DAO and a NullPointerException give null.
            Cursor results = mMobileOriginatedDao.readAllMobileOriginated();
            List<MobileOriginated> mobileOriginateds = new ArrayList<MobileOriginated>(results.getCount());
            while (results.moveToNext()) {
                try {
                    MobileOriginated mobileOriginated = parseFromCursor(results);
                    mobileOriginateds.add(mobileOriginated);
                } catch (RuntimeException e) {
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    for (StackTraceElement stackElement : stackTrace) {
                        Log.e(TAG, "StackTrace: " + stackElement);
                    }
                    corruptMobileOriginateds.add(results.getLong(results.getColumnIndex("_id")));
                }
            }
            results.close();

            handleErroneousMobileOriginated(corruptMobileOriginateds);

            return mobileOriginateds;
        } catch (NullPointerException e) {
            Log.e(TAG, "readAllMobileOriginateds() exception: " + e.getMessage());
            handleErroneousMobileOriginated(corruptMobileOriginateds);
            return null;
        }
    }

    /**
     * Builds one object from the cursor's current row by column name, so the caller must position
     * the cursor first. Both dates are stored as longs and become Date objects through Date(long),
     * which reads them as milliseconds since the epoch; for example, 1500 becomes 1.5 seconds
     * after the epoch. Any exception from a getter propagates, which is what lets the list reads
     * mark the row as corrupt.
     */
    private MobileOriginated parseFromCursor(Cursor cursor) {
        MobileOriginated mobileOriginated = new MobileOriginated();
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        mobileOriginated.setId(id);
        int appId = cursor.getInt(cursor.getColumnIndex("application_id"));
        mobileOriginated.setApplicationId(appId);
        long linkedId = cursor.getLong(cursor.getColumnIndex("linked_id"));
        mobileOriginated.setLinkedId(linkedId);
        long companyId = cursor.getLong(cursor.getColumnIndex("company_id"));
        mobileOriginated.setCompanyId(companyId);
        byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));
        mobileOriginated.setData(data);
        int state = cursor.getInt(cursor.getColumnIndex("status"));
        mobileOriginated.setStatus(state);
        long dateCreatedLong = cursor.getLong(cursor.getColumnIndex("date_created"));
        Date dateCreated = new Date(dateCreatedLong);
        mobileOriginated.setDateCreated(dateCreated);
        long dateModifiedLong = cursor.getLong(cursor.getColumnIndex("date_modified"));
        Date dateModified = new Date(dateModifiedLong);
        mobileOriginated.setDateModified(dateModified);
        Log.d(TAG, "retrieved mobile originated: " + mobileOriginated.toString());
        return mobileOriginated;
    }

    /**
     * Deletes each listed id through the public delete, which rechecks the DAO and catches
     * SQLiteException, so one failing id does not stop the rest. An empty list does nothing.
     */
    private void handleErroneousMobileOriginated(List<Long> unparseable) {
        int numUnparseable = unparseable.size();
        for (long identifier : unparseable) {
            Log.w(TAG, "Deleting mobile originated that we cannot deserialize: :"
                    + identifier);
            deleteMobileOriginated(identifier);
        }
    }
}
