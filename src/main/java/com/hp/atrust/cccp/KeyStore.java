/*
 * Read-only key store service that serves X.509 certificates from files in one directory named
 * through setCertDir. engineLoad ignores its stream and password and rebuilds the alias map from
 * every .cer or .crt file in that directory, keyed by the file's path; the lookup methods then
 * read that map. No private keys are held, and each method that would add, remove, store or return
 * a key throws.
 */
package com.hp.atrust.cccp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import sun.security.x509.X509CertImpl;

public class KeyStore extends KeyStoreSpi {
	/**
	 * Created by engineLoad, so loading must come before any lookup or size call.
	 */
	protected HashMap theCerts;
	/**
	 * Static, so one directory is shared by every instance and must be set before engineLoad.
	 */
	protected static String theDir;

	public Enumeration engineAliases() {
		return (new Vector(theCerts.keySet())).elements();
	}

	public boolean engineContainsAlias(String alias) {
		return null != theCerts.get(alias);
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("engineDeleteEntry not implemented");
	}

	public Certificate engineGetCertificate(String alias) {
		return (X509CertImpl) theCerts.get(alias);
	}

	/**
	 * Returns null for any certificate, since no reverse lookup is kept.
	 */
	public String engineGetCertificateAlias(Certificate aCert) {
		return null;
	}

	/**
	 * The chain is just the single stored certificate, or null for an unknown alias.
	 */
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate theCert = engineGetCertificate(alias);
		if (theCert != null)
			return new Certificate[] { theCert };
		else
			return null;
	}

	/**
	 * The certificate's notBefore date is reported as the creation date.
	 */
	public Date engineGetCreationDate(String alias) {
		X509CertImpl vc = (X509CertImpl) engineGetCertificate(alias);
		if (null != vc)
			return vc.getNotBefore();
		else
			return null;
	}

	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		throw new NoSuchAlgorithmException("engineGetKey not implemented");
	}

	public boolean engineIsCertificateEntry(String alias) {
		return engineGetCertificate(alias) != null;
	}

	public boolean engineIsKeyEntry(String alias) {
		return false;
	}

	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		System.out.println("engineLoad: " + stream);

		getAllCerts();
	}

	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException {
		throw new KeyStoreException(
				"engineSetCertificateEntry not implemented");
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate c[])
			throws KeyStoreException {
		throw new KeyStoreException("engineSetKeyEntry not implemented");
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate cert[]) throws KeyStoreException {
		throw new KeyStoreException("engineSetKeyEntry not implemented");
	}

	public int engineSize() {
		return theCerts.size();
	}

	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		throw new IOException("engineStore not implemented");
	}

	/**
	 * Replaces the whole map on each load; subdirectories and files without a .cer or .crt suffix
	 * (case ignored, so Root.CER counts) are skipped, a missing directory yields an empty map, and
	 * any failure is rethrown as CertificateException with the original message.
	 */
	private void getAllCerts() throws CertificateException {
		try {
			if (null == theDir) {
				throw new Exception("Certificate Directory not set");
			}

			theCerts = new HashMap();
			String certDir = theDir;
			File[] fa = (new File(certDir)).listFiles();
			for (int i = 0; null != fa && i < fa.length; i++) {
				if (!fa[i].isFile())
					continue;
				if (!fa[i].toString().toLowerCase().endsWith(".cer")
						&& !fa[i].toString().toLowerCase().endsWith(".crt"))
					continue;
				FileInputStream fis = new FileInputStream(fa[i]);
				try {
					byte[] buf = new byte[(int) fa[i].length()];
					fis.read(buf);
					X509CertImpl vc = new X509CertImpl(buf);
					// The alias is the file's path as built from the directory, for example the
					// directory plus "/root.cer".
					theCerts.put(fa[i].toString(), vc);
				} finally {
					fis.close();
				}
			}
		} catch (Throwable t) {
			throw new CertificateException(t.getMessage());
		}

		return;
	}

	public static void setCertDir(String d) {
		theDir = d;
	}
}
