/*
 * Represents an RSA public key as a PKCS#11 public-key object: one constructor creates that object
 * in the session from a Java RSA key, and the other wraps an existing handle.
 */
package com.hp.pkcs11;

import java.math.BigInteger;

public class RSAPublicKey extends Key implements java.security.interfaces.RSAPublicKey {

	public RSAPublicKey(Session session, java.security.interfaces.RSAPublicKey key) throws Pkcs11Exception {
		super(Key.CKK_RSA);
		key.getEncoded();
		// BigInteger.toByteArray gives big-endian two's complement, so a modulus whose top byte is
		// 0x80 or above gains a leading 0x00 byte.
		Attribute[] attr = { 
				new Attribute(Attribute.CKA_CLASS, Attribute.CKO_PUBLIC_KEY)
				, new Attribute(Attribute.CKA_KEY_TYPE, Key.CKK_RSA)
				, new Attribute(Attribute.CKA_ENCRYPT, true)
				, new Attribute(Attribute.CKA_VERIFY, true)
				, new Attribute(Attribute.CKA_MODULUS, key.getModulus().toByteArray())
				, new Attribute(Attribute.CKA_PUBLIC_EXPONENT, key.getPublicExponent().toByteArray())
		};

		set(session.createObject(attr));
	}

	RSAPublicKey(Session session, int handle) {
		super(session, handle, Attribute.CKO_PUBLIC_KEY, Key.CKK_RSA);
	}

	@Override
	public BigInteger getModulus() {
		return null;
	}

	@Override
	public BigInteger getPublicExponent() {
		return null;
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

}
