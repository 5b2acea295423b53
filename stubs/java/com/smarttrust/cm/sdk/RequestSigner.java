/*
 * Stand-in for com.smarttrust.cm.sdk.RequestSigner of the SmartTrust certificate manager (CCM) client SDK:
 * signs requests with the officer's signing key.
 */
package com.smarttrust.cm.sdk;

/**
 * Signs requests with the certificate its selector picks from its provider.
 */
public class RequestSigner {

	final Environment env;

	final AbstractSignatureSelector selector;

	final AbstractSignatureCertificateProvider provider;

	RequestSigner(Environment env, AbstractSignatureSelector selector, AbstractSignatureCertificateProvider provider) {
		this.env = env;
		this.selector = selector;
		this.provider = provider;
	}
}
