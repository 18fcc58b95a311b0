package eu.lanmetix.dta.providers;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Uris of {@link WorkflowProvider}, under the authority "eu.lanmetix.dta.workflows".
 */
public class WorkflowContract {

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://eu.lanmetix.dta.workflows");

    public static final class WorkflowEntry {

        /**
         * The whole "workflow" table, content://eu.lanmetix.dta.workflows/workflows.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("workflows").build();

        /**
         * One row by its id, e.g. .../workflows/42 for id 42.
         */
        public static Uri buildWorkflowUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
