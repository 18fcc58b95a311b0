/*
 * Statements to create and drop the workflow table. Column names are literal strings; SQLite
 * matches identifiers without regard to case, so "Status" and "status" refer to the same column.
 */
package eu.lanmetix.dta.database.tables;

import android.provider.BaseColumns;

public interface TableWorkflow extends BaseColumns {
    String CREATE = "CREATE TABLE IF NOT EXISTS workflow(" +
            _ID + " INTEGER PRIMARY KEY NOT NULL, " +
            "Status INTEGER NOT NULL, " +
            "Guid TEXT, " +
            "Time INTEGER NOT NULL, " +
            "Data BLOB, " +
            "ReplyName TEXT, " +
            "ReplyStatus INTEGER NOT NULL, " +
            "MacroNumber INTEGER NOT NULL, " +
            "MacroVersion INTEGER NOT NULL, " +
            "JobId BLOB, " +
            "Trip TEXT, " +
            "Notify INTEGER NOT NULL" +
            ")";

    String DROP = "DROP TABLE IF EXISTS workflow";
}
