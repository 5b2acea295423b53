/*
 * Stand-in for com.smarttrust.cm.sdk.TokenRequest of the SmartTrust certificate manager (CCM) client SDK:
 * a request to issue certificates.
 */
package com.smarttrust.cm.sdk;

import com.id2tech.security.x509.X509CertificateImpl;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Map;

/**
 * Asks for one certificate per TokenRequestData, all for one card.
 */
public class TokenRequest extends Request {

	String cardSerialNumber = null;

	boolean cardSerialNumberMustBeUnique = true;

	/** The CCM procedure, i.e. the certificate profile. */
	String procedure = null;

	TokenRequestData[] requestData = null;

	public TokenRequest() {
	}

	public void setCardSerialNumber(String serial) {
		cardSerialNumber = serial;
	}

	public void setCardSerialNumberMustBeUnique(boolean unique) {
		cardSerialNumberMustBeUnique = unique;
	}

	public void setProcedure(String procedure) {
		this.procedure = procedure;
	}

	public void setRequestData(TokenRequestData[] data) {
		requestData = data;
	}

	/**
	 * Signs the request, sends it and waits for the certificates.
	 *
	 * @return one TokenResponseData per TokenRequestData, and the CA chain
	 */
	public TokenResponse execute() throws ConnectException, SignException, RequestException {
		StringBuilder f = new StringBuilder(field("procedure", procedure));
		if (null != cardSerialNumber) {
			f.append(field("cardSerialNumber", cardSerialNumber));
		}
		f.append(field("count", requestData.length));
		for (int i = 0; i < requestData.length; i++) {
			requestData[i].write(f, i + ".");
		}
		Map<String, String> answer = send("issue", f);
		try {
			TokenResponseData[] data = new TokenResponseData[Integer.parseInt(answer.get("count"))];
			for (int i = 0; i < data.length; i++) {
				data[i] = new TokenResponseData(certificate(answer.get(i + ".certificate")));
			}
			Certificate[] chain = new Certificate[Integer.parseInt(answer.get("chain"))];
			for (int i = 0; i < chain.length; i++) {
				chain[i] = certificate(answer.get("chain." + i));
			}
			return new TokenResponse(data, chain);
		} catch (CertificateException | RuntimeException e) {
			throw new RequestException("Unreadable answer of the CCM server: " + e);
		}
	}

	/** EC keys of these certificates are id2tech EccPublicKey objects, as the program expects. */
	private static Certificate certificate(String base64) throws CertificateException {
		return new X509CertificateImpl(Base64.getDecoder().decode(base64));
	}
}
