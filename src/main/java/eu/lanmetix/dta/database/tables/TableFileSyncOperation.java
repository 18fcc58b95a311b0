/*
 * Schema constants for the file_sync_operation table: column names, a projection listing every
 * column, and statements to create and drop it.
 */
package eu.lanmetix.dta.database.tables;

import android.provider.BaseColumns;

public interface TableFileSyncOperation extends BaseColumns {

    String TABLE_NAME = "file_sync_operation";

    String LOCAL_PATH = "local_path";
    String REMOTE_FOLDER = "remote_folder";
    String REMOTE_FILE_NAME = "remote_file_name";
    String DELETE_LOCAL_FILE = "delete_local_file";
    String METADATA = "metadata";

    String[] FULL_PROJECTION = new String[] {
            _ID,
            LOCAL_PATH,
            REMOTE_FOLDER,
            REMOTE_FILE_NAME,
            DELETE_LOCAL_FILE,
            METADATA
    };

    /**
     * Only delete_local_file and metadata may be null; the three text columns must be supplied on
     * insert. _ID is INTEGER PRIMARY KEY, so SQLite assigns a rowid when an insert omits it.
     */
    String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
            _ID + " INTEGER PRIMARY KEY NOT NULL," +
            LOCAL_PATH + " TEXT NOT NULL," +
            REMOTE_FOLDER + " TEXT NOT NULL," +
            REMOTE_FILE_NAME + " TEXT NOT NULL," +
            DELETE_LOCAL_FILE + " INTEGER," +
            METADATA + " TEXT" +
            ")";

    String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
