/*
 * Sends and builds the APDU command strings for one card type on top of AbstractSmartCard,
 * supplying the card-specific values its inherited logic asks for. The PIN and PUK change commands
 * join fixed hex blocks with caller input. Both readEfAtr variants send through inherited senders
 * and turn a 0x9000 response into Base64 text, returning null on any other status or a
 * Pkcs11Exception.
 */
package com.hp.atrust.crs.smartcard;

import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;

import javax.smartcardio.ResponseAPDU;
import javax.xml.bind.DatatypeConverter;

public class AcosIdSmartCard extends AbstractSmartCard
{


	public AcosIdSmartCard(final Session session)
    {
        super(session);
    }
	public String getChallengeApdu() {
		return getChallengeApdu("10");
	}
	public String getReadRecordApdu() {
		return "00B2010400";
	}
	public String getRndIfd() {
		return new String(new byte[] { (byte) 0xF6, (byte) 0x9A, 0x75,
				(byte) 0x81, (byte) 0xB7, (byte) 0x9E, 0x23, (byte) 0x9F,

				(byte) 0xF6, (byte) 0x9A, 0x75, (byte) 0x81, (byte) 0xB7,
				(byte) 0x9E, 0x23, (byte) 0x9F, });
	}
	public String getExternalAuthenticateCommand(String IdIcc) {
		return getExternalAuthenticateCommand(IdIcc,"00");
	}
	/**
	 * Each constant is an 8-byte block in the layout ApduUtil.getPinPukFormat2 produces: a first
	 * byte of 0x20 plus the digit count, then digits packed two per byte, padded with F.
	 */
	protected String SIG_TPIN = "2512345FFFFFFFFF";
	protected String SIG_PIN = "26123456FFFFFFFF";
	protected  String SIG_PUK = "2C123456789012FF";
	public boolean setSigPuk(String sig_puk) throws Pkcs11Exception {
		String setPukApdu = getSetSigPukApdu(sig_puk);
		if (!isApduSuccessfull(setPukApdu, "error set sig puk")) {
			return false;
		}
		return true;
	}
	 String getSetSigPinApdu() {
		return "0024009610" + SIG_TPIN + SIG_PIN;
	}
	 /**
	  * The length byte 10 announces 16 data bytes: 8 from SIG_PUK, 1 for 2C and 1 for FF, so
	  * sig_puk must be exactly 12 hex characters, i.e. 12 digits already packed two per byte.
	  */
	 String getSetSigPukApdu(String sig_puk) {
		return "0024009610" + SIG_PUK + "2C" + sig_puk + "FF";
	}
	@Override
	public String readEfAtr(String readEfAtrCommand) {
		try {
			ResponseAPDU res = sendApduB64Bin(readEfAtrCommand);
			if (res.getSW() != 0x9000) {
				// getSW is logged as a decimal int, so status 0x6A82 appears as 27266.
				tracer.trace(Tracer.ERROR, "error readEfAtr SM: " + res.getSW());
				return null;
			}

			return DatatypeConverter.printBase64Binary(res.getData());
		} catch (Pkcs11Exception e) {
			tracer.trace(Tracer.ERROR, "error readEfAtr" + e.getMessage());
			return null;
		}

	}
	
	@Override
	public String readEfAtr() {
		try {
			// This first command's status is not checked; only the second response decides between
			// Base64 text and null.
			sendApdu("00A4000C023F00");

			ResponseAPDU res = sendApdu("00B203EC00");
			if (res.getSW() != 0x9000) {
				tracer.trace(Tracer.ERROR, "error readEfAtr: " + res.getSW());
				return null;
			}
			String efAtr = DatatypeConverter.printBase64Binary(res.getData());
			tracer.trace(Tracer.DEBUG, "readEfAtr successfull" + efAtr);
			return efAtr;
		} catch (Pkcs11Exception e) {
			tracer.trace(Tracer.ERROR, "error readEfAtr" + e.getMessage());
			return null;
		}
	}
	
	
}
