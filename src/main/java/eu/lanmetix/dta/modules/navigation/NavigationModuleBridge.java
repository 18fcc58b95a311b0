/*
 * Sends the navigation app to a destination through a TomTom NavApp client, which is held by a
 * lazily created shared instance. The client is created at construction. If an error has cleared
 * it, it is created again before a request. Each request first checks that the device is a bridge.
 * It then brings the home activity to the front in a new task and asks the trip manager to plan a
 * trip to a routeable built from the position's latitude and longitude.
 */
package eu.lanmetix.dta.modules.navigation;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tomtom.navapp.ErrorCallback;
import com.tomtom.navapp.NavAppClient;
import com.tomtom.navapp.NavAppError;
import com.tomtom.navapp.Routeable;
import com.tomtom.navapp.Trip;
import com.tomtom.navapp.TripManager;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.datatypes.Position;

public class NavigationModuleBridge {
    private static final String TAG = "NavigationModuleBridge";

    private NavAppClient mNavappClient = null;

    /**
     * Clearing the client on any error makes the next navigateToPosition call try to create a new
     * one.
     */
    private final ErrorCallback mErrorCallback = new ErrorCallback() {

        @Override
        public void onError(final NavAppError navAppError) {
            Log.e(TAG, "onError(" + navAppError.getErrorMessage() + ")\n" + navAppError.getStackTraceString());
            mNavappClient = null;
        }

    };

	/**
	 * The holder class creates the instance on the first call, but the public constructor still
	 * allows other instances, each with its own client.
	 */
	public static NavigationModuleBridge getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	public NavigationModuleBridge() {
		
		Log.d(TAG, "Initializing navigationModule");
		createNavigationClient();
	}

	public void navigateToPosition(Context context, Position position) {
		if (!DTAApplication.getInstance().isBridge()) {
			Log.e(TAG, "Navigate with TomTom called in non Bridge device");
			return;
		}
		Log.d(TAG, "Navigating to: "+position);
		
		// The client is null after an error or a failed creation; if this one retry also fails,
		// the request is dropped with no log.
		if (mNavappClient == null) {
			createNavigationClient();
		}
		if (mNavappClient != null) {
			TripManager tripManager = mNavappClient.getTripManager();
			Routeable dest = mNavappClient.makeRouteable(position.getLatitude(), position.getLongitude());
			
			// The listener only logs the plan result, so callers are not told whether planning
			// succeeded.
			Trip.PlanListener planListener = new Trip.PlanListener() {
			    @Override
			    public void onTripPlanResult(final Trip trip, final Trip.PlanResult result) {
			        Log.d(TAG, "onTripPlanResult result["+result+"]");
			    }
			};
			
			goToNavigationForceNewTask(context);
			tripManager.planTrip(dest, planListener);
		}
	}
	
    /**
     * Starts the home activity in a new task so the navigation is brought to the front.
     * @return always 0
     */
    private int goToNavigationForceNewTask(Context parent) {
        Intent naviIntent = new Intent(Intent.ACTION_MAIN);
        naviIntent.addCategory(Intent.CATEGORY_HOME);
        naviIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        parent.startActivity(naviIntent);
        return 0;
    }

	/**
	 * If the factory throws a RuntimeException, it is logged and mNavappClient keeps its previous
	 * value, which is null during construction.
	 */
	private void createNavigationClient() {
	    try {
	        mNavappClient = NavAppClient.Factory.make(DTAApplication.getInstance().getApplicationContext(), mErrorCallback);
	        
	    } catch (RuntimeException e) {
	        Log.e(TAG, "Failed creating NavAppClient", e);
	    }
	}

	
    private static class SingletonHolder {
		private final static NavigationModuleBridge INSTANCE = new NavigationModuleBridge();   
	}

}
