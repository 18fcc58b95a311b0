/*
 * Gives the rest of the app one shared, DAO-backed entry point for stored mobile-terminated
 * records, mapping cursor rows to MobileTerminated objects and reporting failures through return
 * values. An ITerminatedDAO must be injected with setMobileTerminatedDao first; until then each
 * data method logs a warning and returns a fallback. The single-row reads take the cursor's first
 * row. The list read parses every row, collects the _id of any row that throws, and deletes those
 * ids after closing the cursor through handleErroneousMobileTerminated and
 * deleteMobileTerminated(long). Saving has three overloads: one entity, an ArrayList saved row by
 * row, and a List handed to the DAO in one call.
 */
package eu.lanmetix.dta.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import eu.lanmetix.dta.database.daos.ITerminatedDAO;
import eu.lanmetix.dta.datatypes.MobileTerminated;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is a singleton data layer designed for interaction with our database.
 */
public class MobileTerminatedDataLayer implements ITerminatedDataLayer {

    /// TAG
    private static final String TAG = "MobileTerminatedDataLayer";

    /// Singleton instance
    private static class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded on the first getInstance call; class
         * initialisation makes sure only one instance is ever built.
         */
        public static final MobileTerminatedDataLayer INSTANCE = new MobileTerminatedDataLayer();
    }

    /// Our database access object.
    private ITerminatedDAO mMobileTerminatedDao;

    /**
     * Get our data layer instance.
     *
     * @return MobileTerminatedDataLayer the single instance of the data layer.
     */
    public static MobileTerminatedDataLayer getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private MobileTerminatedDataLayer() {
    }

    @Override
    public void setMobileTerminatedDao(ITerminatedDAO aDbHelper) {
        // Replaces any earlier DAO. This layer keeps no copy of listeners, so a listener set
        // through the old DAO is not passed on to the new one.
        mMobileTerminatedDao = aDbHelper;
    }

    public ITerminatedDAO getMobileTerminatedDao() {
        return mMobileTerminatedDao;
    }

    @Override
    public void setOnInsertedMobileTerminatedListener(ITerminatedDAO.InsertedMobileTerminatedListener aListener) {
        // With no DAO the listener is discarded, so the DAO has to be set first.
        if (mMobileTerminatedDao == null) {
            Log.w(TAG, "setOnInsertedMobileTerminatedListener: MobileTerminatedDAO null.");
            return;
        }

        mMobileTerminatedDao.setOnInsertedMobileTerminatedListener(aListener);
    }

    @Override
    public long saveMobileTerminated(MobileTerminated iMobileTerminated) {
        //Test our DAO before saving.
        if (mMobileTerminatedDao == null) {
            Log.w(TAG, "saveMobileTerminated (MobileTerminated): MobileTerminatedDAO null.");
            // -1 means there is no DAO; otherwise the DAO's id is returned as is.
            return -1;
        }

        return mMobileTerminatedDao.saveMobileTerminated(iMobileTerminated);
    }

    /**
     * Java picks this overload for an argument whose static type is ArrayList, and the List
     * overload below for other List types. The same entries can therefore be saved one by one here
     * or in a single DAO call there.
     */
    @Override
    public boolean saveMobileTerminated(ArrayList<MobileTerminated> iMobileTerminateds) {
        if (mMobileTerminatedDao == null)
        {
            Log.w(TAG, "saveMobileTerminated (ArrayList): MobileTerminatedDAO null.");
            return false;
        }

        // The result reflects whether the last entry was saved.
        boolean saved = false;
        for (MobileTerminated mobileTerminated : iMobileTerminateds) {
            long id = mMobileTerminatedDao.saveMobileTerminated(mobileTerminated);
            // With returned ids 5, 0, 7 the result is true; with 5, 7, 0 it is false; an empty
            // list gives false.
            saved = id > 0;
        }
        return saved;
    }

    @Override
    public boolean saveMobileTerminated(List<MobileTerminated> iMobileTerminateds) {
        if (mMobileTerminatedDao == null) {
            Log.w(TAG, "saveMobileTerminated (List): MobileTerminatedDAO null.");
            return false;
        }
        // The whole list goes to the DAO in one call, and its boolean result is returned
        // unchanged.
        return mMobileTerminatedDao.saveMobileTerminatedList(iMobileTerminateds);
    }

    @Override
    public boolean deleteMobileTerminated(MobileTerminated iMobileTerminated) {
        if (mMobileTerminatedDao == null) {
            Log.w(TAG, "deleteMobileTerminated (MobileTerminated): MobileTerminatedDAO null.");
            return false;
        }
        // Only the id is used; the delete and its error handling are in the id overload.
        return deleteMobileTerminated(iMobileTerminated.getId());
    }

    @Override
    public boolean deleteMobileTerminated(long iId) {
        if (mMobileTerminatedDao == null) {
            Log.w(TAG, "deleteMobileTerminated (id): MobileTerminatedDAO null.");
            return false;
        }
        try {
            int result = mMobileTerminatedDao.deleteMobileTerminated(iId);
            // Only a positive deleted-row count means success; no matching row and an
            // SQLiteException both give false.
            if (result > 0) {
                return true;
            }
        } catch (SQLiteException sqle) {
            // An error occurred.
            Log.e(TAG, "Error deleting mobileTerminated with id " + iId, sqle);
            return false;
        }
        return false;
    }

    public int deleteAllMobileTerminatedOlderThanTimestamp(long timestamp) {
        if (mMobileTerminatedDao == null) {
            Log.w(TAG, "deleteAllMobileTerminatedOlderThanTimestamp: MobileTerminatedDAO null.");
            return 0;
        }
        // 0 comes back both with no DAO and when the DAO deletes nothing.
        return mMobileTerminatedDao.deleteAllMobileTerminatedOlderThanTimestamp(timestamp);
    }

    @Override
    public void emptyMobileTerminatedTable() {
        if (mMobileTerminatedDao == null) {
            Log.w(TAG, "emptyMobileTerminatedTable: MobileTerminatedDAO null.");
            return;
        }
        mMobileTerminatedDao.emptyTable();
    }

    /**
     * The int parameter selects this lookup by application id. readMobileTerminated(5) searches
     * application 5, while readMobileTerminated(5L) resolves to the long overload and searches row
     * id 5. Only the cursor's first row is returned.
     */
    @Override
    public MobileTerminated readMobileTerminated(int applicationId) {
        if (mMobileTerminatedDao == null) {
            Log.w(TAG, "readMobileTerminated (application id): MobileTerminatedDAO null.");
            return null;
        }

        Cursor results;
        try {
            // Only a NullPointerException from the DAO call itself becomes null; getCount below is
            // outside this try.
            results = mMobileTerminatedDao.readMobileTerminated(applicationId);
        } catch (NullPointerException e) {
            return null;
        }

        if (results.getCount() > 0) {
            // Get MobileTerminated object from returned cursor.
            results.moveToFirst();
            MobileTerminated mobileTerminated;
            try {
                // The finally closes the cursor even if parsing throws, and that exception then
                // reaches the caller.
                mobileTerminated = parseFromCursor(results);
            } finally {
                results.close();
            }
            return mobileTerminated;
        } else {
            results.close();
            return null;
        }
    }

    @Override
    public MobileTerminated readMobileTerminated(long iId) {
        if (mMobileTerminatedDao == null) {
            Log.w(TAG, "readMobileTerminated (id): MobileTerminatedDAO null.");
            return null;
        }

        Cursor results;
        try {
            results = mMobileTerminatedDao.readMobileTerminated(iId);
        } catch (NullPointerException e) {
            return null;
        }

        if (results.getCount() > 0) {
            // Get MobileTerminated object from returned cursor.
            results.moveToFirst();
            MobileTerminated mobileTerminated;
            try {
                mobileTerminated = parseFromCursor(results);
            } finally {
                results.close();
            }
            return mobileTerminated;
        } else {
            results.close();
            return null;
        }
    }

    @Override
    public List<MobileTerminated> readAllMobileTerminated(int applicationId) {
        if (mMobileTerminatedDao == null) {
            Log.w(TAG, "readAllMobileTerminated: MobileTerminatedDAO null.");
            return new ArrayList<MobileTerminated>(0);
        }

        List<Long> corruptMobileTerminateds = new ArrayList<Long>();

        try {
            Cursor results = mMobileTerminatedDao.readAllMobileTerminated(applicationId);
            // A null cursor makes getCount throw NullPointerException, which the outer catch turns
            // into an empty list after deleting the ids gathered so far.
            List<MobileTerminated> mobileTerminateds = new ArrayList<MobileTerminated>(results.getCount());
            while (results.moveToNext()) {
                try {
                    MobileTerminated mobileTerminated = parseFromCursor(results);
                    mobileTerminateds.add(mobileTerminated);
                } catch (Exception e) {
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    for (StackTraceElement stackElement : stackTrace) {
                        Log.e(TAG, "StackTrace: " + stackElement);
                    }
                    corruptMobileTerminateds.add(results.getLong(results.getColumnIndex("_id")));
                }
            }
            results.close();

            // Runs after the cursor is closed; applicationId only appears in the log text.
            handleErroneousMobileTerminated(applicationId, corruptMobileTerminateds);

            return mobileTerminateds;
        } catch (NullPointerException e) {
            Log.e(TAG, "readAllMobileTerminated() exception: " + e.getMessage());
            handleErroneousMobileTerminated(applicationId, corruptMobileTerminateds);
            return new ArrayList<MobileTerminated>(0);
        }
    }

    /**
     * Reads the cursor's current row by column name. date_created is a long turned into a Date
     * with Date(long), read as milliseconds since the epoch, while packet_id stays a plain long.
     * Getter exceptions propagate so the list read can mark the row as corrupt.
     */
    private MobileTerminated parseFromCursor(Cursor cursor) {
        MobileTerminated mobileTerminated = new MobileTerminated();
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        mobileTerminated.setId(id);
        int applicationId = cursor.getInt(cursor.getColumnIndex("application_id"));
        mobileTerminated.setApplicationId(applicationId);
        byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));
        mobileTerminated.setData(data);
        int segmentsParsed = cursor.getInt(cursor.getColumnIndex("segments_parsed"));
        mobileTerminated.setSegmentsParsed(segmentsParsed);
        long dateCreateLong = cursor.getLong(cursor.getColumnIndex("date_created"));
        Date dateCreated = new Date(dateCreateLong);
        mobileTerminated.setDateCreated(dateCreated);
        long packetId = cursor.getLong(cursor.getColumnIndex("packet_id"));
        mobileTerminated.setPacketId(packetId);
        Log.d(TAG, "retrieved mobile terminated: " + mobileTerminated.toString());

        return mobileTerminated;
    }

    /**
     * Deletes each unparseable id in turn. An SQLiteException during a delete is logged and
     * returns false, so the remaining ids are still tried.
     */
    private void handleErroneousMobileTerminated(int applicationId, List<Long> unparseable) {
        int numUnparseable = unparseable.size();
        for (long identifier : unparseable) {
            Log.w(TAG, "Deleting mobile terminated that we cannot deserialize: "
                    + applicationId + ":" + identifier);
            deleteMobileTerminated(identifier);
        }
    }
}
