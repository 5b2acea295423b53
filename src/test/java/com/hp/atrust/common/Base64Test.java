/*
 * Checks the project's Base64 codec. Encoding must produce no line breaks, and decoding must skip
 * CR and LF, reject a '*' with IllegalArgumentException and round-trip the data.
 */
package com.hp.atrust.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test {
	@Test
	public void roundTripWithoutLineBreaks() {
		byte[] data = new byte[100];
		// The cast wraps values above 127 (for example 20 * 7 = 140 becomes -116), so negative
		// bytes are covered too.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		char[] enc = Base64.encode(data);
		assertEquals(-1, new String(enc).indexOf('\n'));
		assertArrayEquals(data, Base64.decode(enc));
		assertEquals("dXNlcjpwdw==", new String(Base64.encode("user:pw".getBytes())));
	}

	@Test
	public void decodeSkipsLineBreaks() {
		assertArrayEquals("user:pw".getBytes(), Base64.decode("dXNl\r\ncjpw\ndw==\n"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void decodeRejectsForeignCharacters() {
		Base64.decode("dXNl*cjpwdw==");
	}
}
