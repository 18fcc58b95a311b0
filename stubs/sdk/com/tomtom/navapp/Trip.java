/* Stand-in for the navigation app's client SDK (not served by any registry). */
package com.tomtom.navapp;

public interface Trip {

    enum PlanResult { PLAN_OK }

    interface PlanListener {
        void onTripPlanResult(Trip trip, PlanResult result);
    }
}
