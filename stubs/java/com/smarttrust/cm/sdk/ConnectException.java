/*
 * Stand-in for com.smarttrust.cm.sdk.ConnectException of the SmartTrust certificate manager (CCM) client SDK:
 * the link to the CCM could not be made or is gone.
 */
package com.smarttrust.cm.sdk;

public class ConnectException extends Exception {

	public ConnectException(String message) {
		super(message);
	}
}
