package eu.lanmetix.dta.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.lanmetix.dta.DTAApplication;

/*
 * Handling online/offline status
 */
public class NetState {

    /**
     * Check the device to figure out if the user is online.
     * @return true if the user has any type of connection (watch out in metered connections)
     *         false no connection in the device.
     */
    public static boolean isNetOnline(Context context) {
        // Unlike the methods below, this reports true while a network is still connecting, and
        // uses the caller's context.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which is treated as offline.
        if(connectivityManager.getActiveNetworkInfo()!=null)
            return connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
        else
            return false;
    }

    /**
     * Needs DTAApplication.getInstance() to be set. Only a fully connected Wi-Fi network counts;
     * connecting does not.
     */
    public static boolean hasWifiConnection(){
        DTAApplication application = DTAApplication.getInstance();
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static boolean has3GConnection(){
        DTAApplication application = DTAApplication.getInstance();
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Only Wi-Fi and mobile are checked, so other transports count as offline here, unlike in
     * isNetOnline.
     */
    public static boolean hasAnyTypeOfConnection(){
        return (hasWifiConnection() || has3GConnection());
    }
}
