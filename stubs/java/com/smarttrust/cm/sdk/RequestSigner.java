/*
 * Stand-in for com.smarttrust.cm.sdk.RequestSigner of the SmartTrust certificate manager (CCM) client SDK:
 * signs requests with the officer's signing key. The signature is made by java.security.Signature,
 * which hands a card key to the card-key service of the ID2 provider.
 */
package com.smarttrust.cm.sdk;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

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

	/**
	 * Logs on to the key of the first of the provider's certificates the selector accepts (else of
	 * its default certificate) and signs a request body with it. The token stays logged on: its
	 * log-on is the officer's for the whole session.
	 *
	 * @return the body with the fields signer and signature appended (see Connector)
	 */
	String sign(String body) throws SignException {
		X509Certificate[] certs = provider.listCertificates();
		X509Certificate cert = null;
		for (int i = 0; null != certs && i < certs.length && null == cert; i++) {
			if (selector.isSignatureCertificate(certs[i])) {
				cert = certs[i];
			}
		}
		if (null == cert) {
			cert = provider.getDefaultCertificate();
		}
		int rc = null == cert ? CertificateProvider.CERTIFICATE_MISSING : provider.login(cert, null);
		if (CertificateProvider.SUCCESS != rc) {
			throw new SignException("Could not access the signature key for the officer (login result " + rc + ")");
		}
		try {
			String signed = body + Request.field("signer", Base64.getEncoder().encodeToString(cert.getEncoded()));
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(provider.getKey());
			s.update(signed.getBytes(StandardCharsets.UTF_8));
			env.trace("request signed by " + cert.getSubjectX500Principal());
			return signed + Request.field("signature", Base64.getEncoder().encodeToString(s.sign()));
		} catch (GeneralSecurityException e) {
			throw new SignException("Could not sign the request with the officer's key: " + e.getMessage());
		}
	}
}
