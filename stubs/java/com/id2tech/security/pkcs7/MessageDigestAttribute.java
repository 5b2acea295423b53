/*
 * Stand-in for com.id2tech.security.pkcs7.MessageDigestAttribute of the id2tech security library
 * (not served): the PKCS#9 messageDigest signed attribute, whose value the signer fills in.
 */
package com.id2tech.security.pkcs7;

import com.id2tech.security.x509.Attribute;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/** messageDigest (1.2.840.113549.1.9.4); SignedData sets it to the digest of the content. */
public class MessageDigestAttribute extends Attribute {

	public MessageDigestAttribute() {
		super(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
	}
}
