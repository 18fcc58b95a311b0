package eu.lanmetix.dta.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import eu.lanmetix.dta.database.tables.TableMobileOriginated;
import eu.lanmetix.dta.datatypes.MobileOriginated;

import java.util.Date;

/**
 * Data access for the "mobile_originated" table. It uses the SQLiteDatabase it is given and never
 * opens or closes it.
 */
public class MobileOriginatedDao implements IOriginatedDao {

    private static final String TAG = "MobileOriginatedDao";
    private final SQLiteDatabase mDatabase;

    private UpdatedMobileOriginatedListener mUpdatedMobileOriginatedListener;

    public MobileOriginatedDao(SQLiteDatabase sqLiteDatabase) {
        mDatabase = sqLiteDatabase;
    }

    @Override
    public void setUpdatedMobileOriginatedListener(UpdatedMobileOriginatedListener updatedMobileOriginatedListener) {
        mUpdatedMobileOriginatedListener = updatedMobileOriginatedListener;
    }

    @Override
    public long saveMobileOriginated(MobileOriginated mobileOriginated) {
        long result;
        boolean updated = false;
        if (mobileOriginated == null) {
            throw new NullPointerException("null mobile originated");
        }
        // The existence check and the write share one transaction, so no other write on this
        // connection lands between them.
        mDatabase.beginTransaction();
        try {
            if (existsMobileOriginated(mobileOriginated)) {
                // This holds the object's id, not the number of rows changed.
                result = updateMobileOriginated(mobileOriginated);
                if (result > 0) {
                    Log.d(TAG, "mobile Originated  updated with id: " + result);
                    updated = true;
                } else {
                    return result;
                }
            } else {
                result = createMobileOriginated(mobileOriginated);
                if (result > 0) {
                    Log.d(TAG, "mobile Originated created with id: " + result);
                } else {
                    Log.e(TAG, "mobile Originated error with id: " + result);
                    return result;
                }
            }
            // Every early return skips this, so endTransaction rolls the work back.
            mDatabase.setTransactionSuccessful();
        } finally {
            // The listener call comes after this, so it runs once the update is committed and
            // outside the transaction.
            mDatabase.endTransaction();
        }
        // The listener is only told about successful updates of existing rows
        if (updated && mUpdatedMobileOriginatedListener != null) {
            mUpdatedMobileOriginatedListener.onUpdateMobileOriginated(result);
        }
        return result;
    }

    /**
     * Check whether a mobile originated with the same id already exists in the database
     *
     * @return true if exists, false otherwise.
     */
    private boolean existsMobileOriginated(MobileOriginated mMobileOriginated) {
        // Ids below 1 mean the object has never been stored, so it is always inserted and never
        // looked up.
        if (mMobileOriginated.getId() < 1) {
            Log.d(TAG, "Mobile Originated does not have id set: "
                    + mMobileOriginated.getId() + " Mobile Originated: " + mMobileOriginated.toString());
            return false;
        }

        return DatabaseUtils.queryNumEntries(mDatabase, "mobile_originated", "_id=?",
                new String[]{Long.toString(mMobileOriginated.getId())}) != 0;
    }

    /**
     * Only status and date_modified change; the other columns keep the values from creation. It
     * returns the id even when no row matched, and a miss is only logged.
     */
    private long updateMobileOriginated(MobileOriginated mMobileOriginated) {
        long mobileOriginatedId = mMobileOriginated.getId();
        ContentValues values = new ContentValues();
        values.put("status", mMobileOriginated.getStatus());
        // Refreshed on every update, so age-based deletion counts from the last change and not
        // from creation.
        values.put("date_modified", new Date().getTime());

        int updated = mDatabase.update("mobile_originated", values,
                "_id=?",
                new String[]{Long.toString(mobileOriginatedId)});

        if (updated < 1) {
            Log.e(TAG, "Calling update mobile originated but not modifying anything");
        }

        return mobileOriginatedId;
    }

    /**
     * insert returns -1 on failure, and that value is still written into the object's id.
     */
    private long createMobileOriginated(MobileOriginated mobileOriginated) {
        ContentValues values = new ContentValues();
        values.put("application_id", mobileOriginated.getApplicationId());
        values.put("linked_id", mobileOriginated.getLinkedId());
        values.put("company_id", mobileOriginated.getCompanyId());
        values.put("data", mobileOriginated.getData());
        values.put("status", mobileOriginated.getStatus());

        // Two separate clock reads, so created and modified may differ by a millisecond.
        values.put("date_created", new Date().getTime());
        values.put("date_modified", new Date().getTime());

        long newRowId = mDatabase.insert("mobile_originated", null, values);
        mobileOriginated.setId(newRowId);
        return newRowId;
    }

    /**
     * Delete a mobile originated from the database
     *
     * @param mobileOriginated mobile originated object with id > 0
     */
    @Override
    public int deleteMobileOriginated(MobileOriginated mobileOriginated) {
        if (mobileOriginated == null) {
            throw new NullPointerException("null mobileOriginated");
        }
        int res = deleteMobileOriginated(mobileOriginated.getId());
        return res;
    }

    @Override
    public int deleteAllMobileOriginatedOlderThanTimestamp(long timeMillis) {
        // Compares date_modified and includes the bound: with timeMillis = 1000, a row modified at
        // 1000 is deleted and one modified at 1001 is kept.
        return mDatabase.delete("mobile_originated", "date_modified<=?", new String[]{Long.toString(timeMillis)});
    }

    /**
     * Delete a mobile originated from the database
     *
     * @param mobileOriginatedId The mobile originated id
     */
    @Override
    public int deleteMobileOriginated(long mobileOriginatedId) {
        int iRes = mDatabase.delete("mobile_originated", "_id=?", new String[]{Long.toString(mobileOriginatedId)});
        Log.d(TAG, "deleteMobileOriginated from database with id: " + mobileOriginatedId + ". Res = " + iRes);
        return iRes;
    }

    @Override
    public void emptyTable() {
        // A null where clause removes every row.
        mDatabase.delete("mobile_originated", null, null);
    }

    /**
     * Return the oldest MobileOriginated's data for an application. Get a MobileOriginated element from the
     * database.
     *
     * @return A cursor with the oldest MobileOriginated data for this application.
     */
    @Override
    public Cursor readMobileOriginatedForApplication(int applicationId) {
        // Ascending date_created with limit "1" gives the oldest row only.
        return readMobileOriginatedForApplication(applicationId, "1");
    }

    /**
     * Return all the MobileOriginated's data for an application. Get a MobileOriginated element from the
     * database.
     *
     * @return A cursor with all the MobileOriginated data for this application.
     */
    @Override
    public Cursor readAllMobileOriginatedForAplication(int applicationId) {
        // A null limit returns every matching row.
        return readMobileOriginatedForApplication(applicationId, null);
    }

    /**
     * Return all the MobileOriginated's data for by status. Get a MobileOriginated element from the
     * database.
     *
     * @return A cursor with all the MobileOriginated data by status.
     */
    @Override
    public Cursor readAllMobileOriginatedByStatus(int status) {
        return readMobileOriginatedByStatus(status, null);
    }


    /**
     * Return a MobileOriginated data for an application. Get a MobileOriginated element from the
     * database.
     */
    @Override
    public Cursor readMobileOriginatedForApplication(int applicationId, String mLimit) throws NullPointerException {
        // mLimit goes through as the SQL LIMIT, and null means no limit. The caller owns the
        // returned cursor and must close it.
        String Columns[] = TableMobileOriginated.COLUMNS;
        String Selection = "application_id=?";
        String selection[] = {applicationId + ""};
        return mDatabase.query("mobile_originated", Columns, Selection, selection, null,
                null, "date_created ASC", mLimit);
    }

    /**
     * Return a MobileOriginated data for an status. Get a MobileOriginated element from the
     * database.
     */
    @Override
    public Cursor readMobileOriginatedByStatus(int status, String mLimit) throws NullPointerException {
        String Columns[] = TableMobileOriginated.COLUMNS;
        String Selection = "status=?";
        String selection[] = {status + ""};

        return mDatabase.query("mobile_originated", Columns, Selection, selection, null,
                null, "date_created ASC", mLimit);
    }

    /**
     * Return all the MobileOriginated data. Get a MobileOriginated element from the
     * database.
     */
    @Override
    public Cursor readAllMobileOriginated() {
        String Columns[] = TableMobileOriginated.COLUMNS;
        return mDatabase.query("mobile_originated", Columns, null, null, null,
                null, "date_created ASC", null);
    }

    /**
     * Return a MobileOriginated data for an id. Get a MobileOriginated element from the
     * database.
     */
    @Override
    public Cursor readMobileOriginatedFromId(long id) throws NullPointerException {
        String Columns[] = TableMobileOriginated.COLUMNS;
        String Selection = "_id=?";
        String selection[] = {id + ""};
        // Limit "1" means at most one row comes back even if several share the id.
        return mDatabase.query("mobile_originated", Columns, Selection, selection, null,
                null, "date_created ASC", "1");
    }
}
