/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): the identity
 * link ("Personenbindung") from the register of residents, which stubs/server/zmr-register.txt
 * stands in for.
 */
package standin.cccp;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * 61 ACTION_ZMR_GET: finds the signatory of CIN in the register by given name, family name and
 * date of birth (and by place of birth when "format" is "PlaceOfBirth:&lt;value&gt;") and answers
 * the identity link of that person with the keys sent (SigModulus/SigExponent, or the EC point's
 * X/Y with format "ECC", and EncModulus/EncExponent, Base64 of the numbers' two's complement bytes)
 * in "data", Base64 of the layout the program shows (CertificatePanel.printZMR)
 * <pre>
 * SEQUENCE { INTEGER 1, UTF8String issuer, UTF8String link id, UTF8String issue instant,
 *            [0] SEQUENCE { UTF8String RegisterNumber, UTF8String GivenName, UTF8String FamilyName,
 *                           UTF8String DateOfBirth (yyyy-MM-dd) },
 *            SEQUENCE OF OCTET STRING key hashes }
 * </pre>
 * where a key's hash is SHA-256 over the bytes of its modulus (X) followed by those of its exponent
 * (Y), plus the person's register fields. Nobody found: -1071513240, several: -1071513239.
 */
class IdentityLink {

	static final int NO_MATCH = -1071513240, NOT_UNIQUE = -1071513239;

	private static final Path REGISTER = Path.of("stubs/server/zmr-register.txt");

	private static final String[] FIELDS = { "RegisterNumber", "GivenName", "FamilyName", "Sex", "DateOfBirth",
			"PlaceOfBirth", "StreetName", "BuildingNumber", "Unit", "PostalCode", "Municipality" };

	private final RecordStore store;

	IdentityLink(RecordStore store) {
		this.store = store;
	}

	Reply handle(Request r) throws Exception {
		Map<String, String> v = r.values;
		Map<String, String> c = CertIssuer.contract(store, v.get("CIN"), v.get("CSN"));
		if (null == c)
			return new Reply(-99, "Kein Vertrag " + v.get("CIN") + "/" + v.get("CSN"));
		String format = v.getOrDefault("format", "");
		String place = format.startsWith("PlaceOfBirth:") ? format.substring("PlaceOfBirth:".length()) : null;
		List<byte[]> keys = new ArrayList<>();
		for (String k : new String[] { "Sig", "Enc" }) {
			if (null == v.get(k + "Modulus") || null == v.get(k + "Exponent"))
				return new Reply(-99, "Der öffentliche Schlüssel " + k + " fehlt");
			keys.add(hash(Base64.getMimeDecoder().decode(v.get(k + "Modulus")), Base64.getMimeDecoder().decode(v.get(k + "Exponent"))));
		}
		List<Map<String, String>> found = find(store.find(RecordStore.SIGNATORY, "CIN", c.get("CIN")), place);
		if (found.isEmpty())
			return new Reply(NO_MATCH, "Die Person ist im Melderegister nicht zu finden");
		if (found.size() > 1)
			return new Reply(NOT_UNIQUE, "Die Person ist im Melderegister nicht eindeutig");
		Map<String, String> hit = new LinkedHashMap<>(found.get(0));
		hit.put("data", Base64.getEncoder().encodeToString(encode(found.get(0), keys)));
		return Reply.hit("", hit);
	}

	/** The register entries of a signatory, with the given place of birth unless that is null. */
	static List<Map<String, String>> find(Map<String, String> sig, String placeOfBirth) throws IOException {
		List<Map<String, String>> ret = new ArrayList<>();
		for (String line : Files.readAllLines(REGISTER, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split(";", -1);
			Map<String, String> p = new LinkedHashMap<>();
			for (int i = 0; i < FIELDS.length; i++)
				p.put(FIELDS[i], i < f.length ? f[i].trim() : "");
			if (p.get("GivenName").equalsIgnoreCase(sig.getOrDefault("GivenName", ""))
					&& p.get("FamilyName").equalsIgnoreCase(sig.getOrDefault("SurName", ""))
					&& p.get("DateOfBirth").equals(sig.getOrDefault("DateOfBirth", ""))
					&& (null == placeOfBirth || p.get("PlaceOfBirth").equalsIgnoreCase(placeOfBirth)))
				ret.add(p);
		}
		return ret;
	}

	/** The identity link of a register entry, binding the keys whose hashes are given. */
	static byte[] encode(Map<String, String> person, List<byte[]> keyHashes) throws IOException {
		ASN1EncodableVector hashes = new ASN1EncodableVector();
		for (byte[] h : keyHashes)
			hashes.add(new DEROctetString(h));
		ASN1EncodableVector p = new ASN1EncodableVector();
		p.add(new DERUTF8String(person.get("RegisterNumber")));
		p.add(new DERUTF8String(person.get("GivenName")));
		p.add(new DERUTF8String(person.get("FamilyName")));
		String dob = person.get("DateOfBirth");
		p.add(new DERUTF8String(dob.length() == 8 ? dob.substring(0, 4) + "-" + dob.substring(4, 6) + "-" + dob.substring(6) : dob));
		String now = LocalDateTime.now().withNano(0).toString();
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(1));
		v.add(new DERUTF8String("Stand-in Melderegister"));
		v.add(new DERUTF8String("IdentityLink-" + person.get("RegisterNumber") + "-" + now.replaceAll("\\D", "")));
		v.add(new DERUTF8String(now));
		v.add(new DERTaggedObject(true, 0, new DERSequence(p)));
		v.add(new DERSequence(hashes));
		return new DERSequence(v).getEncoded();
	}

	/** The hash of a public key as the identity link binds it. */
	static byte[] hash(PublicKey key) throws Exception {
		if (key instanceof RSAPublicKey)
			return hash(((RSAPublicKey) key).getModulus().toByteArray(), ((RSAPublicKey) key).getPublicExponent().toByteArray());
		ECPublicKey ec = (ECPublicKey) key;
		return hash(ec.getW().getAffineX().toByteArray(), ec.getW().getAffineY().toByteArray());
	}

	private static byte[] hash(byte[] modulus, byte[] exponent) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(new BigInteger(modulus).toByteArray());
		return md.digest(new BigInteger(exponent).toByteArray());
	}
}
