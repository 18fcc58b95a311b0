/*
 * Turns the installed package's dotted versionName into a firmware string by zero-padding its
 * first three parts to two digits each; the no-argument form reads the version itself and gives
 * null if the package is not found.
 */
package eu.lanmetix.dta.utils;

import android.content.pm.PackageManager;
import android.util.Log;

import eu.lanmetix.dta.DTAApplication;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class BuildUtils {

	public static final String TAG = "BuildUtils";

	public static String[] getVersionNameSplitted() throws PackageManager.NameNotFoundException {
		return DTAApplication.getInstance().getPackageManager().getPackageInfo(DTAApplication.getInstance().getPackageName(), 0).versionName.split("\\.");
	}

	/**
	 * Needs at least three numeric parts, else it throws; for example "1.12.3" gives "011203",
	 * while a part of 100 or more keeps all its digits.
	 */
	public static String getFirmwareForEcp(String[] versionNameSplitted) {
		String result = "";
		NumberFormat formatter = new DecimalFormat("00");
		result += formatter.format(Integer.parseInt(versionNameSplitted[0]));
		result += formatter.format(Integer.parseInt(versionNameSplitted[1]));
		String versionForSendingOnECP = versionNameSplitted[2];

		result += formatter.format(Integer.parseInt(versionForSendingOnECP));
		return result;
	}

	public static String getFirmwareForEcp() {
		try {
			return getFirmwareForEcp(getVersionNameSplitted());
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Package name not found: " + e.getMessage());
			return null;
		}
	}
}
