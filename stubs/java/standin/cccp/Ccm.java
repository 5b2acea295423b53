/*
 * Stand-in for the certificate manager ("CCM") that the program reaches through the SmartTrust SDK
 * (com.smarttrust.cm.sdk) when ACA mode is off: served at /ccm by the stand-in server, it issues
 * certificates with the stand-in CA (BouncyCastle) and revokes, suspends and reinstates the
 * certificates of the contracts in the server's record store.
 *
 * Wire format between the SDK stand-in (com.smarttrust.cm.sdk.Connector) and this class; the
 * same text is at the top of Connector:
 * - Every request is an HTTPS POST to https://<CCM host>:<cm.server.port>/ccm over TLS 1.2, with
 *   the officer's card certificate as TLS client certificate. Request and answer bodies are
 *   application/x-www-form-urlencoded (UTF-8), the fields in the order listed here.
 * - "request=logon" opens a CCM session for the TLS client: answer "result=0&session=<id>".
 * - "request=issue|revoke|reinstate&session=<id>&<fields>&signer=<cert>&signature=<sig>":
 *   signer is the officer's signing certificate (Base64 DER; it must come from the CA and have
 *   the subject of the TLS client certificate), signature the Base64 SHA256withRSA signature
 *   over the UTF-8 bytes of the body before "&signature=". The fields:
 *   issue: procedure, cardSerialNumber (if set), count=N, then for each i in 0..N-1:
 *     i.publicKey (Base64 DER SubjectPublicKeyInfo), i.keyUsage (names, comma-separated, of
 *     digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment; empty: the procedure
 *     decides), and i.<key>=<value> for each subject attribute ("CommonName.Value", ...) and
 *     each data key of the TokenRequestData ("AtRelativeValidity.addDays", ...), empty values left out;
 *   revoke: count=N, then i.serial (decimal) and i.reason (CRL reason: 1, 4, 5 revoke; 6 suspend);
 *   reinstate: count=N, then i.serial.
 * - Every answer has result: 0 done; 1 no such session (log on again); 2 refused; with 1 and 2
 *   a message=<text>. After result=0:
 *   issue: count=N, i.certificate (Base64 DER) in request order, chain=M, chain.j (Base64 DER,
 *     the issuing CA first, then up to the root);
 *   revoke, reinstate: count=K, then for each certificate left unchanged i.serial, i.code (901
 *     its state does not allow it, 902 the officer may not, 900 another reason) and i.message.
 */
package standin.cccp;

import com.hp.atrust.constants.ContractAction;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * The CCM endpoint. Certificates are issued by the last CA of the server setting pki.cacerts,
 * whose key lies beside its certificate (NAME.key for NAME.crt, PKCS#8 PEM, as
 * stubs/pki/make-pki.sh makes them); the answer's chain is that CA and the others of pki.cacerts.
 * <p>
 * Issuing: one certificate per entry, with the subject attributes, key usage (none asked:
 * digitalSignature and keyEncipherment), e-mail addresses (subjectAltName) and date of birth
 * (subjectDirectoryAttributes) asked, valid from now to local midnight AtRelativeValidity.addDays
 * days from today (365 when not asked).
 * <p>
 * Revoking, suspending and reinstating change the status of the contract whose
 * SigCertSerialNumber or EncCertSerialNumber is the serial, as the CCCP side does for ACA mode:
 * only where the contract's action mask allows it (else 901), and only for an officer with
 * revocation rights, ROType 2 or 4 of the CMS record (else 902). Revoking (reasons 1, 4, 5) makes
 * the contract revoked (9), or cancelled and revoked (7) if it was cancelled; suspending (6)
 * makes it suspended (8); reinstating makes it issued (4).
 */
class Ccm implements HttpHandler {

	static final String PATH = "/ccm";

	/** The subject attributes, by the name of their data key "&lt;name&gt;.Value". */
	private static final Map<String, DERObjectIdentifier> SUBJECT = Map.ofEntries(
			Map.entry("CountryName", X509Name.C), Map.entry("SurName", X509Name.SURNAME),
			Map.entry("GivenName", X509Name.GIVENNAME), Map.entry("Title", X509Name.T),
			Map.entry("CommonName", X509Name.CN), Map.entry("Initials", X509Name.INITIALS),
			Map.entry("DMDName", X509Name.DMD_NAME), Map.entry("StateOrProvinceName", X509Name.ST),
			Map.entry("LocalityName", X509Name.L), Map.entry("StreetAddress", X509Name.STREET),
			Map.entry("OrganisationName", X509Name.O), Map.entry("OrganisationalUnit", X509Name.OU),
			Map.entry("TelephoneNumber", X509Name.TELEPHONE_NUMBER), Map.entry("EmailAddress", X509Name.E),
			Map.entry("Name", X509Name.NAME), Map.entry("SerialNumber", X509Name.SERIALNUMBER),
			Map.entry("UniqueIdentifier", X509Name.UNIQUE_IDENTIFIER), Map.entry("PostalAddress", X509Name.POSTAL_ADDRESS),
			Map.entry("PostalCode", X509Name.POSTAL_CODE), Map.entry("PostOfficeBox", new DERObjectIdentifier("2.5.4.18")),
			Map.entry("DnQualifier", X509Name.DN_QUALIFIER));

	private static final Map<String, Integer> USAGE = Map.of("digitalSignature", KeyUsage.digitalSignature,
			"nonRepudiation", KeyUsage.nonRepudiation, "keyEncipherment", KeyUsage.keyEncipherment,
			"dataEncipherment", KeyUsage.dataEncipherment);

	private static final String MAIL = "extension\\.subjectaltname\\.attributes\\.\\d+\\.rfc822name\\.value";

	private static final String DOB = "extension.subjectdirectoryattributes.attributes.0.date.";

	private final RecordStore store;

	private final PrivateKey caKey;

	/** The issuing CA first, then the other CAs. */
	private final List<X509Certificate> chain = new ArrayList<>();

	/** The TLS client certificate of each session. */
	private final Map<String, X509Certificate> sessions = new HashMap<>();

	private final SecureRandom random = new SecureRandom();

	Ccm(RecordStore store, Properties p) throws Exception {
		this.store = store;
		if (null == Security.getProvider("BC"))
			Security.addProvider(new BouncyCastleProvider());
		String[] files = p.getProperty("pki.cacerts").split("\\s*,\\s*");
		for (int i = files.length - 1; i >= 0; i--)
			try (InputStream in = Files.newInputStream(Path.of(files[i]))) {
				chain.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
			}
		String pem = Files.readString(Path.of(files[files.length - 1].replaceFirst("\\.crt$", ".key")));
		caKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
				Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
	}

	public void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> f = parse(body);
		Map<String, String> answer;
		try {
			answer = answer(f, body, (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0]);
		} catch (Exception e) {
			answer = refuse("Fehler im Stand-in-CCM: " + e);
		}
		System.out.println("CCM " + f.get("request") + ": " + answer.get("result") + " "
				+ answer.getOrDefault("message", answer.getOrDefault("count", "")));
		StringBuilder b = new StringBuilder();
		answer.forEach((k, v) -> b.append(0 == b.length() ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8))
				.append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
		byte[] out = b.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Map<String, String> answer(Map<String, String> f, String body, X509Certificate client) throws Exception {
		if ("logon".equals(f.get("request"))) {
			String id = new BigInteger(64, random).toString(16);
			sessions.put(id, client);
			Map<String, String> ret = done();
			ret.put("session", id);
			return ret;
		}
		if (!client.equals(sessions.get(f.get("session")))) {
			Map<String, String> ret = new LinkedHashMap<>();
			ret.put("result", "1");
			ret.put("message", "Keine Sitzung " + f.get("session") + " des Registrierungsbeamten am CCM");
			return ret;
		}
		String wrong = checkSignature(f, body, client);
		if (null != wrong)
			return refuse(wrong);
		switch (f.get("request")) {
		case "issue":
			return issue(f);
		case "revoke":
		case "reinstate":
			return change(f, "reinstate".equals(f.get("request")));
		default:
			return refuse("Unbekannte Anfrage " + f.get("request"));
		}
	}

	/** @return why the request's signature is not the logged-on officer's, or null if it is */
	private String checkSignature(Map<String, String> f, String body, X509Certificate client) throws Exception {
		int at = body.lastIndexOf("&signature=");
		if (at < 0 || null == f.get("signer"))
			return "Die Anfrage ist nicht signiert";
		X509Certificate signer = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(f.get("signer"))));
		if (!signer.getSubjectX500Principal().equals(client.getSubjectX500Principal()))
			return "Die Anfrage ist nicht vom angemeldeten Registrierungsbeamten signiert";
		try {
			signer.verify(chain.get(0).getPublicKey());
			signer.checkValidity();
		} catch (GeneralSecurityException e) {
			return "Das Signaturzertifikat ist nicht von der CA oder nicht gültig: " + e.getMessage();
		}
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(signer.getPublicKey());
		s.update(body.substring(0, at).getBytes(StandardCharsets.UTF_8));
		return s.verify(Base64.getDecoder().decode(f.get("signature"))) ? null : "Die Signatur der Anfrage ist ungültig";
	}

	private Map<String, String> issue(Map<String, String> f) throws Exception {
		if (f.getOrDefault("procedure", "").isEmpty())
			return refuse("Die Prozedur fehlt");
		int n = Integer.parseInt(f.get("count"));
		Map<String, String> ret = done();
		ret.put("count", String.valueOf(n));
		StringBuilder serials = new StringBuilder();
		for (int i = 0; i < n; i++) {
			Map<String, String> entry = new LinkedHashMap<>();
			String prefix = i + ".";
			f.forEach((k, v) -> {
				if (k.startsWith(prefix))
					entry.put(k.substring(prefix.length()), v);
			});
			if (entry.getOrDefault("publicKey", "").isEmpty())
				return refuse("Der Antrag " + i + " enthält keinen öffentlichen Schlüssel");
			int days = Integer.parseInt(entry.getOrDefault("AtRelativeValidity.addDays", "365"));
			if (days <= 0)
				return refuse("Das Ende der Gültigkeit liegt nicht nach dem heutigen Tag (" + days + " Tage)");
			X509Certificate c = certificate(entry, days);
			ret.put(prefix + "certificate", Base64.getEncoder().encodeToString(c.getEncoded()));
			serials.append(' ').append(c.getSerialNumber());
		}
		ret.put("chain", String.valueOf(chain.size()));
		for (int i = 0; i < chain.size(); i++)
			ret.put("chain." + i, Base64.getEncoder().encodeToString(chain.get(i).getEncoded()));
		System.out.println("CCM issue " + f.get("procedure") + " " + f.getOrDefault("cardSerialNumber", "") + ":" + serials);
		return ret;
	}

	private X509Certificate certificate(Map<String, String> entry, int days) throws Exception {
		byte[] spki = Base64.getDecoder().decode(entry.get("publicKey"));
		boolean ec = X9ObjectIdentifiers.id_ecPublicKey.equals(
				SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(spki)).getAlgorithmId().getObjectId());
		PublicKey key = KeyFactory.getInstance(ec ? "EC" : "RSA", "BC").generatePublic(new X509EncodedKeySpec(spki));
		Vector<DERObjectIdentifier> oids = new Vector<>();
		Vector<String> values = new Vector<>();
		ASN1EncodableVector mails = new ASN1EncodableVector();
		entry.forEach((k, v) -> {
			if (k.endsWith(".Value") && SUBJECT.containsKey(k.substring(0, k.length() - 6))) {
				oids.add(SUBJECT.get(k.substring(0, k.length() - 6)));
				values.add(v);
			} else if (k.matches(MAIL)) {
				mails.add(new GeneralName(GeneralName.rfc822Name, v));
			}
		});
		int usage = 0;
		for (String u : entry.getOrDefault("keyUsage", "").split(","))
			usage |= u.isEmpty() ? 0 : USAGE.get(u);

		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		// Serials fit an int, as the program's revocation panel reads them.
		g.setSerialNumber(BigInteger.valueOf(1 + random.nextInt(Integer.MAX_VALUE)));
		g.setIssuerDN(chain.get(0).getSubjectX500Principal());
		g.setSubjectDN(new X509Name(oids, values));
		g.setNotBefore(new Date());
		g.setNotAfter(Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant()));
		g.setPublicKey(key);
		g.setSignatureAlgorithm("SHA256WithRSAEncryption");
		g.addExtension(X509Extensions.KeyUsage, true,
				new KeyUsage(0 != usage ? usage : KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		g.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(key));
		g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(chain.get(0)));
		if (mails.size() > 0)
			g.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new DERSequence(mails)));
		if (!entry.getOrDefault(DOB + "value", "").isEmpty()) {
			Vector<Attribute> dob = new Vector<>();
			dob.add(new Attribute(new DERObjectIdentifier(entry.get(DOB + "oid")),
					new DERSet(new DERGeneralizedTime(entry.get(DOB + "value") + "120000Z"))));
			g.addExtension(X509Extensions.SubjectDirectoryAttributes, false, new SubjectDirectoryAttributes(dob));
		}
		return g.generate(caKey, "BC");
	}

	/** Revokes or suspends (reinstate false) or reinstates the certificates of the request. */
	private Map<String, String> change(Map<String, String> f, boolean reinstate) throws IOException {
		boolean mayRevoke = 0 != (Integer.parseInt(store.list("CMS").get(0).getOrDefault("ROType", "0")) & 6);
		// The status of each contract before this request, which decides for all its certificates.
		Map<Map<String, String>, String> before = new IdentityHashMap<>();
		List<String[]> errors = new ArrayList<>();
		int n = Integer.parseInt(f.get("count"));
		for (int i = 0; i < n; i++) {
			String serial = f.get(i + ".serial");
			String reason = reinstate ? "" : f.get(i + ".reason");
			Map<String, String> c = contract(serial);
			if (null == c) {
				errors.add(new String[] { serial, "900", "Kein Vertrag mit dem Zertifikat " + serial });
				continue;
			}
			if (!mayRevoke) {
				errors.add(new String[] { serial, "902", "Der Registrierungsbeamte darf Zertifikate nicht widerrufen, sperren oder entsperren" });
				continue;
			}
			String status = before.computeIfAbsent(c, k -> k.get("Status"));
			int need = reinstate ? ContractAction.REINSTATE : "6".equals(reason) ? ContractAction.SUSPEND : ContractAction.REVOKE;
			if (!reinstate && !reason.matches("[1456]")) {
				errors.add(new String[] { serial, "900", "Der Widerrufsgrund " + reason + " wird nicht unterstützt" });
			} else if (0 == (Cms.actions(Map.of("Status", status)) & need)) {
				errors.add(new String[] { serial, "901", "Der Vertrag " + c.get("CIN") + "/" + c.get("CSN") + " ist im Status " + status });
			} else if (ContractAction.REVOKE == need) {
				c.put("Status", "6".equals(status) ? "7" : "9");
				c.put("RevocationDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
			} else {
				c.put("Status", reinstate ? "4" : "8");
			}
		}
		store.save();
		Map<String, String> ret = done();
		ret.put("count", String.valueOf(errors.size()));
		for (int i = 0; i < errors.size(); i++) {
			ret.put(i + ".serial", errors.get(i)[0]);
			ret.put(i + ".code", errors.get(i)[1]);
			ret.put(i + ".message", errors.get(i)[2]);
		}
		return ret;
	}

	/** The contract with the given certificate serial number (decimal), or null. */
	private Map<String, String> contract(String serial) {
		for (Map<String, String> c : store.list(RecordStore.CONTRACT))
			if (serial.equals(c.get("SigCertSerialNumber")) || serial.equals(c.get("EncCertSerialNumber")))
				return c;
		return null;
	}

	private static Map<String, String> done() {
		Map<String, String> ret = new LinkedHashMap<>();
		ret.put("result", "0");
		return ret;
	}

	private static Map<String, String> refuse(String message) {
		Map<String, String> ret = new LinkedHashMap<>();
		ret.put("result", "2");
		ret.put("message", message);
		return ret;
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> ret = new LinkedHashMap<>();
		for (String f : form.split("&")) {
			int eq = f.indexOf('=');
			if (eq > 0)
				ret.put(URLDecoder.decode(f.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(f.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return ret;
	}
}
