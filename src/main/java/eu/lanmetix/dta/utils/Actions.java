/*
 * Shared action-name strings, most of them carrying the eu.lanmetix.dta.intent.action. prefix; any
 * comparison matches the exact text, so both sides should use these constants rather than retyped
 * literals.
 */
package eu.lanmetix.dta.utils;

public class Actions {

	public static final String ACTION_TTS_READ_MESSAGE = "eu.lanmetix.dta.intent.action.ACTION_TTS_READ_MESSAGE";


	public static final String ACTION_PUSH_NOTIFICATION_GET_DATA = "eu.lanmetix.dta.intent.action.ACTION_PUSH_NOTIFICATION_GET_DATA";
	public static final String ACTION_PUSH_NOTIFICATION_REGISTRATION_ID = "eu.lanmetix.dta.intent.action.ACTION_PUSH_NOTIFICATION_REGISTRATION_ID";


	/**
	 * The value ends in ACTIVATION_BACK_PRESSED, without the ACTION_ part of the constant's name;
	 * the same holds for POSITIONING_REACTIVATED below.
	 */
	public static final String ACTION_ACTIVATION_BACK_PRESSED = "eu.lanmetix.dta.intent.action.ACTIVATION_BACK_PRESSED";
	/**
	 * These three values are bare words with no package prefix.
	 */
	public static final String ACTION_ACTIVATION_SUCCESS = "activationSuccess";
	public static final String ACTION_ACTIVATION_FAILED = "activationFailed";
	public static final String ACTION_DEACTIVATION_SUCCESS = "deactivationSuccess";


	public static final String ACTION_ASSIGNMENT_LOADED = "eu.lanmetix.dta.intent.action.ACTION_ASSIGNMENT_LOADED";
	public static final String ACTION_REDRAW_TOOLBARS = "eu.lanmetix.dta.intent.action.ACTION_REDRAW_TOOLBARS";

	public static final String ACTION_UPDATE_AVAILABLE = "eu.lanmetix.dta.intent.action.ACTION_UPDATE_AVAILABLE";

	public static final String ACTION_SCANNER_PACKAGE_UPDATE = "eu.lanmetix.dta.intent.action.ACTION_SCANNER_PACKAGE_UPDATE";

	public static final String ACTION_POSITIONING_REACTIVATED = "eu.lanmetix.dta.intent.action.POSITIONING_REACTIVATED";

}
