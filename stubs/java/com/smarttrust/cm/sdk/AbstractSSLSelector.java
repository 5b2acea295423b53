/*
 * Stand-in for com.smarttrust.cm.sdk.AbstractSSLSelector of the SmartTrust certificate manager (CCM) client SDK:
 * the base of the rules that pick the TLS client certificate.
 */
package com.smarttrust.cm.sdk;

import java.security.cert.X509Certificate;

/**
 * Picks the TLS client certificate among a provider's certificates.
 */
public abstract class AbstractSSLSelector {

	public abstract boolean isSSLCertificate(X509Certificate cert);
}
