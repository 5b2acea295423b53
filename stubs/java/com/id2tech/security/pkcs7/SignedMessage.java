/*
 * Stand-in for com.id2tech.security.pkcs7.SignedMessage of the id2tech security library (not
 * served): the PKCS#7 ContentInfo wrapping a SignedData, encoded with BouncyCastle 1.45 CMS.
 */
package com.id2tech.security.pkcs7;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.cms.CMSException;

/** A PKCS#7 message of content type signedData. */
public class SignedMessage {

	private final SignedData signedData;

	public SignedMessage(SignedData signedData) {
		this.signedData = signedData;
	}

	/**
	 * Makes the signatures and returns the DER encoding of ContentInfo { signedData }.
	 * A signature error comes as a CMSException; for a card key,
	 * com.hp.pkcs11.Session.getLastSignStatus() then holds the card's status.
	 */
	public byte[] toByteArray() throws NoSuchAlgorithmException, CMSException, IOException {
		return signedData.encode();
	}
}
