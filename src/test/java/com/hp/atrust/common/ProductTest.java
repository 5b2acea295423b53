/*
 * Builds Product objects from string maps and checks the fields the constructor derives from them.
 * These are booleans from the type mask and flag bits, pDisplay when the second argument is true,
 * fallback values for unparsable numbers with the error passed to traceError, certificate end
 * dates, custom fields and scan image numbers.
 */
package com.hp.atrust.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ProductTest {
	/**
	 * Every map gets PROD_ID 10, then the arguments read as key, value pairs. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		m.put(Product.PROD_ID, "10");
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void typeMaskAndFlagsSetTheirBooleans() {
		// 60 = smart card, signature, encryption, own card; 0x2000e = display, orderable, company, multistep
		Product p = new Product(map(Product.PRODTYPEMASK, "60", Product.FLAGS, "131086", Product.SIG_PIN, "1"), false);
		assertTrue(p.ptCard && p.ptSig && p.ptEnc && p.ptAtrustCard);
		assertFalse(p.ptVsc || p.ptSrv || p.ptForeignCard || p.ptSoftCert || p.ptNoCardNoCert);
		assertTrue(p.pDisplay && p.orderable && p.company && p.isMultistep);
		assertFalse(p.prodChange || p.pickup || p.isMultistepUpgrade);
		assertTrue(p.sigPIN);
		assertFalse(p.encPIN);

		// Mask 2 gives ptSrv without ptCard, and the raw flags number stays readable in flags.
		p = new Product(map(Product.PRODTYPEMASK, "2", Product.FLAGS, "1"), false);
		assertTrue(p.ptSrv && !p.ptCard);
		assertEquals(1, p.flags);
	}

	@Test
	public void privilegedMakesEveryProductDisplayable() {
		// With no flags at all, only the true second argument turns pDisplay on.
		assertFalse(new Product(map(), false).pDisplay);
		assertTrue(new Product(map(), true).pDisplay);
	}

	@Test
	public void badNumberFallsBackAndIsReported() {
		final List<Throwable> errors = new ArrayList<Throwable>();
		// The anonymous subclass collects what the constructor reports through traceError. The
		// unparsable "x" falls back to 0, the valid 2 is kept, and exactly one error is reported.
		Product p = new Product(map(Product.PUBLISH_CERTS, "x", Product.DATE_OF_BIRTH_IN_CERT, "2"), false) {
			protected void traceError(Throwable t) {
				errors.add(t);
			}
		};
		assertEquals(0, p.publishCerts);
		assertEquals(2, p.dateOfBirthInCert);
		assertEquals(1, errors.size());
	}

	@Test
	public void certificateEndDatesCountMonthsFromToday() {
		Product p = new Product(map("CertMin", "12", "CertMax", "60"), false);
		assertTrue(p.certMin.before(p.certMax));
		// a missing default is today, like a product with no lifetime keys at all
		Product none = new Product(map(), false);
		assertEquals(none.certMin, p.certDef);
		assertEquals(none.certMin, none.certMax);
	}

	@Test
	public void customFieldsAreAppendedInOrder() {
		Product p = new Product(map(), false);
		assertEquals(0, p.getCustomFields().length);
		// Fields keep the order they were added in, not the order of their first constructor
		// argument, so a with 2 stays ahead of b with 1.
		CustomField a = new CustomField(2, "B", null, null, true, null, null);
		CustomField b = new CustomField(1, "A", null, null, true, null, null);
		p.addCustomField(a);
		p.addCustomField(b);
		assertEquals(2, p.getCustomFieldCount());
		assertArrayEquals(new CustomField[] {a, b}, p.getCustomFields());
	}

	@Test
	public void scanRegImagesCountFromOne() {
		Product p = new Product(map(Product.SCANREGIMAGES, "3", Product.SCANTARGET, "ANWALT"), false);
		assertEquals(3, p.scanRegImageCount);
		// Three images give the numbers 1 to 3 and the mask 7, one bit per image: 1 + 2 + 4.
		assertArrayEquals(new int[] {1, 2, 3}, p.getScanRegImages());
		assertEquals(7, p.scanRegImageMask);
		assertEquals("ANWALT", p.scanTarget);
		assertEquals(0, new Product(map(), false).getScanRegImages().length);
	}
}
