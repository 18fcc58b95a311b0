/*
 * Holds a connection key with its expiration time in epoch milliseconds, and persists that pair
 * encrypted in preferences. setMapConnectionSecurity turns each field into UTF-8 bytes, encrypts
 * them with a Crypto keyed by the device key, Base64-encodes them, and stores them as two items.
 * getMapConnectionSecurity reverses those steps with the same device key. Both sides create a
 * fresh Crypto and set no IV, so both use its default IV, and that is what lets the stored items
 * be decrypted again.
 */
package eu.lanmetix.dta.mapservice;

import android.util.Base64;
import android.util.Log;

import eu.lanmetix.dta.preference.GenericPreference;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class MAPConnectionSecurity {
	
	private static final String TAG = "MAPConnectionSecurity";
	
	private static final long EXPIRATION_DATE_MARGIN = 30000;  // 30 seconds margin
	
	private final String mKey;
	public String getKey() {
		return mKey;
	}
	
	private final long mExpirationDate;  // epoch in milliseconds
	public long getExpirationDate() {
		return mExpirationDate;
	}
	
	public boolean hasExpired() {
		
		// Reports expiry 30 seconds early. With an expiration of 100000 and a current time of
		// 70000, 70000 + 30000 >= 100000 gives true.
		return (new Date().getTime() + EXPIRATION_DATE_MARGIN >= mExpirationDate);
		
	}
	
	public MAPConnectionSecurity(String key, long expirationDate) {

		this.mKey = key;
		this.mExpirationDate = expirationDate;
		
	}
    
    /**
     * 
     * @param deviceKey
     * @return the stored MAPConnectionSecurity params (null if there was an error)
     */
    public static MAPConnectionSecurity getMapConnectionSecurity(String deviceKey) {
    	
    	if (deviceKey == null) {
    		Log.e(TAG,
    			"getMapConnectionSecurity: called without arguments");
    		return null;
    	}
    	
    	String aesItem1;
    	String aesItem2;
    	
    	aesItem1 = GenericPreference.getMapConnectionSecurityItemOne();
    	aesItem2 = GenericPreference.getMapConnectionSecurityItemTwo();
    	    	
		try {
	    	byte[] aesBytes1;
	    	byte[] aesBytes2;
	    	
	   		aesBytes1 = Base64.decode(aesItem1, Base64.NO_WRAP);
	   		aesBytes2 = Base64.decode(aesItem2, Base64.NO_WRAP);
	    	
			String mapConnectionSecurityKey;
			String mapConnectionSecurityExpDate;
			
			// The device key is digested the same way as in setMapConnectionSecurity, so only the
			// same device key recovers the items.
			Crypto crypto = new Crypto(deviceKey, false);
	    	aesBytes1 = crypto.decrypt(aesBytes1);
	    	aesBytes2 = crypto.decrypt(aesBytes2);
			
			try {
				// If decryption failed, decrypt returned null, and building a String from it
				// throws. That exception reaches the outer catch, which returns null.
				mapConnectionSecurityKey = new String(aesBytes1, "UTF-8");
				mapConnectionSecurityExpDate = new String(aesBytes2, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG,
					"UnsupportedEncodingException getting MAPConnectionSecurity params from bytes: " +
					e.getMessage());
				return null;
			}
			
			// The expiration was stored as a decimal string. A non-numeric value makes parseLong
			// throw, and the outer catch returns null.
			return new MAPConnectionSecurity(mapConnectionSecurityKey,
				Long.parseLong(mapConnectionSecurityExpDate));
		} catch (Exception e) {
			Log.e(TAG,
				"Exception decrypting current MAPConnectionSecurity params: " + e.getMessage());
			return null;
		}

    }
	
	/**
	 * Stores MAPConnectionSecurity params securely
	 * @param deviceKey
	 * @param mapConnectionSecurity
	 * @return true if there was no error
	 */
    public static boolean setMapConnectionSecurity(String deviceKey,
    	MAPConnectionSecurity mapConnectionSecurity) {
    	
    	if (mapConnectionSecurity == null || deviceKey == null) {
    		Log.e(TAG,
    			"setMapConnectionSecurity: called without arguments");
    		return false;
    	}
		
		try {
	    	byte[] aesBytes1;
	    	byte[] aesBytes2;
	    	
			try {
				aesBytes1 = mapConnectionSecurity.getKey().getBytes("UTF-8");
				// Stores the expiration as its decimal text, for example 1000 becomes "1000",
				// which the getter parses back with parseLong.
				aesBytes2 = (String.valueOf(mapConnectionSecurity.getExpirationDate()))
					.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG,
					"UnsupportedEncodingException getting bytes MAPConnectionSecurity params from string: " +
					e.getMessage());
				return false;
			}
	    	
			Crypto crypto = new Crypto(deviceKey, false);
			aesBytes1 = crypto.encrypt(aesBytes1);
			aesBytes2 = crypto.encrypt(aesBytes2);
			
	    	String aesItem1;
	    	String aesItem2;
	    	
		 	aesItem1 = Base64.encodeToString(aesBytes1, Base64.NO_WRAP);
		 	aesItem2 = Base64.encodeToString(aesBytes2, Base64.NO_WRAP);
			
			// The two items are written one after the other. If the second write throws, the first
			// item has already been replaced.
			GenericPreference.setMapConnectionSecurityItemOne(aesItem1);
			GenericPreference.setMapConnectionSecurityItemTwo(aesItem2);
			
			return true;
		} catch (Exception e) {
			Log.e(TAG,
				"Exception encrypting new MAPConnectionSecurity params: " + e.getMessage());
			return false;
		}
		
	}
	
}
