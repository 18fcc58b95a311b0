/*
 * Upgrade step that creates the workflow table; the statement uses IF NOT EXISTS, so running it
 * when the table already exists changes nothing.
 */
package eu.lanmetix.dta.database.migrators;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import eu.lanmetix.dta.database.tables.TableWorkflow;

/**
 * It creates the workflow table.
 */
public class DBMigrationHelper5 extends AbstractMigratorHelper {
    private static final String TAG = "DBMigrationHelper7";

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.d(TAG, "Called the DBMigrationHelper = " + TAG);

        db.execSQL(TableWorkflow.CREATE);
    }
}
