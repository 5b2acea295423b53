/*
 * Stand-in for com.smarttrust.cm.sdk.CertificateProvider of the SmartTrust certificate manager (CCM) client SDK:
 * what the SDK asks of a certificate provider, and its login results
 * (the SDK's shared base of both provider kinds, which the program never names).
 */
package com.smarttrust.cm.sdk;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Certificates and private keys on a token, for TLS log-on or for signing requests. The program
 * implements it; the SDK calls it.
 */
public interface CertificateProvider {

	/** login succeeded. */
	int SUCCESS = 0;

	/** login failed: wrong PIN. */
	int BAD_PIN = 1;

	/** login failed: the certificate or its key is not on the token. */
	int CERTIFICATE_MISSING = 2;

	/** login failed for another reason; see getLastLoginError. */
	int GENERAL_FAILURE = 3;

	Vector getAllSessions();

	/**
	 * @return the certificates on offer; null if there are none
	 */
	X509Certificate[] listCertificates();

	/**
	 * Logs on to the token of the given certificate (one that listCertificates returned) and finds
	 * its private key.
	 *
	 * @param pin the PIN, or null when the reader has a PIN pad
	 * @return SUCCESS, BAD_PIN, CERTIFICATE_MISSING or GENERAL_FAILURE
	 */
	int login(X509Certificate cert, String pin);

	void logout();

	boolean isLoggedIn();

	boolean isPinRequired(X509Certificate cert);

	X509Certificate getDefaultCertificate();

	/**
	 * @return the certificate of the last successful login
	 */
	X509Certificate getCertificate();

	/**
	 * @return the private key of the last successful login
	 */
	PrivateKey getKey();

	/**
	 * @return why the last login failed, or null
	 */
	Exception getLastLoginError();
}
