package eu.lanmetix.dta.providers;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Uris of {@link MessageProvider}, under the authority "eu.lanmetix.dta.messages".
 */
public class MessageContract {

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://eu.lanmetix.dta.messages");

    public static final class MessageEntry {

        /**
         * The whole "message" table, content://eu.lanmetix.dta.messages/messages.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("messages").build();

        /**
         * Query parameter read by MessageProvider.query: the number of newest messages to return.
         */
        static final String LIMIT = "limit";

        /**
         * One row by its id, e.g. .../messages/42 for id 42.
         */
        public static Uri buildMessageUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * The table limited to its newest {@code limit} messages, e.g. .../messages?limit=10. The
         * path stays that of CONTENT_URI, so a change notified on CONTENT_URI or one of its rows
         * reaches cursors loaded from this Uri.
         */
        public static Uri buildWithLimit(int limit) {
            return CONTENT_URI.buildUpon().appendQueryParameter(LIMIT, String.valueOf(limit)).build();
        }
    }
}
