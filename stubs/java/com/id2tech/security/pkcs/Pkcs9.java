/*
 * Stand-in for com.id2tech.security.pkcs.Pkcs9 of the id2tech security library (not served): the
 * PKCS#9 attribute types the program names.
 */
package com.id2tech.security.pkcs;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/** PKCS#9 attribute types. */
public final class Pkcs9 {

	/** signingTime, 1.2.840.113549.1.9.5. */
	public static final DERObjectIdentifier theSigningTime = PKCSObjectIdentifiers.pkcs_9_at_signingTime;

	private Pkcs9() {
	}
}
