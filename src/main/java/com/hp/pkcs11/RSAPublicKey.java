package com.hp.pkcs11;

import java.math.BigInteger;

public class RSAPublicKey extends Key implements java.security.interfaces.RSAPublicKey {

	/**
	 * Creates a public-key object on the token and takes its handle from createObject.
	 * BigInteger.toByteArray is big-endian two's complement, so a modulus with the top bit set
	 * gains a leading zero byte.
	 */
	public RSAPublicKey(Session session, java.security.interfaces.RSAPublicKey key) throws Pkcs11Exception {
		super(0);
		key.getEncoded();
		Attribute[] attr = { 
				new Attribute(0, 2) // CKA_CLASS, CKO_PUBLIC_KEY
				, new Attribute(256, 0) // CKA_KEY_TYPE, CKK_RSA
				, new Attribute(260, true) // CKA_ENCRYPT
				, new Attribute(266, true) // CKA_VERIFY
				, new Attribute(288, key.getModulus().toByteArray()) // CKA_MODULUS
				, new Attribute(290, key.getPublicExponent().toByteArray()) // CKA_PUBLIC_EXPONENT
		};

		set(session.createObject(attr));
	}

	/**
	 * Wraps an existing handle with class 2 and key type 0, the same values used in the template
	 * above.
	 */
	RSAPublicKey(Session session, int handle) {
		super(session, handle, 2, 0);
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
