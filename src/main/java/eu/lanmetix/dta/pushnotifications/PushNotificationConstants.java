/*
 * Shared push values: the sender id checked on incoming messages, and registration-status codes
 * stored in preferences.
 */
package eu.lanmetix.dta.pushnotifications;

public class PushNotificationConstants {

    public static final String DEFAULT_FIREBASE_SENDER_ID = "YOUR_FIREBASE_SENDER_ID";

    public static final int REGISTRATION_COMPLETED = 0;
    public static final int REGISTRATION_READY_TO_SEND = 1;
    public static final int REGISTRATION_TRYING_TO_SEND = 2;
}
