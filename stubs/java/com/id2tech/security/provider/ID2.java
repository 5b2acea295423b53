/*
 * Stand-in for com.id2tech.security.provider.ID2, the JCA provider of the id2tech security
 * library (not served). It registers one service family: RSA signatures made with a private key
 * on the RO's smart card through the program's own PKCS#11 layer (see CardSignature). Software
 * keys are left to the other providers (SunRsaSign, BouncyCastle).
 */
package com.id2tech.security.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * JCA provider "ID2". Its signature services accept only {@code com.hp.pkcs11.Key} private keys
 * (attribute SupportedKeyClasses), so {@code Signature.getInstance(alg)} without a provider name
 * hands card keys to it and every other key to the providers that can use it. This is what lets
 * JSSE client authentication and the CMS signers use the card key.
 */
public final class ID2 extends Provider {

	private static final long serialVersionUID = 1L;

	public ID2() {
		super("ID2", "1.0", "ID2 security provider: RSA signatures with smart-card keys");
		addSignature("SHA1withRSA", "SHA-1", X509ObjectIdentifiers.id_SHA1);
		addSignature("SHA256withRSA", "SHA-256", NISTObjectIdentifiers.id_sha256);
		addSignature("SHA384withRSA", "SHA-384", NISTObjectIdentifiers.id_sha384);
		addSignature("SHA512withRSA", "SHA-512", NISTObjectIdentifiers.id_sha512);
		addSignature("NONEwithRSA", null, null);
	}

	private void addSignature(String algorithm, final String digest, final DERObjectIdentifier digestOid) {
		List<String> aliases = Collections.emptyList();
		Map<String, String> attributes = Collections.singletonMap("SupportedKeyClasses",
				CardSignature.KEY_CLASS.getName());
		putService(new Service(this, "Signature", algorithm, CardSignature.class.getName(), aliases, attributes) {
			@Override
			public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
				return new CardSignature(digest, digestOid);
			}
		});
	}
}
