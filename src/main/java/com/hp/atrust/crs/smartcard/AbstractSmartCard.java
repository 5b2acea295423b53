/*
 * Implements the card operations by sending hex APDU strings over one PKCS#11 session and checking
 * the returned status words. Most methods select the master file, then a directory or file, then
 * read or fetch a challenge, since each command acts on the file the previous select left current.
 * Failed steps are traced and reported as null, false or an unsuccessful RegisterCardData.
 */
package com.hp.atrust.crs.smartcard;

import com.hp.atrust.crs.activation.data.CardData;
import com.hp.atrust.crs.activation.data.Challenge;
import com.hp.atrust.crs.activation.data.EncCertData;
import com.hp.atrust.crs.activation.data.RegisterCardData;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;

import javax.smartcardio.ResponseAPDU;
import javax.xml.bind.DatatypeConverter;

/**
 * Base class for smart cards, sending APDUs through a PKCS#11 session.
 * 
 *
 */

public abstract class AbstractSmartCard implements ISmartCard {

	/**
	 * Twelve-hex-character prefix that executeApduBlock requires at the start of each checked
	 * response.
	 */
	private static final String TLV_STRUCTURE = "990290008E08";
	
	protected static Tracer tracer = Tracer.getInstance();

	private Session session=null;

	public AbstractSmartCard(Session session) {
		
		this.session = session;

	}

	/**
	 * Select replies are not checked, only each read's status; a read other than 9000 leaves its
	 * value null. The CIN/CSN hex is cut at fixed offsets, CIN at characters 0–10 and CSN at
	 * 11–14, so a successful reply under 15 hex characters throws StringIndexOutOfBoundsException.
	 */
	@Override
	public CardData getCardData() throws Pkcs11Exception {
		String CIN_CSN = null;
		String SN = null;
		String VER = null;
		

		ResponseAPDU res = sendApdu(APDUCardOS.SELECT_MF);
		res = sendApdu(APDUCardOS.SELECT_EF_CIN_CSN);
		res = sendApdu(APDUCardOS.READ_BINARY);
		if (res.getSW() != 0x9000) {
			tracer.trace(Tracer.ERROR, "error reading CIN / CSN");
		} else {
			CIN_CSN = DatatypeConverter.printHexBinary(res.getData());
		}

		sendApdu(APDUCardOS.SELECT_EF_SN);
		res = sendApdu(APDUCardOS.READ_BINARY);
		if (res.getSW() != 0x9000) {
			tracer.trace(Tracer.ERROR, "error reading serial number");
		} else {
			SN = DatatypeConverter.printHexBinary(res.getData());
		}
		
		sendApdu(APDUCardOS.SELECT_EF_VERSION);
		res = sendApdu(getReadRecordApdu());
		if (res.getSW() != 0x9000) {
			tracer.trace(Tracer.ERROR, "error reading serial number");
		} else {
			VER = DatatypeConverter.printHexBinary(res.getData());
		}

		String CIN = CIN_CSN == null ? null : CIN_CSN.substring(0, 11);
		String CSN = CIN_CSN == null ? null : CIN_CSN.substring(11, 15);

		return new CardData(CIN, CSN, SN, VER);
	}

	
	/**
	 * Returns the serial number file as uppercase hex, or null when the read status is not 9000.
	 */
	@Override
	public String getIdicc() throws Pkcs11Exception{

		String SN = null;
		ResponseAPDU res = sendApdu(APDUCardOS.SELECT_MF);
		sendApdu(APDUCardOS.SELECT_EF_SN);
		res = sendApdu(APDUCardOS.READ_BINARY);
		if (res.getSW() != 0x9000) {
			tracer.trace(Tracer.ERROR, "error reading serial number");
		}else{
			SN = DatatypeConverter.printHexBinary(res.getData());
		}
		return SN; 
	}
	
	/**
	 * Select statuses are kept as uppercase hex, with 0x9000 becoming 9000. Integer.toHexString
	 * never returns null, so both status strings are always set and the result is null only when
	 * the challenge read fails.
	 */
	@Override
	public EncCertData getEncChallenge() throws Pkcs11Exception {
		String C_X509_CH_AUT = null;
		String C_X509_CA_CS = null;
		byte[] rndicc = null;

		sendApdu(APDUCardOS.SELECT_MF);
		sendApdu(APDUCardOS.SELECT_DF_ENC);
		
		ResponseAPDU res = sendApdu(APDUCardOS.SELECT_EF_DEC_C_X509_CH_AUT);
		C_X509_CH_AUT = Integer.toHexString(res.getSW()).toUpperCase();
		
		res = sendApdu(APDUCardOS.SELECT_EF_DEC_C_X509_CA_CS);
		C_X509_CA_CS = Integer.toHexString(res.getSW()).toUpperCase();
		
		res = sendApdu(getChallengeApdu());
		if (res.getSW() != 0x9000) {
			tracer.trace(Tracer.ERROR, "error get challange");
		} else {
			rndicc = res.getData();
		}
		
		EncCertData toReturn = null;
		if (C_X509_CH_AUT != null && C_X509_CA_CS != null && rndicc != null) {
			toReturn = new EncCertData(C_X509_CH_AUT, C_X509_CA_CS, rndicc, getRndIfd());
		}

		return toReturn;
	}
	
	/**
	 * Fetches a challenge with only the master file selected; returns null unless the status is
	 * 9000.
	 */
	@Override
	public Challenge getMfChallenge() throws Pkcs11Exception {
		Challenge challenge = null;
		sendApdu(APDUCardOS.SELECT_MF);
		ResponseAPDU res = sendApdu(getChallengeApdu());
		if (res.getSW() != 0x9000) {
			tracer.trace(Tracer.ERROR, "error get challange");
		} else {
			challenge = new Challenge(res.getData(), getRndIfd());
		}
		return challenge;
	}
	
	@Override
	public Challenge getInfoboxChallenge() throws Pkcs11Exception {
		Challenge challenge = null;
		sendApdu(APDUCardOS.SELECT_MF);
		sendApdu(APDUCardOS.SELECT_DF_INFOBOX);
		ResponseAPDU res = sendApdu(getChallengeApdu());
		if (res.getSW() != 0x9000) {
			tracer.trace(Tracer.ERROR, "error get challange");
		} else {
			challenge = new Challenge(res.getData(), getRndIfd());
		}
		return challenge;
	}
	
	/**
	 * Returns the select status of the infobox file as uppercase hex, never null, for example
	 * 9000.
	 */
	@Override
	public String getInfoboxStatus() throws Pkcs11Exception {
		String infoboxStatus = null;
		sendApdu(APDUCardOS.SELECT_MF);
		sendApdu(APDUCardOS.SELECT_DF_INFOBOX);
		ResponseAPDU res = sendApdu(APDUCardOS.SELECT_EF_INFOBOX);
		infoboxStatus = Integer.toHexString(res.getSW()).toUpperCase();
		return infoboxStatus;
	}
	
	/**
	 * Steps run in order. A failed version read or challenge returns at once with successful still
	 * false and the later fields at their defaults. The certificate select statuses are stored
	 * whatever their value and never stop the run.
	 */
	@Override
	public RegisterCardData getSigChallenge() throws Pkcs11Exception {

		RegisterCardData regData = new RegisterCardData();
		
		// Set first so it is present even when a later step fails.
		regData.setRND_IFD(getRndIfd());
		
		//EF_VERSION
		ResponseAPDU res = sendApdu(APDUCardOS.SELECT_MF);
		res = sendApdu(APDUCardOS.SELECT_EF_VERSION);
		res = sendApdu(getReadRecordApdu());
		if (res.getSW() != 0x9000) {
			tracer.trace(Tracer.ERROR, "error READ_RECORD");
			return regData;
		}else{
			String ef_versionHEX=DatatypeConverter.printHexBinary(res.getData());
			regData.setEf_version(ef_versionHEX);
		}		
		
		//EF_C_X509_CH_DS(certdata)
		sendApdu(APDUCardOS.SELECT_MF);		
		res = sendApdu(APDUCardOS.SELECT_DF_SIG);
		
		res = sendApdu(APDUCardOS.SELECT_EF_C_X509_CH_DS);
		String c_X509_CH_DS=Integer.toHexString(res.getSW()).toUpperCase();
		regData.setC_X509_CH_DS(c_X509_CH_DS);
		
		//EF_C_X509_CA_CSDS(cacert)
		res = sendApdu(APDUCardOS.SELECT_EF_C_X509_CA_CSDS);
		String c_X509_CA_CS = Integer.toHexString(res.getSW()).toUpperCase();
		regData.setC_X509_CA_CSDS(c_X509_CA_CS);;
		
		
		// get challenge
		res = sendApdu(getChallengeApdu());
		if (res.getSW() != 0x9000) {
			tracer.trace(Tracer.ERROR, "GET_CHALLENGE");
			return regData;
		}else{
			byte[] rndicc =res.getData();
			regData.setRndicc(rndicc);
		}
		
		regData.setSuccessful(true);
		return regData;

	}
	
	@Override
	public void selectSigApp() throws Pkcs11Exception{
		sendApdu(APDUCardOS.SELECT_MF);		
		sendApdu(APDUCardOS.SELECT_DF_SIG);
	}
	
	@Override
	public boolean setSigPuk(String sig_puk) throws Pkcs11Exception{
		//SetSigPuk
		String setPukApdu= ApduUtil.getSetSigPukAPDU(sig_puk);
		if(!isApduSuccessfull(setPukApdu, "error set sig puk")){
			return false;
		}
		return true;
	}
	
	

	/**
	 * The length is half the hex length of authifd: 16 hex characters give 8, printed as 08. The
	 * byte cast keeps only the low eight bits of that count, and keyId is inserted as given, so it
	 * must already be hex.
	 */
	public static String getExternalAuthenticateCommand(String authifd, String keyId) {

		byte len = (byte)((authifd.length() / 2));
    	byte[] ba = {len};
    	String lengthString = DatatypeConverter.printHexBinary(ba);
    	StringBuilder sb = new StringBuilder("008200");
    	sb.append(keyId);
    	sb.append(lengthString);
    	sb.append(authifd);
    	sb.append("00");

    	return sb.toString();
	}

	/**
	 * Both arguments are '|'-separated lists, as PersoDataParser.generateApduList builds them, and
	 * must have equal counts. A command may end in ';SW' with the expected status in hex;
	 * otherwise 9000 is expected. A response entry starting with x skips the MAC check; any other
	 * entry is the expected MAC in hex.
	 */
	@Override
	public boolean executeApduBlock(String apdu, String resp) throws Pkcs11Exception{

		String[] apdulist = apdu.split("\\|");
		String[] resplist = resp.split("\\|");

		if (apdulist.length != resplist.length) {
			tracer.trace(Tracer.ERROR, "error apdulist length != resplist length");
			return false;
		}

		for (int i=0; i < apdulist.length; ++i) {

			String cmd = apdulist[i];

			// check if an expected SW is defined inside the command
			String expectedSW = "";
			// With 00A4000C02DF01;9000, the command sent is 00A4000C02DF01; a non-hex status
			// throws NumberFormatException.
			if (cmd.contains(";")) {
				String[] split = cmd.split(";");
				cmd = split[0];
				expectedSW = split[1];
			} else {
				expectedSW = "9000";
			}

			ResponseAPDU apduResp = sendApdu(cmd);

			if (apduResp.getSW() != Integer.parseInt(expectedSW, 16)) {
				tracer.trace(Tracer.ERROR, "error sending APDU in step " + i +
						" from persodata, status = " + Integer.toHexString(apduResp.getSW()));
				return false;
			}

			// skip TLV verification if response should not be validated ("x" is set)
			if (resplist[i].startsWith("x")) {
				continue;
			}

			String apduResponseData = DatatypeConverter.printHexBinary(apduResp.getData());

			// Shorter data cannot even hold the TLV_STRUCTURE prefix.
			if ( apduResponseData.length() < 12) {
				tracer.trace(Tracer.ERROR, "apdu response invalid length");
				return false;
			}

			if (!apduResponseData.startsWith(TLV_STRUCTURE)) {
				tracer.trace(Tracer.ERROR, "apdu response hat keine TLV Struktur");
				return false;
			}

			// The data must exceed the expected MAC by at least eight hex characters; a
			// 16-character MAC needs 24.
			if (resplist[i].length() + 8 > apduResponseData.length()) {
				tracer.trace(Tracer.ERROR, "apdu response hat ung\u00ef\u00bf\u00bdltige L\u00ef\u00bf\u00bdnge");
				return false;
			}

			// MAC must be at position "END - EXPECTED_MAC_LENGTH - 4" if no SW is sent by card
			int idx = apduResponseData.length();
			idx -= resplist[i].length();
			// check if an additional SW is sent by card
			if (expectedSW.length() < 4) idx -= 4;

			String mac = apduResponseData.substring(idx, idx + resplist[i].length());
			if (!mac.equals(resplist[i])) {
				tracer.trace(Tracer.ERROR, "apdu mac verify error");
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Appends a length to the bare header; for example, 08 gives 0084000008.
	 */
	String getChallengeApdu(String length) {
		return APDUCardOS.GET_CHALLENGE + length;
	}

	@Override
	public boolean isApduSuccessfull(String persdata, String errorMessage) throws Pkcs11Exception {
		ResponseAPDU res= sendApdu(persdata);
		if (res.getSW() != 0x9000) {
			tracer.trace(Tracer.ERROR, errorMessage);
			return false;
		}
		return true;
	}

	/**
	 * Returns the response data for a hex APDU, or null with the status traced when it is not
	 * 9000.
	 */
	@Override
	public byte[] getApduResponse(String macRequest) throws Pkcs11Exception {
		ResponseAPDU res = sendApdu(macRequest);
		if (res.getSW() != 0x9000) {
			tracer.trace(Tracer.ERROR, "error getApduResponse, status = " + Integer.toHexString(res.getSW()));
			return null;
		}
		return res.getData();
	}

	/**
	 * Send hex-based APDU to smart card. Only supports unsecured communication with smart card.
	 * @param in
	 * @return ResponseAPDU
	 * @throws Pkcs11Exception
	 */
	protected ResponseAPDU sendApdu(String in) throws Pkcs11Exception {
		// parseHexBinary throws IllegalArgumentException on odd-length or non-hex input, so
		// commands must be even-length hex.
		byte[] ba = DatatypeConverter.parseHexBinary(in);
		return session.sendAPDU(ba);
	}

	/**
	 * Send base64-encoded APDU to smart card. Only supports unsecured communcation with smart card.
	 * @param in
	 * @return ResponseAPDU
	 * @throws Pkcs11Exception
	 */
	protected ResponseAPDU sendApduB64Bin(String in) throws Pkcs11Exception {
		byte[] ba = DatatypeConverter.parseBase64Binary(in);
		return session.sendAPDU(ba);
	}
	
	/**
	 * Like getInfoboxChallenge, but with DF_EID selected instead of DF_INFOBOX.
	 */
	@Override
	public Challenge getEidChallenge() throws Pkcs11Exception {
		Challenge challenge = null;
		sendApdu(APDUCardOS.SELECT_MF);
		sendApdu(APDUCardOS.SELECT_DF_EID);
		ResponseAPDU res = sendApdu(getChallengeApdu());
		if (res.getSW() != 0x9000) {
			tracer.trace(Tracer.ERROR, "error get challenge");
		} else {
			challenge = new Challenge(res.getData(), getRndIfd());
		}
		return challenge;
	}
}
