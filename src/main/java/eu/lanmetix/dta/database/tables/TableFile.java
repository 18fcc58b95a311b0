/*
 * Schema constants for the file table: column names, statements to create and drop it, and a
 * projection whose column order matches the COLUMN_INDEX values.
 */
package eu.lanmetix.dta.database.tables;

import android.provider.BaseColumns;

public interface TableFile extends BaseColumns {

    String TABLE_NAME = "file";

    String FILE_TYPE = "type";
    String CONTENT_TYPE = "content";
    String PATH = "path";

    String[] FULL_PROJECTION = new String[] {
            _ID,
            FILE_TYPE,
            CONTENT_TYPE,
            PATH
    };

    /**
     * Each index is its column's position in FULL_PROJECTION; reordering that array requires
     * changing these to match.
     */
    int COLUMN_INDEX_ID = 0;
    int COLUMN_INDEX_FILE_TYPE = 1;
    int COLUMN_INDEX_CONTENT_TYPE = 2;
    int COLUMN_INDEX_PATH = 3;

    String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
            _ID + " INTEGER PRIMARY KEY, " +
            FILE_TYPE + " INTEGER NOT NULL, " +
            CONTENT_TYPE + " INTEGER NOT NULL, " +
            PATH + " TEXT NOT NULL" +
            ")";


    String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

}
