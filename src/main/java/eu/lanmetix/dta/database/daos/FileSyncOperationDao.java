/*
 * Stores pending file upload operations in "file_sync_operation" and rebuilds them as objects. The
 * operation kind is not stored as its own column; it follows from which column is filled.
 * insertOperation writes "metadata" only for a RemotePutMetadataOperation and "delete_local_file"
 * only for a RemotePutFileOperation. findAll then uses a non-null metadata value to choose the
 * class to rebuild. Each write runs in its own transaction, which commits only after its result is
 * checked.
 */
package eu.lanmetix.dta.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import eu.lanmetix.dta.database.tables.TableFileSyncOperation;
import eu.lanmetix.dta.datatypes.operation.IFileSyncOperation;
import eu.lanmetix.dta.datatypes.operation.RemotePutFileOperation;
import eu.lanmetix.dta.datatypes.operation.RemotePutMetadataOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSyncOperationDao implements IFileSyncOperationDao {

    private static final String TAG = "FileSyncOperationDao";

    private final SQLiteDatabase mDatabase;

    public FileSyncOperationDao(SQLiteDatabase database) {
        mDatabase = database;
    }

    @Override
    public List<IFileSyncOperation> findAll() {
        List<IFileSyncOperation> operations = new ArrayList<>();

        Cursor cursor = mDatabase.query("file_sync_operation", TableFileSyncOperation.FULL_PROJECTION,
                null, null, null, null, null);

        if (cursor == null) return operations;

        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
            String remoteFolder = cursor.getString(cursor.getColumnIndex("remote_folder"));
            String remoteFileName = cursor.getString(cursor.getColumnIndex("remote_file_name"));
            // The flag is stored as an integer, so any non-zero value reads as true.
            boolean shouldDeleteLocal = cursor.getInt(cursor.getColumnIndex("delete_local_file")) != 0;
            String metadata = cursor.getString(cursor.getColumnIndex("metadata"));

            // For example, a row whose metadata is "x" becomes a RemotePutMetadataOperation and
            // its delete_local_file value is ignored. A row with null metadata becomes a
            // RemotePutFileOperation built around new File(localPath).
            IFileSyncOperation operation = metadata != null
                    ? new RemotePutMetadataOperation(metadata, localPath, remoteFolder,
                    remoteFileName)
                    : new RemotePutFileOperation(new File(localPath), remoteFolder,
                    remoteFileName, shouldDeleteLocal);

            // The row id is copied onto the object so that it can later be passed to
            // deleteOperation.
            operation.setId(id);
            operations.add(operation);
        }

        cursor.close();

        return operations;
    }

    @Override
    public long insertOperation(IFileSyncOperation operation) {

        long id = 0;

        mDatabase.beginTransaction();

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("local_path", operation.getLocalFilePath
                    ());
            contentValues.put("remote_folder", operation
                    .getRemoteFolder());
            contentValues.put("remote_file_name", operation
                    .getRemoteFileName());

            // An operation of any other IFileSyncOperation type gets neither column. Its metadata
            // is therefore null, and findAll reads it back as a RemotePutFileOperation.
            if (operation instanceof RemotePutMetadataOperation) {
                contentValues.put("metadata", ((RemotePutMetadataOperation)
                        operation).getMetadata());
            } else if (operation instanceof RemotePutFileOperation) {
                contentValues.put("delete_local_file",
                        ((RemotePutFileOperation) operation).getShouldDelete());
            }

            id = mDatabase.insert("file_sync_operation", null, contentValues);

            // insert returns -1 on failure, so only a positive id commits. Otherwise the row is
            // rolled back and -1 is returned.
            if (id > 0) {
                mDatabase.setTransactionSuccessful();
            } else {
                Log.e(TAG, "Inserting IFileSyncOperation with id " + id);
            }
        } finally {
            mDatabase.endTransaction();
        }

        return id;
    }

    @Override
    public boolean deleteOperation(long operationId) {
        mDatabase.beginTransaction();

        try {
            String whereStatement = "_id = ?";
            String[] whereArguments = { String.valueOf(operationId) };

            // An unknown id deletes nothing, yet the transaction still commits and the method
            // returns false.
            long deductedRows = mDatabase.delete("file_sync_operation", whereStatement,
                    whereArguments);

            mDatabase.setTransactionSuccessful();
            return deductedRows > 0;
        } finally {
            mDatabase.endTransaction();
        }

    }

    @Override
    public int deleteAll() {
        mDatabase.beginTransaction();

        try {
            // The count is returned as is, so an empty table gives 0.
            int deletedRows = mDatabase.delete("file_sync_operation", null, null);

            mDatabase.setTransactionSuccessful();
            return deletedRows;
        } finally {
            mDatabase.endTransaction();
        }

    }
}
