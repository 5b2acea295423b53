/*
 * Stand-in for com.smarttrust.cm.sdk.RevocationResponse of the SmartTrust certificate manager (CCM) client SDK:
 * the answer to a revocation request.
 */
package com.smarttrust.cm.sdk;

/**
 * The answer to a RevocationRequest.
 */
public class RevocationResponse extends Response {

	private final RevocationError[] errors;

	RevocationResponse(RevocationError[] errors) {
		this.errors = errors;
	}

	/**
	 * @return the certificates that could not be revoked; null if all were
	 */
	public RevocationError[] getErrors() {
		return errors;
	}
}
