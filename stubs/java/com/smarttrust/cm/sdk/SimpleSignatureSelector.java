/*
 * Stand-in for com.smarttrust.cm.sdk.SimpleSignatureSelector of the SmartTrust certificate manager (CCM) client SDK:
 * picks the request signing certificate by its subject.
 */
package com.smarttrust.cm.sdk;

import java.security.cert.X509Certificate;

/**
 * Accepts a certificate whose subject name (RFC 2253) contains the given text. An empty text
 * accepts any certificate.
 */
public class SimpleSignatureSelector extends AbstractSignatureSelector {

	private final String subject;

	public SimpleSignatureSelector(String subject) {
		this.subject = subject;
	}

	public boolean isSignatureCertificate(X509Certificate cert) {
		return 0 == subject.length() || cert.getSubjectX500Principal().getName().contains(subject);
	}
}
