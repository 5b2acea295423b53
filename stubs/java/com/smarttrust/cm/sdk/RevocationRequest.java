/*
 * Stand-in for com.smarttrust.cm.sdk.RevocationRequest of the SmartTrust certificate manager (CCM) client SDK:
 * a request to revoke or suspend certificates.
 */
package com.smarttrust.cm.sdk;

/**
 * Revokes certificates, or suspends them with reason 6 (certificateHold).
 */
public class RevocationRequest extends Request {

	CertificateId[] ids = null;

	int[] reasonCodes = null;

	public RevocationRequest() {
	}

	/**
	 * @param reasonCodes the CRL reason of each certificate, at the same index
	 */
	public void setIds(CertificateId[] ids, int[] reasonCodes) {
		this.ids = ids;
		this.reasonCodes = reasonCodes;
	}

	public RevocationResponse execute() throws ConnectException, SignException, RequestException {
		StringBuilder f = new StringBuilder(field("count", ids.length));
		for (int i = 0; i < ids.length; i++) {
			f.append(field(i + ".serial", ids[i].getSerial())).append(field(i + ".reason", reasonCodes[i]));
		}
		return new RevocationResponse(errors(send("revoke", f)));
	}
}
