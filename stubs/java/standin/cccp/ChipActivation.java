/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): its side of the
 * activation of CardOS 5.3 and ACOS-ID chip cards, whose chips the card stand-in answers
 * (stubs/pkcs11/vendor.c, C_CardTransmit).
 */
package standin.cccp;

import com.hp.atrust.constants.ContractAction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CardOS actions 180-198 and the ACOS-ID actions 280-303 (the same step 100 higher, plus the
 * ACOS-ID EID and EF.ATR steps 299-303) on the contract of CIN and CSN, for the chip id_icc,
 * which must be the contract's card (ExtCardType 6 or 7, ExtCardNr id_icc once bound).
 * <p>
 * Rules shared with the card stand-in (written at the top of vendor.c): the card answers
 * EXTERNAL AUTHENTICATE with SHA-256 of the auth_ifd it is given, which the VER_AUTH steps check;
 * a persodata block (sig_cert, enc_cert, key_data, infobox) is Base64 of 01 N 00 00 and N records
 * EF(2) L(1) CMD(L) MAC(8), where MAC is the first 8 bytes of SHA-256(CMD), the MAC the card puts
 * into its answer; certificates go to the chip with UPDATE BINARY in chunks of 250 bytes (SIG:
 * C000 user, C608 CA, C609 root in DF01; ENC: 2F01 user, 2F02 CA in DF02; infobox: the identity
 * link, or an empty SEQUENCE, in C002 of DF03). The SIG key comes from the card at 183 (the
 * SubjectPublicKeyInfo the card answers to the mac_request 00 47 81 00 00 of 182); the ENC key
 * pair is made here when 94 asks for the chip's keys and imported with 190 (PUT DATA, 00 DA, of its
 * PKCS#8 encoding). Other server APDUs: sig_set_tpin and card_set_pin (00 24 .. 81, transport PIN)
 * and card_set_puk (00 24 01 83, PUK) in format 2, WriteCinCsn (00 DA 01 D0, CIN and CSN in BCD),
 * getVersionCmd (READ RECORD 3 of EF.ATR) and the EID mac_request (GET DATA 00 CA 01 00). COMMIT
 * binds the chip to the contract.
 */
class ChipActivation {

	/** What the server knows of a chip while it is activated, by CIN/CSN. */
	private static final class Chip {
		byte[] authIfd;
		PublicKey sigKey;
		KeyPair encKey;
		String efAtr;
	}

	private static final Map<String, Chip> CHIPS = new ConcurrentHashMap<>();

	private static final SecureRandom RANDOM = new SecureRandom();

	private final RecordStore store;

	ChipActivation(RecordStore store) {
		this.store = store;
	}

	Reply handle(Request r) throws Exception {
		Map<String, String> v = r.values;
		int n = Integer.parseInt(r.action());
		boolean acosId = n >= 280;
		int step = acosId ? n - 100 : n;
		Map<String, String> c = CertIssuer.contract(store, v.get("CIN"), v.get("CSN"));
		if (null == c)
			return new Reply(-99, "Kein Vertrag " + v.get("CIN") + "/" + v.get("CSN"));
		if (!belongs(c, acosId ? "7" : "6", v.get("id_icc")))
			return refuseCard(c, v.get("id_icc"));
		// The EID steps come after the certificates were reported as issued.
		if (0 == (Cms.actions(c) & ContractAction.ISSUE) && !(step >= 199 && "4".equals(c.get("Status"))))
			return new Reply(-99, "Der Vertrag " + c.get("CIN") + "/" + c.get("CSN") + " im Status " + c.get("Status")
					+ " ist nicht zur Aktivierung bereit");
		Chip chip = CHIPS.computeIfAbsent(c.get("CIN") + "/" + c.get("CSN"), k -> new Chip());
		switch (step) {
		case 180:
			chip.efAtr = v.get("efatr");
			return hit("data", Documents.pinLetter(store, c, v.get("id_icc"), "Version", v.get("ver_app")));
		case 181:
		case 185:
		case 192:
		case 196:
		case 199:
			chip.authIfd = new byte[32];
			RANDOM.nextBytes(chip.authIfd);
			return hit("auth_ifd", chip.authIfd);
		case 182:
		case 193:
		case 200:
		case 186:
		case 197:
			if (!authenticated(chip, v.get("auth_icc")))
				return new Reply(-99, "Die Karte " + v.get("id_icc") + " hat sich nicht authentisiert");
			return 182 == step ? hit("mac_request", apdu("0047810000"))
					: 193 == step ? hit("mac_request", apdu("00DA01D008" + c.get("CIN") + String.format("%04d", Integer.parseInt(c.get("CSN")))))
					: 200 == step ? hit("mac_request", apdu("00CA010000")) : new Reply(0, "");
		case 183:
			chip.sigKey = CertIssuer.key(v.get("SmPuKss"));
			return new Reply(0, "");
		case 184: {
			X509Certificate cert = cert(v.get("c_ch_ds"));
			if (null == chip.sigKey || !chip.sigKey.equals(cert.getPublicKey()))
				return new Reply(-99, "Das Signaturzertifikat passt nicht zum Schlüssel der Karte");
			PersoData p = new PersoData().write("C000", cert.getEncoded())
					.write("C608", CertIssuer.cert("sub-ca.crt").getEncoded()).write("C609", CertIssuer.cert("root-ca.crt").getEncoded());
			Map<String, String> hit = new LinkedHashMap<>();
			hit.put("sig_cert", p.toString());
			hit.put("sig_set_tpin", b64(apdu("0024008108" + format2(Puk.transportPin(c)))));
			hit.put("sig_puk", Puk.of(c));
			return Reply.hit("", hit);
		}
		case 188: {
			X509Certificate cert = cert(v.get("c_ch_ekey"));
			if (null == chip.encKey || !chip.encKey.getPublic().equals(cert.getPublicKey()))
				return new Reply(-99, "Das Verschlüsselungszertifikat passt nicht zum Schlüssel der Karte");
			return Reply.hit("", Map.of("enc_cert", new PersoData().write("2F01", cert.getEncoded())
					.write("2F02", CertIssuer.cert("sub-ca.crt").getEncoded()).toString()));
		}
		case 190:
			if (null == chip.encKey)
				return new Reply(-99, "Für die Karte wurde kein Verschlüsselungsschlüssel erzeugt");
			return Reply.hit("", Map.of("key_data", new PersoData().put(chip.encKey.getPrivate().getEncoded()).toString()));
		case 198: {
			List<Map<String, String>> person = IdentityLink.find(store.find(RecordStore.SIGNATORY, "CIN", c.get("CIN")), null);
			byte[] link = { 0x30, 0x00 };
			if (1 == person.size()) {
				List<byte[]> keys = new ArrayList<>();
				if (null != chip.sigKey)
					keys.add(IdentityLink.hash(chip.sigKey));
				if (null != chip.encKey)
					keys.add(IdentityLink.hash(chip.encKey.getPublic()));
				link = IdentityLink.encode(person.get(0), keys);
			}
			return Reply.hit("", Map.of("infobox", new PersoData().write("C002", link).toString()));
		}
		case 195: {
			Map<String, String> hit = new LinkedHashMap<>();
			hit.put("card_set_pin", b64(apdu("0024018108" + format2(Puk.transportPin(c)))));
			hit.put("card_set_puk", b64(apdu("0024018308" + format2(Puk.of(c)))));
			return Reply.hit("", hit);
		}
		case 189:
			if (c.getOrDefault("ExtCardNr", "").isEmpty()) {
				c.put("ExtCardNr", v.get("id_icc"));
				c.put("ExtCardType", acosId ? "7" : "6");
				store.save();
			}
			CHIPS.remove(c.get("CIN") + "/" + c.get("CSN"), chip);
			return new Reply(0, "Karte aktiviert");
		case 201:
			return Reply.hit("", Map.of("pubKeyEid", v.getOrDefault("SmPubKeyEid", "")));
		case 202:
			return hit("getVersionCmd", apdu("00B203EC00"));
		case 203:
			if (null != chip.efAtr && !Arrays.equals(Base64.getMimeDecoder().decode(chip.efAtr),
					Base64.getMimeDecoder().decode(v.getOrDefault("SmGetVersion", ""))))
				return new Reply(-99, "EF.ATR der Karte hat sich geändert");
			return new Reply(0, "");
		default:
			return new Reply(-1, "Die Aktion " + r.action() + " wird vom Stand-in-Server nicht unterstützt");
		}
	}

	/**
	 * The keys a certificate request without keys (94 of the chip activation) certifies: the SIG
	 * key the card sent, if any, and an ENC key pair made now for the import.
	 */
	static PublicKey[] keys(Map<String, String> c) throws Exception {
		Chip chip = CHIPS.computeIfAbsent(c.get("CIN") + "/" + c.get("CSN"), k -> new Chip());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		chip.encKey = g.generateKeyPair();
		return new PublicKey[] { chip.sigKey, chip.encKey.getPublic() };
	}

	/** Whether the chip idIcc may be a contract's card of the given ExtCardType. */
	static boolean belongs(Map<String, String> c, String type, String idIcc) {
		String nr = c.getOrDefault("ExtCardNr", "");
		return type.equals(c.get("ExtCardType")) && null != idIcc && (nr.isEmpty() || nr.equalsIgnoreCase(idIcc));
	}

	static Reply refuseCard(Map<String, String> c, String idIcc) {
		return new Reply(-99, "Die Karte " + idIcc + " gehört nicht zum Vertrag " + c.get("CIN") + "/" + c.get("CSN"));
	}

	private static boolean authenticated(Chip chip, String authIcc) throws Exception {
		byte[] expected = null == chip.authIfd ? null : MessageDigest.getInstance("SHA-256").digest(chip.authIfd);
		chip.authIfd = null;
		return null != expected && null != authIcc && Arrays.equals(expected, Base64.getMimeDecoder().decode(authIcc));
	}

	private static X509Certificate cert(String b64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(null == b64 ? "" : b64)));
	}

	/** A PIN block in format 2: 2 and the number of digits, the digits in BCD, F filled to 8 bytes. */
	static String format2(String digits) {
		StringBuilder b = new StringBuilder(String.format("2%X", digits.length())).append(digits);
		while (b.length() < 16)
			b.append('F');
		return b.toString();
	}

	private static byte[] apdu(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	private static Reply hit(String key, byte[] value) {
		return Reply.hit("", Map.of(key, b64(value)));
	}

	/** A persodata block. */
	private static final class PersoData {
		private final ByteArrayOutputStream records = new ByteArrayOutputStream();
		private int count;

		/** UPDATE BINARY of data into EF ef (selected in the current DF). */
		PersoData write(String ef, byte[] data) throws Exception {
			for (int off = 0; off < data.length; off += 250) {
				int len = Math.min(250, data.length - off);
				ByteArrayOutputStream cmd = new ByteArrayOutputStream();
				cmd.write(new byte[] { 0x00, (byte) 0xD6, (byte) (off >> 8), (byte) off, (byte) len });
				cmd.write(data, off, len);
				record(0 == off ? apdu(ef) : new byte[2], cmd.toByteArray());
			}
			return this;
		}

		/** PUT DATA of data, without a file selection. */
		PersoData put(byte[] data) throws Exception {
			for (int off = 0, i = 0; off < data.length; off += 250, i++) {
				int len = Math.min(250, data.length - off);
				ByteArrayOutputStream cmd = new ByteArrayOutputStream();
				cmd.write(new byte[] { 0x00, (byte) 0xDA, 0x01, (byte) i, (byte) len });
				cmd.write(data, off, len);
				record(new byte[2], cmd.toByteArray());
			}
			return this;
		}

		private void record(byte[] ef, byte[] cmd) throws Exception {
			records.write(ef);
			records.write(cmd.length);
			records.write(cmd);
			records.write(MessageDigest.getInstance("SHA-256").digest(cmd), 0, 8);
			count++;
		}

		@Override
		public String toString() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(1);
			out.write(count);
			out.write(0);
			out.write(0);
			out.writeBytes(records.toByteArray());
			return Base64.getEncoder().encodeToString(out.toByteArray());
		}
	}
}
