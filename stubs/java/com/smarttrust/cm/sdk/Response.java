/*
 * Stand-in for com.smarttrust.cm.sdk.Response of the SmartTrust certificate manager (CCM) client SDK:
 * the base of the CCM's answers.
 */
package com.smarttrust.cm.sdk;

/**
 * An answer of the certificate manager.
 */
public abstract class Response {
}
