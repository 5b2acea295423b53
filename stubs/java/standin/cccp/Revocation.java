/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): revoking,
 * suspending and reinstating the certificates of a contract in ACA mode.
 */
package standin.cccp;

import com.hp.atrust.constants.ContractAction;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * 91 REVOKE, 92 SUSPEND and 93 UNSUSPEND on the contract named by CIN and CSN, each only in a
 * request signed by the RO card and where the contract's action mask allows it. Revoking makes
 * the contract revoked (9), or cancelled and revoked (7) if it was cancelled; suspending makes it
 * suspended (8) and keeps the unsuspend password; reinstating makes a suspended contract issued
 * (4) again. The answer holds the return value only.
 */
class Revocation {

	private final RecordStore store;

	Revocation(RecordStore store) {
		this.store = store;
	}

	Reply handle(Request r, String action) throws IOException {
		Map<String, String> v = r.values;
		Map<String, String> c = null == v.get("CIN") || null == v.get("CSN") ? null : store.contract(v.get("CIN"), v.get("CSN"));
		if (null == c)
			return new Reply(-99, "Kein Vertrag " + v.get("CIN") + "/" + v.get("CSN"));
		if (!r.isSigned())
			return new Reply(-1, "Die Aktion " + action + " muss vom Registrierungsbeamten signiert sein");
		int need = "91".equals(action) ? ContractAction.REVOKE : "92".equals(action) ? ContractAction.SUSPEND : ContractAction.REINSTATE;
		if (0 == (Cms.actions(c) & need))
			return new Reply(-99, "Die Aktion " + action + " ist für den Vertrag " + c.get("CIN") + "/" + c.get("CSN")
					+ " im Status " + c.get("Status") + " nicht erlaubt");
		if ("91".equals(action)) {
			if (!v.getOrDefault("Reason", "").matches("[145]"))
				return new Reply(-99, "Ungültiger Widerrufsgrund " + v.get("Reason"));
			c.put("Status", "6".equals(c.get("Status")) ? "7" : "9");
			c.put("RevocationDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		} else if ("92".equals(action)) {
			if (!v.getOrDefault("UnSuspendPwd", "").matches(".{4,10}"))
				return new Reply(-99, "Das Passwort für die Aufhebung der Sperre fehlt");
			c.put("Status", "8");
			c.put("UnSuspendPwd", v.get("UnSuspendPwd"));
		} else {
			c.put("Status", "4");
		}
		store.save();
		return new Reply(0, "91".equals(action) ? "Zertifikate widerrufen" : "92".equals(action) ? "Zertifikate gesperrt"
				: "Sperre aufgehoben");
	}
}
