/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): its side of the
 * activation of ACOS-EPA bank cards, whose C_Register steps the card stand-in answers
 * (stubs/pkcs11/vendor.c).
 */
package standin.cccp;

import com.hp.atrust.constants.ContractAction;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 81 AUTH_SIG, 82 PERS_INIT, 83 PERS_SIG, 84 AUTH_DEC, 85 PERS_DEC and 87 KEY_DEC on the contract
 * of CIN and CSN, for the chip id_icc, which must be the contract's card (ExtCardType 2, ExtCardNr
 * id_icc once bound). Every value goes both ways in Base64.
 * <p>
 * Rules shared with the card stand-in (written at the top of vendor.c): auth_icc_sig of step 1 is
 * SHA-256(id_ifd | rnd_ifd), which 81 checks; 82 reads pk_ch_sig (the EC point X|Y) and
 * pk_ch_ekey (exponent, 80, zeros | modulus) from the length-prefixed fields of data (or data_rb,
 * with data_cp equal to the mac_cp 81 gave); 83 and 85 hand back the certificates as sig_cert and
 * dec_cert, which the card stores, when they certify those keys; auth_icc_dec of step 5 is
 * SHA-384 of the auth_ifd 84 gave, which 85 checks.
 */
class EpaActivation {

	/** What the server knows of a card while it is activated, by id_icc. */
	private static final class Card {
		byte[] macCp, pkChSig, pkChEkey, authIccDec;
	}

	private static final Map<String, Card> CARDS = new ConcurrentHashMap<>();

	private static final SecureRandom RANDOM = new SecureRandom();

	private final RecordStore store;

	EpaActivation(RecordStore store) {
		this.store = store;
	}

	Reply handle(Request r) throws Exception {
		Map<String, String> v = r.values;
		Map<String, String> c = CertIssuer.contract(store, v.get("CIN"), v.get("CSN"));
		if (null == c)
			return new Reply(-99, "Kein Vertrag " + v.get("CIN") + "/" + v.get("CSN"));
		String idIcc = v.get("id_icc");
		if (!ChipActivation.belongs(c, "2", idIcc))
			return ChipActivation.refuseCard(c, idIcc);
		if (0 == (Cms.actions(c) & ContractAction.ISSUE))
			return new Reply(-99, "Der Vertrag " + c.get("CIN") + "/" + c.get("CSN") + " im Status " + c.get("Status")
					+ " ist nicht zur Aktivierung bereit");
		Card card = CARDS.computeIfAbsent(idIcc.toUpperCase(), k -> new Card());
		Map<String, byte[]> out = new LinkedHashMap<>();
		switch (r.action()) {
		case "81": {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(bytes(v, "id_ifd"));
			if (!Arrays.equals(md.digest(bytes(v, "rnd_ifd")), bytes(v, "auth_icc_sig")))
				return new Reply(-99, "Die Karte " + idIcc + " hat sich nicht authentisiert");
			card.macCp = random(4);
			out.put("pk_cga_auth", CertIssuer.cert("sub-ca.crt").getPublicKey().getEncoded());
			out.put("auth_ifd", random(32));
			out.put("mac_rb", random(4));
			out.put("mac_cp", card.macCp);
			break;
		}
		case "82": {
			byte[] data = v.containsKey("data") ? bytes(v, "data") : bytes(v, "data_rb");
			if (v.containsKey("data_cp") && !Arrays.equals(card.macCp, bytes(v, "data_cp")))
				return new Reply(-99, "Die CP-Antwort der Karte " + idIcc + " ist falsch");
			ByteBuffer b = ByteBuffer.wrap(data);
			card.pkChSig = new byte[b.getInt()];
			b.get(card.pkChSig);
			card.pkChEkey = new byte[b.getInt()];
			b.get(card.pkChEkey);
			out.put("pk_ch_sig", card.pkChSig);
			out.put("pk_ch_ekey", card.pkChEkey);
			break;
		}
		case "83": {
			X509Certificate cert = cert(v, "c_ch_ds");
			ECPublicKey k = (ECPublicKey) cert.getPublicKey();
			if (null == card.pkChSig || !Arrays.equals(card.pkChSig, concat(fixed(k.getW().getAffineX(), 32), fixed(k.getW().getAffineY(), 32))))
				return new Reply(-99, "Das Signaturzertifikat passt nicht zum Schlüssel der Karte");
			out.put("sig_cert", cert.getEncoded());
			out.put("sig_pin_puk", Puk.bcd(Puk.transportPin(c) + Puk.of(c)));
			break;
		}
		case "84":
			byte[] authIfd = random(48);
			card.authIccDec = MessageDigest.getInstance("SHA-384").digest(authIfd);
			out.put("auth_ifd", authIfd);
			break;
		case "85": {
			if (null == card.authIccDec || !Arrays.equals(card.authIccDec, bytes(v, "auth_icc_dec")))
				return new Reply(-99, "Die Karte " + idIcc + " hat sich für die Entschlüsselung nicht authentisiert");
			X509Certificate cert = cert(v, "c_ch_ekey");
			BigInteger modulus = ((RSAPublicKey) cert.getPublicKey()).getModulus();
			if (null == card.pkChEkey || !modulus.equals(new BigInteger(1, Arrays.copyOfRange(card.pkChEkey, card.pkChEkey.length / 2, card.pkChEkey.length))))
				return new Reply(-99, "Das Verschlüsselungszertifikat passt nicht zum Schlüssel der Karte");
			out.put("dec_cert", cert.getEncoded());
			out.put("dec_data", MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
			out.put("dec_pin_puk", Puk.bcd(Puk.transportPin(c) + Puk.of(c)));
			CARDS.remove(idIcc.toUpperCase(), card);
			break;
		}
		case "87":
			if (null == card.pkChEkey)
				return new Reply(-99, "Der Verschlüsselungsschlüssel der Karte " + idIcc + " ist nicht bekannt");
			out.put("pk_ch_ekey", card.pkChEkey);
			break;
		default:
			return new Reply(-1, "Die Aktion " + r.action() + " wird vom Stand-in-Server nicht unterstützt");
		}
		Map<String, String> hit = new LinkedHashMap<>();
		out.forEach((k, b) -> hit.put(k, Base64.getEncoder().encodeToString(b)));
		return Reply.hit("", hit);
	}

	private static byte[] bytes(Map<String, String> v, String key) {
		return Base64.getMimeDecoder().decode(v.getOrDefault(key, ""));
	}

	private static X509Certificate cert(Map<String, String> v, String key) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(bytes(v, key)));
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	/** The unsigned big-endian bytes of a number, left-filled with zeros to n bytes. */
	private static byte[] fixed(BigInteger x, int n) {
		byte[] b = x.toByteArray();
		byte[] ret = new byte[n];
		int len = Math.min(n, b.length);
		System.arraycopy(b, b.length - len, ret, n - len, len);
		return ret;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}
}
