/*
 * Schema constants for the mobile_terminated table: column names, an array listing every column,
 * and statements to create and drop it.
 */
package eu.lanmetix.dta.database.tables;

import android.provider.BaseColumns;

public interface TableMobileTerminated extends BaseColumns {

    String TABLE_NAME = "mobile_terminated";
    String APPLICATION_ID = "application_id";
    String DATA = "data";
    String SEGMENTS_PARSED = "segments_parsed";
    String DATE_CREATED = "date_created";

    /**
     * Fresh tables get this nullable column from CREATE; older tables get it from the ALTER TABLE
     * in DBMigrationHelper7.
     */
    String PACKET_ID = "packet_id";

    String[] COLUMNS = new String[] {
            _ID,
            APPLICATION_ID,
            DATA,
            SEGMENTS_PARSED,
            DATE_CREATED,
            PACKET_ID
    };

    String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
            _ID + " INTEGER PRIMARY KEY NOT NULL, " +
            APPLICATION_ID + " INTEGER NOT NULL, " +
            DATA + " BLOB NOT NULL, " +
            SEGMENTS_PARSED + " INTEGER DEFAULT '0', " +
            DATE_CREATED + " INTEGER NOT NULL, " +
            PACKET_ID + " INTEGER" +
            ")";

    String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
