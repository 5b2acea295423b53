/*
 * Stand-in for com.smarttrust.cm.sdk.AbstractSignatureSelector of the SmartTrust certificate manager (CCM) client SDK:
 * the base of the rules that pick the request signing certificate
 * (the SDK's base class of SimpleSignatureSelector, which the program never names).
 */
package com.smarttrust.cm.sdk;

import java.security.cert.X509Certificate;

/**
 * Picks the certificate that signs requests among a provider's certificates.
 */
public abstract class AbstractSignatureSelector {

	public abstract boolean isSignatureCertificate(X509Certificate cert);
}
