/*
 * Holds the card identity values read by AbstractSmartCard.getCardData, set once by the
 * constructor with no setters; any value is null when its read failed on the card.
 */
package com.hp.atrust.crs.activation.data;

public class CardData {
	
	private String cin;
	
	private String csn;
	
	private String serial;
	
	private String cardVersion;

	public CardData(String cin, String csn, String serial, String cardVersion) {
		this.cin = cin;
		this.csn = csn;
		this.serial = serial;
		this.cardVersion = cardVersion;
	}

	public String getCin() {
		return cin;
	}

	public String getCsn() {
		return csn;
	}

	public String getSerial() {
		return serial;
	}

	public String getCardVersion() {
		return cardVersion;
	}	
	
}
