/*
 * Schema constants for the mobile_originated table: column names, an array listing every column,
 * and statements to create and drop it.
 */
package eu.lanmetix.dta.database.tables;

import android.provider.BaseColumns;

public interface TableMobileOriginated extends BaseColumns {

    String TABLE_NAME = "mobile_originated";
    String APPLICATION_ID = "application_id";
    String LINKED_ID = "linked_id";
    String COMPANY_ID = "company_id";
    String DATA = "data";
    String STATUS = "status";
    String DATE_CREATED = "date_created";
    String DATE_MODIFIED = "date_modified";

    /**
     * Lists the columns in the same order as CREATE defines them.
     */
    String[] COLUMNS = new String[] {
            _ID,
            APPLICATION_ID,
            LINKED_ID,
            COMPANY_ID,
            DATA,
            STATUS,
            DATE_CREATED,
            DATE_MODIFIED
    };

    /**
     * application_id, data and both dates are required on insert. linked_id and company_id are
     * nullable. status becomes 0 when an insert omits it, because SQLite converts the '0' literal
     * to an integer in an INTEGER column.
     */
    String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
            _ID + " INTEGER PRIMARY KEY NOT NULL, " +
            APPLICATION_ID + " INTEGER NOT NULL, " +
            LINKED_ID + " INTEGER, " +
            COMPANY_ID + " INTEGER, " +
            DATA + " BLOB NOT NULL, " +
            STATUS + " INTEGER DEFAULT '0', " +
            DATE_CREATED + " INTEGER NOT NULL," +
            DATE_MODIFIED + " INTEGER NOT NULL" +
            ")";

    String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
