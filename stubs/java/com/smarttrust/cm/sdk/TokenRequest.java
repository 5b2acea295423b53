/*
 * Stand-in for com.smarttrust.cm.sdk.TokenRequest of the SmartTrust certificate manager (CCM) client SDK:
 * a request to issue certificates.
 */
package com.smarttrust.cm.sdk;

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
		throw new UnsupportedOperationException("issue 6: certificate request to the certificate manager");
	}
}
