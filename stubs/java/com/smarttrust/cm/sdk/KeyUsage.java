/*
 * Stand-in for com.smarttrust.cm.sdk.KeyUsage of the SmartTrust certificate manager (CCM) client SDK:
 * the key usage bits asked for a certificate.
 */
package com.smarttrust.cm.sdk;

/**
 * Key usage bits, indexed as in X509Certificate.getKeyUsage(). None set lets the procedure decide.
 */
public class KeyUsage {

	final boolean[] bits = new boolean[9];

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
}
