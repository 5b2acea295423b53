package com.hp.atrust.dialogs.panels;

import java.math.BigInteger;
import java.util.Locale;

/**
 * International bank account number (ISO 13616).
 */
public class IBAN {
	/**
	 * Checks form and check digits. Spaces are ignored and letters may be lower case, so
	 * "at61 1904 3002 3457 3201" is valid. The IBAN is rotated by 4 characters, its letters become
	 * 10 to 35, and the resulting number modulo 97 must be 1. Null or malformed input gives false.
	 */
	public static boolean isCheckDigitValid(String iban) {
		if (null == iban) return false;
		String s = iban.replace(" ", "").toUpperCase(Locale.ROOT);
		if (s.length() < 15 || s.length() > 34 || !s.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]+")) return false;
		s = s.substring(4) + s.substring(0, 4);
		StringBuffer digits = new StringBuffer(2 * s.length());
		for (int i = 0; i < s.length(); i++) {
			digits.append(Character.digit(s.charAt(i), 36));
		}
		return 1 == new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue();
	}
}
