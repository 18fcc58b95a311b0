/*
 * Upgrade step that adds a nullable integer packet_id column to the existing mobile_terminated
 * table.
 */
package eu.lanmetix.dta.database.migrators;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import eu.lanmetix.dta.database.tables.TableMobileTerminated;

/**
 * It adds a column packet_id to the mobile_terminated table.
 */
public class DBMigrationHelper7 extends AbstractMigratorHelper {
    private static final String TAG = "DBMigrationHelper7";

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.d(TAG, "Called the DBMigrationHelper = " + TAG);

        // SQLite rejects ADD COLUMN for a column that is already there, and
        // TableMobileTerminated.CREATE already includes packet_id, so this step only succeeds on a
        // table created without that column.
        db.execSQL(
                "ALTER TABLE " + TableMobileTerminated.TABLE_NAME
                        + " ADD COLUMN " + TableMobileTerminated.PACKET_ID + " INTEGER"
            );
    }
}
