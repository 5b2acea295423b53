/*
 * Stand-in for com.smarttrust.cm.sdk.RequestException of the SmartTrust certificate manager (CCM) client SDK:
 * the CCM refused or failed a request.
 */
package com.smarttrust.cm.sdk;

public class RequestException extends Exception {

	public RequestException(String message) {
		super(message);
	}
}
