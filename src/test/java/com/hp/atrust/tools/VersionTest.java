/*
 * Checks Version.compareTo through cmp, which maps any result to -1, 0 or 1. Components compare as
 * numbers, so 12.62 is above 12.7 and 04.7 equals 4.7; missing components count as zero.
 */
package com.hp.atrust.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {
	private static int cmp(String a, String b) {
		return Integer.signum(new Version(a).compareTo(new Version(b)));
	}

	@Test
	public void comparesComponentsAsNumbers() {
		assertEquals(1, cmp("12.62", "12.7"));
		assertEquals(-1, cmp("3.8.1.8", "3.10"));
		assertEquals(0, cmp("04.7", "4.7"));
	}

	@Test
	public void missingComponentsCountAsZero() {
		assertEquals(-1, cmp("4.7", "4.7.2"));
		assertEquals(0, cmp("4.7.2", "4.7.2.0"));
		assertEquals(1, cmp("4.7.2.1", "4.7.2"));
	}

	@Test
	public void constructorAcceptsGarbageAndCompareRejectsIt() {
		Version bad = new Version("4.x");
		assertEquals("4.x", bad.toString());
		assertEquals("null", new Version(null).toString());
		assertThrows(bad, new Version("4.7"));
		assertThrows(new Version("4.7"), new Version(null));
		assertThrows(new Version("4..7"), new Version("4.7"));
	}

	/**
	 * Passes only if compareTo throws a RuntimeException; a normal return fails with both versions
	 * named.
	 */
	private static void assertThrows(Version a, Version b) {
		try {
			a.compareTo(b);
		} catch (RuntimeException e) {
			return;
		}
		assertTrue(a + " vs " + b + " should not compare", false);
	}
}
