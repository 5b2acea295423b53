/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): the PUK and
 * the transport PIN of a card, and handing the PUK out.
 */
package standin.cccp;

import com.hp.atrust.constants.ContractAction;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

/**
 * The stand-in keeps no secrets: a card's PUK (12 digits) and transport PIN (6 digits) follow
 * from its contract, as the decimal value of SHA-256("PUK|" or "PIN|" + CIN + CSN) modulo 10^12
 * or 10^6. They are printed on the PIN letter, written to CardOS and ACOS-ID chips and handed out
 * by 88 GET_PUK (CardOS "191", ACOS-ID "291"): a request signed by the RO card for a contract
 * whose action mask allows it, answered with puk_enc, Base64 of the PUK's BCD digits.
 */
class Puk {

	private final RecordStore store;

	Puk(RecordStore store) {
		this.store = store;
	}

	Reply handle(Request r) {
		Map<String, String> c = CertIssuer.contract(store, r.values.get("CIN"), r.values.get("CSN"));
		if (null == c)
			return new Reply(-99, "Kein Vertrag " + r.values.get("CIN") + "/" + r.values.get("CSN"));
		if (!r.isSigned())
			return new Reply(-1, "Die Aktion " + r.action() + " muss vom Registrierungsbeamten signiert sein");
		if (0 == (Cms.actions(c, store) & ContractAction.GET_PUK))
			return new Reply(-99, "Für den Vertrag " + c.get("CIN") + "/" + c.get("CSN") + " im Status " + c.get("Status")
					+ " wird keine PUK ausgegeben");
		String type = "191".equals(r.action()) ? "6" : "291".equals(r.action()) ? "7" : null;
		if (null != type && !type.equals(c.get("ExtCardType")))
			return new Reply(-99, "Die Aktion " + r.action() + " passt nicht zur Karte des Vertrags " + c.get("CIN") + "/"
					+ c.get("CSN"));
		return Reply.hit("", Map.of("puk_enc", Base64.getEncoder().encodeToString(bcd(of(c)))));
	}

	/** The PUK of a contract's card. */
	static String of(Map<String, String> c) {
		return digits("PUK|", c, 12);
	}

	/** The transport PIN of a contract's card. */
	static String transportPin(Map<String, String> c) {
		return digits("PIN|", c, 6);
	}

	private static String digits(String what, Map<String, String> c, int n) {
		try {
			byte[] md = MessageDigest.getInstance("SHA-256").digest((what + c.get("CIN")
					+ String.format("%04d", Integer.parseInt(c.get("CSN")))).getBytes(StandardCharsets.US_ASCII));
			return String.format("%0" + n + "d", new BigInteger(1, md).mod(BigInteger.TEN.pow(n)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Two decimal digits a byte, the first in the high nibble; an odd count ends with F. */
	static byte[] bcd(String digits) {
		String d = 0 == digits.length() % 2 ? digits : digits + "F";
		byte[] ret = new byte[d.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte) Integer.parseInt(d.substring(2 * i, 2 * i + 2), 16);
		return ret;
	}
}
