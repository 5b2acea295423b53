/*
 * Stand-in for com.smarttrust.cm.sdk.AbstractSignatureCertificateProvider of the SmartTrust certificate manager (CCM) client SDK:
 * the base of the provider of the request signing
 * certificate and key.
 */
package com.smarttrust.cm.sdk;

/**
 * Provides the certificate and key a RequestSigner signs requests with.
 */
public abstract class AbstractSignatureCertificateProvider implements CertificateProvider {
}
