package eu.lanmetix.aal.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
	
	/**
	 * Checks a String to see if it is exclusively composed of hexadecimal characters.
	 *
	 * @param input a String to be checked.
	 * @return true if the string is composed of hex characters only, false otherwise.
	 */
	public static boolean checkHexadecimal(String input) {
		if (input == null)
			return false;
		if (input.length() == 0)
			return false;

		for (int i = 0; i < input.length(); ++i) {
			char c = input.charAt(i);

			if ((c >= '0') && (c <= '9'))
				continue;
			if ((c >= 'a') && (c <= 'f'))
				continue;
			if ((c >= 'A') && (c <= 'F'))
				continue;

			return false;
		}

		return true;
	}
	
	public static byte[] toByteArray(String s) {
		if (!checkHexadecimal(s)) {
			throw new IllegalArgumentException("Invalid hexadecimal string: " + s);
		}
		int len = s.length();
		// An odd length is padded: the last digit becomes the high nibble, so "ABC" gives 0xAB,
		// 0xC0.
		byte[] r = new byte[len % 2 == 0 ? len/2 : len/2 + 1];
		for (int i = 0, j = 0; i < len; i += 2, j+=1) {
			byte b = 0;
			// A single digit parses to 0..15. Shifted left by 4 it reaches at most 240, and ^=
			// narrows it back into the byte.
			b ^= Byte.parseByte(s.substring(i, i+1), 16) << 4;
			if (i + 1 < len) {
				b ^= Byte.parseByte(s.substring(i+1, i+2), 16);
			}
			r[j] = b;
		}
		return r;
	}
	
	public static String toHexString(byte[] bytes) {
		return toHexString(bytes, 0, bytes.length);
	}
	
	public static String toHexString(byte[] bytes, int offset, int len) {
		if (bytes == null) throw new NullPointerException("null array");
		if (offset < 0 || offset + len > bytes.length) throw new IndexOutOfBoundsException("Invalid array indexes");
		// An empty array throws here even when len is 0, because the index check passes first.
		if (bytes.length == 0) throw new IllegalArgumentException("The input array must have at least one byte");
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; ++i) {
			// %X prints a negative byte as its unsigned value, so (byte) -1 becomes "FF".
			sb.append(String.format("%02X", bytes[i]));
		}
		return sb.toString();
	}
	
	public static String toHexString(byte b) {
		return String.format("%02X", b);
	}
	
	public static boolean isAsciiAlphaUpper(String s) {
		if (s == null) throw new NullPointerException("null string");
		// 0-9 -->48-57
		// A-Z-->65-90
		byte[] bytes = s.getBytes();
		for (int i = 0; i < bytes.length; ++i) {
			if ((bytes[i] < '0') || (bytes[i] > '9')) {
				if ((bytes[i] < 'A') || (bytes[i] > 'Z')) {
					return false;
				}
			}
		}
		return true;
	}
	
	public static boolean isAlphaNumeric(String s){
		return s.matches("^[a-zA-Z0-9]*$");
	}
	
	public static String toDecString(byte[] bytes) {
		return toDecString(bytes, 0, bytes.length);
	}
	
	public static String toDecString(byte[] bytes, int offset, int len) {
		if (bytes == null) throw new NullPointerException("null array");
		if (offset < 0 || offset + len > bytes.length) throw new IndexOutOfBoundsException("Invalid array indexes");
		if (bytes.length == 0) throw new IllegalArgumentException("The input array must have at least one byte");
		StringBuilder sb = new StringBuilder(len * 5);
		for (int i = offset; i < offset + len; ++i) {
			// Values are signed, and every entry, the last one included, is followed by ", ": {1,
			// -1} gives "1, -1, ".
			sb.append(String.format("%d", bytes[i])); sb.append(", ");
		}
		return sb.toString();
	}
	
	/**
	 * Checks if a string consists only of ASCII printable characters. ASCII printable includes
	 * values between 32 and 127 decimal.
	 *
	 * @param str a String.
	 * @return true if the String is composed of ASCII printable characters only, false if it contains
	 * other characters.
	 * @throws NullPointerException if the String is null.
	 */
	public static boolean isAsciiPrintable(String str){
		if (str == null) throw new NullPointerException("null string");
		byte[] bytes = str.getBytes();
		for (int i = 0; i < bytes.length; ++i) {
			// Masking gives 0..255, so the bytes of multi-byte characters count as above 127 and
			// are rejected. 127 itself passes.
			int c = (int)bytes[i] & 0xff;
			if((c < 32)||(c > 127)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks if a user ID is valid, that is, if it is composed of uppercase letters
	 * and numbers only and it is always shorter than 21 characters.
	 *
	 * @param userId the user ID String
	 * @return true if the user ID is valid, false otherwise.
	 */
	public static boolean checkUserId(String userId){
		if (isEmpty(userId)) return false;
		// Length counts chars, so at most 20 are allowed.
		if (userId.length() > 20) return false;
		return isAsciiAlphaUpper(userId);
	}
	
	/**
	 * Checks if a password is valid, that is, if it consists of ASCII printable
	 * characters only and it is never longer than 12 characters.
	 *
	 * @param password the password as a String
	 * @return true if the password is valid, false otherwise.
	 */
	public static boolean checkPassword(String password){
		if (isEmpty(password)) return false;
		// At most 12 chars are allowed.
		if (password.length() > 12) return false;
		return isAsciiPrintable(password);
	}
	
	/**
	 * Converts a time amount from seconds to, respectively, days, hours, minutes and seconds.
	 *
	 * @param seconds the time in seconds.
	 * @return a 4-sized long array containing, respectively, days, hours, minutes and seconds.
	 */
	public static long[] timeToDayHourMinSec(long seconds) {
		long[] r = new long[4];
		// For example, 90061 splits into 1 day, 1 hour, 1 minute, 1 second. Negative input gives
		// negative parts.
		r[0] = seconds / 86400;  // days
		seconds %= 86400;
		r[1] = seconds / 3600;  // hours
		seconds %= 3600;
		r[2] = seconds / 60;    // minutes
		r[3] = seconds % 60;    // seconds
		return r;
	}
	
	/**
	 * Pretty-prints a pair
	 * @param p a pair
	 * @return a pretty-printed representation
	 */
	public static <F, S> String toString(Pair<F, S> p) {
		return "[" + p.first + "," + p.second + "]";
	}
	
	/**
	 * Splits a string into substrings of a given maximum length
	 * @param s a string
	 * @param maxLength the maximum length of output substring
	 * @return a list of substrings
	 */
	public static List<String> splitAtLength(String s, int maxLength) {
		// maxLength must be positive, since 0 divides by zero. Capacity is the rounded-up piece
		// count: 10 chars with maxLength 4 give 3 pieces (4, 4, 2).
		List<String> r = new ArrayList<String>((s.length() + maxLength - 1) / maxLength);
		for (int start = 0; start < s.length(); start += maxLength) {
			r.add(s.substring(start, Math.min(s.length(), start + maxLength)));
		}
		return r;
	}
	
	public static int ordinalIndexOf(String s, char c, int occurrence) {
		int i = s.indexOf(c);
		// occurrence is zero-based: 0 finds the first c, 1 the second. The result is -1 when there
		// are not enough.
		while (occurrence-- > 0 && i != -1) {
			i = s.indexOf(c, i+1);
		}
		return i;
	}
	
	private StringUtils() {}
	
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.equals("");
	}
}
