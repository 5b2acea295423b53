/*
 * Stand-in for com.smarttrust.cm.sdk.RevocationError of the SmartTrust certificate manager (CCM) client SDK:
 * why one certificate's state could not be changed.
 */
package com.smarttrust.cm.sdk;

/**
 * A certificate whose state the CCM did not change, with the reason.
 */
public class RevocationError {

	private final CertificateId id;

	private final int code;

	private final String message;

	/**
	 * @param code 901: the certificate's state does not allow the change; 902: the officer may
	 *        not change it; others: another failure
	 */
	RevocationError(CertificateId id, int code, String message) {
		this.id = id;
		this.code = code;
		this.message = message;
	}

	public int getErrorCode() {
		return code;
	}

	public String getErrorMessage() {
		return message;
	}

	public CertificateId getCertificateId() {
		return id;
	}
}
