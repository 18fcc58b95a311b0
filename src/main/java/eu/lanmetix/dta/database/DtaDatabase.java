/*
 * Provides one shared SQLiteOpenHelper for the database named dtadatabase at schema version 10,
 * built from the application instance the first time getDbHelper is called. A new database gets
 * all seven tables from createTables. Upgrades run one migrator class per version step, and
 * downgrades drop and recreate every table, losing their rows. Each open turns on SQLite foreign
 * key enforcement.
 */
package eu.lanmetix.dta.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.database.migrators.AbstractMigratorHelper;

public class DtaDatabase
{
	/**
	 * Raising this makes existing databases go through onUpgrade, which needs one migrator class
	 * for each version from the stored one up to this value minus one.
	 */
	public final static int VERSION = 10;
	public final static String DB_NAME = "dtadatabase";

	/**
	 * The holder class is only initialised on the first getDbHelper call, so the helper is built
	 * once, under the JVM's class initialisation lock, after DTAApplication can supply a context.
	 */
	private static class SingletonHolder {
		private static final DTASQLiteOpenHelper INSTANCE = new DTASQLiteOpenHelper(
			DTAApplication.getInstance());
	}

	public static DTASQLiteOpenHelper getDbHelper()
	{
		return SingletonHolder.INSTANCE;
	}

	public static class DTASQLiteOpenHelper extends SQLiteOpenHelper
	{
		public final static String TAG = "DTASQLiteOpenHelper";

		public DTASQLiteOpenHelper(Context context)
		{
			super(context, DB_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			createTables(db);
		}

		/**
		 * Runs the migrator helper of each schema version from the old
		 * version up to the new one.
		 *
		 * @param db database
		 * @param oldVersion old version
		 * @param newVersion new version
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// An exception ends the loop at the failing step, and later steps are skipped. It is
			// logged and rethrown, so the upgrade is rolled back and opening the database fails.
			try
			{
				while (oldVersion < newVersion)
				{
					// The class name uses the version being left. Upgrading from 8 to 10 loads
					// DBMigrationHelper8 and then DBMigrationHelper9. A missing class throws
					// ClassNotFoundException and ends the upgrade.
					Class<?> migratorHelper = Class
						.forName("eu.lanmetix.dta.database.migrators.DBMigrationHelper"+oldVersion);

					AbstractMigratorHelper helper = (AbstractMigratorHelper) migratorHelper
						.newInstance();
					if (helper != null)
					{
						helper.onUpgrade(db);
					}

					oldVersion++;
				}
			} catch (Exception e)
			{
				// The message names the step that failed: with oldVersion at 9 it reads from 9 to
				// 10.
				Log.e(TAG,
					"Could not migrate from schema from schema: " + oldVersion++ + " to " + oldVersion,
					e);
				throw new RuntimeException(e);
			}
		}

		/**
		 * Enables foreign key support.
		 *
		 * @param db database
		 */
		@Override
		public void onOpen(SQLiteDatabase db)
		{
			super.onOpen(db);

			// this enables the support for FK's
			db.execSQL("PRAGMA foreign_keys=ON;");
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.d(TAG, "Downgrading DB from version " + oldVersion + " to version " + newVersion);

			// Dropping first matters because createTables uses IF NOT EXISTS and would otherwise
			// leave the newer schema's tables as they were.
			deleteTables(db);
			createTables(db);
		}

		/**
		 * Drops the same seven tables that createTables makes. A table added to one list needs
		 * adding to the other, or a downgrade will not rebuild it.
		 */
		public void deleteTables(SQLiteDatabase db) {
			Log.d(TAG, "Deleting all the tables on the DB");

			db.execSQL("DROP TABLE IF EXISTS mobile_terminated");

			db.execSQL("DROP TABLE IF EXISTS session_info");

			db.execSQL("DROP TABLE IF EXISTS mobile_originated");

			db.execSQL("DROP TABLE IF EXISTS message");

			db.execSQL("DROP TABLE IF EXISTS workflow");

			db.execSQL("DROP TABLE IF EXISTS file");

			db.execSQL("DROP TABLE IF EXISTS file_sync_operation");
		}

		/**
		 * Each statement uses IF NOT EXISTS, so this runs without failing on a database that
		 * already holds some of the tables.
		 */
		public void createTables(SQLiteDatabase db) {
			Log.d(TAG, "Creating all the tables on the DB");

			db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "mobile_terminated("
				+ "_id INTEGER PRIMARY KEY NOT NULL, "
				+ "application_id INTEGER NOT NULL, "
				+ "data BLOB NOT NULL, "
				+ "segments_parsed INTEGER DEFAULT '0', "
				+ "date_created INTEGER NOT NULL, "
				+ "packet_id INTEGER)");

			db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "session_info("
				+ "_id INTEGER PRIMARY KEY NOT NULL, "
				+ "status INTEGER DEFAULT '0', "
				+ "date_created INTEGER NOT NULL)");

			db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "mobile_originated("
				+ "_id INTEGER PRIMARY KEY NOT NULL, "
				+ "application_id INTEGER NOT NULL, "
				+ "linked_id INTEGER, "
				+ "company_id INTEGER, "
				+ "data BLOB NOT NULL, "
				+ "status INTEGER DEFAULT '0', "
				+ "date_created INTEGER NOT NULL,"
				+ "date_modified INTEGER NOT NULL)");

			db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "message("
				+ "_id INTEGER PRIMARY KEY NOT NULL, "
				+ "status INTEGER NOT NULL, "
				+ "priority INTEGER NOT NULL, "
				+ "time INTEGER NOT NULL, "
				+ "data TEXT NOT NULL, "
				+ "guid TEXT)");

			db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "workflow("
				+ "_id INTEGER PRIMARY KEY NOT NULL, "
				+ "Status INTEGER NOT NULL, "
				+ "Guid TEXT, "
				+ "Time INTEGER NOT NULL, "
				+ "Data BLOB, "
				+ "ReplyName TEXT, "
				+ "ReplyStatus INTEGER NOT NULL, "
				+ "MacroNumber INTEGER NOT NULL, "
				+ "MacroVersion INTEGER NOT NULL, "
				+ "JobId BLOB, "
				+ "Trip TEXT, "
				+ "Notify INTEGER NOT NULL)");

			db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "file("
				+ "_id INTEGER PRIMARY KEY, "
				+ "type INTEGER NOT NULL, "
				+ "content INTEGER NOT NULL, "
				+ "path TEXT NOT NULL)");

			// Each row pairs a local path with a remote folder and file name. delete_local_file
			// has no NOT NULL, so it may be stored as null.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "file_sync_operation("
				+ "_id INTEGER PRIMARY KEY NOT NULL,"
				+ "local_path TEXT NOT NULL,"
				+ "remote_folder TEXT NOT NULL,"
				+ "remote_file_name TEXT NOT NULL,"
				+ "delete_local_file INTEGER,"
				+ "metadata TEXT)");

		}
	}
}
