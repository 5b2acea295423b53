/*
 * Holds a named target with two string settings and the X.509 certificates read from up to two
 * files when it is built. Each non-empty path is read and parsed in turn. Any failure is thrown as
 * a CertificateException, so no object is created. The loaded certificates are kept in file order
 * and read back by index.
 */
package com.hp.atrust.explorer;

import com.id2tech.security.x509.X509CertificateImpl;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class Target {


  protected String name;
  protected String cms;
  protected String ccm;
  /**
   * Holds zero to two certificates, because blank or null paths add nothing. The index passed to
   * getCert must be below numCerts.
   */
  protected Vector certs = new Vector(2);


//---------------------------------------------------------------------------
  public Target(String name, String cms, String ccm,
                String certFile, String certFile2) throws CertificateException {
//---------------------------------------------------------------------------
    this.name = name;
    this.cms = cms;
    this.ccm = ccm;
    // The first file becomes index 0. If it fails, the second file is never read.
    addCert(certFile);
    addCert(certFile2);
  }


//---------------------------------------------------------------------------
  private void addCert(String certFile) throws CertificateException {
//---------------------------------------------------------------------------
    if(null != certFile && certFile.length() > 0) {
      try {
        File f = new File(certFile);
        FileInputStream fis = new FileInputStream(f);
        try {
          // The buffer is sized from the file length and passed whole to the certificate parser.
          byte[] buf = new byte[(int)f.length()];
          fis.read(buf);
          X509CertificateImpl vc = new X509CertificateImpl(buf);
          certs.add(vc);
        } finally {
          // Closing in finally releases the stream even when parsing throws.
          fis.close();
        }
      } catch (Throwable t) {
        // Any Throwable, whether an I/O or a parse error, is rethrown with only its message, so
        // callers handle a single checked type.
        throw new CertificateException(t.getMessage());
      }
    }
  }


//---------------------------------------------------------------------------
  public String toString() {
//---------------------------------------------------------------------------
    return name;
  }


//---------------------------------------------------------------------------
  public String getName() {
//---------------------------------------------------------------------------
    return name;
  }


//---------------------------------------------------------------------------
  public String getCms() {
//---------------------------------------------------------------------------
    return cms;
  }


//---------------------------------------------------------------------------
  public String getCcm() {
//---------------------------------------------------------------------------
    return ccm;
  }


//---------------------------------------------------------------------------
  public int numCerts() {
//---------------------------------------------------------------------------
    return certs.size();
  }


//---------------------------------------------------------------------------
  public X509Certificate getCert(int i) {
//---------------------------------------------------------------------------
    return (X509Certificate)certs.get(i);
  }

}
