/*
 * Stand-in for com.id2tech.security.pkcs7.SignedData of the id2tech security library (not served):
 * a PKCS#7 signedData over a byte array, built with BouncyCastle 1.45 CMS (CMSSignedDataGenerator).
 * Signatures are made through the JCA without naming a provider, so a smart-card key is signed
 * by the ID2 provider's card service and a software key by SunRsaSign/BouncyCastle.
 */
package com.id2tech.security.pkcs7;

import com.id2tech.security.x509.Attribute;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;

/**
 * PKCS#7 signedData of one content, with one or more signers.
 * Signed attributes without a value (ContentTypeAttribute, MessageDigestAttribute) get the
 * content type id-data and the content digest.
 */
public class SignedData {

	private final byte[] content;
	private final boolean detached;
	private final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

	/**
	 * @param content the data to sign
	 * @param detached true to leave the content out of the signedData (the receiver has it)
	 */
	public SignedData(byte[] content, boolean detached) {
		this.content = content;
		this.detached = detached;
	}

	/**
	 * Adds a signer; the signature is made when the message is encoded.
	 * @param key the signer's RSA private key (a card key or a software key)
	 * @param cert the signer's certificate, also put into the signedData
	 * @param signedAttributes authenticated attributes, or null
	 * @param unsignedAttributes unauthenticated attributes, or null
	 * @param digestAlgorithm "SHA-1", "SHA-256", "SHA-384" or "SHA-512"
	 */
	public void addSigner(PrivateKey key, X509Certificate cert, Attribute[] signedAttributes,
			Attribute[] unsignedAttributes, String digestAlgorithm)
			throws GeneralSecurityException, CMSException {
		generator.addSigner(key, cert, digestOid(digestAlgorithm), table(signedAttributes),
				table(unsignedAttributes));
		generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singleton(cert))));
	}

	/** Signs and returns the DER ContentInfo. */
	byte[] encode() throws NoSuchAlgorithmException, CMSException, IOException {
		return generator.generate(new CMSProcessableByteArray(content), !detached, (Provider) null)
				.getContentInfo().getEncoded(ASN1Encodable.DER);
	}

	private static String digestOid(String name) throws NoSuchAlgorithmException {
		switch (name.toUpperCase().replace("-", "")) {
		case "SHA1":
			return CMSSignedDataGenerator.DIGEST_SHA1;
		case "SHA256":
			return CMSSignedDataGenerator.DIGEST_SHA256;
		case "SHA384":
			return CMSSignedDataGenerator.DIGEST_SHA384;
		case "SHA512":
			return CMSSignedDataGenerator.DIGEST_SHA512;
		default:
			throw new NoSuchAlgorithmException("digest " + name);
		}
	}

	/** Attributes with a value go into the table; the generator adds contentType and messageDigest. */
	private static AttributeTable table(Attribute[] attributes) {
		if (null == attributes) {
			return null;
		}
		Hashtable<Object, Object> table = new Hashtable<Object, Object>();
		for (Attribute a : attributes) {
			org.bouncycastle.asn1.cms.Attribute cms = a.toCms();
			if (null != cms) {
				table.put(cms.getAttrType(), cms);
			}
		}
		return new AttributeTable(table);
	}
}
