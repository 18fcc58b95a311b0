/*
 * Exposes the workflow table of DtaDatabase through a ContentProvider. The static UriMatcher maps
 * each request Uri to a collection code or a single-row code. Each method switches on that code
 * and runs either a plain table operation or one narrowed by the id in the second path segment.
 * Insert, update and delete notify the ContentResolver with the request Uri after the database
 * call, and query registers that Uri on its cursor, so those cursors are told about changes made
 * through this provider. An unmatched Uri throws in every method.
 */
package eu.lanmetix.dta.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import eu.lanmetix.dta.database.DtaDatabase;

/**
 * Content provider over the "workflow" table, addressed either as the whole collection or as one
 * row by its numeric id under the authority "eu.lanmetix.dta.workflows".
 */
public class WorkflowProvider extends ContentProvider {

    /**
     * buildUriMatcher reads WORKFLOWS and WORKFLOWS_ID before they are declared. This works only
     * because they are compile-time constants; non-constant initializers would still be 0 at this
     * point and both paths would register with code 0.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private static final int WORKFLOWS = 100;
    private static final int WORKFLOWS_ID = 101;

    private static UriMatcher buildUriMatcher() {

        // The root code is NO_MATCH, so any Uri not added below yields NO_MATCH and reaches the
        // default branch of each switch.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "eu.lanmetix.dta.workflows";

        matcher.addURI(authority, "workflows", WORKFLOWS);
        // "#" matches only digits, so a Uri ending in "workflows/7" gives path segments
        // ["workflows", "7"], while "workflows/abc" matches nothing.
        matcher.addURI(authority, "workflows/#", WORKFLOWS_ID);
        return matcher;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DtaDatabase.getDbHelper().getReadableDatabase();
        int rowsDeleted;
        switch (sUriMatcher.match(uri)) {
            case WORKFLOWS:
                // A null or empty selection removes every row of the table.
                rowsDeleted = db.delete("workflow", selection, selectionArgs);
                break;
            case WORKFLOWS_ID:
                // Index 1 skips the "workflows" segment; the matcher has already ensured it is
                // numeric.
                String id = uri.getPathSegments().get(1);
                // For id 7 and selection "status = ?", the clause becomes "_id = 7 AND (status =
                // ?)", and with an empty selection just "_id = 7". The id is inlined, so
                // selectionArgs bind only the caller's own placeholders.
                rowsDeleted = db.delete("workflow",
                        "_id = " + id +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                        selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notifies even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // Returns a dir MIME type for the collection and an item MIME type for a single row.
        switch (sUriMatcher.match(uri)) {
            case WORKFLOWS:
                return "vnd.android.cursor.dir/eu.lanmetix.dta.workflows/workflows";
            case WORKFLOWS_ID:
                return "vnd.android.cursor.item/eu.lanmetix.dta.workflows/workflows";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the collection Uri is accepted; inserting through a row Uri throws.
        final SQLiteDatabase db = DtaDatabase.getDbHelper().getWritableDatabase();
        Uri returnUri;

        switch (sUriMatcher.match(uri)) {
            case WORKFLOWS: {
                long _id = db.insert("workflow", null, values);
                // SQLiteDatabase.insert returns -1 on error, which is turned into an SQLException
                // here.
                if (_id > 0) {
                    returnUri = WorkflowContract.WorkflowEntry.buildWorkflowUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notifies the collection Uri that was passed in, not the new row's Uri.
        getContext().getContentResolver().notifyChange(uri, null);

        return returnUri;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final SQLiteDatabase db = DtaDatabase.getDbHelper().getReadableDatabase();
        Cursor retCursor;
        // A new builder per call keeps appendWhere from piling clauses up across queries.
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("workflow");

        switch (sUriMatcher.match(uri)) {

            case WORKFLOWS: {
                retCursor = queryBuilder.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder, null);
                break;
            }

            case WORKFLOWS_ID: {
                // The builder joins this with the caller's selection, giving for id 7 and "status
                // = ?" roughly "(_id=7) AND (status = ?)".
                queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
                retCursor = queryBuilder.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder, null);
                break;
            }

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Lets a loader's cursor be told to reload when a write on this Uri notifies the resolver.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DtaDatabase.getDbHelper().getReadableDatabase();
        int rowsUpdate;
        switch (sUriMatcher.match(uri)) {
            case WORKFLOWS:
                rowsUpdate = db.update("workflow", values, selection, selectionArgs);
                break;
            case WORKFLOWS_ID:
                String id = uri.getPathSegments().get(1);
                // Builds the same combined clause as delete, e.g. "_id = 7 AND (status = ?)".
                rowsUpdate = db.update("workflow", values, "_id = " + id +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                        selectionArgs);
                break;
            default:
                // Unlike the other methods, this throws IllegalArgumentException for an unknown
                // Uri.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdate;
    }
}
