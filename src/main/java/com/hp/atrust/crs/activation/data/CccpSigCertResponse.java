/*
 * Mutable holder that the activation plugin fills through setters. It holds the
 * signing-certificate APDU and card response, the SetTpin APDU and response, and the signature
 * PUK. Each field stays null until it is set.
 */
package com.hp.atrust.crs.activation.data;

/**
 * data object for activation plugin
 *
 */
public class CccpSigCertResponse {

	// apdu send to card
	private String sigCert_apdu;
	// response from card
	private String sigCert_resp;
	
	/**
	 * Pair for the SetTpin step, stored like the certificate pair above as the command and the
	 * card's answer.
	 */
	private String sigSetTpinApdu;
	private String sigSetTpinResp;
	
	private String sigPuk;

	public String getSigCert_apdu() {
		return sigCert_apdu;
	}

	public void setSigCert_apdu(String sigCert_apdu) {
		this.sigCert_apdu = sigCert_apdu;
	}

	public String getSigCert_resp() {
		return sigCert_resp;
	}

	public void setSigCert_resp(String sigCert_resp) {
		this.sigCert_resp = sigCert_resp;
	}

	public String getSigSetTpinApdu() {
		return sigSetTpinApdu;
	}

	public void setSigSetTpinApdu(String sigSetTpinApdu) {
		this.sigSetTpinApdu = sigSetTpinApdu;
	}

	public String getSigSetTpinResp() {
		return sigSetTpinResp;
	}

	public void setSigSetTpinResp(String sigSetTpinResp) {
		this.sigSetTpinResp = sigSetTpinResp;
	}

	public String getSigPuk() {
		return sigPuk;
	}

	public void setSigPuk(String sigPuk) {
		this.sigPuk = sigPuk;
	}
}
