package com.hp.atrust.crs.activation.data;

/**
 * Data Object for storing APDUs and SW for generating the personalization data for encryption key
 * 
 *
 */
public class PersdataEncResponse {
	
	// apdu send to card
	private String certApdu;
	
	// response from card
	private String certResp;
	
	// apdu send to card
	private String keyApdu;
	
	// response from card
	private String keyResp;
	
	/**
	 * Holds two command/response pairs, certificate first, then key. Values are stored as passed
	 * and may be null.
	 */
	public PersdataEncResponse(String certApdu, String certResp, String keyApdu, String keyResp) {
		super();
		this.certApdu = certApdu;
		this.certResp = certResp;
		this.keyApdu = keyApdu;
		this.keyResp = keyResp;
	}

	
	public String getCertApdu() {
		return certApdu;
	}


	public String getCertResp() {
		return certResp;
	}


	public String getKeyApdu() {
		return keyApdu;
	}


	public String getKeyResp() {
		return keyResp;
	}
}
