/*
 * Static helpers for the reply and request XML. toXMLEncodedString escapes text for XML output by
 * replacing listed characters with references. seconds32ToTimeStamp turns a four-byte seconds
 * value from a reply, padded to eight bytes, into a millisecond timestamp by scaling and adding a
 * fixed offset.
 */
package eu.lanmetix.aal.mapi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MAPITools {
	
	private MAPITools() {	}

	/**
	 * Replaces accented Latin letters and a set of ASCII punctuation with character references.
	 * Ampersand, quote, less-than and greater-than use named entities. All other characters are
	 * copied unchanged, and a null argument throws. Example: "a<b & é" becomes "a&lt;b &amp;
	 * &#233;".
	 */
	final public static String toXMLEncodedString(String textToEncode) {
		// Each character is tested against a fixed chain of code values. The first match appends
		// its reference, and an unmatched character is appended as it is, so the output is never
		// shorter than the input.
		StringBuilder encodedText = new StringBuilder();
		
		encodedText.setLength(0);
		for(int pos = 0; pos < textToEncode.length(); ++pos) {
			char charAt = textToEncode.charAt(pos);
			// Each numeric reference repeats the tested code in decimal.
			if (charAt == 225) {
				encodedText.append("&#225;");
			} else if (charAt == 228) {
				encodedText.append("&#228;");
			} else if (charAt == 224) {
				encodedText.append("&#224;");
			} else if (charAt == 226) {
				encodedText.append("&#226;");
			} else if (charAt == 193) {
				encodedText.append("&#193;");
			} else if (charAt == 196) {
				encodedText.append("&#196;");
			} else if (charAt == 192) {
				encodedText.append("&#192;");
			} else if (charAt == 194) {
				encodedText.append("&#194;");
			} else if (charAt == 233) {
				encodedText.append("&#233;");
			} else if (charAt == 235) {
				encodedText.append("&#235;");
			} else if (charAt == 232) {
				encodedText.append("&#232;");
			} else if (charAt == 234) {
				encodedText.append("&#234;");
			} else if (charAt == 201) {
				encodedText.append("&#201;");
			} else if (charAt == 203) {
				encodedText.append("&#203;");
			} else if (charAt == 200) {
				encodedText.append("&#200;");
			} else if (charAt == 202) {
				encodedText.append("&#202;");
			} else if (charAt == 237) {
				encodedText.append("&#237;");
			} else if (charAt == 239) {
				encodedText.append("&#239;");
			} else if (charAt == 236) {
				encodedText.append("&#236;");
			} else if (charAt == 238) {
				encodedText.append("&#238;");
			} else if (charAt == 205) {
				encodedText.append("&#205;");
			} else if (charAt == 207) {
				encodedText.append("&#207;");
			} else if (charAt == 204) {
				encodedText.append("&#204;");
			} else if (charAt == 206) {
				encodedText.append("&#206;");
			} else if (charAt == 243) {
				encodedText.append("&#243;");
			} else if (charAt == 246) {
				encodedText.append("&#246;");
			} else if (charAt == 242) {
				encodedText.append("&#242;");
			} else if (charAt == 244) {
				encodedText.append("&#244;");
			} else if (charAt == 211) {
				encodedText.append("&#211;");
			} else if (charAt == 214) {
				encodedText.append("&#214;");
			} else if (charAt == 210) {
				encodedText.append("&#210;");
			} else if (charAt == 212) {
				encodedText.append("&#212;");
			} else if (charAt == 250) {
				encodedText.append("&#250;");
			} else if (charAt == 252) {
				encodedText.append("&#252;");
			} else if (charAt == 249) {
				encodedText.append("&#249;");
			} else if (charAt == 251) {
				encodedText.append("&#251;");
			} else if (charAt == 218) {
				encodedText.append("&#218;");
			} else if (charAt == 220) {
				encodedText.append("&#220;");
			} else if (charAt == 217) {
				encodedText.append("&#217;");
			} else if (charAt == 219) {
				encodedText.append("&#219;");
			} else if (charAt == 241) {
				encodedText.append("&#241;");
			} else if (charAt == 209) {
				encodedText.append("&#209;");
			} else if (charAt == 231) {
				encodedText.append("&#231;");
			} else if (charAt == 199) {
				encodedText.append("&#199;");
			} else if (charAt == 36) {
				encodedText.append("&#036;");
			} else if (charAt == 38) {
				encodedText.append("&amp;");
			} else if (charAt == 43) {
				encodedText.append("&#043;");
			} else if (charAt == 44) {
				encodedText.append("&#044;");
			} else if (charAt == 58) {
				encodedText.append("&#058;");
			} else if (charAt == 59) {
				encodedText.append("&#059;");
			} else if (charAt == 61) {
				encodedText.append("&#061;");
			} else if (charAt == 63) {
				encodedText.append("&#063;");
			} else if (charAt == 64) {
				encodedText.append("&#064;");
			} else if (charAt == 34) {
				encodedText.append("&quot;");
			} else if (charAt == 60) {
				encodedText.append("&lt;");
			} else if (charAt == 62) {
				encodedText.append("&gt;");
			} else if (charAt == 35) {
				encodedText.append("&#035;");
			} else if (charAt == 37) {
				encodedText.append("&#037;");
			} else if (charAt == 123) {
				encodedText.append("&#123;");
			} else if (charAt == 125) {
				encodedText.append("&#125;");
			} else if (charAt == 91) {
				encodedText.append("&#091;");
			} else if (charAt == 93) {
				encodedText.append("&#093;");
			} else if (charAt == 96) {
				encodedText.append("&#096;");
			} else {
				encodedText.append(charAt);
			}
		}
		
		return encodedText.toString();
	}
	
	/**
	 * Reads the first eight bytes as a little-endian long of seconds, multiplies by 1000 and adds
	 * a fixed millisecond offset. Fewer than eight bytes make getLong throw
	 * BufferUnderflowException. Example: bytes 16,0,0,0,0,0,0,0 give 16, so 16000 + 1009843200000
	 * = 1009843216000. With the upper four bytes zero, as MAPIHandler passes them, the product
	 * stays far below the long limit.
	 */
	public static final long seconds32ToTimeStamp(byte[] completeBytesNoPadding) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(completeBytesNoPadding);
		// A wrapped buffer defaults to big-endian, so the order must be set before getLong.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		return (byteBuffer.getLong() * 1000) + 1009843200000L;
	}
}
