/*
 * Stand-in for the Pushy push-notification SDK (not served by any registry). It keeps the calls
 * the app makes: a device token is made once and kept, and a push is delivered the way the real
 * SDK delivers it, as a "pushy.me" broadcast to the app's receiver.
 */
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class Pushy {

    private static final String TAG = "Pushy";
    private static final String PREFS = "pushy_standin";

    /** Returns this device's token, making and keeping one on the first call. */
    public static String register(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    public static void toggleDirectConnectivity(boolean enabled, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("direct", enabled).apply();
    }

    /** The real SDK keeps a connection open here; pushes reach the app as "pushy.me" broadcasts. */
    public static void listen(Context context) {
        Log.d(TAG, "listening for pushes to " + register(context));
    }
}
