/*
 * Holds the outcome of AbstractSmartCard.getEncChallenge: two select status words as uppercase
 * hex, the card's challenge bytes and the rndIfd value. The fields are package-visible and have no
 * setters.
 */
package com.hp.atrust.crs.activation.data;

public class EncCertData {

	String C_X509_CH_AUT = null;
	
	String C_X509_CA_CS = null;
	
	byte[] rndicc = null;
	
	String rndIfd = null;
	
	

	public EncCertData(String c_X509_CH_AU, String c_X509_CA_CS, byte[] rndicc, String rndIfd) {
		super();
		this.C_X509_CH_AUT = c_X509_CH_AU;
		this.C_X509_CA_CS = c_X509_CA_CS;
		this.rndicc = rndicc;
		this.rndIfd = rndIfd;
	}

	public String getC_X509_CH_AUT() {
		return C_X509_CH_AUT;
	}

	public String getC_X509_CA_CS() {
		return C_X509_CA_CS;
	}

	public byte[] getRndicc() {
		return rndicc;
	}

	public String getRndIfd() {
		return rndIfd;
	}

}
