/*
 * Signs a byte array with an RSA private key on the token in the RO slot that Crs reports. The
 * input is hashed with SHA-256 via the BC provider, and the token then signs the 32-byte digest
 * with CKM_RSA_PKCS. The key is found directly by the configured "ro.key.label". When that label
 * is unset, the code first finds the X.509 certificate labelled "ro.cert.label" and then the
 * private key with the same CKA_ID. Each call opens its own session and closes it in finally,
 * whether signing succeeds or throws.
 */
package com.hp.atrust.tools;

import com.hp.atrust.crs.Crs;
import com.hp.atrust.crs.Pin;
import com.hp.atrust.explorer.CommonData;
import com.hp.pkcs11.Attribute;
import com.hp.pkcs11.Key;
import com.hp.pkcs11.Mechanism;
import com.hp.pkcs11.ObjectHandle;
import com.hp.pkcs11.Pkcs11;
import com.hp.pkcs11.Session;

import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/** 
 * Basis-Signatur für CRS. 
 */
public class CrsSigner {
  
  /**
   * Names the algorithm that sign applies: a SHA-256 digest with an RSA signature.
   */
  public static final String SIG_ALG = "sha256rsa";
  
  public static byte[] sign(byte[] in) throws Exception {
    Session s = null;
    // The BC provider must already be registered, otherwise getInstance throws
    // NoSuchProviderException before any session is opened.
    MessageDigest md = MessageDigest.getInstance("SHA-256","BC");
    byte[] digest=md.digest(in);
    Tracer.getInstance().trace(Tracer.PKCS11,"Digested "+in.length+" bytes, out: "+digest.length+" bytes.");
    // The whole input is written to the trace as text in the platform's default charset.
    Tracer.getInstance().trace(Tracer.PKCS11,"Digested data >>>"+new String(in)+"<<<");

    try {
      int slot=Crs.getInstance().getRoSlot();
      // A negative slot number means no RO slot is available.
      if (0>slot)
        throw new CrsException("No RO slot");

      s=Pkcs11.getInstance().openSession("SGN",slot,false);
      ObjectHandle[] oh=null;
      
      String keyLabel = CommonData.getInstance().getString("ro.key.label",null);
      if (null == keyLabel){
        String certName=CommonData.getInstance().getString("ro.cert.label","C.CH.EKEY");
        
        // X.509-Zertifikat mit dem Label suchen
        oh=s.findObjects(new Attribute[] {
            new Attribute(Attribute.CKA_CLASS,Attribute.CKO_CERTIFICATE),
            new Attribute(Attribute.CKA_CERTIFICATE_TYPE,Attribute.CKC_X_509),
            new Attribute(Attribute.CKA_LABEL,certName),
            });
        // Exactly one match is required, so both zero and several certificates with this label
        // abort with msg_ObjNotFound.
        if ((null==oh)||(1!=oh.length)) 
          throw new CrsException(MessageFormat.format(resSE.getString("msg_ObjNotFound"),new Object[] {Attribute.classToString(Attribute.CKO_CERTIFICATE),certName})); 
        
        // The certificate's CKA_ID attribute is reused as a search template in the next step,
        // which pairs the key with the certificate.
        Attribute[] certId=s.getAttributeValue(oh[0],
                                               new int[] { Attribute.CKA_ID });

        if ((null==certId)||(1!=certId.length)) 
          throw new CrsException(MessageFormat.format(resSE.getString("msg_ObjNotFound"),new Object[] {Attribute.classToString(Attribute.CKO_CERTIFICATE),"CKA_ID"})); 

        // privaten RSA-Schlüssel mit der ID des Zertifikats suchen
        oh=s.findObjects(new Attribute[] {
            new Attribute(Attribute.CKA_CLASS,Attribute.CKO_PRIVATE_KEY),
            new Attribute(Attribute.CKA_KEY_TYPE,Key.CKK_RSA),
            certId[0]
            });
        if ((null==oh)||(1!=oh.length)) 
          throw new CrsException(MessageFormat.format(resSE.getString("msg_ObjNotFound"),new Object[] {Attribute.classToString(Attribute.CKO_PRIVATE_KEY),certId[0]})); 
      } 
      else { // keyLabel != null   
        // A configured key label skips the certificate lookup; again exactly one RSA private key
        // must match.
        oh = s.findObjects(new Attribute[] {
            new Attribute(Attribute.CKA_CLASS, Attribute.CKO_PRIVATE_KEY),
            new Attribute(Attribute.CKA_KEY_TYPE, Key.CKK_RSA),
            new Attribute(Attribute.CKA_LABEL, keyLabel),
        });
        if ((null == oh) || (1 != oh.length)){
          throw new CrsException(MessageFormat.format(resSE.getString("msg_ObjNotFound"), 
                               new Object[] {Attribute.classToString(Attribute.CKO_PRIVATE_KEY), keyLabel}));
        }
      }
      
      Pin.reset(s);      

      s.signInit(new Mechanism(Mechanism.CKM_RSA_PKCS),
        Key.getInstance(oh[0],Key.CKK_RSA));
      // The signature bytes are returned; the finally block still closes the session afterwards.
      return s.sign(digest,0,digest.length);
    }
    finally {
      if (null!=s)
        s.close();
    }
  }
  
  private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
}
