/*
 * Schema constants for the session_info table: column names, an array listing every column, and
 * statements to create and drop it.
 */
package eu.lanmetix.dta.database.tables;

import android.provider.BaseColumns;

public interface TableSessionInfo extends BaseColumns {
    String TABLE_NAME = "session_info";

    String STATUS = "status";
    String DATE_CREATED = "date_created";

    String[] COLUMNS = new String[] {
            _ID,
            STATUS,
            DATE_CREATED
    };

    /**
     * An insert needs only date_created; status becomes 0 when omitted.
     */
    String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
            _ID + " INTEGER PRIMARY KEY NOT NULL, " +
            STATUS + " INTEGER DEFAULT '0', " +
            DATE_CREATED + " INTEGER NOT NULL" +
            ")";

    String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
