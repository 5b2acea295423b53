/*
 * Stand-in for com.id2tech.security.pkcs7.ContentTypeAttribute of the id2tech security library
 * (not served): the PKCS#9 contentType signed attribute, whose value the signer fills in.
 */
package com.id2tech.security.pkcs7;

import com.id2tech.security.x509.Attribute;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/** contentType (1.2.840.113549.1.9.3); SignedData sets it to the type of the signed content. */
public class ContentTypeAttribute extends Attribute {

	public ContentTypeAttribute() {
		super(PKCSObjectIdentifiers.pkcs_9_at_contentType);
	}
}
