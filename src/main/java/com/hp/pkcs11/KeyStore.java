/*
 * Serves certificates through the standard KeyStore service interface, from a map of alias to
 * X509CertImpl. engineLoad must run before the alias, size and lookup methods, since it creates
 * the map they read, and it starts that map empty. Queries are answered from the map alone. The
 * methods that write, delete, store or fetch keys throw instead.
 */
package com.hp.pkcs11;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

/** KeyStore to access certificates on token. */
public class KeyStore extends KeyStoreSpi {
  /** Contains "alias" -> X509CertImpl mapping. */
  protected HashMap theCerts;

  /**
   * Leaves theCerts null until engineLoad is called.
   */
  public KeyStore() {
    trace();
  }

  public Enumeration engineAliases() {
    trace();
    // Copies the key set into a Vector, so the enumeration lists the aliases present at the time
    // of the call.
    return new Vector(theCerts.keySet()).elements();
  }

  public boolean engineContainsAlias(String alias) {
    trace();
    // An alias mapped to null counts as absent, the same as an alias never added.
    return null != theCerts.get(alias);
  }

  public void engineDeleteEntry(String alias) throws KeyStoreException {
    trace();
    throw new KeyStoreException("engineDeleteEntry not implemented");
  }

  public Certificate engineGetCertificate(String alias) {
    trace();
    return (X509CertImpl) theCerts.get(alias);
  }

  public String engineGetCertificateAlias(Certificate certificate) {
    trace();
    // Returns null for any certificate that is not an X509CertImpl.
    if (!(certificate instanceof X509CertImpl)) {
      return null;
    }
    // Takes the alias from the certificate itself rather than searching the map.
    return ((X509CertImpl) certificate).getAlias();
  }

  public Certificate[] engineGetCertificateChain(String alias) {
    trace();
    // The chain holds only the alias's single certificate, or is null when the alias is absent.
    Certificate c = engineGetCertificate(alias);
    if (c != null) {
      return new Certificate[] {c};
    }
    return null;
  }

  public Date engineGetCreationDate(String alias) {
    trace();
    X509CertImpl cert = (X509CertImpl) engineGetCertificate(alias);
    if (null == cert) {
      return null;
    }
    // Uses the start of the certificate's validity period as the creation date.
    return cert.getNotBefore();
  }

  public java.security.Key engineGetKey(String alias, char[] pwd)
      throws NoSuchAlgorithmException, UnrecoverableKeyException {
    trace();
    throw new NoSuchAlgorithmException("engineGetKey not implemented");
  }

  public boolean engineIsCertificateEntry(String alias) {
    trace();
    return engineGetCertificate(alias) != null;
  }

  public boolean engineIsKeyEntry(String alias) {
    trace();
    // Runs the same test as engineIsCertificateEntry, so a stored alias reports true for both.
    return engineGetCertificate(alias) != null;
  }

  public void engineLoad(InputStream stream, char[] pwd)
      throws IOException, NoSuchAlgorithmException, CertificateException {
    trace();
    // Ignores the stream and password and replaces any earlier map.
    getAllCerts();
  }

  public void engineSetCertificateEntry(String alias, Certificate certificate)
      throws KeyStoreException {
    trace();
    throw new KeyStoreException("engineSetCertificateEntry not implemented");
  }

  public void engineSetKeyEntry(String alias, byte _key[], Certificate[] certificateChain)
      throws KeyStoreException {
    trace();
    throw new KeyStoreException("engineSetKeyEntry not implemented");
  }

  public void engineSetKeyEntry(
      String alias, java.security.Key key, char[] pwd, Certificate[] certificateChain)
      throws KeyStoreException {
    trace();
    throw new KeyStoreException("engineSetKeyEntry not implemented");
  }

  public int engineSize() {
    trace();
    return theCerts.size();
  }

  public void engineStore(OutputStream stream, char[] pwd)
      throws IOException, NoSuchAlgorithmException, CertificateException {
    trace();
    throw new IOException("engineStore not implemented");
  }

  private void getAllCerts() throws CertificateException {
    trace();
    // Each call starts again from a new, empty map.
    theCerts = new HashMap();
  }

  /**
   * Does nothing; every method in this class calls it first.
   */
  private static void trace() {}
}
