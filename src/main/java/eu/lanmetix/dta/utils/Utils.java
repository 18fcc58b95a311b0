package eu.lanmetix.dta.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import eu.lanmetix.dta.DTAApplication;

import java.util.HashMap;
import java.util.Map;

public class Utils {
    private static final String TAG = "Utils";
    
    /**
     * Get the android id of the device, cut to 19 characters when longer than 20.
     */
    public static String getCommId(Context context){
        // Stays null if the lookup fails. A null ANDROID_ID makes length() throw, and the catch
        // turns that into a null return.
        String comm_id = null;
        try {
            comm_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
            // Only ids longer than 20 are cut, and then to 19 characters since the end index is
            // exclusive. An id of exactly 20 is kept whole, while one of 21 becomes 19.
            if(comm_id.length()>20)
                comm_id = comm_id.substring(0, 19);
        } catch (Exception e) {
            Log.e(TAG, "Exception in getting comm id:"+e.getMessage());
        }
        return comm_id;
    }

    /**
     * Two uppercase hex digits per byte, in order. For example {0x0A, (byte)0xFF} gives "0AFF".
     * Null gives null and an empty array gives an empty string.
     */
    public static final String bytesToHEXString(byte[] data){
        if(data == null)
            return null;
        StringBuffer out = new StringBuffer(500);
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending to eight digits. Single
            // digits get a leading zero.
            if (Integer.toHexString(data[i] & 0xFF).length() == 1)
                out.append("0");
            out.append(Integer.toHexString((int) data[i] & 0xFF));
        }
        return out.toString().toUpperCase();
    }

    /**
     * Gets a map whose keys are the country names and values are the country codes
     * @param fileContent The file with the country codes and their associated country names. It must have the format country_code,country_name
     * @return a Map whose keys are the country names and values are the country codes
     */

    public static Map<String,String> getCodeAndCountryMap(String[] fileContent){
        Map<String,String> countriesMap = new HashMap<>();
        for(String countryLine : fileContent){
            // Splits at the first comma only, so names may contain commas. A line without a comma
            // makes substring(0, -1) throw StringIndexOutOfBoundsException. No trimming is done.
            int separatorIndex = countryLine.indexOf(',');
            String countryCode = countryLine.substring(0,separatorIndex);
            String countryName = countryLine.substring(separatorIndex+1);
            // Keyed by name: "ES,Spain" stores "Spain" → "ES". A repeated name keeps the code from
            // its last line.
            countriesMap.put(countryName, countryCode);
        }

        return countriesMap;
    }

    /**
     * Checks whether if a application is installed in the device or not
     * @param packageName: The package name of the application to be checked
     * @return true if the application is installed. false otherwise.
     */

    public static boolean isAppInstalled(String packageName) {
        DTAApplication application = DTAApplication.getInstance();
        PackageManager packageManager = application.getPackageManager();
        try {
            // Only NameNotFoundException means not installed; any other exception propagates to
            // the caller.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            Log.d(TAG, packageName + " is  installed on device");
            return true;
        }
        catch (PackageManager.NameNotFoundException exception) {
            Log.d(TAG, packageName + " is not installed on device");
            return false;
        }
    }

    /**
     * Gets the label of an application installed in the device
     * @param packageName: The package name of the application to be checked
     * @return the application label, or null if it is not installed
     */
    public static CharSequence getPackageLabel(String packageName) {
        DTAApplication application = DTAApplication.getInstance();
        PackageManager packageManager = application.getPackageManager();
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
            return packageManager.getApplicationLabel(ai);
        }
        catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }
}
