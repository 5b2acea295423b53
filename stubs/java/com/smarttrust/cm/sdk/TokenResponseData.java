/*
 * Stand-in for com.smarttrust.cm.sdk.TokenResponseData of the SmartTrust certificate manager (CCM) client SDK:
 * one issued certificate.
 */
package com.smarttrust.cm.sdk;

import java.security.cert.Certificate;

/**
 * One issued certificate.
 */
public class TokenResponseData {

	private final Certificate certificate;

	TokenResponseData(Certificate certificate) {
		this.certificate = certificate;
	}

	/**
	 * @return the certificate, an X509Certificate
	 */
	public Certificate getCertificate() {
		return certificate;
	}
}
