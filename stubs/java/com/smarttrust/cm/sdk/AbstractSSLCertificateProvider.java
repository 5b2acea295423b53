/*
 * Stand-in for com.smarttrust.cm.sdk.AbstractSSLCertificateProvider of the SmartTrust certificate manager (CCM) client SDK:
 * the base of the provider of the TLS client certificate and key.
 */
package com.smarttrust.cm.sdk;

/**
 * Provides the certificate and key the Connector logs on to the CCM with.
 */
public abstract class AbstractSSLCertificateProvider implements CertificateProvider {
}
