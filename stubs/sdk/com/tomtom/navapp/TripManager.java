/* Stand-in for the navigation app's client SDK (not served by any registry). */
package com.tomtom.navapp;

public interface TripManager {
    void planTrip(Routeable destination, Trip.PlanListener listener);
}
