/*
 * Stand-in for com.smarttrust.cm.sdk.Request of the SmartTrust certificate manager (CCM) client SDK:
 * the base of the requests to the CCM. The wire format is written at the top of Connector.
 */
package com.smarttrust.cm.sdk;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A request to the certificate manager, sent over a Connector and signed by a RequestSigner.
 */
public abstract class Request {

	Connector connector = null;

	RequestSigner signer = null;

	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	public void setRequestSigner(RequestSigner signer) {
		this.signer = signer;
	}

	/**
	 * Signs a request of the given kind with its fields, sends it in the connector's session and
	 * returns the answer's fields.
	 */
	Map<String, String> send(String request, StringBuilder fields) throws ConnectException, SignException, RequestException {
		if (null == connector || !connector.isConnected()) {
			throw new ConnectException("Not connected to the CCM server");
		}
		return connector.post(signer.sign("request=" + request + field("session", connector.session) + fields));
	}

	/**
	 * @return "&key=value", both URL-encoded
	 */
	static String field(String key, Object value) {
		return "&" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}

	/**
	 * @return the certificates a revoke or reinstate answer lists as left unchanged; null if it
	 *         lists none
	 */
	static RevocationError[] errors(Map<String, String> answer) throws RequestException {
		try {
			int n = Integer.parseInt(answer.get("count"));
			if (0 == n) {
				return null;
			}
			RevocationError[] ret = new RevocationError[n];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = new RevocationError(new CertificateId(answer.get(i + ".serial"), ""),
						Integer.parseInt(answer.get(i + ".code")), answer.get(i + ".message"));
			}
			return ret;
		} catch (NumberFormatException e) {
			throw new RequestException("Unreadable answer of the CCM server: " + e.getMessage());
		}
	}
}
