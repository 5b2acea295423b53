/*
 * Stand-in for com.smarttrust.cm.sdk.Request of the SmartTrust certificate manager (CCM) client SDK:
 * the base of the requests to the CCM.
 */
package com.smarttrust.cm.sdk;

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
}
