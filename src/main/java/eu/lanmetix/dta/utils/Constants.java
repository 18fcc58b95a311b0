/*
 * Holds fixed values for activation, connections, the client keystore file and an extra key, plus
 * one mutable debug flag.
 */
package eu.lanmetix.dta.utils;

public class Constants {

    //Activation data
    public static final String ACTIVATION_KEY = "<ACTIVATION_KEY>";
    /**
     * ActivationChecker reads this as ASCII bytes and passes them to set16BytesIV.
     */
    public static final String ACTIVATION_IV = "IV_PLACEHOLDER16";
    public static final String ACTIVATION_URL = "http://activation.example/";

    public static final String APPLICATION = "1";

    public static final int HTTP_PORT = 755;

    public static final int HTTPS_PORT = 443;

    //The keystore as bks format (BouncyCastle Format Keystore)
    public static final String PATH_TO_KEY_STORE = "client.bks";

    public static boolean LOG_LEVEL_DEBUG = false;

    public static final String EXTRA_UNREAD_MESSAGES = "unread_messages";

}
