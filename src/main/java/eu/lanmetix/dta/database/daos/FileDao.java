/*
 * Reads and writes records of application files in the "file" table of a SQLite database that is
 * passed in at construction; this class never opens or closes that database. Each write runs in
 * its own transaction, which is marked successful only after its result is checked. findAll builds
 * one DTAApplicationFile per row, reading the columns by position.
 */
package eu.lanmetix.dta.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import eu.lanmetix.dta.database.tables.TableFile;
import eu.lanmetix.dta.datatypes.DTAApplicationFile;

import java.util.ArrayList;
import java.util.List;

public class FileDao implements IFileDao {

    private static final String TAG = "FileDao";

    private final SQLiteDatabase mDatabase;

    public FileDao(SQLiteDatabase database) {
        mDatabase = database;
    }

    @Override
    public List<DTAApplicationFile> findAll() {

        List<DTAApplicationFile> files = new ArrayList<>();

        Cursor cursor = mDatabase.query("file", TableFile.FULL_PROJECTION, null, null, null, null, null, null);

        if (cursor == null) return files;

        while (cursor.moveToNext()) {
            DTAApplicationFile file = new DTAApplicationFile();
            // Columns are read by index, so this depends on TableFile.FULL_PROJECTION listing id,
            // type, content type and path in that order.
            file.setId(cursor.getInt(0));
            file.setType(cursor.getInt(1));
            file.setContentType(cursor.getInt(2));
            file.setPath(cursor.getString(3));

            files.add(file);
        }

        cursor.close();

        return files;
    }

    @Override
    public long insertFile(DTAApplicationFile file) {

        long insertedId = 0;

        mDatabase.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("type", file.getType());
            values.put("content", file.getContentType());
            values.put("path", file.getPath());
            insertedId = mDatabase.insert("file", null, values);

            // SQLiteDatabase.insert returns -1 on failure, so only a positive row id commits.
            // Otherwise endTransaction rolls back and the -1 is returned to the caller.
            if (insertedId > 0) {
                mDatabase.setTransactionSuccessful();
            } else {
                Log.e(TAG, "Inserting DTAApplicationFile with id " + insertedId);
            }
        } finally {
            mDatabase.endTransaction();
        }

        return insertedId;
    }

    @Override
    public boolean deleteFile(DTAApplicationFile file) {
        mDatabase.beginTransaction();

        try {
            String selection = "path=?";
            String[] selectionArgs = {file.getPath()};
            // Rows are matched by path, not id. The result is true only when exactly one row
            // matched: if two rows share a path, both are deleted and false is returned.
            long deducedRows = mDatabase.delete("file", selection, selectionArgs);
            mDatabase.setTransactionSuccessful();

            return deducedRows == 1;
        } finally {
            mDatabase.endTransaction();
        }
    }

    @Override
    public boolean deleteAll() {
        mDatabase.beginTransaction();

        try {
            long numberOfDeletedRows = mDatabase.delete("file", null, null);
            mDatabase.setTransactionSuccessful();

            // An already empty table still commits but returns false.
            return numberOfDeletedRows > 0;
        } finally {
            mDatabase.endTransaction();
        }
    }
}
