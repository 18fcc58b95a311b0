/*
 * Turns release JSON text into a ReleaseInformation with Gson, returning null instead of throwing
 * when the text is not valid JSON, and logs the parsed result on every call.
 */
package eu.lanmetix.dta.updates;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

class ReleaseInformationParser {
    private static final String TAG = "ReleaseInformationParser";

    public ReleaseInformation parse(String releaseInformation) {
        final Gson gson = new GsonBuilder().create();
        ReleaseInformation result;
        try {
            result = gson.fromJson(releaseInformation, ReleaseInformation.class);
        } catch (JsonParseException e) {
            result = null;
        }

        Log.i(TAG, "Release information parsed: " + (result != null ? result.toString() : "null"));

        return result;
    }

}
