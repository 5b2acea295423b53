/*
 * Stand-in for com.id2tech.security.interfaces.EccPublicKey of the id2tech security library (not
 * served): the type of elliptic-curve public keys that X509CertificateImpl.getPublicKey() returns.
 */
package com.id2tech.security.interfaces;

import java.security.PublicKey;

/** An elliptic-curve public key. */
public interface EccPublicKey extends PublicKey {
}
