/*
 * Stand-in for com.smarttrust.cm.sdk.TokenResponse of the SmartTrust certificate manager (CCM) client SDK:
 * the issued certificates.
 */
package com.smarttrust.cm.sdk;

import java.security.cert.Certificate;

/**
 * The answer to a TokenRequest.
 */
public class TokenResponse extends Response {

	private final TokenResponseData[] responseData;

	private final Certificate[] caChain;

	TokenResponse(TokenResponseData[] responseData, Certificate[] caChain) {
		this.responseData = responseData;
		this.caChain = caChain;
	}

	/**
	 * @return one entry per TokenRequestData of the request
	 */
	public TokenResponseData[] getResponseData() {
		return responseData;
	}

	/**
	 * @return the issuing CA's certificate and those above it
	 */
	public Certificate[] getCaChainCertificates() {
		return caChain;
	}
}
