/*
 * Statements to create and drop the message table. Unlike the other table types, it names its
 * table and columns with literal strings rather than constants.
 */
package eu.lanmetix.dta.database.tables;

import android.provider.BaseColumns;

public interface TableMessage extends BaseColumns {

    String CREATE = "CREATE TABLE IF NOT EXISTS message(" +
            _ID + " INTEGER PRIMARY KEY NOT NULL, " +
            "status INTEGER NOT NULL, " +
            "priority INTEGER NOT NULL, " +
            "time INTEGER NOT NULL, " +
            "data TEXT NOT NULL, " +
            "guid TEXT" +
            ")";

    String DROP = "DROP TABLE IF EXISTS message";
}
