/*
 * Pairs the raw data the card returned for a challenge APDU with the rndIfd value.
 */
package com.hp.atrust.crs.activation.data;

public class Challenge {
	
	private byte[] rndIcc = null;

	private String rndIfd = null;
	
	public Challenge(byte[] rndIcc, String rndIfd) {
		this.rndIcc = rndIcc;
		this.rndIfd = rndIfd;
	}

	public byte[] getRndIcc() {
		return rndIcc;
	}

	public String getRndIfd() {
		return rndIfd;
	}

}
