/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): issuing the
 * users' certificates with the stand-in CA in ACA mode, and recording them as issued.
 */
package standin.cccp;

import com.hp.atrust.constants.ContractAction;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * 94 ISSUE, 95 ISSUE_PKCS10 and 09 CARD_ISSUED.
 * <p>
 * 94 and 95, signed by the RO card, issue for a contract whose action mask allows the pick-up:
 * a signature certificate (type SIG, key usage nonRepudiation) for "PublicKeySig" and an
 * encryption certificate (ENC, without nonRepudiation) for "PublicKeyEnc" (Base64 of the DER
 * SubjectPublicKeyInfo); without either key, the keys of the chip card being activated
 * (ChipActivation); for "Pkcs10" (95) a server certificate with the request's subject. The
 * certificates are valid until "ValidTo" (yyyyMMdd) and are issued by the sub CA of the test PKI
 * (stubs/pki/make-pki.sh, under the stand-ins' state directory); the answer has one hit per
 * certificate (type, data = Base64 DER), then the sub CA and the root as SIG-INTERMEDIATE and
 * SIG-ROOT (ENC-... when no signature certificate was issued).
 * <p>
 * 09 records the certificates reported (CertSerialNumber&lt;i&gt;, ValidFrom&lt;i&gt;,
 * ValidTo&lt;i&gt;, KeyUsage&lt;i&gt;) in the contract, which becomes issued (4); a two-step
 * product without a signature certificate is then in step 1. The answer's one hit names the
 * contract (CIN, CSN; both also decode as Base64, as the ACOS-EPA flow reads every value).
 */
class CertIssuer {

	/**
	 * The stand-ins' state directory: $ASIGNP11_HOME, which crs.sh sets for the card stand-in and
	 * this server alike, else target/standin.
	 */
	static final Path HOME = Path.of(System.getenv().getOrDefault("ASIGNP11_HOME", "target/standin"));

	private static final Path PKI = HOME.resolve("pki");

	private static final SecureRandom RANDOM = new SecureRandom();

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private final RecordStore store;

	CertIssuer(RecordStore store) {
		this.store = store;
	}

	/** 94 and 95. */
	Reply issue(Request r) throws Exception {
		Map<String, String> v = r.values;
		Map<String, String> c = contract(store, v.get("CIN"), v.get("CSN"));
		if (null == c)
			return new Reply(-99, "Kein Vertrag " + v.get("CIN") + "/" + v.get("CSN"));
		if (!r.isSigned())
			return new Reply(-1, "Die Aktion " + r.action() + " muss vom Registrierungsbeamten signiert sein");
		if (0 == (Cms.actions(c) & ContractAction.ISSUE))
			return new Reply(-99, "Der Vertrag " + c.get("CIN") + "/" + c.get("CSN") + " im Status " + c.get("Status")
					+ " ist nicht zur Ausgabe bereit");
		LocalDate validTo;
		try {
			validTo = LocalDate.parse(v.getOrDefault("ValidTo", ""), DateTimeFormatter.BASIC_ISO_DATE);
		} catch (Exception e) {
			return new Reply(-99, "Das Gültigkeitsende (ValidTo) fehlt oder ist ungültig");
		}
		if (!validTo.isAfter(LocalDate.now()))
			return new Reply(-99, "Das Gültigkeitsende " + v.get("ValidTo") + " liegt nicht in der Zukunft");

		Reply ret = Reply.table("", List.of("type", "data"));
		Map<String, String> sig = store.find(RecordStore.SIGNATORY, "CIN", c.get("CIN"));
		if ("95".equals(r.action())) {
			PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(v.getOrDefault("Pkcs10", "")));
			if (!p10.verify())
				return new Reply(-99, "Die Signatur des PKCS#10-Antrags ist ungültig");
			X509Certificate cert = issue(p10.getCertificationRequestInfo().getSubject(), p10.getPublicKey(), validTo,
					new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment), true);
			hit(ret, "ENC", cert);
			chain(ret, "ENC");
			return ret;
		}
		PublicKey sigKey = key(v.get("PublicKeySig")), encKey = key(v.get("PublicKeyEnc"));
		if (null == sigKey && null == encKey && ("6".equals(c.get("ExtCardType")) || "7".equals(c.get("ExtCardType")))) {
			PublicKey[] chip = ChipActivation.keys(c);
			sigKey = chip[0];
			encKey = chip[1];
		}
		if (null == sigKey && null == encKey)
			return new Reply(-99, "Der Antrag enthält keinen öffentlichen Schlüssel");
		if (null != sigKey) {
			// A soft certificate (virtual card) is the holder's only certificate and serves every use.
			boolean vsc = 0 != (Integer.parseInt(product(c).getOrDefault("ProdTypeMask", "0")) & 0x001);
			hit(ret, "SIG", issue(subject(sig, c, "SigUse"), sigKey, validTo, new KeyUsage(vsc ? KeyUsage.nonRepudiation | KeyUsage.digitalSignature
					| KeyUsage.keyEncipherment | KeyUsage.dataEncipherment : KeyUsage.nonRepudiation), false));
		}
		if (null != encKey)
			hit(ret, "ENC", issue(subject(sig, c, "EncUse"), encKey, validTo,
					new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment), false));
		chain(ret, null != sigKey ? "SIG" : "ENC");
		return ret;
	}

	/** 09. */
	Reply issued(Request r) throws IOException {
		Map<String, String> v = r.values;
		Map<String, String> c = contract(store, v.get("CIN"), v.get("CSN"));
		if (null == c)
			return new Reply(-99, "Kein Vertrag " + v.get("CIN") + "/" + v.get("CSN"));
		if (null == v.get("CertSerialNumber0"))
			return new Reply(-99, "Keine Zertifikate gemeldet");
		boolean sig = false;
		for (int i = 0; v.containsKey("CertSerialNumber" + i); i++) {
			String kind = "nonRepudiation".equals(v.get("KeyUsage" + i)) ? "Sig" : "Enc";
			sig |= "Sig".equals(kind);
			c.put(kind + "CertSerialNumber", v.get("CertSerialNumber" + i));
			c.put(kind + "ValidFrom", v.getOrDefault("ValidFrom" + i, ""));
			c.put(kind + "ValidTo", v.getOrDefault("ValidTo" + i, ""));
		}
		c.put("Status", "4");
		if (0 != (Integer.parseInt(product(c).getOrDefault("Flags", "0")) & 0x20000))
			c.put("Step", sig ? "2" : "1");
		store.save();
		Map<String, String> hit = new LinkedHashMap<>();
		hit.put("CIN", c.get("CIN"));
		hit.put("CSN", c.get("CSN"));
		return Reply.hit("Zertifikate als ausgegeben vermerkt", hit);
	}

	/** The contract of a CIN and a CSN as requests send them (CSN of 1 to 4 digits), or null. */
	static Map<String, String> contract(RecordStore store, String cin, String csn) {
		return null == cin || null == csn || !csn.matches("\\d{1,4}") ? null : store.contract(cin, csn);
	}

	private Map<String, String> product(Map<String, String> c) {
		Map<String, String> p = store.find(RecordStore.PRODUCT, "ProdId", c.get("ProdId"));
		return null == p ? Map.of() : p;
	}

	/** The holder's name: the pseudonym, else given name and surname (a company has only the latter). */
	static String holder(Map<String, String> sig, Map<String, String> c) {
		String pseudonym = c.getOrDefault("Pseudonym", "");
		if (!pseudonym.isEmpty())
			return pseudonym;
		return (sig.getOrDefault("GivenName", "") + " " + sig.getOrDefault("SurName", "")).trim();
	}

	/**
	 * The holder's subject with each of the product's fields that the contract has a value for
	 * (cf&lt;FieldNr&gt;) under the attribute that the field's use (SigUse or EncUse) names: a
	 * name such as OU, or OID.&lt;oid&gt;.
	 */
	private X509Name subject(Map<String, String> sig, Map<String, String> c, String use) {
		Vector<DERObjectIdentifier> oids = new Vector<>();
		Vector<String> values = new Vector<>();
		String country = c.getOrDefault("IdCountry", "");
		add(oids, values, X509Name.C, country.isEmpty() ? "AT" : country);
		for (Map<String, String> f : store.list("PRODUCTFIELDS")) {
			String a = f.getOrDefault(use, "");
			if (c.get("ProdId").equals(f.get("ProdId")) && !a.isEmpty())
				add(oids, values, a.startsWith("OID.") ? new DERObjectIdentifier(a.substring(4))
						: (DERObjectIdentifier) X509Name.DefaultLookUp.get(a.toLowerCase()), c.get("cf" + f.get("FieldNr")));
		}
		add(oids, values, X509Name.CN, holder(sig, c));
		if (c.getOrDefault("Pseudonym", "").isEmpty()) {
			add(oids, values, X509Name.SURNAME, sig.get("SurName"));
			add(oids, values, X509Name.GIVENNAME, sig.get("GivenName"));
		}
		add(oids, values, X509Name.SERIALNUMBER, c.get("CIN") + String.format("%04d", Integer.parseInt(c.get("CSN"))));
		add(oids, values, X509Name.EmailAddress, c.get("EmailAddress"));
		return new X509Name(oids, values);
	}

	private static void add(Vector<DERObjectIdentifier> oids, Vector<String> values, DERObjectIdentifier oid, String value) {
		if (null != oid && null != value && !value.isEmpty()) {
			oids.add(oid);
			values.add(value);
		}
	}

	/** A public key from Base64 of its DER SubjectPublicKeyInfo (RSA or EC), or null. */
	static PublicKey key(String b64) throws Exception {
		if (null == b64)
			return null;
		byte[] der = Base64.getMimeDecoder().decode(b64);
		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(der));
		String alg = X9ObjectIdentifiers.id_ecPublicKey.equals(spki.getAlgorithmId().getObjectId()) ? "EC" : "RSA";
		return KeyFactory.getInstance(alg, "BC").generatePublic(new X509EncodedKeySpec(der));
	}

	/** A certificate of the sub CA. */
	static X509Certificate issue(X509Name subject, PublicKey key, LocalDate validTo, KeyUsage usage, boolean server)
			throws Exception {
		X509Certificate ca = cert("sub-ca.crt");
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(new BigInteger(63, RANDOM).add(BigInteger.ONE));
		g.setIssuerDN(ca.getSubjectX500Principal());
		g.setSubjectDN(subject);
		g.setNotBefore(Date.from(LocalDateTime.now().minusMinutes(5).toInstant(ZoneOffset.UTC)));
		g.setNotAfter(Date.from(validTo.atTime(23, 59, 59).toInstant(ZoneOffset.UTC)));
		g.setPublicKey(key);
		g.setSignatureAlgorithm("SHA256WithRSAEncryption");
		g.addExtension(X509Extensions.BasicConstraints, false, new BasicConstraints(false));
		g.addExtension(X509Extensions.KeyUsage, true, usage);
		if (server)
			g.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		g.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(key));
		// The key identifier alone, as the program reads it to find the issuer (Token.checkCertSignature).
		byte[] ski = ((ASN1OctetString) ASN1Object.fromByteArray(ca.getExtensionValue("2.5.29.14"))).getOctets();
		byte[] caKeyId = ((ASN1OctetString) ASN1Object.fromByteArray(ski)).getOctets();
		g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifier(caKeyId));
		return g.generate(caKey(), "BC");
	}

	/** Adds the CA and the root to an ISSUE answer, typed for the given user certificate type. */
	private static void chain(Reply ret, String type) throws Exception {
		hit(ret, type + "-INTERMEDIATE", cert("sub-ca.crt"));
		hit(ret, type + "-ROOT", cert("root-ca.crt"));
	}

	private static void hit(Reply ret, String type, X509Certificate cert) throws Exception {
		Map<String, String> h = new LinkedHashMap<>();
		h.put("type", type);
		h.put("data", Base64.getEncoder().encodeToString(cert.getEncoded()));
		ret.hits.add(h);
	}

	static X509Certificate cert(String file) throws Exception {
		try (InputStream in = Files.newInputStream(PKI.resolve(file))) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/** The sub CA's private key (PKCS#8 PEM as openssl genpkey writes it). */
	private static PrivateKey caKey() throws Exception {
		String pem = Files.readString(PKI.resolve("sub-ca.key")).replaceAll("-----[A-Z ]+-----|\\s", "");
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
	}
}
