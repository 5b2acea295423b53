/*
 * Stand-in for com.smarttrust.cm.sdk.SignException of the SmartTrust certificate manager (CCM) client SDK:
 * a request could not be signed.
 */
package com.smarttrust.cm.sdk;

public class SignException extends Exception {

	public SignException(String message) {
		super(message);
	}
}
