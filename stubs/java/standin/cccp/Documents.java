/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): the documents
 * it prints from its records (contract, PIN letters) and its archive of scanned images.
 */
package standin.cccp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * 08 GET_DOC: the application form / contract of CIN and CSN (DocType 1, DocFormat pdf) as a PDF
 * made from the record, in "data" (Base64) with "format".
 * <p>
 * 80 GEN_CARD: the PIN letter of an ACOS-EPA card (id_icc, epa_cardnr, epa_blz, ver_app) in "data",
 * Base64 like every value the ACOS-EPA flow reads; pinLetter makes the letters of the chip cards
 * too. A letter shows the transport PIN and the PUK (Puk).
 * <p>
 * 31 ARCHIVE_DOC keeps each image it is sent, beside the earlier ones, in the stand-ins' state
 * directory, cccp-archive/&lt;CIN&gt;_&lt;CSN&gt;_&lt;DocType&gt;_&lt;n&gt;.&lt;format&gt;, n one
 * above the archive's highest, with its PKCS#7 signature beside it (.p7s); a signature must verify
 * over the image with the certificate in it, whose serial must be ROCertSerialNr. The answer names
 * the file without its extension as "ArcID", by which an image sent without its bytes (a locally
 * kept image) is completed later (ArcID, data). The last document of a set (LastDoc not 0) sets the
 * contract's ScanOk: 1, or 0 for placeholders (format "?", no image). 32 GET_IMAGE answers the
 * newest archived image (data, format) of CIN, DocType and, if sent, CSN, or for a registration
 * image without one of that CSN, the CIN's newest.
 */
class Documents {

	static final Path ARCHIVE = CertIssuer.HOME.resolve("cccp-archive");

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	private final RecordStore store;

	Documents(RecordStore store) {
		this.store = store;
	}

	/** 08. */
	Reply contract(Request r) {
		Map<String, String> v = r.values;
		Map<String, String> c = CertIssuer.contract(store, v.get("CIN"), v.get("CSN"));
		if (null == c)
			return new Reply(-99, "Kein Vertrag " + v.get("CIN") + "/" + v.get("CSN"));
		if (!"1".equals(v.get("DocType")) || !"pdf".equalsIgnoreCase(v.getOrDefault("DocFormat", "pdf")))
			return new Reply(-99, "Dokumentart " + v.get("DocType") + " im Format " + v.get("DocFormat") + " gibt es nicht");
		Map<String, String> sig = store.find(RecordStore.SIGNATORY, "CIN", c.get("CIN"));
		Map<String, String> product = store.find(RecordStore.PRODUCT, "ProdId", c.get("ProdId"));
		Pdf pdf = new Pdf().line("Antrag und Vertrag über Signatur- und Zertifizierungsdienste")
				.line("Stand-in Trust, Zertifizierungsdienst (Stand-in der Zertifizierungsstelle)").line("")
				.field("Kundennummer (CIN)", c.get("CIN")).field("Kartenfolgenummer (CSN)", c.get("CSN"))
				.field("Produkt", null == product ? c.get("ProdId") : product.get("Name"))
				.field("Antragsdatum", date(c.get("ApplicationDate"))).line("").line("Antragsteller")
				.field("Titel", sig.get("Title")).field("Vorname", sig.get("GivenName")).field("Nachname", sig.get("SurName"))
				.field("Geburtsdatum", date(sig.get("DateOfBirth"))).field("Geburtsort", sig.get("PlaceOfBirth"))
				.field("Anschrift", address(sig)).field("E-Mail", c.get("EmailAddress")).field("Telefon", sig.get("Phone"))
				.field("Pseudonym", c.get("Pseudonym")).line("").line("Identitätsnachweis")
				.field("Ausweisnummer", c.get("IdNumber")).field("Ausstellende Behörde", c.get("IdAuthority"))
				.field("Ausstellungsdatum", date(c.get("IdIssueDate"))).field("Ausstellungsstaat", c.get("IdCountry"))
				.line("").line("Registrierungsstelle").field("RA-Code", c.get("RACode")).field("Filiale", c.get("RABranch"))
				.field("IBAN", c.get("IBAN")).line("")
				.line("Der Antragsteller bestätigt die Richtigkeit der Angaben und nimmt die Bedingungen des")
				.line("Zertifizierungsdienstes zur Kenntnis.").line("").line("")
				.line("Datum, Unterschrift des Antragstellers          Datum, Unterschrift des Registrierungsbeamten");
		return document(pdf);
	}

	/** 80. */
	Reply epaLetter(Request r) {
		Map<String, String> v = r.values;
		Map<String, String> c = CertIssuer.contract(store, v.get("CIN"), v.get("CSN"));
		if (null == c)
			return new Reply(-99, "Kein Vertrag " + v.get("CIN") + "/" + v.get("CSN"));
		if (!ChipActivation.belongs(c, "2", v.get("id_icc")))
			return ChipActivation.refuseCard(c, v.get("id_icc"));
		byte[] pdf = pinLetter(store, c, v.get("id_icc"), "Kartennummer", v.get("epa_cardnr"), "Bankleitzahl", v.get("epa_blz"),
				"Version", v.get("ver_app"));
		return Reply.hit("", Map.of("data", Base64.getEncoder().encodeToString(pdf)));
	}

	/** The PIN letter of a contract's card with its chip number and further "label", value pairs. */
	static byte[] pinLetter(RecordStore store, Map<String, String> c, String chipNr, String... more) {
		Map<String, String> sig = store.find(RecordStore.SIGNATORY, "CIN", c.get("CIN"));
		Pdf pdf = new Pdf().line("PIN-Brief").line("").line(CertIssuer.holder(sig, c));
		for (String a : new String[] { "MailAddress1", "MailAddress2", "MailAddress3" })
			if (!sig.getOrDefault(a, "").isEmpty() && !sig.get(a).equals(CertIssuer.holder(sig, c)))
				pdf.line(sig.get(a));
		pdf.line((sig.getOrDefault("MailZIP", "") + " " + sig.getOrDefault("MailAddress4", "")).trim()).line("")
				.field("Kundennummer (CIN)", c.get("CIN")).field("Kartenfolgenummer (CSN)", c.get("CSN"))
				.field("Chipnummer", chipNr);
		for (int i = 0; i + 1 < more.length; i += 2)
			pdf.field(more[i], more[i + 1]);
		pdf.line("").field("Transport-PIN", Puk.transportPin(c)).field("PUK", Puk.of(c)).line("")
				.line("Bitte bewahren Sie diesen Brief getrennt von Ihrer Karte auf.");
		return pdf.toBytes();
	}

	/** 31. */
	Reply archive(Request r) throws Exception {
		Map<String, String> v = r.values;
		Files.createDirectories(ARCHIVE);
		if (null != v.get("ArcID")) {
			Path image = image(v.get("ArcID"));
			if (null == image || null == v.get("data"))
				return new Reply(-99, "Kein archiviertes Bild " + v.get("ArcID") + " oder keine Bilddaten");
			byte[] data = Base64.getMimeDecoder().decode(v.get("data"));
			Path p7s = image.resolveSibling(v.get("ArcID") + ".p7s");
			if (Files.exists(p7s) && !signed(data, Files.readAllBytes(p7s), null))
				return new Reply(-99, "Die Signatur von " + v.get("ArcID") + " passt nicht zu den Bilddaten");
			Files.write(image, data);
			return Reply.hit("Bild nachgereicht", Map.of("ArcID", v.get("ArcID")));
		}
		Map<String, String> c = CertIssuer.contract(store, v.get("CIN"), v.get("CSN"));
		if (null == c)
			return new Reply(-99, "Kein Vertrag " + v.get("CIN") + "/" + v.get("CSN"));
		String type = v.getOrDefault("DocType", ""), format = v.getOrDefault("format", "");
		if (!type.matches("[A-Z]{2}[A-Z0-9]{2}") || !format.matches("[A-Za-z0-9]{1,5}|\\?"))
			return new Reply(-99, "Dokumentart " + type + " oder Format " + format + " ist ungültig");
		long n = 0;
		try (Stream<Path> s = Files.list(ARCHIVE)) {
			n = s.mapToLong(Documents::sequence).max().orElse(0);
		}
		String arcId = c.get("CIN") + "_" + c.get("CSN") + "_" + type + "_" + (n + 1);
		byte[] data = null == v.get("data") ? new byte[0] : Base64.getMimeDecoder().decode(v.get("data"));
		if (null != v.get("pkcs7")) {
			byte[] p7 = Base64.getMimeDecoder().decode(v.get("pkcs7"));
			if (0 < data.length && !signed(data, p7, v.get("ROCertSerialNr")))
				return new Reply(-99, "Die Signatur des Bildes " + type + " ist ungültig");
			Files.write(ARCHIVE.resolve(arcId + ".p7s"), p7);
		}
		if (!"?".equals(format))
			Files.write(ARCHIVE.resolve(arcId + "." + format), data);
		if (!"0".equals(v.getOrDefault("LastDoc", "0"))) {
			c.put("ScanOk", "?".equals(format) ? "0" : "1");
			store.save();
		}
		return Reply.hit("Bild archiviert", Map.of("ArcID", arcId));
	}

	/** 32. */
	Reply image(Request r) throws IOException {
		Map<String, String> v = r.values;
		String cin = v.getOrDefault("CIN", ""), type = v.getOrDefault("DocType", "");
		String csn = v.get("CSN");
		String prefix = cin + "_" + (null == csn ? "" : String.format("%04d", Integer.parseInt(csn)) + "_" + type);
		// Registration images (IMnn) are the signatory's: a card without its own (they were
		// fetched for it) is answered the latest of its CIN.
		boolean reg = type.matches("IM\\d\\d");
		Path found = null;
		if (Files.isDirectory(ARCHIVE))
			try (Stream<Path> s = Files.list(ARCHIVE)) {
				found = s.filter(p -> {
					String n = p.getFileName().toString();
					return n.startsWith(reg ? cin + "_" : prefix) && n.matches(".*_" + type + "(_\\d+)?\\.\\w+")
							&& !n.endsWith(".p7s") && 0 < p.toFile().length();
				}).max(Comparator.comparing((Path p) -> p.getFileName().toString().startsWith(prefix))
						.thenComparing(Documents::sequence)).orElse(null);
			}
		if (null == found)
			return new Reply(-99, "Kein Bild " + type + " für " + cin + (null == csn ? "" : "/" + csn));
		String n = found.getFileName().toString();
		Map<String, String> hit = new LinkedHashMap<>();
		hit.put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(found)));
		hit.put("format", n.substring(n.lastIndexOf('.') + 1));
		return Reply.hit("", hit);
	}

	/** The n of an archived file's name &lt;CIN&gt;_&lt;CSN&gt;_&lt;DocType&gt;_&lt;n&gt;.&lt;ext&gt;, or 0. */
	private static long sequence(Path p) {
		String n = p.getFileName().toString().replaceFirst("\\..*", "");
		return n.matches(".*_[A-Z0-9]{4}_\\d+") ? Long.parseLong(n.substring(n.lastIndexOf('_') + 1)) : 0;
	}

	/** The archived image of an ArcID (any format), or null. */
	private static Path image(String arcId) throws IOException {
		if (!arcId.matches("\\d{12}_\\d{4}_[A-Z0-9]{4}_\\d+") || !Files.isDirectory(ARCHIVE))
			return null;
		try (Stream<Path> s = Files.list(ARCHIVE)) {
			List<Path> l = s.filter(p -> p.getFileName().toString().startsWith(arcId + ".")
					&& !p.getFileName().toString().endsWith(".p7s")).collect(Collectors.toList());
			return l.isEmpty() ? null : l.get(0);
		}
	}

	/**
	 * Whether the detached PKCS#7 signature verifies over data with the certificate it carries,
	 * whose serial must be certSerial when that is given.
	 */
	private static boolean signed(byte[] data, byte[] pkcs7, String certSerial) {
		try {
			CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(data), pkcs7);
			CertStore certs = sd.getCertificatesAndCRLs("Collection", "BC");
			Collection<?> signers = sd.getSignerInfos().getSigners();
			for (Object o : signers) {
				SignerInformation si = (SignerInformation) o;
				Collection<?> match = certs.getCertificates(si.getSID());
				X509Certificate cert = match.isEmpty() ? null : (X509Certificate) match.iterator().next();
				if (null == cert || (null != certSerial && !cert.getSerialNumber().toString().equals(certSerial))
						|| !si.verify(cert, "BC"))
					return false;
			}
			return !signers.isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	private static Reply document(Pdf pdf) {
		Map<String, String> hit = new LinkedHashMap<>();
		hit.put("data", Base64.getEncoder().encodeToString(pdf.toBytes()));
		hit.put("format", "pdf");
		return Reply.hit("", hit);
	}

	/** The home address, or the mail address where the home address is empty. */
	private static String address(Map<String, String> sig) {
		String home = address(sig, "Home");
		return home.isEmpty() ? address(sig, "Mail") : home;
	}

	/** Street lines, then postcode and town (kind "Home" or "Mail": HomeAddress1..4, HomeZIP). */
	private static String address(Map<String, String> sig, String kind) {
		StringBuilder b = new StringBuilder();
		for (String a : new String[] { kind + "Address1", kind + "Address2", kind + "Address3" })
			if (!sig.getOrDefault(a, "").isEmpty())
				b.append(b.length() > 0 ? ", " : "").append(sig.get(a));
		String town = (sig.getOrDefault(kind + "ZIP", "") + " " + sig.getOrDefault(kind + "Address4", "")).trim();
		return town.isEmpty() ? b.toString() : b.length() > 0 ? b + ", " + town : town;
	}

	private static String date(String yyyyMMdd) {
		try {
			return LocalDate.parse(yyyyMMdd, DateTimeFormatter.BASIC_ISO_DATE).format(DATE);
		} catch (Exception e) {
			return yyyyMMdd;
		}
	}
}
