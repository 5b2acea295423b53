/*
 * Stand-in for com.id2tech.security.x509.X509CertificateImpl of the id2tech security library (not
 * served): an X.509 certificate parsed from DER or PEM (Base64) bytes. The work is handed on to
 * BouncyCastle's X509CertificateObject; EC keys come back as id2tech EccPublicKey objects.
 */
package com.id2tech.security.x509;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * An X.509 certificate read from its encoding. equals and hashCode are those of
 * java.security.cert.Certificate (over the encoding), so an object of this class and the JDK's
 * certificate with the same encoding find each other in hash tables.
 */
public class X509CertificateImpl extends X509Certificate {

	private static final long serialVersionUID = 1L;

	private static final String PEM_BEGIN = "-----BEGIN";

	private final X509Certificate cert;

	/**
	 * Parses a certificate.
	 * @param encoded DER bytes, or PEM text (with or without the BEGIN/END lines)
	 * @throws CertificateException if the bytes hold no certificate
	 */
	public X509CertificateImpl(byte[] encoded) throws CertificateException {
		try {
			cert = new X509CertificateObject(X509CertificateStructure.getInstance(
					ASN1Object.fromByteArray(der(encoded))));
		} catch (CertificateException e) {
			throw e;
		} catch (Exception e) {
			throw new CertificateParsingException("not an X.509 certificate: " + e, e);
		}
	}

	/** Returns the DER bytes: as given, or decoded from PEM/Base64 text. */
	private static byte[] der(byte[] in) {
		if (in.length > 0 && 0x30 == in[0]) {
			return in;
		}
		String text = new String(in, StandardCharsets.US_ASCII);
		int begin = text.indexOf(PEM_BEGIN);
		if (begin >= 0) {
			int start = text.indexOf('\n', begin);
			int end = text.indexOf("-----END", start);
			text = text.substring(start + 1, end);
		}
		return Base64.getMimeDecoder().decode(text.trim());
	}

	/** Returns the extensions this library evaluates. */
	public X509ExtensionImpl getExtensions() {
		return new X509ExtensionImpl(this);
	}

	/** EC keys are returned as {@link com.id2tech.security.interfaces.EccPublicKey}. */
	@Override
	public PublicKey getPublicKey() {
		PublicKey key = cert.getPublicKey();
		if (key instanceof ECPublicKey) {
			return new EccPublicKeyImpl((ECPublicKey) key);
		}
		return key;
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	@Override
	public int getVersion() {
		return cert.getVersion();
	}

	@Override
	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	@Override
	public Principal getIssuerDN() {
		return cert.getIssuerDN();
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return cert.getIssuerX500Principal();
	}

	@Override
	public Principal getSubjectDN() {
		return cert.getSubjectDN();
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return cert.getSubjectX500Principal();
	}

	@Override
	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		return cert.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	@Override
	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		return cert.getExtendedKeyUsage();
	}

	@Override
	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(unwrap(key));
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException,
			NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(unwrap(key), sigProvider);
	}

	/** Gives the verifier the BouncyCastle key inside an id2tech EC key. */
	private static PublicKey unwrap(PublicKey key) {
		return key instanceof EccPublicKeyImpl ? ((EccPublicKeyImpl) key).unwrap() : key;
	}

	@Override
	public String toString() {
		return cert.toString();
	}
}
