/*
 * Stand-in for com.id2tech.security.x509.Attribute of the id2tech security library (not served):
 * a PKCS#9/X.501 attribute (type OID and one value), as used for the signed attributes of a
 * PKCS#7 signer. Values are BouncyCastle ASN.1 objects.
 */
package com.id2tech.security.x509;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

/** An attribute with one value. A value left unset is filled in by the signer, where it can. */
public class Attribute {

	private final DERObjectIdentifier type;
	private DEREncodable value;

	/**
	 * @param type the attribute type
	 */
	public Attribute(DERObjectIdentifier type) {
		this.type = type;
	}

	/** Sets the single value of this attribute. */
	public void setSingleValue(DEREncodable value) {
		this.value = value;
	}

	/** Returns the attribute in CMS form, or null if it has no value. */
	public org.bouncycastle.asn1.cms.Attribute toCms() {
		return null == value ? null : new org.bouncycastle.asn1.cms.Attribute(type, new DERSet(value));
	}
}
