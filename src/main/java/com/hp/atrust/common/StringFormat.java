package com.hp.atrust.common;

import com.hp.atrust.tools.NumericString;

import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringFormat {
	/**
	 * Left-pads with '0' up to len characters: ("7", 4) gives "0007". A longer string is returned
	 * unchanged, and null stays null.
	 */
	public static String padZeroes(String s, int len) {
		if (null == s) return null;
		StringBuffer sb = new StringBuffer(len);
		for (int i = s.length(); i < len; i++) sb.append('0');
		return sb.append(s).toString();
	}

	/**
	 * Splits at any of the characters in delim. Empty tokens are dropped and nothing is trimmed, so
	 * "a;;b" gives {"a", "b"} and "" or null give no token.
	 */
	public static String[] split(String s, String delim) {
		if (null == s) return new String[0];
		StringTokenizer st = new StringTokenizer(s, delim);
		String[] ret = new String[st.countTokens()];
		for (int i = 0; i < ret.length; i++) ret[i] = st.nextToken();
		return ret;
	}

	/**
	 * Removes every occurrence of what.
	 */
	public static String remove(String s, String what) {
		return s.replace(what, "");
	}

	/**
	 * Strips leading '0' chars but keeps one character: "000" gives "0", "0012" gives "12".
	 * Surrounding white space is trimmed as well.
	 */
	public static String stripLeadingZeroes(String s) {
		return NumericString.trim(s);
	}

	/**
	 * True if every character is an upper-case letter; true for "".
	 */
	public static boolean isAllUpperCase(String s) {
		for (int i = 0; i < s.length(); i++)
			if (!Character.isUpperCase(s.charAt(i))) return false;
		return true;
	}

	/**
	 * True if every character is one of '0' to '9'; true for "".
	 */
	public static boolean isAllDigits(String s) {
		for (int i = 0; i < s.length(); i++)
			if ('0' > s.charAt(i) || '9' < s.charAt(i)) return false;
		return true;
	}
}
