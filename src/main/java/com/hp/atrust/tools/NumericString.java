package com.hp.atrust.tools;

/**
 * Functions on numeric strings.
 *
 */
public class NumericString {
	/**
	 * Removes leading '0' chars.
	 *
	 * @param s text
	 * @return trimmed string
	 */
	public static String trim(String s) {
		if (null == s) return null;
		// At least one character is kept: "000" gives "0" and "0012" gives "12".
		String r = s.trim();
		while ((r.length() > 1) && r.startsWith("0")) r = r.substring(1);
		return r;
	}
}
