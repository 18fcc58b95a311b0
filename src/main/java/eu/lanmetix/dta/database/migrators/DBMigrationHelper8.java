/*
 * Upgrade step that creates the file table; IF NOT EXISTS in TableFile.CREATE makes it do nothing
 * when the table is already present.
 */
package eu.lanmetix.dta.database.migrators;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import eu.lanmetix.dta.database.tables.TableFile;

/**
 * It creates a new file table.
 */
public class DBMigrationHelper8 extends AbstractMigratorHelper {
    private static final String TAG = "DBMigrationHelper8";

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.d(TAG, "Called the DBMigrationHelper = " + TAG);

        db.execSQL(TableFile.CREATE);
    }
}
