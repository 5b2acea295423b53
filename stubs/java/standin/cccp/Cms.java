/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): what it does for
 * each CCCP action, on the records of a RecordStore.
 */
package standin.cccp;

import static com.hp.atrust.constants.ContractAction.*;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Answers the CCCP actions of the registration back end: search (00, 40), registration and contract
 * changes (01-07), the session cache (50), product rights (51), CA certificates (52), the time (30)
 * and keep-alive (99). Every other action is refused as not supported.
 * <p>
 * Return values: 0 success; 1 a search found nothing or too much; -99 a refusal the officer can
 * act on (unknown record, action not allowed in the contract's status, missing value); -1 a
 * faulty or unsupported request (the client adds "contact the administrator").
 */
class Cms {

	/** The signatory fields (com.hp.atrust.constants.Sig); every other field belongs to a contract. */
	static final Set<String> SIG_FIELDS = Set.of("CIN", "GivenName", "SurName", "Title", "SexCode",
			"ReuseEncKey", "MailAddress1", "MailAddress2", "MailAddress3", "MailAddress4", "MailCountry", "MailZIP",
			"HomeAddress1", "HomeAddress2", "HomeAddress3", "HomeAddress4", "HomeCountry", "HomeZIP",
			"HasIssuedCard", "ContactEMailAddr", "Phone", "DateOfBirth", "PlaceOfBirth", "Password");

	/** The children of the GET_CACHE answer, each the records of the seed type of that name. */
	private static final String[] CACHE_TYPES = { "CMS", "CARDFEE", "ANNUALFEE", "COMPANY", RecordStore.PRODUCT,
			"PRODUCTFIELDS", "IDTYPE" };

	/**
	 * Product keys starting with this prefix are the back end's own and are not sent:
	 * "cms.RACodes", if set, lists the only RA codes the product is open to.
	 */
	private static final String OWN_KEY = "cms.";

	/** Contract actions open in every status, and those added per status 0..10 (CardStatus). */
	private static final int ALWAYS = VIEW | ADD | PRINT_CONTRACT | CF_VIEW | REG_IMAGE_VIEW;

	private static final int[] STATUS_ACTIONS = {
		0,
		MODIFY | CANCEL | SCAN_REG | CF_MODIFY,
		CANCEL,
		MODIFY | ISSUE | CANCEL | REPRINT_PINS | CF_MODIFY,
		MODIFY | CANCEL | REVOKE | SUSPEND | SCAN_REVOKE | REPLACE | WARRANTY | REPRINT_PINS | REPRINT_PUKS
				| CHANGE_SIGPIN | CHANGE_ENCPIN | CF_MODIFY | ACT_IMAGE_VIEW | IDLINK | GET_PUK,
		REVOKE | SUSPEND | ACT_IMAGE_VIEW,
		REVOKE | ACT_IMAGE_VIEW,
		ACT_IMAGE_VIEW,
		MODIFY | REVOKE | REINSTATE | CANCEL | REPLACE | ACT_IMAGE_VIEW,
		REPLACE | ACT_IMAGE_VIEW,
		CANCEL,
	};

	private final RecordStore store;

	private final List<X509Certificate> caCerts;

	private final int maxMatches;

	Cms(RecordStore store, List<X509Certificate> caCerts, int maxMatches) {
		this.store = store;
		this.caCerts = caCerts;
		this.maxMatches = maxMatches;
	}

	/** Answers a request that came with the given TLS client certificate (the RO certificate). */
	Reply handle(Request r, X509Certificate client) throws Exception {
		if (!officer(client, r.header.get("ROCert")))
			return new Reply(-1, "Die Anfrage kommt nicht von einem Registrierungsbeamten");
		if (!"5.0".equals(r.header.get("CccpV")))
			return new Reply(-1, "CCCP-Version " + r.header.get("CccpV") + " wird nicht unterstützt");
		if (r.isSigned() && !r.signatureMatches(client))
			return new Reply(-1, "Die Signatur der Anfrage passt nicht zum Zertifikat des Registrierungsbeamten");
		String a = String.valueOf(r.action());
		switch (a) {
		case "00":
			return search(r, 1);
		case "40":
			return search(r, 0);
		case "01":
		case "05":
			return newContract(r, a);
		case "02":
			return modifySignatory(r.values);
		case "03":
		case "04":
		case "06":
		case "07":
			return changeContract(r, a);
		case "30":
			return Reply.hit("", Map.of("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"))));
		case "50":
			return cache(r.header.get("RACode"));
		case "51":
			return productRights(r.values.get("RACode"));
		case "52":
			return caCert(r.values.get("data"));
		case "70":
			return new CardRegistration(store).handle(r.values);
		case "91":
		case "92":
		case "93":
			return new Revocation(store).handle(r, a);
		case "99":
			return new Reply(0, "");
		case "08":
			return new Documents(store).contract(r);
		case "09":
			return new CertIssuer(store).issued(r);
		case "31":
			return new Documents(store).archive(r);
		case "32":
			return new Documents(store).image(r);
		case "61":
			return new IdentityLink(store).handle(r);
		case "80":
			return new Documents(store).epaLetter(r);
		case "81":
		case "82":
		case "83":
		case "84":
		case "85":
		case "87":
			return new EpaActivation(store).handle(r);
		case "88":
		case "191":
		case "291":
			return new Puk(store).handle(r);
		case "94":
		case "95":
			return new CertIssuer(store).issue(r);
		case "180", "181", "182", "183", "184", "185", "186", "188", "189", "190", "192", "193", "195", "196", "197", "198":
		case "280", "281", "282", "283", "284", "285", "286", "288", "289", "290", "292", "293", "295", "296", "297", "298":
		case "299", "300", "301", "302", "303":
			return new ChipActivation(store).handle(r);
		default:
			return new Reply(-1, "Die Aktion " + a + " wird vom Stand-in-Server nicht unterstützt");
		}
	}

	/**
	 * Only an officer may send requests: the TLS client certificate (one of the test PKI, as the
	 * TLS link checks) must be an officer's, for client authentication (extended key usage
	 * clientAuth, which no citizen's certificate has), and h-ROCert must be its serial.
	 */
	private static boolean officer(X509Certificate client, String roCert) throws CertificateParsingException {
		List<String> usage = client.getExtendedKeyUsage();
		return null != usage && usage.contains("1.3.6.1.5.5.7.3.2") && client.getSerialNumber().toString().equals(roCert);
	}

	/**
	 * 00 DB_SEARCH and 40 EXT_DB_SEARCH: the signatories (or, when a contract field is asked
	 * for, the contracts) matching every search value. emptyRetVal is the answer to no match: 1
	 * for a search (the client then offers an initial registration), 0 for the contracts of a CIN.
	 */
	private Reply search(Request r, int emptyRetVal) {
		if (r.searchResponse.isEmpty())
			return new Reply(-1, "searchresponse fehlt");
		boolean perContract = !SIG_FIELDS.containsAll(r.searchResponse);
		boolean extNames = "1".equals(r.search.get("ExtNames"));
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> sig : store.list(RecordStore.SIGNATORY)) {
			List<Map<String, String>> cs = store.contracts(sig.get("CIN"));
			cs.add(null);
			for (Map<String, String> c : cs) {
				if ((perContract && null == c) || !matches(r.search, sig, c, extNames))
					continue;
				found.add(view(sig, c));
				if (!perContract)
					break;
			}
		}
		Reply ret;
		if (found.size() > maxMatches) {
			ret = new Reply(1, "Zu viele Treffer, bitte die Suche einschränken");
			ret.matches = found.size();
			ret.maxMatches = maxMatches;
		} else {
			ret = found.isEmpty() ? new Reply(emptyRetVal, 0 == emptyRetVal ? "" : "Keine Treffer") : new Reply(0, "");
			ret.hits.addAll(found);
		}
		ret.params = r.searchResponse;
		return ret;
	}

	private static boolean matches(Map<String, String> criteria, Map<String, String> sig, Map<String, String> c,
			boolean extNames) {
		for (Map.Entry<String, String> e : criteria.entrySet()) {
			String k = e.getKey();
			if ("ExtNames".equals(k))
				continue;
			boolean ok;
			if (SIG_FIELDS.contains(k))
				// "ExtNames" lets the names also match the names on a contract.
				ok = like(sig.get(k), e.getValue()) || (extNames && null != c
						&& ("GivenName".equals(k) || "SurName".equals(k)) && like(c.get("Contract" + k), e.getValue()));
			else
				ok = null != c && like(c.get(k), e.getValue());
			if (!ok)
				return false;
		}
		return true;
	}

	/**
	 * A search value: comma-separated alternatives, each with '%' or '*' for any run of characters
	 * and '_' or '?' for one; case is ignored, and numbers are compared as numbers ("1" = "0001").
	 */
	private static boolean like(String value, String pattern) {
		String v = null == value ? "" : value;
		for (String p : pattern.split(",")) {
			p = p.trim();
			if (p.matches("\\d+") && v.matches("\\d+")) {
				if (new BigInteger(p).equals(new BigInteger(v)))
					return true;
				continue;
			}
			StringBuilder re = new StringBuilder();
			for (char ch : p.toCharArray())
				re.append('%' == ch || '*' == ch ? ".*" : '_' == ch || '?' == ch ? "." : Pattern.quote(String.valueOf(ch)));
			if (Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
					.matcher(v).matches())
				return true;
		}
		return false;
	}

	/** A signatory, with one of its contracts or none, as the client reads it. */
	private Map<String, String> view(Map<String, String> sig, Map<String, String> c) {
		Map<String, String> v = new LinkedHashMap<>(sig);
		boolean issued = false;
		for (Map<String, String> other : store.contracts(sig.get("CIN")))
			issued |= !other.getOrDefault("SigCertSerialNumber", "").isEmpty()
					|| !other.getOrDefault("EncCertSerialNumber", "").isEmpty();
		v.put("HasIssuedCard", issued ? "1" : "0");
		if (null != c)
			v.putAll(contractView(c));
		return v;
	}

	private Map<String, String> contractView(Map<String, String> c) {
		Map<String, String> v = new LinkedHashMap<>(c);
		v.put("Actions", String.valueOf(actions(c, store)));
		return v;
	}

	/** The ContractAction mask of a contract, from its status and flags. */
	static int actions(Map<String, String> c) {
		int status = Integer.parseInt(c.get("Status"));
		int a = ALWAYS | (status < STATUS_ACTIONS.length ? STATUS_ACTIONS[status] : 0);
		if (4 == status) {
			a |= "0".equals(c.get("PinSet")) ? INIT_SIGPIN : 0;
			a |= "0".equals(c.get("ScanOk")) ? RESCAN : 0;
			// The second step of a two-step product is a pick-up of an issued card.
			a |= "1".equals(c.get("Step")) ? ISSUE : 0;
		}
		return ReplacementRules.apply(c, a);
	}

	/**
	 * The mask of actions(c) without what the contract's product lacks: the registration scan
	 * without ScanRegImages, the PIN letter reprint without a PIN letter (SigPin, EncPin, InfPin),
	 * the PUK letter reprint and the PUK without a PUK letter (SigPuk, EncPuk, InfPuk).
	 */
	static int actions(Map<String, String> c, RecordStore store) {
		Map<String, String> p = store.find(RecordStore.PRODUCT, "ProdId", c.get("ProdId"));
		int a = actions(c);
		if (null == p)
			return a;
		if (Integer.parseInt(p.getOrDefault("ScanRegImages", "0")) <= 0)
			a &= ~SCAN_REG;
		if (!Stream.of("SigPin", "EncPin", "InfPin").anyMatch(k -> "1".equals(p.get(k))))
			a &= ~REPRINT_PINS;
		if (!Stream.of("SigPuk", "EncPuk", "InfPuk").anyMatch(k -> "1".equals(p.get(k))))
			a &= ~(REPRINT_PUKS | GET_PUK);
		return a;
	}

	/** 01 INITIAL_REG (new signatory and contract) and 05 REQ_ADD_CARD (new contract of a CIN). */
	private Reply newContract(Request r, String action) throws IOException {
		Map<String, String> v = r.values;
		Map<String, String> sig;
		if ("01".equals(action)) {
			if (v.getOrDefault("SurName", "").isEmpty())
				return refuse("Der Familienname fehlt");
			sig = new LinkedHashMap<>();
			sig.put("CIN", store.nextCin());
			copy(v, sig, true);
		} else if (null == (sig = store.find(RecordStore.SIGNATORY, "CIN", v.get("CIN")))) {
			return refuse("Kein Unterzeichner mit der CIN " + v.get("CIN"));
		}
		Map<String, String> c = createContract(sig.get("CIN"), r);
		if (null == c)
			return refuse("Das Produkt " + v.get("ProdId") + " ist für die RA nicht verfügbar");
		if ("01".equals(action))
			store.list(RecordStore.SIGNATORY).add(sig);
		store.list(RecordStore.CONTRACT).add(c);
		store.save();
		return Reply.hit("01".equals(action) ? "Registrierung gespeichert" : "Vertrag angelegt", contractView(c));
	}

	/**
	 * A new contract of a CIN from the contract fields of a request, in the status its product
	 * gives, with a new CSN; null if the product is unknown or not open to the contract's RA.
	 */
	private Map<String, String> createContract(String cin, Request r) {
		Map<String, String> c = new LinkedHashMap<>();
		copy(r.values, c, false);
		c.putIfAbsent("RACode", r.header.get("RACode"));
		c.putIfAbsent("RABranch", r.header.get("RABranch"));
		Map<String, String> product = store.find(RecordStore.PRODUCT, "ProdId", c.get("ProdId"));
		if (null == product || restricted(product, c.get("RACode")))
			return null;
		c.put("CIN", cin);
		c.put("CSN", store.nextCsn(cin));
		c.put("Status", readyForPickup(product) ? "3" : "1");
		c.put("ApplicationDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		c.put("PinSet", "0");
		c.put("ScanOk", "1");
		// The card type comes with the product unless the request names a foreign card.
		if (c.getOrDefault("ExtCardType", "").isEmpty())
			c.put("ExtCardType", product.getOrDefault("ExtCardType", "0"));
		return c;
	}

	/**
	 * A contract starts "produced" (3), ready for pick-up, when its product is picked up (Flags
	 * 0x40) on a foreign card or as a soft certificate (ProdTypeMask 0x40, 0x80), as the client's
	 * registration wizard then goes on to activate it; otherwise it starts "initialized" (1), the
	 * card still to be produced.
	 */
	private static boolean readyForPickup(Map<String, String> product) {
		return 0 != (Integer.parseInt(product.getOrDefault("Flags", "0")) & 0x40)
				&& 0 != (Integer.parseInt(product.getOrDefault("ProdTypeMask", "0")) & 0xC0);
	}

	/** Copies the signatory fields (sig true) or the contract fields of a request, but not the keys. */
	private static void copy(Map<String, String> from, Map<String, String> to, boolean sig) {
		from.forEach((k, v) -> {
			if (sig == SIG_FIELDS.contains(k) && !Set.of("CIN", "CSN", "HasIssuedCard").contains(k))
				to.put(k, v);
		});
	}

	/** 02 MODIFY_SIGN. */
	private Reply modifySignatory(Map<String, String> v) throws IOException {
		Map<String, String> sig = store.find(RecordStore.SIGNATORY, "CIN", v.get("CIN"));
		if (null == sig)
			return refuse("Kein Unterzeichner mit der CIN " + v.get("CIN"));
		copy(v, sig, true);
		store.save();
		return new Reply(0, "Unterzeichner geändert");
	}

	/**
	 * 03 MODIFY_CARD, 04 REPLACE_CARD, 06 CANCEL_SERVICE and 07 REPRINT on the contract named by CIN
	 * and CSN, each only where the contract's action mask allows it.
	 */
	private Reply changeContract(Request r, String action) throws IOException {
		Map<String, String> v = r.values;
		Map<String, String> c = null == v.get("CIN") || null == v.get("CSN") ? null : store.contract(v.get("CIN"), v.get("CSN"));
		if (null == c)
			return refuse("Kein Vertrag " + v.get("CIN") + "/" + v.get("CSN"));
		int need = "03".equals(action) ? MODIFY
				: "04".equals(action) ? ("1".equals(v.get("WarrantyFlag")) ? WARRANTY : REPLACE)
				: "06".equals(action) ? CANCEL : REPRINT_PINS | REPRINT_PUKS;
		if (0 == (actions(c, store) & need))
			return refuse("Die Aktion " + action + " ist für den Vertrag " + c.get("CIN") + "/" + c.get("CSN")
					+ " im Status " + c.get("Status") + " nicht erlaubt");
		String msg;
		if ("03".equals(action)) {
			if (v.containsKey("ProdId") && null == store.find(RecordStore.PRODUCT, "ProdId", v.get("ProdId")))
				return refuse("Unbekanntes Produkt " + v.get("ProdId"));
			copy(v, c, false);
			msg = "Vertrag geändert";
		} else if ("04".equals(action)) {
			Map<String, String> n = createContract(c.get("CIN"), r);
			if (null == n)
				return refuse("Das Produkt " + v.get("ProdId") + " ist für die RA nicht verfügbar");
			store.list(RecordStore.CONTRACT).add(n);
			// The replaced contract waits for its replacement, as the client's tree shows it.
			if (!Arrays.asList("3", "6", "7", "9").contains(c.get("Status")))
				c.put("Status", "5");
			c.put("ReplByCSN", n.get("CSN"));
			c = n;
			msg = "Ersatzkarte beantragt";
		} else if ("06".equals(action)) {
			if (!v.getOrDefault("CancelDate", "").matches("\\d{8}"))
				return refuse("Das Kündigungsdatum fehlt");
			c.put("Status", "6");
			c.put("CancelDate", v.get("CancelDate"));
			msg = "Vertrag gekündigt";
		} else {
			if (!v.getOrDefault("PrintReqType", "").matches("0\\d"))
				return refuse("Unbekannte Nachdruckart " + v.get("PrintReqType"));
			// The last reprint ordered, kept with the contract.
			c.put("PrintReqType", v.get("PrintReqType"));
			store.save();
			return new Reply(0, "Nachdruck beauftragt");
		}
		store.save();
		return Reply.hit(msg, contractView(c));
	}

	/** 50 GET_CACHE: the seed's CMS parameters, fees, companies, products, product fields and ID types. */
	private Reply cache(String raCode) {
		Reply ret = new Reply(0, "");
		for (String type : CACHE_TYPES) {
			List<Map<String, String>> records = store.list(type);
			if (RecordStore.PRODUCT.equals(type))
				records = products(raCode);
			Set<String> params = new LinkedHashSet<>();
			records.forEach(m -> params.addAll(m.keySet()));
			Reply child = Reply.table("", new ArrayList<>(params));
			child.hits.addAll(records);
			ret.children.put(type, child);
		}
		return ret;
	}

	/** The products as sent to an RA: without the back end's own keys, with "Restricted" for that RA. */
	private List<Map<String, String>> products(String raCode) {
		List<Map<String, String>> ret = new ArrayList<>();
		for (Map<String, String> p : store.list(RecordStore.PRODUCT)) {
			Map<String, String> m = new LinkedHashMap<>(p);
			m.keySet().removeIf(k -> k.startsWith(OWN_KEY));
			m.put("Restricted", restricted(p, raCode) ? "1" : "0");
			ret.add(m);
		}
		return ret;
	}

	private static boolean restricted(Map<String, String> product, String raCode) {
		String only = product.get(OWN_KEY + "RACodes");
		return null != only && !Arrays.asList(only.split("\\s*,\\s*")).contains(raCode);
	}

	/** 51 GET_PRODRIGHTS: ProdId and Restricted of every product for the RA sent as update value. */
	private Reply productRights(String raCode) {
		if (null == raCode)
			return refuse("RACode fehlt");
		Reply ret = Reply.table("", List.of("ProdId", "Restricted"));
		ret.hits.addAll(products(raCode));
		return ret;
	}

	/** 52 GET_CERT: the CA certificate whose subject key identifier is the hex key id sent as data. */
	private Reply caCert(String keyId) throws Exception {
		for (X509Certificate ca : caCerts) {
			byte[] ext = ca.getExtensionValue("2.5.29.14");
			// OCTET STRING { OCTET STRING keyId }, both with one-byte lengths for a 20-byte id.
			if (null != ext && HexFormat.of().formatHex(ext, 4, ext.length).equalsIgnoreCase(keyId))
				return Reply.hit("", Map.of("data", Base64.getEncoder().encodeToString(ca.getEncoded())));
		}
		return refuse("Kein CA-Zertifikat mit der Schlüssel-ID " + keyId);
	}

	private static Reply refuse(String message) {
		return new Reply(-99, message);
	}
}
