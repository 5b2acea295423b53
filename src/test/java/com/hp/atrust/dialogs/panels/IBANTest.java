/*
 * Checks that IBAN.isCheckDigitValid accepts a valid number, plain or in spaced lower case, and
 * rejects a wrong check digit, a too-short value, a swapped country and digits, dashes, and null.
 */
package com.hp.atrust.dialogs.panels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IBANTest {
	@Test
	public void acceptsValidIbanInAnyGrouping() {
		assertTrue(IBAN.isCheckDigitValid("AT611904300234573201"));
		assertTrue(IBAN.isCheckDigitValid("de89 3704 0044 0532 0130 00"));
	}

	@Test
	public void rejectsWrongCheckDigitOrForm() {
		assertFalse(IBAN.isCheckDigitValid("AT621904300234573201"));
		assertFalse(IBAN.isCheckDigitValid("AT61"));
		assertFalse(IBAN.isCheckDigitValid("61AT1904300234573201"));
		assertFalse(IBAN.isCheckDigitValid("AT61-1904-3002-3457-3201"));
		assertFalse(IBAN.isCheckDigitValid(null));
	}
}
