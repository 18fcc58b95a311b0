/*
 * Computes an HMAC-SHA256 over a byte array with a key fixed in code, and returns only the first
 * four bytes of the 32-byte result.
 */
package eu.lanmetix.dta.mapservice;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacCalculator {
	
	private static final String TAG = "HmacCalculator";
	
	private static final String HMAC_SHA_256_ALGORITHM = "HmacSHA256";
	
	private static final int HMAC_BYTES_LENGTH = 4;
	
	/**
	 * Obtain the HMAC of a byte array
	 * @param bytes
	 * @return HMAC (first HMAC_BYTES_LENGTH bytes of the real HMAC)
	 */
	public static byte[] calculateHmacSHA256(byte[] bytes) {
		
		byte[] firstNBytes = new byte[HMAC_BYTES_LENGTH];
		try {
			Mac mac = Mac.getInstance(HMAC_SHA_256_ALGORITHM);
			mac.init(getSecretKey());
			// Truncates the 32-byte MAC to HMAC_BYTES_LENGTH bytes. If any step throws, the error
			// is logged and the array is returned unfilled, so all four bytes are zero.
			System.arraycopy(mac.doFinal(bytes), 0, firstNBytes, 0, HMAC_BYTES_LENGTH);
			
		} catch (NoSuchAlgorithmException
				| UnsupportedEncodingException
				| InvalidKeyException e) {
			Log.e(TAG,
				"Calculating HMAC: " + e.getMessage());
		}
		
		return firstNBytes;
		
	}
	
	private static SecretKeySpec getSecretKey() throws UnsupportedEncodingException {
		
		// shared key
		String sharedKeyB16String =
			"HMAC_SHARED_KEY_PLACEHOLDER";
		
		// The literal's UTF-8 bytes become the key as they are, with no decoding.
		SecretKeySpec secretKey =
			new SecretKeySpec(sharedKeyB16String.getBytes("UTF-8"), "HmacSHA256");
		
		return secretKey;
		
	}

}
