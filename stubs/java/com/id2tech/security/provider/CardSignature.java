/*
 * Stand-in for the signature engine of the id2tech ID2 provider (not served): RSA PKCS#1 v1.5
 * signatures made on the smart card through com.hp.pkcs11.Session.signInit/sign with mechanism
 * CKM_RSA_PKCS, so Session.getLastSignStatus() reports the card's answer as the program expects.
 */
package com.id2tech.security.provider;

import com.hp.pkcs11.Key;
import com.hp.pkcs11.Mechanism;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Signs with a card-resident RSA key. The digest is computed here; the card pads and
 * exponentiates the DigestInfo (CKM_RSA_PKCS). With no digest (NONEwithRSA) the data is signed
 * as given, as TLS 1.0/1.1 needs. Verification is left to the other providers.
 */
final class CardSignature extends SignatureSpi {

	/** The only key class accepted. */
	static final Class<Key> KEY_CLASS = Key.class;

	/** PKCS#11 CKM_RSA_PKCS: PKCS#1 v1.5 block type 1 padding done by the token. */
	private static final int CKM_RSA_PKCS = Mechanism.CKM_RSA_PKCS;

	private final MessageDigest digest;
	private final AlgorithmIdentifier digestAlgorithm;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private Key key;

	/**
	 * @param digestName JCA name of the digest, or null to sign the data as given
	 * @param digestOid its OID for the DigestInfo
	 */
	CardSignature(String digestName, DERObjectIdentifier digestOid) throws NoSuchAlgorithmException {
		digest = null == digestName ? null : MessageDigest.getInstance(digestName);
		digestAlgorithm = null == digestOid ? null : new AlgorithmIdentifier(digestOid, DERNull.INSTANCE);
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (!(privateKey instanceof Key) || Key.CKK_RSA != ((Key) privateKey).getType()) {
			throw new InvalidKeyException("ID2 signs only with RSA keys on the card, not with "
					+ (null == privateKey ? null : privateKey.getClass().getName()));
		}
		key = (Key) privateKey;
		reset();
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		throw new InvalidKeyException("ID2 does not verify signatures");
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		engineUpdate(new byte[] { b }, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		if (null == key) {
			throw new SignatureException("not initialized for signing");
		}
		if (null != digest) {
			digest.update(b, off, len);
		} else {
			data.write(b, off, len);
		}
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		if (null == key) {
			throw new SignatureException("not initialized for signing");
		}
		byte[] tbs = null != digest ? new DigestInfo(digestAlgorithm, digest.digest()).getDEREncoded()
				: data.toByteArray();
		reset();
		try {
			Session session = key.getSession();
			session.signInit(new Mechanism(CKM_RSA_PKCS), key);
			return session.sign(tbs, 0, tbs.length);
		} catch (Pkcs11Exception e) {
			throw new SignatureException("card signature failed: " + e.getMessage(), e);
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		throw new SignatureException("ID2 does not verify signatures");
	}

	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value) {
		throw new InvalidParameterException("no parameters");
	}

	@Override
	@Deprecated
	protected Object engineGetParameter(String param) {
		throw new InvalidParameterException("no parameters");
	}

	private void reset() {
		if (null != digest) {
			digest.reset();
		}
		data.reset();
	}
}
