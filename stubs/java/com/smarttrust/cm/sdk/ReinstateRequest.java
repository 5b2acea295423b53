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
		StringBuilder f = new StringBuilder(field("count", ids.length));
		for (int i = 0; i < ids.length; i++) {
			f.append(field(i + ".serial", ids[i].getSerial()));
		}
		return new ReinstateResponse(errors(send("reinstate", f)));
	}
}
