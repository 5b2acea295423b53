/*
 * Stand-in for com.smarttrust.cm.sdk.KeyUsage of the SmartTrust certificate manager (CCM) client SDK:
 * the key usage bits asked for a certificate.
 */
package com.smarttrust.cm.sdk;

/**
 * Key usage bits, indexed as in X509Certificate.getKeyUsage(). None set lets the procedure decide.
 */
public class KeyUsage {

	/** The names of the bits that can be set, by index. */
	private static final String[] NAMES = { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment" };

	final boolean[] bits = new boolean[NAMES.length];

	public KeyUsage() {
	}

	public void setDigitalSignature() {
		bits[0] = true;
	}

	public void setNonRepudiation() {
		bits[1] = true;
	}

	public void setKeyEncipherment() {
		bits[2] = true;
	}

	public void setDataEncipherment() {
		bits[3] = true;
	}

	/**
	 * @return the names of the bits set, comma-separated; empty if none is
	 */
	String names() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bits.length; i++) {
			if (bits[i]) {
				sb.append(0 == sb.length() ? "" : ",").append(NAMES[i]);
			}
		}
		return sb.toString();
	}
}
