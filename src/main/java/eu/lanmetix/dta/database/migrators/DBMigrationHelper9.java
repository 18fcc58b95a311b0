/*
 * Upgrade step that creates the file_sync_operation table; IF NOT EXISTS in its CREATE statement
 * makes it do nothing when the table is already present.
 */
package eu.lanmetix.dta.database.migrators;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import eu.lanmetix.dta.database.tables.TableFileSyncOperation;

/**
 * It creates a new file sync operation table.
 */
public class DBMigrationHelper9 extends AbstractMigratorHelper {
    private static final String TAG = "DBMigrationHelper9";

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.d(TAG, "Called the DBMigrationHelper = " + TAG);

        db.execSQL(TableFileSyncOperation.CREATE);
    }
}
