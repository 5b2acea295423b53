/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): the
 * registration of a university (WU) card's signature key.
 */
package standin.cccp;

import java.io.IOException;
import java.util.Map;

/**
 * 70 ACTION_INIT_CARD: CardNr (hex card number), PubKeyB and PubKeyE (modulus and exponent of the
 * card's signature key, hex). Registering the key is the first step of issuing a WU card: the WU
 * contract (ExtCardType 1) of that card number, produced (3), becomes issued with step 1 done
 * (Status 4, Step 1) and keeps the key as CardPubKeyB/CardPubKeyE; the client then has the card
 * inserted again and picks it up as the second step. Return values, as the client reads them: 0
 * registered; -1 no produced contract for the card number; -2 already registered (Status 4 or
 * later); -3 a value is missing.
 */
class CardRegistration {

	private final RecordStore store;

	CardRegistration(RecordStore store) {
		this.store = store;
	}

	Reply handle(Map<String, String> v) throws IOException {
		String nr = v.getOrDefault("CardNr", ""), b = v.getOrDefault("PubKeyB", ""), e = v.getOrDefault("PubKeyE", "");
		if (!nr.matches("[0-9A-Fa-f]+") || !b.matches("[0-9A-Fa-f]+") || !e.matches("[0-9A-Fa-f]+"))
			return new Reply(-3, "Kartennummer oder Schlüssel fehlt");
		Map<String, String> c = null;
		for (Map<String, String> x : store.list(RecordStore.CONTRACT))
			if ("1".equals(x.get("ExtCardType")) && nr.equalsIgnoreCase(x.get("ExtCardNr")))
				c = x;
		int status = null == c ? 0 : Integer.parseInt(c.get("Status"));
		if (status >= 4)
			return new Reply(-2, "Die Karte " + nr + " ist bereits registriert");
		if (3 != status)
			return new Reply(-1, "Kein produzierter Vertrag zur Karte " + nr);
		c.put("Status", "4");
		c.put("Step", "1");
		c.put("CardPubKeyB", b);
		c.put("CardPubKeyE", e);
		store.save();
		return new Reply(0, "Karte registriert");
	}
}
