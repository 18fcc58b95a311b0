/*
 * Base type for one schema upgrade step applied to an open SQLite database.
 */
package eu.lanmetix.dta.database.migrators;

import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractMigratorHelper {
    public abstract void onUpgrade(SQLiteDatabase db);
}
