/*
 * Checks a fixed server for newer release information whenever a broadcast arrives and announces
 * it inside the app. onReceive only starts a background task, which downloads the JSON text,
 * rejects it if empty or unparseable, and compares it with the copy stored in GenericPreference.
 * When nothing is stored yet or the parsed objects differ, it stores the new text, sets the flag
 * to show the update dialog, and sends a local ACTION_UPDATE_AVAILABLE broadcast.
 */
package eu.lanmetix.dta.updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.preference.GenericPreference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class LastReleaseGetter extends BroadcastReceiver {

    private static final String TAG = "LastReleaseGetter";
    private static final String SERVER = "https://appstore.example/ota/app/last_release.json";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Start checking for updates");
        new GetLastReleaseInformationAsyncTask().execute();
    }

    private boolean isThereNewReleaseInformation(String oldReleaseInfoStr, String newReleaseInfoStr) {
        final ReleaseInformationParser parser = new ReleaseInformationParser();
        // Compares parsed objects rather than raw strings, so whitespace changes alone are not
        // new; if the stored text no longer parses, equals against null returns false and the
        // fetched text counts as new.
        return !parser.parse(newReleaseInfoStr).equals(parser.parse(oldReleaseInfoStr));
    }

    private class GetLastReleaseInformationAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            BufferedReader in = null;
            String lastReleaseInfoStr = "";

            try
            {
                final URL url = new URL(SERVER);
                in = new BufferedReader( new InputStreamReader(url.openStream()));


                String inputLine;
                // Lines are concatenated without their line breaks.
                while ((inputLine = in.readLine()) != null)
                    lastReleaseInfoStr += inputLine;
            }
            catch (IOException e) {
                Log.e(TAG, "Problem getting information release from " + SERVER);
                Log.e(TAG, e.getMessage());
            }
            finally
            {
                if (in != null)
                {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }

            // Nothing is stored or announced when the download gave no usable JSON.
            if (lastReleaseInfoStr.isEmpty() || new ReleaseInformationParser().parse(lastReleaseInfoStr) == null) {
                Log.w(TAG, "No release information available");
                return null;
            }

            final String appStatus = GenericPreference.getLastReleaseInformation();
            Log.d(TAG, "Old release information: " + appStatus.replace("", ""));
            Log.d(TAG, "New release information: " + lastReleaseInfoStr.replace("", ""));
            if (appStatus.isEmpty() || isThereNewReleaseInformation(appStatus, lastReleaseInfoStr)) {
                GenericPreference.setLastReleaseInformation(lastReleaseInfoStr);
                GenericPreference.setShowUpdateAvailableDialog(true);

                final Intent intent = new Intent();
                intent.setAction("eu.lanmetix.dta.intent.action.ACTION_UPDATE_AVAILABLE");
                LocalBroadcastManager.getInstance(DTAApplication.getInstance().getApplicationContext())
                        .sendBroadcast(intent);
            } else {
                Log.d(TAG, "No new release information");
            }

            return null;
        }
    }

}
