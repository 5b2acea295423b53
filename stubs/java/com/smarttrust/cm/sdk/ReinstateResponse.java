/*
 * Stand-in for com.smarttrust.cm.sdk.ReinstateResponse of the SmartTrust certificate manager (CCM) client SDK:
 * the answer to a reinstate request.
 */
package com.smarttrust.cm.sdk;

/**
 * The answer to a ReinstateRequest.
 */
public class ReinstateResponse extends Response {

	private final RevocationError[] errors;

	ReinstateResponse(RevocationError[] errors) {
		this.errors = errors;
	}

	/**
	 * @return the certificates that could not be reinstated; null if all were
	 */
	public RevocationError[] getErrors() {
		return errors;
	}
}
