/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a key built
 * from a string and an IV built from a raw seed. The constructor fixes the key: it takes the MD5
 * digest of the string, or Base64-decodes the string when it is marked as encoded. The seed sets
 * the IV. encryptRandomly draws four random bytes and digests them into the IV, set16BytesIV uses
 * sixteen given bytes as the IV directly, and otherwise initCipher falls back to four zero bytes.
 * Once set, the IV spec stays on the instance, so every later encrypt or decrypt call on it reuses
 * that IV.
 */
package eu.lanmetix.dta.mapservice;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	
	public static final String TAG = "Crypto";
	
	private static final String MESSAGE_DIGEST_ALGORITHM = "MD5";
	private static final String CIPHER_ALGORITHM = "AES";
	private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";
	
	private final Cipher mAesCipher;
	private final SecretKey mSecretKey;
	private SecureRandom mSecureRandom;
	private IvParameterSpec mIvParameterSpec;
	/**
	 * Raw IV seed. It holds four bytes that are MD5-digested into the 16-byte IV, or sixteen bytes
	 * used as the IV itself after set16BytesIV. It stays null until one of these paths runs.
	 */
	private byte[] mRawSecretKey;  // 4 or 16 bytes
	
	/**
	 * Crypto constructor
	 * @param secretKey used to encrypt and decrypt
	 * @param isInEncodedForm true if secretKey is in encoded form
	 * @throws Exception 
	 */
	public Crypto(String secretKey, boolean isInEncodedForm) throws Exception {
		
		mSecureRandom = null;
		mIvParameterSpec = null;
		mRawSecretKey = null;
		try {
			// One cipher object serves both directions, because initCipher re-initialises it with
			// the mode before each doFinal.
			mAesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "No such algorithm " + CIPHER_ALGORITHM);
			throw new Exception("Error creating Crypto (NoSuchAlgorithmException)");
		} catch (NoSuchPaddingException e) {
			Log.e(TAG, "No such padding PKCS5");
			throw new Exception("Error creating Crypto (NoSuchPaddingException)");
		}
		// An MD5 digest is always 16 bytes, so a plain string gives an AES-128 key. Decoded bytes
		// are used as they are and must be 16, 24 or 32 long, or else cipher init fails later and
		// encrypt and decrypt return null.
		byte[] digestedSecretKey = getPasswordKey(secretKey, isInEncodedForm);
		mSecretKey = new SecretKeySpec(digestedSecretKey, CIPHER_ALGORITHM);
		mSecureRandom = SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);
		
	}
	
	private byte[] getPasswordKey(String keyString, boolean isInEncodedForm) {
		
		if (isInEncodedForm) {
			return Base64.decode(keyString, Base64.NO_WRAP);
		} else {
			return encodeDigest(keyString);
		}
		
	}
	
	private byte[] encodeDigest(String keyString) {

		// String.getBytes without a charset uses the platform default encoding, so the same string
		// gives the same key only where that default matches.
		return encodeDigest(keyString.getBytes());
		
	}
	
	private byte[] encodeDigest(byte[] keyBytes) {

		try {
			return MessageDigest.getInstance(MESSAGE_DIGEST_ALGORITHM).digest(keyBytes);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "No such algorithm: " + CIPHER_ALGORITHM);
			return null;
		}
		
	}
	
	/**
	 * @return the pseudo-random bytes used to encrypt
	 */
	public byte[] getIV() {
		// Returns the raw seed, not the derived IV. After encryptRandomly these are the four
		// random bytes, which must be digested the same way to rebuild the IV for decryption.
		return mRawSecretKey;
	}
	
	/**
	 * Encrypts data with pseudo-random bytes
	 * <p> Current implementation produces pseudo-random bytes of 4 length
	 * @param data
	 * @return encrypted bytes
	 */
	public byte[] encryptRandomly(byte[] data) {

		// get pseudo-random bytes
		mRawSecretKey = new byte[4];  // a 4 bytes length IV is used
		mSecureRandom.nextBytes(mRawSecretKey);
		
		// use them to encrypt data
		if (mRawSecretKey != null) {
			// MD5 turns the 4-byte seed into exactly 16 bytes, the AES block size that a CBC IV
			// needs. The spec stays set, so later calls on this instance reuse it.
			mIvParameterSpec = new IvParameterSpec(encodeDigest(mRawSecretKey));
			return encrypt(data);
		} else {
			Log.e(TAG, "Encrypting: null Raw Secret Key");
			return null;
		}

	}
	
	/**
	 * 
	 * @param data
	 * @return encrypted bytes
	 */
	public byte[] encrypt(byte[] data) {
		
		if (!initCipher(Cipher.ENCRYPT_MODE)) {
			return null;
		}
		try {
			byte[] encryptedBytes = mAesCipher.doFinal(data);
			return encryptedBytes;
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "Encrypting: Illegal block size");
			return null;
		} catch (BadPaddingException e) {
			Log.e(TAG, "Encrypting: Bad padding");
			return null;
		}
		
	}
	
	private boolean initCipher(int encryptionOperationMode) {
		
		// With no seed yet, four zero bytes are used. Two fresh instances with the same key
		// therefore share one IV, so data encrypted by one can be decrypted by another.
		if (mRawSecretKey == null) {
			set4BytesIV(null);  // default 4 bytes length IV with value 0
		}
		if (mIvParameterSpec == null) {
			// The IV is only rebuilt when the spec was cleared, so a spec set by encryptRandomly
			// or set16BytesIV is kept.
			mIvParameterSpec = new IvParameterSpec(encodeDigest(mRawSecretKey));
		}
		try {
			mAesCipher.init(encryptionOperationMode, mSecretKey, mIvParameterSpec);
			return true;
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Initiating cipher: Invalid Key");
			return false;
		} catch (InvalidAlgorithmParameterException e) {
			Log.e(TAG, "Initiating cipher: Invalid Algorithm");
			return false;
		}
		
	}
	
	/**
	 * Clears the spec so that initCipher digests the new seed into a fresh IV.
	 */
	private void set4BytesIV(byte[] bytes) {
		
		if (bytes == null) {
			mRawSecretKey = new byte[4];
			int i;
			for (i = 0; i <= 3; i++) {
				mRawSecretKey[i] = 0;
			}
		} else {
			mRawSecretKey = new byte[4];
			// The source must hold at least four bytes, and only the first four are copied.
			System.arraycopy(bytes, 0, mRawSecretKey, 0, 4);
		}
		mIvParameterSpec = null;  // it will be computed in initCipher()
		
	}
	
	/**
	 * Allows you to set the pseudo-random bytes (IV) used to encrypt
	 * @param bytes, 16 bytes
	 */
	public void set16BytesIV(byte[] bytes) {
		
		if (bytes == null) {
			mRawSecretKey = new byte[16];
			int i;
			for (i = 0; i <= 15; i++) {
				mRawSecretKey[i] = 0;
			}
		} else {
			mRawSecretKey = new byte[16];
			// The source must hold at least 16 bytes, and extra bytes are ignored. Unlike the
			// 4-byte seed, these bytes become the IV without digesting.
			System.arraycopy(bytes, 0, mRawSecretKey, 0, 16);
		}
		mIvParameterSpec = new IvParameterSpec(mRawSecretKey);
		
	}
	
	/**
	 * 
	 * @param bytes
	 * @return decrypted bytes
	 */
	public byte[] decrypt(byte[] bytes) {

		if (!initCipher(Cipher.DECRYPT_MODE)) {
			return null;
		}
		try {
			// A wrong key or IV usually shows up here as BadPaddingException, so decrypt returns
			// null instead of throwing.
			byte[] decryptedBytes = mAesCipher.doFinal(bytes);
			return decryptedBytes;
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "Decrypting: Illegal block size");
			return null;
		} catch (BadPaddingException e) {
			Log.e(TAG, "Decrypting: Bad padding");
			return null;
		}

	}

}
