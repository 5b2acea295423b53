package com.hp.atrust.crs.activation.data;

/**
 * Class to hold the sig/enc PIN / PUK sent during CCC+. 
 * 
 *
 */
public class CccpPinPukResponse {
	
	
	/**
	 * Both APDU strings stay null until their setter is called. They are stored exactly as given.
	 */
	private String setPinApdu;
	
	
	private String setPukApdu;

	
	public CccpPinPukResponse() {
	}
	

	public String getSetPinApdu() {
		return setPinApdu;
	}

	
	public void setSetPinApdu(String setPinApdu) {
		this.setPinApdu = setPinApdu;
	}

	
	public String getSetPukApdu() {
		return setPukApdu;
	}

	
	public void setSetPukApdu(String setPukApdu) {
		this.setPukApdu = setPukApdu;
	}
}
