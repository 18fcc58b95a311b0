package eu.lanmetix.dta.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import eu.lanmetix.dta.DTAApplication;

/**
 * Utility class to manage permissions
 */

public class PermissionUtils {
    /**
     * These strings must equal the platform permission names exactly. Both the permission checks
     * and getGoogleAnalyticsActionForPermission compare them by value.
     */
    public static final String CAMERA = "android.permission.CAMERA";
    public static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

    /**
     * Only these gate areAllRequiredPermissionsGranted. CAMERA and READ_EXTERNAL_STORAGE are in
     * neither list and can only be asked for through requestPermission.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            WRITE_EXTERNAL_STORAGE,
            LOCATION
    };

    /**
     * Not checked by areAllRequiredPermissionsGranted, so refusing them does not count as missing
     * a required permission.
     */
    private static final String[] RECOMMENDED_PERMISSIONS = new String[] {
            READ_PHONE_STATE
    };

    /**
     * Request the permissions the user needs to give for the correct functioning of the app.
     */
    public static void requestRequiredPermissions(final Activity activity, final int requestCode){
        // The result arrives in the activity's permission callback with this requestCode, which is
        // how callers tell required and recommended requests apart.
        ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, requestCode);
    }

    public static void requestRecommendedPermissions(Activity activity, int requestCode){
        ActivityCompat.requestPermissions(activity, RECOMMENDED_PERMISSIONS, requestCode);
    }

    /**
     * Request a permission to the user.
     * @param activity: Initiating activity to request the permission
     * @param requestCode: requestCode to be sent to verify permissions once they have been granted
     * @param permission: The specific permission to be requested
     */
    public static void requestPermission(Activity activity, final int requestCode, final String permission){
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Check if the permissions needed to run the app are granted
     *
     * @return true if all permissions are granted
     *         false if the permissions are not granted
     */

    public static boolean areAllRequiredPermissionsGranted(){
        // Returns false at the first missing permission.
        for(String neededPermission: REQUIRED_PERMISSIONS){
            if(!isPermissionGranted(neededPermission)){
                return false;
            }
        }
        return true;
    }

    public static boolean isPermissionGranted(final String permission){
        // Checked against the application context, so no activity is needed, but
        // DTAApplication.getInstance() must be set.
        if(ContextCompat.checkSelfPermission(DTAApplication.getInstance(),permission) != PackageManager.PERMISSION_GRANTED){
            return false;
        }

        return true;
    }

    /**
     * CAMERA and READ_EXTERNAL_STORAGE fall through to "unknown". A null permission throws
     * NullPointerException.
     */
    public static String getGoogleAnalyticsActionForPermission(String permission) {
        if(permission.equals(LOCATION))
            return "Use location";
        else if(permission.equals(WRITE_EXTERNAL_STORAGE))
            return "Write to storage";
        else if(permission.equals(READ_PHONE_STATE))
            return "Read phone state";
        else
            return "unknown";
    }
}
