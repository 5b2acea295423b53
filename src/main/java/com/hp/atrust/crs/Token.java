package com.hp.atrust.crs;

import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.common.Base64;
import com.hp.atrust.constants.Common;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Attribute;
import com.hp.pkcs11.ObjectHandle;
import com.hp.pkcs11.Pkcs11;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;
import com.hp.pkcs11.TokenInfo;
import com.id2tech.security.x509.X509CertificateImpl;
import com.id2tech.security.x509.X509ExtensionImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

//---------------------------------------------------------------------------
/**
 A class representing and wrapping a PKCS#11 token (aka smart card).
*/
public class Token {
   private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
   private static CommonData commonData = CommonData.getInstance();
   private static Tracer tracer = Tracer.getInstance();

   /**
    * SIG and ENC index CERTS, KEYS and the keys and certs arrays alike, so label n always lands at
    * index n.
    */
   public static final int SIG  = 0; // Index for Signature
   public static final int ENC  = 1; // Index for Encryption
   public static final int SIZE = 2; // Number of keys/certs on token maximum

   public static final String[] CERTS = {"C.CH.SIG", "C.CH.EKEY"};
   public static final String[] KEYS  = {"PK.CH.SIG", "PK.CH.EKEY"};
   
   // The singleton
   private static /* Softcards, Streams */ Token inserted = null;
   
   // The listener to inform about card insertion/removal
   private static TokenListener listener = null;

   // Corresponding PK11 Info from asignp11
   private int    slot    = -1;      // The slot id in PKCS#11 terms // physical P11
   private String serial  = null;    // The serial of the card       // physical P11
   private int    type    = -1;      // The type of the card         // physical P11
   private String label   = null;    // The label of the card        // physical P11
   private String model   = null;    // The model of the card        // physical P11
   
   // crs specific info
   private String extCardNr = null;  // The external card nr, e.g. from base64 blob // streams
   /**
    * Number of objects actually read, not the number of filled array entries; see size().
    */
   private int    size      = 0;     // The usage count of all-arrays

   // Objects read or to be written
   private PublicKey[]       keys  = new PublicKey[2];     // public keys on token       // physical P11
   private X509Certificate[] certs = new X509Certificate[2]; // certificates on token    // physical P11

   //-------------------------------------------------------------------------
   /**
    Constructor: No public interface, makes no sense directly
   */
   private Token() {} 

   //-------------------------------------------------------------------------
   /**
    Constructor:
    @param ti A TokenInfo for initializing
   */
   public Token(TokenInfo ti) {
      // Model is tested before label: a model of exactly "CardOS 5.3" gives type 6 and any model
      // starting with "ACOS-ID" gives type 7, whatever the label says. Only other cards take their
      // type from the label via ExtCard.
      slot = ti.slotID;
      serial = ti.serialNumber;
      model = ti.model;
      label = ti.label;
      if (ti.model.equals("CardOS 5.3"))
         type = ExtCard.CARDOS;
      else if (ti.model.startsWith("ACOS-ID"))
         type = ExtCard.ACOS_ID;
      else
         type = ExtCard.type(label);
   } // Token

   //-------------------------------------------------------------------------
   /**
    Display card info
    @return The string containing info about the card
   */
   public String toString() {
      return "Token: " + serial + " in slot " + slot + ": " + label + " (" + model + ") Type=" + type + " has " + size + " objects.";
   } // toString

   //-------------------------------------------------------------------------
   /**
    Register the callback used in case of card insertion/removal events
    @param l The listener instance
   */
   public static void setTokenListener(TokenListener l) {
      // Only one listener is kept; a new one replaces the old, and null turns notification off.
      listener = l;
   } // setTokenListener

   //-------------------------------------------------------------------------
   /**
    Insert the card info into singleton
    @param t null (card removed) or the card object to set
   */
   static void set(Token t) {
      // The singleton is updated before the listener runs, so Token.get() inside the callback
      // already returns t. Passing null has the same effect as clear().
      inserted =  t;

      if (null != listener)
         listener.tokenEventOccured(t);
   } // set

   //-------------------------------------------------------------------------
   /**
    Remove the card info from singleton
   */
   static void clear() {
      inserted = null;

      if (null != listener)
         listener.tokenEventOccured(null);
   } // clear

   //-------------------------------------------------------------------------
   /**
    Return the inserted token from singleton
    @return the inserted card
    @throws CrsException if no card is inserted
   */
   public static Token get() throws CrsException {
      // Throws rather than returning null; present() tests without an exception.
      if (null == inserted)
         throw new CrsException(resSE.getString("msg_NoCard"));

      return inserted;
   } // get

   //-------------------------------------------------------------------------
   /*
    Check for token present
    @return true if token present
   */
   public static boolean present() {
      return (null != inserted);
   } // present

   //-------------------------------------------------------------------------
   /**
    Set the external card number to member variable (stream type)
   */
   void setExtCardNr(String s) {
      extCardNr = s;
   } // setExtCardNr

   //-------------------------------------------------------------------------
   /**
    Set the card serial number (stream type)
   */
   void setSerial(String s) {
      serial = s;
   } // setSerial

   //-------------------------------------------------------------------------
   /**
    Return the size of the objects on the soft token
    Note: The methods will return an array size of 2, regardless of the real 
          number of objects, the result of this method is to be checked first
          if the cards has signature and encryption objects
    @return The number of objects read in
   */
   public int size() {return size;} // size

   //-------------------------------------------------------------------------
   /**
    Return the card slot
    @return The corresponding slot id
   */
   public int getSlot() {return slot;} // getSlot

   //-------------------------------------------------------------------------
   /**
    Return the card serial
    @return The corresponding serial
   */
   public String getSerial() {return serial;} // getSerial

   //-------------------------------------------------------------------------
   /**
    Return the card type
    @return The card type
   */
   public int getType() {return type;} // getType

   //-------------------------------------------------------------------------
   /**
    Return the card label
    @return The card label
   */
   public String getLabel() {return label;} // getLabel

   //-------------------------------------------------------------------------
   /**
    Return the card model
    @return The card model
   */
   public String getModel() {return model;} // getModel

   //-------------------------------------------------------------------------
   /**
    Return the external card nr, e.g. from base64 blob
    @return The external card nr
   */
   public String getExtCardNr() {return extCardNr;} // getExtCardNr

   //-------------------------------------------------------------------------
   /**
    Return both public keys, the user has to check for not null
    @return both public keys
   */
   public PublicKey[] getPublicKeys() {return keys;} // getPublicKeys

   //-------------------------------------------------------------------------
   /**
    Return both public keys, the user has to check for not null
    @return both RSA public keys (see getPublicKeys)
   */
   public RSAPublicKey[] getRsaPublicKeys() {
      // A null entry stays null after the cast; a key that is not RSA ends in ClassCastException.
      return new RSAPublicKey[] {(RSAPublicKey)keys[SIG], (RSAPublicKey)keys[ENC]};
   } // getRsaPublicKeys

   //-------------------------------------------------------------------------
   /**
    Get both certificates, the user has to check for not null
    @return both certificates
   */
   public X509Certificate[] getCertificates() {return certs;} // getCertificates

   //-------------------------------------------------------------------------
   /**
    Generate certificates from the attribute data
    @param bytes The binary data of the certificate
    @return The generated certificate
    @throw IOException, CertificateException, NoSuchProviderException
   */
   private X509Certificate makeCert(byte[] bytes) throws IOException, CertificateException, NoSuchProviderException {
      // The "BC" provider must be registered, otherwise NoSuchProviderException is thrown.
      CertificateFactory certFact = CertificateFactory.getInstance("X.509", "BC");
      ByteArrayInputStream bIn = new ByteArrayInputStream(bytes);
      return (X509Certificate)certFact.generateCertificate(bIn);
   } // makeCert

   //-------------------------------------------------------------------------
   /**
    Generate certificates from the input stream
    @param is The stream to create the certificate
    @return The generated certificate
    @throw IOException, CertificateException, NoSuchProviderException
   */
   private X509Certificate makeCert(InputStream is) throws IOException, CertificateException, NoSuchProviderException {
      // The stream is read but not closed here.
      CertificateFactory certFact = CertificateFactory.getInstance("X.509", "BC");
      return (X509Certificate)certFact.generateCertificate(is);
   } // makeCert

   //-------------------------------------------------------------------------
   /**
    Read the object/attribute data from the card
    @param pkcs11     The Pkcs11 object
    @param attrClass  The class of the objects to read
    @param attrLabels The labels of the objects to read
    @throw Pkcs11Exception, CrsException, CertificateException, NoSuchAlgorithmException,
           InvalidKeySpecException, IOException, NoSuchProviderException
   */
   public void read(Pkcs11 pkcs11, int attrClass, String[] attrLabels) 
   throws Pkcs11Exception, CrsException, CertificateException, NoSuchAlgorithmException, 
          InvalidKeySpecException, IOException, NoSuchProviderException {
      // More than SIZE labels cannot fit, since the object for label n is stored at index n in the
      // two-element arrays.
      if (null == pkcs11 || null == attrLabels || attrLabels.length > Token.SIZE)
         throw new CrsException("Invalid Parameters");

      // A slot of -1 means the token was not built from a TokenInfo, so there is no physical slot
      // to open.
      if (slot < 0)
         throw new CrsException("No valid slot");

      Session s = pkcs11.openSession("TOK", slot, false);
      try {
         // Size restarts at zero on every read, but keys and certs are not cleared, so an entry
         // from an earlier read stays in place when its label is not found this time.
         size = 0;
         for (int n = 0; n < attrLabels.length; n++) {
            Attribute[] attrs = new Attribute[] {new Attribute(Attribute.CKA_CLASS, attrClass), 
                                                 new Attribute(Attribute.CKA_LABEL, attrLabels[n])};
            ObjectHandle[] oh = s.findObjects(attrs);
            // Only the first matching handle is used. A label with no match leaves its index
            // untouched, adds nothing to size and raises no error.
            if (null != oh && oh.length >= 1) {
               try {
                  switch (attrClass) {
                     case Attribute.CKO_DATA:
                         attrs = s.getAttributeValue(oh[0], new int[] {Attribute.CKA_LABEL, Attribute.CKA_VALUE});
                         if (null == attrs || attrs.length < 2)
                            throw new CrsException("Card data could not be read");
                         break;
                     case Attribute.CKO_CERTIFICATE:
                         attrs = s.getAttributeValue(oh[0], new int[] {Attribute.CKA_LABEL, Attribute.CKA_VALUE});
                         if (null == attrs || attrs.length < 2 || null == attrs[1])
                            throw new CrsException("Certificate data could not be read");
                         // The public key is also taken from the certificate, so getPublicKeys is
                         // filled after a certificate read as well as after a key read.
                         certs[n] = makeCert(attrs[1].getValue());
                         keys[n] = certs[n].getPublicKey();
                         break;
                     case Attribute.CKO_PUBLIC_KEY:
                         attrs = s.getAttributeValue(oh[0], new int[] {Attribute.CKA_LABEL, Attribute.CKA_MODULUS, Attribute.CKA_MODULUS_BITS, Attribute.CKA_PUBLIC_EXPONENT});
                         if (null == attrs || attrs.length < 4 || null == attrs[1] || null == attrs[3])
                            throw new CrsException("Public Key data could not be read");
                         // Signum 1 reads the bytes as an unsigned big-endian number; without it a
                         // leading byte of 0x80 would give a negative modulus (-128 instead of 128
                         // for a single byte).
                         BigInteger modulus = new BigInteger(1, attrs[1].getValue());
                         BigInteger exponent = new BigInteger(1, attrs[3].getValue());
                         KeyFactory kef = KeyFactory.getInstance("RSA");
                         keys[n] = kef.generatePublic(new RSAPublicKeySpec(modulus, exponent));
                         break;
                     default:
                        throw new CrsException("Unsupported attribute class " + attrClass);
                  }
                  // Counted only after the object was read and parsed, so size is the number of
                  // labels found, not the highest index filled. With only ENC present, size is 1
                  // but the entry sits at index 1.
                  size++;
               } catch (Pkcs11Exception pe) {
                  if (pe.getCode() == Pkcs11Exception.CKR_ATTRIBUTE_TYPE_INVALID)
                     tracer.trace(Tracer.PKCS11, "com.hp.atrust.crs.Token: " + 
                                  "read returned CKR_ATTRIBUTE_TYPE_INVALID");
                  else
                     throw pe;
               }
            }
         }
      } finally {
         s.close();
      }
   } // read

   //-------------------------------------------------------------------------
   /**
    Check if the certificates of the card are ok
    Check the validity dates
    @throws Exception
   */
   public void checkCertValid() throws Exception {
      for (int i = 0; i < certs.length; i++) {
         X509Certificate x509 = certs[i];
         if (null == x509)
            continue;
         Date today = new Date();
         Date dnb = x509.getNotBefore();
         Date dna = x509.getNotAfter();
         Date effective = dna;
         // A positive tempCertExp can only extend validity: the effective end is the later of
         // notAfter and notBefore plus that many days. With notAfter 10 days after notBefore and
         // tempCertExp 30, the effective end is 30 days after notBefore. Zero or less keeps
         // notAfter.
         if (commonData.cms.tempCertExp > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dnb);
            cal.add(Calendar.DAY_OF_YEAR, commonData.cms.tempCertExp);
            effective = cal.getTime();
            if (effective.before(dna))
                effective = dna;
         }
         DateFormat df = DateFormat.getDateTimeInstance();
         String sna = df.format(dna);
         String snb = df.format(dnb);
         String sne = df.format(effective);
         tracer.trace(Tracer.INFO, "Certificate on card valid " + snb + " to " + sna + " (effective: " + sne + ")");
         // Only the effective end is tested; the message shows notBefore and the effective end,
         // not notAfter.
         if (today.after(effective)) {
            String msg = MessageFormat.format(
               resSE.getString("msg_TmpCertDateOnCardInvalidExceptionXX"),
               new Object[] {snb, sne});
            throw new CrsException(msg);
         }            
      }
   } // checkCertValid

   //-----------------------------------------------------------------------------------
   /**
    * Check if the certificate of the card is ok
    * Check the signature

    @throws Exception
    */
   public void checkCertSignature() throws Exception {
      // Unlike checkCertValid, null entries are not skipped; every failure, including that one,
      // comes out as a CrsException, and the first failure stops the loop.
      for (int i = 0; i < certs.length; i++) {
         X509Certificate x509 = certs[i];
         try {
            X509CertificateImpl vc = new X509CertificateImpl(x509.getEncoded());
            X509ExtensionImpl exts = vc.getExtensions();
            String authKeyId = exts.getAuthorityKeyIdentifier().toString();
            String prefix = "KeyIdentifier=#";
            // Only the bare key id is kept, so the cached CA file is named after it, as id plus
            // ".cer" in certDir.
            if (authKeyId.startsWith(prefix))
               authKeyId = authKeyId.substring(prefix.length());
            File caFile = new File(commonData.certDir, authKeyId + ".cer");
            // An existing file avoids a CMS request; on a miss the certificate is fetched over
            // CCCP, Base64-decoded and written to that file, and both paths then load it from the
            // file.
            if (caFile.exists()) {
                // The cacert in KEY data dir
                tracer.trace(Tracer.INFO, caFile + " found");
            } else {
               // Query it in cms
               tracer.trace(Tracer.INFO, caFile + " not found, query CMS");
               CccpRequest req = new CccpRequest(CccpAction.GET_CERT, 
                                                 commonData.raCode, commonData.raBranch);
               req.addUpdateValue(Common.KEYID, authKeyId);
               CccpResponse res = commonData.cccpDisp.send(req);
               // Any non-zero return value counts as failure and its message is passed on.
               if (0 != res.getRetVal())
                  throw new Exception(res.getMessage());
               Map retVals = res.getValues(1);
               if (null == retVals)
                  throw new CrsException("bug: No data in cccp response");
               String doc = (String)retVals.get(Common.BIN_DATA);
               FileOutputStream fos = new FileOutputStream(caFile);
               boolean written = false;
               try {
                  fos.write(Base64.decode(doc.toCharArray()));
                  written = true;
               } finally {
                  fos.close();
                  if (!written)
                     caFile.delete();
               }
               tracer.trace(Tracer.INFO, "Cert from CMS written to " + caFile);
            }
            FileInputStream fis = new FileInputStream(caFile);
            X509Certificate caCert;
            try {
               caCert = makeCert(fis);
            } finally {
               fis.close();
            }
            PublicKey pk = caCert.getPublicKey();
            tracer.trace(Tracer.INFO, "Verifying against CaCert " + authKeyId +
                         " Subject DN: " + caCert.getSubjectDN());
            // Throws if the signature does not match the CA key; the catch below turns that into
            // CrsException.
            x509.verify(pk);
            tracer.trace(Tracer.INFO, "Verification successful");
         } catch (Exception x) {
            String msg = MessageFormat.format(
               resSE.getString("msg_TmpCertOnCardInvalidExceptionX"),
               new Object[] {x.getMessage()});
            // The trace keeps the original exception, while the caller gets only the localized
            // message.
            tracer.traceError(x, msg);
            throw new CrsException(msg);
         }
      }      
   } // checkCertSignature

   //-------------------------------------------------------------------------
   /** 
    Dummy main: For test purposes only
   */
   private static void main(String[] args) {
      try {
         System.setProperty("com.hp.pkcs11.lib", "asignp11");
         Pkcs11 pkcs11 = Pkcs11.getInstance();
         pkcs11.initialize(null);
         int[] slots = pkcs11.getSlotList(true);
         for (int i = 0; i < slots.length; i++) {
            if (!pkcs11.getSlotInfo(slots[i]).isHwSlot())
               continue;
            TokenInfo ti = pkcs11.getTokenInfo(slots[i]);
            Token card = new Token(ti);
            // Type 1 cards are read by public key labels; all others by certificate labels.
            if (card.type == ExtCard.WU)
               card.read(pkcs11, Attribute.CKO_PUBLIC_KEY, KEYS);
            else
               card.read(pkcs11, Attribute.CKO_CERTIFICATE, CERTS);
            System.out.println(card);
            for (int j = 0; j < card.size(); j++) {
               System.out.println(" Cert " + j + " " + card.getCertificates()[j]);
               System.out.println(" Key  " + j + " " + card.getPublicKeys()[j]);
               System.out.println(" Rsa  " + j + " " + card.getRsaPublicKeys()[j]);
            }
         }
      } catch (Throwable t) {
         System.out.println(t);
         t.printStackTrace();
      }
   } // main

} // Token
