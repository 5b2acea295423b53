/*
 * Stand-in for com.smarttrust.cm.sdk.ReinstateRequest of the SmartTrust certificate manager (CCM) client SDK:
 * a request to take certificates off hold.
 */
package com.smarttrust.cm.sdk;

/**
 * Takes suspended certificates off hold.
 */
public class ReinstateRequest extends Request {

	CertificateId[] ids = null;

	public ReinstateRequest() {
	}

	public void setIds(CertificateId[] ids) {
		this.ids = ids;
	}

	public ReinstateResponse execute() throws ConnectException, SignException, RequestException {
		throw new UnsupportedOperationException("issue 6: reinstate request to the certificate manager");
	}
}
