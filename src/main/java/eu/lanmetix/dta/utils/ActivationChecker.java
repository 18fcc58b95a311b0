package eu.lanmetix.dta.utils;

import android.util.Base64;
import android.util.Log;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.datatypes.ActivationKeyData;
import eu.lanmetix.dta.mapservice.Crypto;
import eu.lanmetix.dta.preference.GenericPreference;

import java.net.URLDecoder;
import java.util.Date;

/**
 * This class is responsible for checking the Activation key sent from the server and parsing it
 */
public class ActivationChecker {
	public static final String TAG = "ActivationChecker";

	private static final long ONE_SECOND = 1000;
	private static final long TIMESTAMP = 62135596800L;

	public ActivationChecker() {

	}

	/**
	 * Parsing the key that is encoded from the server.
	 * First is trying to decode the key, if it fails try with the URLDecoder
	 */
	private ActivationKeyData parseActivationKey(String base64Enc) {
		ActivationKeyData keyData = null;
		try {
			// decode the activation key
			keyData = getActivationKeyData(base64Enc);
		} catch (Exception ex) {
			Log.e(TAG, "parseActivationKey: " + ex.getMessage());
		}
		if (keyData == null) {
			try {
				// if initial decoding is failed try with URLDecoder of the activation key
				keyData = getActivationKeyData(URLDecoder.decode(base64Enc, "UTF-8"));
			} catch (Exception ex) {
				Log.e(TAG, "parseActivationKey with URLDecoder: " + ex.getMessage());
			}
		}
		return keyData;
	}

	/**
	 * Creating the parsed Activation key data into the object for this type
	 */
	private ActivationKeyData getActivationKeyData(String base64Enc) throws Exception {
		byte[] encrypted;
		byte[] decrypt;
		String flatParsedActivationKey;
		ActivationKeyData keyData;

		encrypted = Base64.decode(base64Enc, Base64.NO_WRAP);

		Crypto crypto = new Crypto(Constants.ACTIVATION_KEY, false);

		crypto.set16BytesIV(Constants.ACTIVATION_IV.getBytes("ASCII"));
		decrypt = crypto.decrypt(encrypted);
		flatParsedActivationKey = new String(decrypt, "UTF-8");

		String[] data = flatParsedActivationKey.trim().split(",");

		keyData = new ActivationKeyData();
		keyData.setCustomerId(Integer.parseInt(data[3]));
		keyData.setIsActivation((data[2].equals("1")));
		keyData.setCustomerName(data[4]);
		keyData.setHostId(data[0]);
		keyData.setLicense(Integer.parseInt(data[6]));
		keyData.setOperationId(Integer.parseInt(data[1]));
		keyData.setPhone(data[5]);

		long timestamp = Long.parseLong(data[7]);
		long epoch = (timestamp - TIMESTAMP) * 1000;
		keyData.setTTL(epoch);

		return keyData;
	}

	/**
	 * Checking if the Activation key is valid or expired
	 */
	public boolean isValidActivationKey(ActivationKeyData data) {
		Date today = new Date();
		return data.getTTL() >= today.getTime();
	}

	/**
	 * Checking if challenge is valid. For example the phone of the user should be provided, plus the key
	 * must not be expired
	 */
	public ParseResult checkIfChallengeIsValid(String challenge) {
		Log.d(TAG, "Challenge found: " + challenge);
		ActivationKeyData data = parseActivationKey(challenge);

		if (data == null) {
			DTAApplication.getInstance().getAnalytics().logAction("Activation", "Activation Errors", "Unparseable key");
			Log.d(TAG, "Error parsing activation key. Activation key unparseable");
			return ParseResult.UNPARSEABLE;
		} else if (data.getPhone().isEmpty()) {
			DTAApplication.getInstance().getAnalytics().logAction("Activation", "Activation Errors", "Incorrect phone number");
			Log.d(TAG, "Error parsing activation key. Bad phone: " + data.toString());
			return ParseResult.BAD_PHONE;
		} else if (!isValidActivationKey(data)) {
			DTAApplication.getInstance().getAnalytics().logAction("Activation", "Activation Errors", "Expired key");
			Log.d(TAG, "Error parsing activation key. Key expired: " + data.toString());
			return ParseResult.KEY_EXPIRED;
		}

		Log.d(TAG, "Activation key parsed successfully: " + data.toString());
		GenericPreference.saveActivationData(data);
		return ParseResult.OK;
	}

	public enum ParseResult {
		OK, UNPARSEABLE, BAD_PHONE, KEY_EXPIRED
	}
}
