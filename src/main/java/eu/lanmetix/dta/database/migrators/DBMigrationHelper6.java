/*
 * Upgrade step that writes one debug log line and leaves the schema unchanged.
 */
package eu.lanmetix.dta.database.migrators;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * For now, does... nothing!
 */
public class DBMigrationHelper6 extends AbstractMigratorHelper {
    private static final String TAG = "DBMigrationHelper7";

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.d(TAG, "Called the DBMigrationHelper = " + TAG);

    }
}
