/*
 * Supplies a second card type's command parameters to AbstractSmartCard, such as its challenge,
 * read-record and external-authenticate values. It changes the signature PUK with the ApduUtil
 * reference-data APDU under key id 83; both readEfAtr variants return null without contacting the
 * card.
 */
package com.hp.atrust.crs.smartcard;

import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;

public class CardOsSmartCard extends AbstractSmartCard {
	private final static String TLV_STRUCTURE = "990290008E08";
	private static Tracer tracer = Tracer.getInstance();
	private Session session = null;

	public CardOsSmartCard(final Session session) {
		super(session);
	}

	/**
	 * Returns false exactly when isApduSuccessfull reports failure; a Pkcs11Exception from sending
	 * is not caught here and reaches the caller.
	 */
	public boolean setSigPuk(String sig_puk) throws Pkcs11Exception {
		String setPukApdu = ApduUtil.getSetSigPukAPDU(sig_puk);
		if (!isApduSuccessfull(setPukApdu, "error set sig puk")) {
			return false;
		}
		return true;
	}

	public String getExternalAuthenticateCommand(String IdIcc) {
		return getExternalAuthenticateCommand(IdIcc, "81");
	}

	public String getChallengeApdu() {
		return getChallengeApdu("08");
	}

	public String getReadRecordApdu() {
		return "00B2000000";
	}

	public String getRndIfd() {
		return new String(new byte[] { (byte) 0xF6, (byte) 0x9A, 0x75,
				(byte) 0x81, (byte) 0xB7, (byte) 0x9E, 0x23, (byte) 0x9F });
	}

	@Override
	public String readEfAtr(String readEfAtrCommand) {
		return null;
	}

	@Override
	public String readEfAtr() {
		return null;
	}

}
