/*
 * Integer constants that name three server targets: local, beta and production.
 */
package eu.lanmetix.dta.mapservice;

public class ServerConnectionMode {
	
	public static final int LOCAL = 0;
	public static final int BETA = 1;
	public static final int PRODUCTION = 2;
	
}
