/*
 * Stand-in for com.smarttrust.cm.sdk.SimpleSSLSelector of the SmartTrust certificate manager (CCM) client SDK:
 * picks the TLS client certificate by its subject and issuer.
 */
package com.smarttrust.cm.sdk;

import java.security.cert.X509Certificate;

/**
 * Accepts a certificate whose subject and issuer names (RFC 2253) contain the given texts. An
 * empty text accepts any name.
 */
public class SimpleSSLSelector extends AbstractSSLSelector {

	private final String subject;

	private final String issuer;

	public SimpleSSLSelector(String subject, String issuer) {
		this.subject = subject;
		this.issuer = issuer;
	}

	public boolean isSSLCertificate(X509Certificate cert) {
		return (0 == subject.length() || cert.getSubjectX500Principal().getName().contains(subject))
				&& (0 == issuer.length() || cert.getIssuerX500Principal().getName().contains(issuer));
	}
}
