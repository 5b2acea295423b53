/*
 * Stand-in for com.smarttrust.cm.sdk.CertificateId of the SmartTrust certificate manager (CCM) client SDK:
 * names a certificate by serial number and issuer.
 */
package com.smarttrust.cm.sdk;

/**
 * A certificate's serial number (decimal) and issuer name; an empty issuer means any.
 */
public class CertificateId {

	private final String serial;

	final String issuer;

	public CertificateId(String serial, String issuer) {
		this.serial = serial;
		this.issuer = issuer;
	}

	public String getSerial() {
		return serial;
	}
}
