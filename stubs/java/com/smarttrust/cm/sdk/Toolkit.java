/*
 * Stand-in for com.smarttrust.cm.sdk.Toolkit of the SmartTrust certificate manager (CCM) client SDK:
 * the factory of connectors and request signers.
 */
package com.smarttrust.cm.sdk;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * Makes the objects that talk to the certificate manager, all with the same settings.
 */
public class Toolkit {

	/** The TLS contexts of the connections made since the last clearSSLCache. */
	private static final List<SSLContext> contexts = new ArrayList<SSLContext>();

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
		synchronized (contexts) {
			for (SSLContext ctx : contexts) {
				SSLSessionContext sessions = ctx.getClientSessionContext();
				for (Enumeration<byte[]> ids = sessions.getIds(); ids.hasMoreElements();) {
					SSLSession s = sessions.getSession(ids.nextElement());
					if (null != s) {
						s.invalidate();
					}
				}
			}
			contexts.clear();
		}
	}

	static void madeContext(SSLContext ctx) {
		synchronized (contexts) {
			contexts.add(ctx);
		}
	}
}
