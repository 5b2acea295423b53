/*
 * Stand-in for com.smarttrust.cm.sdk.Connector of the SmartTrust certificate manager (CCM) client SDK:
 * the link to the CCM server.
 */
package com.smarttrust.cm.sdk;

/**
 * The link to one CCM server, logged on with the officer's TLS client certificate.
 */
public class Connector {

	final Environment env;

	final String host;

	final AbstractSSLSelector selector;

	final AbstractSSLCertificateProvider provider;

	Connector(Environment env, String host, AbstractSSLSelector selector, AbstractSSLCertificateProvider provider) {
		this.env = env;
		this.host = host;
		this.selector = selector;
		this.provider = provider;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Logs on to the card through the provider and opens the TLS link to the CCM.
	 */
	public void connect() throws ConnectException {
		throw new UnsupportedOperationException("issue 6: log-on to the certificate manager at " + host);
	}

	/**
	 * Closes the link; the card session stays open.
	 */
	public void disconnect() {
		// Nothing to close while connect() makes no link (issue 6).
	}

	public boolean isConnected() {
		return false;
	}
}
