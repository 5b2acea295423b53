/*
 * Declares the card operations the activation code works against: reading card data, the IDICC and
 * several kinds of challenge, sending single APDUs or APDU blocks with a success check, changing
 * the signature PUK, and returning card-specific command strings. Callers can stay independent of
 * the card type by using only these methods.
 */
package com.hp.atrust.crs.smartcard;

import com.hp.atrust.crs.activation.data.CardData;
import com.hp.atrust.crs.activation.data.Challenge;
import com.hp.atrust.crs.activation.data.EncCertData;
import com.hp.atrust.crs.activation.data.RegisterCardData;
import com.hp.pkcs11.Pkcs11Exception;

public interface ISmartCard {
	public abstract CardData getCardData() throws Pkcs11Exception;

	public abstract String getIdicc() throws Pkcs11Exception;

	public abstract boolean executeApduBlock(String block,
			final String errorMessage) throws Pkcs11Exception;

	public abstract boolean isApduSuccessfull(String apdu, String text)
			throws Pkcs11Exception;

	public abstract byte[] getApduResponse(String apdu) throws Pkcs11Exception;

	public abstract EncCertData getEncChallenge() throws Pkcs11Exception;

	public abstract Challenge getMfChallenge() throws Pkcs11Exception;

	public abstract Challenge getInfoboxChallenge() throws Pkcs11Exception;

	public abstract String getInfoboxStatus() throws Pkcs11Exception;

	public abstract RegisterCardData getSigChallenge() throws Pkcs11Exception;

	public abstract void selectSigApp() throws Pkcs11Exception;

	public abstract boolean setSigPuk(String sig_puk) throws Pkcs11Exception;

	public abstract String getExternalAuthenticateCommand(String IdIcc);

	public abstract String getChallengeApdu();

	public abstract String getReadRecordApdu();

	public abstract String getRndIfd();

	public abstract Challenge getEidChallenge() throws Pkcs11Exception;

	/**
	 * AcosIdSmartCard returns the response data as Base64 or null on a non-0x9000 status or an
	 * exception; CardOsSmartCard always returns null.
	 */
	public abstract String readEfAtr(String readEfAtrCommand);

	public abstract String readEfAtr();

}
