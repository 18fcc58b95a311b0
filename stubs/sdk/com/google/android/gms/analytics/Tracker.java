/*
 * Stand-in for Google Analytics for Android (no longer served by any registry). A hit is the
 * tracker's own fields joined with the hit's, logged under the tag "GAv4" instead of being sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final Map<String, String> mFields = new HashMap<>();

    Tracker() {
    }

    void set(String key, String value) {
        mFields.put(key, value);
    }

    public String get(String key) {
        return mFields.get(key);
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(mFields);
        hit.putAll(params);
        Log.i("GAv4", "Hit " + hit);
    }
}
