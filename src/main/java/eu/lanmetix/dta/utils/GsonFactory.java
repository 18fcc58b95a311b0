/*
 * Lazily creates one shared GsonFactory whose getGson builds a fresh Gson on each call;
 * initializeGson only logs, so every Gson has the builder defaults.
 */
package eu.lanmetix.dta.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonFactory {

	private static final String TAG = "GsonFactory";

	private static GsonFactory INSTANCE;

	public static GsonFactory getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GsonFactory();
		}
		return INSTANCE;
	}

	/**
	 * Each call makes a new builder and logs once.
	 */
	public Gson getGson() {
		GsonBuilder builder = new GsonBuilder();
		initializeGson(builder);
		return builder.create();
	}

	private void initializeGson(GsonBuilder builder) {
		// by default, at the moment, provide no custom serialization
		Log.d(TAG, "Created a new instance of Gson");
	}
}
