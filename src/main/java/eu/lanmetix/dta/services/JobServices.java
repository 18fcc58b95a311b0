/*
 * Job IDs for JobIntentService enqueue calls, one per service.
 */
package eu.lanmetix.dta.services;

public class JobServices {

    public static final int ACTIVATION_SERVICE_ID = 100;
    public static final int PUSHY_REGISTRATION_INTENT_SERVICE_ID = 200;

}
