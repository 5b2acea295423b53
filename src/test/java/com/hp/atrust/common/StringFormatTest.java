/*
 * Checks the StringFormat helpers on small inputs. padZeroes pads left, leaves longer strings
 * whole and passes null through. split drops empty tokens and returns an empty array for empty or
 * null input. The test also covers substring removal, leading-zero stripping and character class
 * checks.
 */
package com.hp.atrust.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringFormatTest {
	@Test
	public void padZeroesPadsLeftButNeverTruncates() {
		assertEquals("0007", StringFormat.padZeroes("7", 4));
		assertEquals("12345", StringFormat.padZeroes("12345", 4));
		assertNull(StringFormat.padZeroes(null, 4));
	}

	@Test
	public void splitDropsEmptyTokensAndKeepsSpaces() {
		assertArrayEquals(new String[] {"a", " b"}, StringFormat.split(";a;; b;", ";"));
		assertEquals(0, StringFormat.split("", ";").length);
		assertEquals(0, StringFormat.split(null, ";").length);
	}

	@Test
	public void removeAndStripLeadingZeroes() {
		assertEquals("a=b c", StringFormat.remove("a=\"b\" \"c\"", "\""));
		assertEquals("12", StringFormat.stripLeadingZeroes("0012"));
		// A string of only zeroes keeps one 0 instead of becoming empty.
		assertEquals("0", StringFormat.stripLeadingZeroes("000"));
	}

	@Test
	public void characterClassChecks() {
		assertTrue(StringFormat.isAllUpperCase("IM"));
		assertFalse(StringFormat.isAllUpperCase("I1"));
		assertTrue(StringFormat.isAllDigits("000000000001"));
		assertFalse(StringFormat.isAllDigits("00a1"));
	}
}
