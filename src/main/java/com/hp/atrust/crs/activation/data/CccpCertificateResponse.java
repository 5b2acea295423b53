/*
 * Keeps the encryption and signing certificates as base64 text and parses each into an
 * X509Certificate on demand. A null input stays null, and the matching X509 getter then returns
 * null.
 */
package com.hp.atrust.crs.activation.data;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Class to hold CCC+ encryption and signing certificates.
 *
 */
public class CccpCertificateResponse {
	
	private String encCert = null;			// base64 encoded encryption cert
	private String sigCert = null;          // base64 encoded signing cert
	
	/**
	 * Carriage returns, line feeds and tabs are removed because the basic Base64 decoder used in
	 * getCert rejects them. Other whitespace, such as spaces, is kept.
	 */
	public CccpCertificateResponse(String encCert, String sigCert) {
		// remove control characters
		if(encCert != null) {
			this.encCert = encCert.replace("\r", "").replace("\n", "").replace("\t", "");;  
		}
		if(sigCert != null) {
			this.sigCert = sigCert.replace("\r", "").replace("\n", "").replace("\t", "");;
		}
	}

	public String getEncCert() {
		return encCert;
	}

	public String getSigCert() {
		return sigCert;
	}
	
	public X509Certificate getEncCertX509() throws CertificateException, NoSuchProviderException {
		X509Certificate toReturn = null;
		if(encCert != null) {
			toReturn = getCert(encCert);
		}
		
		return toReturn;
	}
	
	public X509Certificate getSigCertX509() throws CertificateException, NoSuchProviderException {
		X509Certificate toReturn = null;
		if(sigCert != null) {
			toReturn = getCert(sigCert);
		}
		
		return toReturn;
	}


	/**
	 * Decodes the base64 text and parses it with the certificate factory of the provider
	 * registered as BC, which must be installed or NoSuchProviderException is thrown. Invalid
	 * base64 throws IllegalArgumentException.
	 */
	private X509Certificate getCert(String s) throws CertificateException, NoSuchProviderException {

		byte[] bytes = Base64.getDecoder().decode(s);
        java.security.cert.CertificateFactory certFact = java.security.cert.CertificateFactory.getInstance("X.509", "BC");
        ByteArrayInputStream bIn = new ByteArrayInputStream(bytes);
        X509Certificate cert = (X509Certificate)certFact.generateCertificate(bIn);

        return cert;
	}
}
