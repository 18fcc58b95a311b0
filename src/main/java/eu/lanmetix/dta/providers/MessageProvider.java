/*
 * Maps each incoming Uri to one of two codes and runs the matching SQL on the "message" table
 * through the shared DtaDatabase helper, fetching the database on every call. Query can keep only
 * the newest rows through a limit parameter, insert accepts only the collection Uri, and delete
 * and update narrow an item Uri to its row plus the caller's selection. Each write notifies the
 * request Uri, and each returned cursor watches it, so loaders refresh after changes. Any other
 * Uri throws UnsupportedOperationException.
 */
package eu.lanmetix.dta.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import eu.lanmetix.dta.database.DtaDatabase;

/**
 * Content provider over the "message" table, addressed either as the whole collection or as one
 * row by its numeric id under the authority "eu.lanmetix.dta.messages".
 */
public class MessageProvider extends ContentProvider {

    /**
     * Built at class load, ahead of the two codes it uses; that order is harmless because both
     * codes are compile-time constants.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private static final int MESSAGES = 200;
    private static final int MESSAGES_ID = 201;

    private static UriMatcher buildUriMatcher() {

        // The root path and any unregistered path give NO_MATCH, which lands in each method's
        // default branch.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "eu.lanmetix.dta.messages";

        // The query part is not matched, so messages?limit=10 maps to MESSAGES.
        matcher.addURI(authority, "messages", MESSAGES);
        // # matches digits only, so messages/abc is no match.
        matcher.addURI(authority, "messages/#", MESSAGES_ID);
        return matcher;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DtaDatabase.getDbHelper().getWritableDatabase();
        int rowsDeleted;
        switch (sUriMatcher.match(uri)) {
            case MESSAGES:
                // A null selection deletes every row of the table.
                rowsDeleted = db.delete("message", selection, selectionArgs);
                break;
            case MESSAGES_ID:
                // The row id is bound as the first argument, ahead of those of the selection, if any.
                String id = uri.getPathSegments().get(1);
                // The selection is wrapped in parentheses so an OR inside it cannot loosen the id
                // condition. E.g. messages/42 with selection "read = ?" and args {"1"} gives "_id
                // = ? AND (read = ?)" bound to {"42", "1"}.
                rowsDeleted = db.delete("message",
                        "_id = ?" +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                        DatabaseUtils.appendSelectionArgs(new String[]{id}, selectionArgs != null ? selectionArgs : new String[0]));
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Sent even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case MESSAGES:
                // The dir type marks a cursor of many rows, the item type one row.
                return "vnd.android.cursor.dir/eu.lanmetix.dta.messages/messages";
            case MESSAGES_ID:
                return "vnd.android.cursor.item/eu.lanmetix.dta.messages/messages";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = DtaDatabase.getDbHelper().getWritableDatabase();
        Uri returnUri;

        switch (sUriMatcher.match(uri)) {
            // Only the collection accepts inserts; an item Uri falls to default and throws.
            case MESSAGES: {
                long _id = db.insert("message", null, values);
                // SQLiteDatabase.insert reports failure as -1 instead of throwing, so the failure
                // is raised here.
                if (_id > 0) {
                    returnUri = MessageContract.MessageEntry.buildMessageUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notifying the collection Uri also reaches cursors loaded with a limit, whose path is the
        // same.
        getContext().getContentResolver().notifyChange(uri, null);

        return returnUri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final SQLiteDatabase db = DtaDatabase.getDbHelper().getReadableDatabase();
        Cursor retCursor;
        // A fresh builder per call, since appendWhere adds to the builder's WHERE clause.
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("message");

        switch (sUriMatcher.match(uri)) {

            case MESSAGES: {
                String limit = uri.getQueryParameter(MessageContract.MessageEntry.LIMIT);
                if (limit != null) {
                    // The limit keeps the newest rows: the inner query picks the ids of the
                    // selected rows by "time" descending (the later id first on a tie), and the
                    // outer one returns those rows in the caller's order. A list that raises the
                    // limit a page at a time so gains the older messages at its top. The limit
                    // is bound as the last argument, after those of the selection.
                    queryBuilder.appendWhere("_id IN (" + queryBuilder.buildQuery(new String[]{"_id"},
                            selection, null, null, "time DESC, _id DESC", null) + " LIMIT ?)");
                    // The selection now lives inside the subquery and must not be applied again,
                    // but its args stay first. E.g. limit=10 with args {"0"} binds {"0", "10"}.
                    selection = null;
                    selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{limit});
                }
                retCursor = queryBuilder.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder, null);
                break;
            }

            case MESSAGES_ID: {
                // The builder ANDs the caller's selection after this clause, so the id is bound
                // first: messages/42 with args {"1"} binds {"42", "1"}.
                queryBuilder.appendWhere("_id=?");
                retCursor = queryBuilder.query(db, projection, selection,
                        DatabaseUtils.appendSelectionArgs(new String[]{uri.getPathSegments().get(1)},
                                selectionArgs != null ? selectionArgs : new String[0]),
                        null, null, sortOrder, null);
                break;
            }

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // The cursor is marked for reload when this Uri or a row below it is notified.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DtaDatabase.getDbHelper().getWritableDatabase();
        int rowsUpdate;
        switch (sUriMatcher.match(uri)) {
            case MESSAGES:
                // A null selection updates every row.
                rowsUpdate = db.update("message", values, selection, selectionArgs);
                break;
            case MESSAGES_ID:
                // Same id-first binding and parenthesised selection as in delete.
                String id = uri.getPathSegments().get(1);
                rowsUpdate = db.update("message", values, "_id = ?" +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                        DatabaseUtils.appendSelectionArgs(new String[]{id}, selectionArgs != null ? selectionArgs : new String[0]));
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Sent even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdate;
    }
}
