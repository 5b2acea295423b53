/*
 * Collects the results of AbstractSmartCard.getSigChallenge step by step through setters. String
 * fields start empty and rndicc null, so a run that stops early leaves the later fields at those
 * defaults and successful false.
 */
package com.hp.atrust.crs.activation.data;

public class RegisterCardData {
	
	/**
	 * Becomes true only after every step of getSigChallenge has passed.
	 */
	private boolean successful = false;
	
	private String RND_IFD = "";
	// EF Version
	private String ef_version = "";
	// select status of EF C_X509_CH_DS
	private String C_X509_CH_DS = "";
	
	// select status of EF C_X509_CA_CS
	private String C_X509_CA_CS = "";
	
	//Challenge
	private byte[] rndicc = null;
	
	public RegisterCardData() {
		super();
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public void setRND_IFD(String rND_IFD) {
		RND_IFD = rND_IFD;
	}

	public void setEf_version(String ef_version) {
		this.ef_version = ef_version;
	}

	public void setC_X509_CH_DS(String c_X509_CH_DS) {
		C_X509_CH_DS = c_X509_CH_DS;
	}

	/**
	 * Despite the CSDS suffix, this stores C_X509_CA_CS, which getC_X509_CA_CS returns.
	 */
	public void setC_X509_CA_CSDS(String c_X509_CA_CS) {
		C_X509_CA_CS = c_X509_CA_CS;
	}

	public void setRndicc(byte[] rndicc) {
		this.rndicc = rndicc;
	}

	public String getRND_IFD() {
		return RND_IFD;
	}

	public String getEf_version() {
		return ef_version;
	}

	public String getC_X509_CH_DS() {
		return C_X509_CH_DS;
	}

	public String getC_X509_CA_CS() {
		return C_X509_CA_CS;
	}

	public byte[] getRndicc() {
		return rndicc;
	}

}
