package com.hp.atrust.common;

/**
 * Base64 with the standard alphabet and '=' padding.
 */
public class Base64 {
	/**
	 * Encodes without line breaks, so the result can go into an HTTP header or a CCCP value.
	 */
	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(char[] data) {
		return decode(new String(data));
	}

	/**
	 * Line breaks and other white space are skipped, so PEM bodies and wrapped server values
	 * decode. Any other character outside the alphabet throws IllegalArgumentException.
	 */
	public static byte[] decode(String data) {
		StringBuffer sb = new StringBuffer(data.length());
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (!Character.isWhitespace(c)) sb.append(c);
		}
		return java.util.Base64.getDecoder().decode(sb.toString());
	}
}
