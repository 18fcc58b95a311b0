package eu.lanmetix.dta.utils;

/**
 * Default values for the two types of server environments.
 */
public class Environments {

    public static final String DEFAULT_SECURITY_URL = "https://ecp.example/wcfMAPSec/wcfMAPSec.svc/rest";
    public static final String DEFAULT_STANDARD_URL = "http://ecp.example/wcfMAP/wcfMAP.svc/rest";
    public static final int DEFAULT_SERVER_CONNECTION_MODE = 2;

    public static final String KEYSTORE_PASS = "<KEYSTORE_PASSWORD>";
}
