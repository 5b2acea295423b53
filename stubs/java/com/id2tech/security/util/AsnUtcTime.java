/*
 * Stand-in for com.id2tech.security.util.AsnUtcTime of the id2tech security library (not served):
 * an ASN.1 UTCTime value, encoded by BouncyCastle's DERUTCTime.
 */
package com.id2tech.security.util;

import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERUTCTime;

/** ASN.1 UTCTime (in GMT, to the second). */
public class AsnUtcTime extends ASN1Encodable {

	private final Date time;

	public AsnUtcTime(Date time) {
		this.time = new Date(time.getTime());
	}

	@Override
	public DERObject toASN1Object() {
		return new DERUTCTime(time);
	}
}
