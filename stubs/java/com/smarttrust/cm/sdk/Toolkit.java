/*
 * Stand-in for com.smarttrust.cm.sdk.Toolkit of the SmartTrust certificate manager (CCM) client SDK:
 * the factory of connectors and request signers.
 */
package com.smarttrust.cm.sdk;

/**
 * Makes the objects that talk to the certificate manager, all with the same settings.
 */
public class Toolkit {

	private final Environment env;

	public Toolkit(Environment env) {
		this.env = env;
	}

	/**
	 * @param host the CCM server's host name
	 * @return a connector to that host, not yet connected
	 */
	public Connector createConnector(String host, AbstractSSLSelector selector, AbstractSSLCertificateProvider provider) {
		env.trace("connector for " + host);
		return new Connector(env, host, selector, provider);
	}

	/**
	 * @return a signer that signs requests with the certificate the selector picks from the provider
	 */
	public RequestSigner createRequestSigner(AbstractSignatureSelector selector, AbstractSignatureCertificateProvider provider) {
		return new RequestSigner(env, selector, provider);
	}

	/**
	 * Forgets the TLS sessions to the CCM, so the next connect logs on to the card again.
	 */
	public static void clearSSLCache() {
		// No TLS link to the CCM is made yet (issue 6), so there is no session to forget.
	}
}
