/*
 * Stand-in part of the id2tech security library (not served): the EC public key of an
 * X509CertificateImpl, handing every call on to the BouncyCastle key it wraps.
 */
package com.id2tech.security.x509;

import com.id2tech.security.interfaces.EccPublicKey;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/** An EC public key that is also an {@link EccPublicKey}. */
final class EccPublicKeyImpl implements EccPublicKey, ECPublicKey {

	private static final long serialVersionUID = 1L;

	private final ECPublicKey key;

	EccPublicKeyImpl(ECPublicKey key) {
		this.key = key;
	}

	/** Returns the BouncyCastle key. */
	ECPublicKey unwrap() {
		return key;
	}

	public ECPoint getW() {
		return key.getW();
	}

	public ECParameterSpec getParams() {
		return key.getParams();
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	public String getFormat() {
		return key.getFormat();
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EccPublicKeyImpl && key.equals(((EccPublicKeyImpl) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key.toString();
	}
}
