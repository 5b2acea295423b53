/*
 * Stand-in for com.id2tech.security.x509.X509ExtensionImpl of the id2tech security library (not
 * served): the extensions of an X509CertificateImpl. Only the authority key identifier is read,
 * with BouncyCastle's ASN.1 classes.
 */
package com.id2tech.security.x509;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.util.encoders.Hex;

/** The extensions of one certificate. */
public class X509ExtensionImpl {

	private final X509Certificate cert;

	X509ExtensionImpl(X509Certificate cert) {
		this.cert = cert;
	}

	/**
	 * Returns the key identifier of the authority key identifier extension (2.5.29.35).
	 * @return the identifier, or null if the extension or its keyIdentifier is missing
	 * @throws IOException if the extension is not well formed
	 */
	public KeyIdentifier getAuthorityKeyIdentifier() throws IOException {
		byte[] ext = cert.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
		if (null == ext) {
			return null;
		}
		byte[] value = ((ASN1OctetString) ASN1Object.fromByteArray(ext)).getOctets();
		byte[] id = AuthorityKeyIdentifier.getInstance(ASN1Object.fromByteArray(value)).getKeyIdentifier();
		return null == id ? null : new KeyIdentifier(id);
	}

	/** A key identifier; {@link #toString()} gives "KeyIdentifier=#" and the bytes in upper-case hex. */
	public static final class KeyIdentifier {

		private final byte[] id;

		KeyIdentifier(byte[] id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return "KeyIdentifier=#" + new String(Hex.encode(id)).toUpperCase();
		}
	}
}
