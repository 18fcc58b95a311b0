/*
 * Stand-in for the navigation app's client SDK (not served by any registry). There is no
 * navigation app to hand the trip to: the client plans it by logging the destination under the
 * tag "NavAppClient" and answers the listener.
 */
package com.tomtom.navapp;

import android.content.Context;
import android.util.Log;

public interface NavAppClient {

    TripManager getTripManager();

    Routeable makeRouteable(double latitude, double longitude);

    class Factory {
        public static NavAppClient make(Context context, ErrorCallback errorCallback) {
            return new NavAppClient() {
                @Override
                public TripManager getTripManager() {
                    return (destination, listener) -> {
                        Log.i("NavAppClient", "Trip planned to " + destination.getLatitude() + "," + destination.getLongitude());
                        listener.onTripPlanResult(new Trip() { }, Trip.PlanResult.PLAN_OK);
                    };
                }

                @Override
                public Routeable makeRouteable(double latitude, double longitude) {
                    return new Routeable() {
                        @Override
                        public double getLatitude() {
                            return latitude;
                        }

                        @Override
                        public double getLongitude() {
                            return longitude;
                        }
                    };
                }
            };
        }
    }
}
