package com.hp.atrust.crs;

import com.hp.atrust.cache.CmsParam;
import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.cmsUtil.CertFetcher;
import com.hp.atrust.common.Base64;
import com.hp.atrust.common.ByteArray;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.CrsWizard;
import com.hp.atrust.dialogs.Step2ActivateWizard;
import com.hp.atrust.dialogs.Wizard;
import com.hp.atrust.dialogs.panels.CardItem;
import com.hp.atrust.dialogs.panels.CertificatePanel;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Attribute;
import com.hp.pkcs11.ObjectHandle;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;
import com.smarttrust.cm.sdk.TokenRequestData;
import com.smarttrust.cm.sdk.TokenResponse;
import com.smarttrust.cm.sdk.TokenResponseData;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Performs all actions for card registration and certificate issuing.
 * Basic process is:
 * - step 1
 *   - call CMS, backend function AuthSig
 * - step 2
 *   - call CMS, backend function InitialPersonalisation
 * - step 3
 */
public class Registration
{
  private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
  private static CommonData     commonData = CommonData.getInstance();
  private static Tracer         tracer = Tracer.getInstance();
  private byte[]                id_icc = null;
  private String                id_icc_str = null;
  private Session               s = null;
  private String                cin = null;
  private String                csn = null;
  private Random                rnd = null;
  private X509Certificate[]     issued = null;
  
  /**
   * These strings are the field names exchanged with the backend. AUTH_IFD_DEC and AUTH_IFD_SIG
   * share one name and are read in different steps.
   */
  private static final String   ID_IFD = "id_ifd";
  private static final String   ID_ICC = "id_icc";
  private static final String   AUTH_ICC_SIG="auth_icc_sig";
  private static final String   PK_ICC_AUTH="pk_icc_auth";
  private static final String   RND_ICC="rnd_icc";
  private static final String   VK_DEC_SM="vk_dec_sm";
  private static final String   RND_IFD="rnd_ifd";
  private static final String   STEP2_DATA="data";
  private static final String   STEP2_DATA_RB="data_rb";
  private static final String   STEP2_DATA_CP="data_cp";
  private static final String   AUTH_IFD_DEC="auth_ifd";
  private static final String   AUTH_ICC_DEC="auth_icc_dec";
  private static final String   PK_CGA_AUTH="pk_cga_auth";
  private static final String   AUTH_IFD_SIG="auth_ifd";
  private static final String   MAC_RB="mac_rb";
  private static final String   MAC_CP="mac_cp";
  private static final String   PERSO_DATA_SIG_CERT="sig_cert";
  private static final String   PERSO_DATA_SIG_PIN_PUK="sig_pin_puk";
  private static final String   PERSO_DATA_DEC_CERT="dec_cert";
  private static final String   PERSO_DATA_DEC_DATA="dec_data";
  private static final String   PERSO_DATA_DEC_PIN_PUK="dec_pin_puk";
  private static final String   EPA_BLZ="epa_blz";
  private static final String   EPA_CARDNR="epa_cardnr";
  private static final String   PK_CH_SIG="pk_ch_sig";
  private static final String   C_CH_DS="c_ch_ds";
  private static final String   PUK0_SIG="puk0_sig";
  private static final String   PK_CH_EKEY="pk_ch_ekey";
  private static final String   C_CH_EKEY="c_ch_ekey";
  private static final String   PIN_DEC="pin_dec";
  private static final String   PIN_INF="pin_inf";
  private static final String   STAT_SIG="stat_sig";
  private static final String   STAT_DEC="stat_dec";
  private static final String   VER_APP="ver_app";
  
  /**
   * Progress weights passed to cp.tick. On the full path they add up to exactly 100: four T_S =
   * 12, eight T_CMS = 64, T_CM = 14 and two T_SX = 10. Branches that skip a phase tick the same
   * share, so the totals stay aligned.
   */
  private static final int      T_S   =  3;
  private static final int      T_SX  =  5;
  private static final int      T_CMS =  8;
  private static final int      T_CM  = 14;
  private static final int      T_PIN =  8;
 
  public Registration(Session s, String cin, String csn)
  {
    this.s = s;
    this.cin = cin;
    this.csn = csn;
    // SecureRandom supplies the rnd_ifd challenges of step1 and step4.
    rnd = new SecureRandom();
  }
  
  /**
   * Reads the ICC ID of the current card.
   * Uses C_Register with step 0.
   * @param s PKCS#11 session
   * @return card ID
   */
  public static String getChipNr(Session s)
    throws Pkcs11Exception, java.io.IOException
  {
    // Returns null without a session, where the instance methods throw instead.
    if (null == s) return null;
    byte[]  out   = new byte[20];
    s.register(0, null, out);
    ByteArray       ba = new ByteArray(out);
    return ba.toString(0, 8, false);
  }
  
  /**
   * Registration step 0. Reads the ICC ID, the card number and the bank
   * identifier of the current card.
   * Uses C_Register with step 0.
   * @return a map containing the ICC ID (ID_ICC), the card number (EPA_CARDNR),
   * the bank identifier (EPA_BLZ) and the application version (VER_APP)
   */
  public Map step0()
    throws Pkcs11Exception, CrsException
  {
    if (null == s)
      throw new CrsException("No Session");
    byte[]              out   = new byte[20];
    s.register(0, null, out);
    Map                 m = new HashMap(4);
    ByteArray       ba = new ByteArray(out);
    // Step 0 output, 20 bytes: ICC ID (0-7), card number (8-15), bank identifier (16-18, with the
    // first character of its text form dropped), application version (19).
    m.put(ID_ICC, ba.toString(0, 8, false));
    m.put(EPA_CARDNR, ba.toString(8, 8, false));
    m.put(EPA_BLZ, ba.toString(16, 3, false).substring(1));
    m.put(VER_APP, ba.toString(19, 1, false));
    return m;
  }
  
  /**
   * Registration step 1a. Reads the ICC ID and the application version.
   * Uses C_Register with step 0.
   * @return a map containing the ICC ID (ID_ICC) and the application
   * version (VER_APP)
   */
  private Map step1a()
    throws Pkcs11Exception, CrsException
  {
    if (null == s)
      throw new CrsException("No Session");
    byte[]              out   = new byte[20];
    s.register(0, null, out);
    Map                 m = new HashMap(1);
    ByteArray       ba = new ByteArray(out);
    id_icc_str = ba.toString(0, 8, false);
    m.put(ID_ICC, id_icc_str);
    m.put(VER_APP, ba.toString(19, 1, false));
    return m;
  }
  
  /**
   * Registration step 1. Calls C_Register with step=1 to create the authentication
   * data for backend function AuthSig.
   * @return a map containing the following items:
   * - ID_IFD
   * - RND_IFD
   * - RND_ICC
   * - AUTH_ICC_SIG
   * - PK_ICC_AUTH
   */
  private Map step1()
    throws Pkcs11Exception, java.io.IOException, NumberFormatException, CrsException
  {
    if (null == s)
      throw new CrsException("No Session");
    CommonData          commonData = CommonData.getInstance();
    ByteArrayOutputStream baos = new ByteArrayOutputStream(16);
    byte[]              out   = new byte[2048];
    byte[]              rnd_ifd = new byte[8];
    rnd.nextBytes(rnd_ifd);
    // raCode and raBranch must be decimal strings. Otherwise parseInt throws NumberFormatException
    // before the card is called.
    int                 raCode = Integer.parseInt(commonData.raCode);
    int                 raBranch = Integer.parseInt(commonData.raBranch);
    // Input layout, 16 bytes: raCode in 3 bytes, raBranch in 2, three zero bytes, then the 8-byte
    // random challenge.
    baos.write(new ByteArray(raCode, 3).getValue());
    baos.write(new ByteArray(raBranch, 2).getValue());
    baos.write(new byte[] {0,0,0});
    baos.write(rnd_ifd);    // 8
    // id_ifd is the first 8 bytes only, so the random challenge is not part of it.
    byte[]              id_ifd = (new ByteArray(baos.toByteArray())).extract(0,8);
    
    tracer.trace(Tracer.PKCS11, "Input to C_Register(step1): " + new ByteArray(baos.toByteArray()));
    s.register(1, baos.toByteArray(), out);
    ByteArray           ba = new ByteArray(out);
    tracer.trace(Tracer.PKCS11, "Read: " + ba.toString(300));
    // Output layout: rnd_icc (0-7), id_icc (8-15), 4-byte length and auth_icc_sig, 4-byte length
    // and pk_icc_auth. Example: a signature length of 128 puts the second length at offset 148 and
    // the key at 152.
    byte[]              rnd_icc = ba.extract(0, 8);
    id_icc                      = ba.extract(8, 8);
    int                 len_auth_icc_sig = ba.toInt(16, 4);
    byte[]              auth_icc_sig = ba.extract(20, len_auth_icc_sig);
    int                 len_pk_icc_auth = ba.toInt(20 + len_auth_icc_sig, 4);
    byte[]              pk_icc_auth =
      ba.extract(24 + len_auth_icc_sig, len_pk_icc_auth);
    
    // Replaces the value from step1a. cms adds it as ID_ICC to later requests, and step4 compares
    // against it.
    id_icc_str = ba.toString(8, 8);
    
    ByteArray       b = new ByteArray(pk_icc_auth);
    tracer.trace(Tracer.PKCS11, "pk_icc_auth: " + b.toString(true));
    ByteArray ib = new ByteArray(auth_icc_sig);
    tracer.trace(Tracer.PKCS11, "auth_icc_sig: " + ib.toString(true));
    
    // The keys double as backend field names, because cms sends the map entries under their keys.
    Map                 m = new HashMap(6);
    m.put(AUTH_ICC_SIG, auth_icc_sig);
    m.put(PK_ICC_AUTH, pk_icc_auth);
    m.put(RND_ICC, rnd_icc);
    m.put(RND_IFD, rnd_ifd);
    m.put(ID_IFD, id_ifd);
    return m;
  }
  
  /**
   * Registration step 2. Calls C_Register with step=2 to create the data
   * for backend function InitialPersonalisation.
   * @param par a map containing the following items:
   * - PK_CGA_AUTH
   * - AUTH_IFD_SIG
   * - MAC_RB
   * - MAC_CP (optional)
   * @return a map containing either STEP2_DATA or the following items:
   * - STEP2_DATA_RB
   * - STEP2_DATA_CP
   */
  private Map step2(Map par)
    throws Pkcs11Exception, java.io.IOException, CrsException
  {
    if (null == s)
      throw new CrsException("No Session");
    if (null == par)
      throw new CrsException("Parameter map missing");
    byte[]              pk_cga_auth = (byte[])par.get(PK_CGA_AUTH);
    byte[]              auth_ifd_sig = (byte[])par.get(AUTH_IFD_SIG);
    byte[]              mac_rb = (byte[])par.get(MAC_RB);
    byte[]              mac_cp = (byte[])par.get(MAC_CP);
    if (null == pk_cga_auth || 0 == pk_cga_auth.length)
      throw new CrsException("pk_cga_auth missing");
    if (null == auth_ifd_sig || 0 == auth_ifd_sig.length)
      throw new CrsException("auth_ifd_sig missing");
    if (null == mac_rb || 4 != mac_rb.length)
      throw new CrsException("mac_rb missing or invalid");
    // CP data is requested only if the backend delivered a 4-byte mac_cp and the card holds a
    // CKO_DATA object labelled CP whose value is the single byte 1.
    boolean             do_cp = !(null==mac_cp || 4!=mac_cp.length);
    if (do_cp)
    {
      byte[] card_cp = readPkcs11Item(s, Attribute.CKO_DATA, "CP");
      do_cp = null != card_cp && 1 == card_cp.length && 1 == card_cp[0];
    }
    tracer.trace(Tracer.INFO, "CP processing will " + (do_cp ? "" : "not ") + "be done");

    ByteArrayOutputStream baos = new ByteArrayOutputStream(12 + pk_cga_auth.length + pk_cga_auth.length);
    byte[]              out   = new byte[2048];
    // Input layout: 4-byte length and pk_cga_auth, 4-byte length and auth_ifd_sig, mac_rb, then
    // mac_cp only when CP is done.
    baos.write(new ByteArray(pk_cga_auth.length, 4).getValue());
    baos.write(pk_cga_auth);
    baos.write(new ByteArray(auth_ifd_sig.length, 4).getValue());
    baos.write(auth_ifd_sig);
    baos.write(mac_rb);
    if (do_cp)
    {
      baos.write(mac_cp);
    }
    tracer.trace(Tracer.PKCS11, "pk_cga_auth=" + new ByteArray(pk_cga_auth));
    tracer.trace(Tracer.PKCS11, "auth_ifd_sig=" + new ByteArray(auth_ifd_sig));
    tracer.trace(Tracer.PKCS11, "mac_rb=" + new ByteArray(mac_rb));
    tracer.trace(Tracer.PKCS11, "mac_cp=" + (null==mac_cp ? "missing" : new ByteArray(mac_cp).toString()));
    tracer.trace(Tracer.PKCS11, "Input to C_Register(step2): " + new ByteArray(baos.toByteArray()));
    s.register(2, baos.toByteArray(), out);
    ByteArray           ba = new ByteArray(out);
    tracer.trace(Tracer.PKCS11, "Read: " + ba.toString(300));
    // Output layout: 4-byte length and the RB response, then 4-byte length and the CP response.
    int                 len_response_rb = ba.toInt(0, 4);
    byte[]              response_rb = ba.extract(4, len_response_rb);
    int                 len_response_cp = ba.toInt(4 + len_response_rb, 4);
    Map                 m = new HashMap(2);
    // A zero CP length, or CP disabled, yields the single STEP2_DATA entry instead of the RB/CP
    // pair.
    if (0!=len_response_cp && do_cp)
    {
      m.put(STEP2_DATA_RB, response_rb);
      byte[]            response_cp = ba.extract(8 + len_response_rb, len_response_cp);
      m.put(STEP2_DATA_CP, response_cp);
    }
    else
    {
      m.put(STEP2_DATA, response_rb);
    }
    return m;
  }
  
  /**
   * Registration step 3. Calls C_Register with step=3 to store the certificate
   * and PUKs on card.
   * @param par a map containing the following items:
   * - PERSO_DATA_SIG_CERT
   * - PERSO_DATA_SIG_PIN_PUK
   * @return the return value of the corresponding CAPI function
   */
  private int step3(Map par) throws Pkcs11Exception, java.io.IOException, CrsException
  {
    if (null == s)
      throw new CrsException("No Session");
    if (null == par)
      throw new CrsException("Parameter map missing");
    byte[]              perso_data_sig_cert = (byte[])par.get(PERSO_DATA_SIG_CERT);
    byte[]              perso_data_sig_pin_puk = (byte[])par.get(PERSO_DATA_SIG_PIN_PUK);
    if (null == perso_data_sig_cert || 0 == perso_data_sig_cert.length)
      throw new CrsException("perso_data_sig_cert missing");
    if (null == perso_data_sig_pin_puk || 0 == perso_data_sig_pin_puk.length)
      throw new CrsException("perso_data_sig_pin_puk missing");
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream(8 + perso_data_sig_cert.length + perso_data_sig_pin_puk.length);
    // Two fields, each with a 4-byte length prefix: certificate, then the PIN/PUK block.
    baos.write((new ByteArray(perso_data_sig_cert.length, 4)).getValue());
    baos.write(perso_data_sig_cert);
    baos.write((new ByteArray(perso_data_sig_pin_puk.length, 4)).getValue());
    baos.write(perso_data_sig_pin_puk);
    
    tracer.trace(Tracer.PKCS11, "Input to C_Register(step3): " + new ByteArray(baos.toByteArray()));
    int ret = s.register(3, baos.toByteArray(), null);
    tracer.trace(Tracer.INFO, "C_Register(step3) returned " + new Pkcs11Exception(ret));
    return ret;
  }
  
  /**
   * Registration step 4. Calls C_Register with step=4 to create the authentication
   * data for backend function AuthDec.
   * @return a map containing the following items:
   * - RND_IFD
   * - RND_ICC
   * - VK_DEC_SM
   */
  private Map step4()
    throws Pkcs11Exception, java.io.IOException, NumberFormatException, CrsException
  {
    if (null == s)
      throw new CrsException("No Session");

    // Output layout, 18 bytes: ICC ID (0-7), rnd_icc (8-15), vk_dec_sm (16-17).
    byte[]              out = new byte[18];
    byte[]              rnd_ifd = new byte[8];
    // rnd_ifd is not given to the card here. It is only returned for the AUTH_DEC request.
    rnd.nextBytes(rnd_ifd);
    tracer.trace(Tracer.PKCS11, "C_Register(step4)");
    s.register(4, null, out);
    ByteArray           ba = new ByteArray(out);
    tracer.trace(Tracer.PKCS11, "Read: " + ba.toString(300));
    String              id_icc_str = ba.toString(0, 8);
    byte[]              rnd_icc = ba.extract(8, 8);
    byte[]              vk_dec_sm = ba.extract(16, 2);
    // Stops if the card answering now is not the one identified earlier in this run.
    if (! id_icc_str.equals(this.id_icc_str))
      throw new CrsException("msg_IdIccChangedXX",
                             new Object[] {this.id_icc_str, id_icc_str});
    Map                 m = new HashMap(4);
    m.put(RND_ICC, rnd_icc);
    m.put(RND_IFD, rnd_ifd);
    m.put(VK_DEC_SM, vk_dec_sm);
    return m;
  }

  /**
   * Registration step 5. Calls C_Register with step=5 to create the
   * authentication data of the card for decryption.
   * @param par a map containing the following items:
   * - AUTH_IFD_DEC
   * @return a map containing the following items:
   * - AUTH_ICC_DEC
   */
  private Map step5(Map par) throws Pkcs11Exception, java.io.IOException, CrsException
  {
    if (null == s)
      throw new CrsException("No Session");
    if (null == par)
      throw new CrsException("Parameter map missing");
    byte[] auth_ifd_dec = (byte[])par.get(AUTH_IFD_DEC);
    // The backend challenge and the card's answer are both fixed at 48 bytes.
    if (null == auth_ifd_dec || 48 != auth_ifd_dec.length)
      throw new CrsException("auth_ifd_dec missing or invalid");
  
    byte[] auth_icc_dec = new byte[48];
    tracer.trace(Tracer.PKCS11, "Input to C_Register(step5): " + new ByteArray(auth_ifd_dec));
    s.register(5, auth_ifd_dec, auth_icc_dec);
    Map m = new HashMap(1);
    m.put(AUTH_ICC_DEC, auth_icc_dec);
    return m;
  }
  
  /**
   * Registration step 6. Calls C_Register with step=6 to store the certificate
   * on card.
   * @param par a map containing the following items:
   * - PERSO_DATA_DEC_CERT
   * - PERSO_DATA_DEC_DATA
   * - PERSO_DATA_DEC_PIN_PUK
   * @return the return value of the corresponding CAPI function
   */
  private int step6(Map par) throws Pkcs11Exception,
    java.io.IOException, CrsException
  {
    if (null == s)
      throw new CrsException("No Session");
    if (null == par)
      throw new CrsException("Parameter map missing");
    byte[] perso_data_dec_cert = (byte[])par.get(PERSO_DATA_DEC_CERT);
    byte[] perso_data_dec_data = (byte[])par.get(PERSO_DATA_DEC_DATA);
    byte[] perso_data_dec_pin_puk = (byte[])par.get(PERSO_DATA_DEC_PIN_PUK);
    if (null == perso_data_dec_cert || 0 == perso_data_dec_cert.length)
      throw new CrsException("perso_data_dec_cert missing");
    if (null == perso_data_dec_data || 0 == perso_data_dec_data.length)
      throw new CrsException("perso_data_dec_data missing");
    if (null == perso_data_dec_pin_puk || 0 == perso_data_dec_pin_puk.length)
      throw new CrsException("perso_data_dec_pin_puk missing");
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream(12 + perso_data_dec_cert.length + perso_data_dec_data.length
      + perso_data_dec_pin_puk.length);
    // Three fields in this order, each with a 4-byte length prefix: certificate, data, PIN/PUK
    // block.
    baos.write((new ByteArray(perso_data_dec_cert.length, 4)).getValue());
    baos.write(perso_data_dec_cert);
    baos.write((new ByteArray(perso_data_dec_data.length, 4)).getValue());
    baos.write(perso_data_dec_data);
    baos.write((new ByteArray(perso_data_dec_pin_puk.length, 4)).getValue());
    baos.write(perso_data_dec_pin_puk);
    
    tracer.trace(Tracer.PKCS11, "Input to C_Register(step6): " + new ByteArray(baos.toByteArray()));
    int ret = s.register(6, baos.toByteArray(), null);
    tracer.trace(Tracer.INFO, "C_Register(step6) returned " + new Pkcs11Exception(ret));
    return ret;
  }
  
  /**
   * Generic CM call function - send request data to CMS layer and return the
   * response data.
   * @param action Name of the backend function - use constant from CccpAction
   * @param values Contains the input data for the backend function. Only byte
   *  arrays and strings are allowed as values. CIN and CSN are added
   *  automatically, the ICC ID too except for MODIFY_CARD and CANCEL_SERVICE.
   * @return null for MODIFY_CARD, otherwise the Base64 decoded fields of the
   *  single expected result (key = column name).
   * @see CccpAction
   * @throws Exception In case of a problem.
   */
  public Map cms(String action, Map values) throws Exception
  {
    CccpRequest         req = new CccpRequest(action, commonData.raCode, commonData.raBranch);
    if (null == values)
      throw new CrsException("No Map");
    Iterator            keysIt = values.keySet().iterator();
    while (keysIt.hasNext())
    {
      String            key = (String)keysIt.next();
      Object            value = values.get(key);
      // Only byte[] and String values can be sent. A null or any other type fails the whole call
      // before the request is sent.
      if (value instanceof byte[])
        req.addUpdateValue(key, (byte[])value);
      else if (value instanceof String)
        req.addUpdateValue(key, (String)value);
      else if (null == value)
        throw new CrsException("Value of " + key + " is null");
      else
        throw new CrsException("Value of " + key + " has invalid class " +
                               value.getClass());
    }
    req.addUpdateValue(Card.CIN, cin);
    req.addUpdateValue(Card.CSN, csn);
    // The ICC ID is added only once step1a or step1 has set it.
    if (null != id_icc_str &&
      ! CccpAction.MODIFY_CARD.equals(action) &&
      ! CccpAction.CANCEL_SERVICE.equals(action))
      req.addUpdateValue(ID_ICC, id_icc_str);
    CccpResponse        res = commonData.cccpDisp.send(req);
    // A non-zero backend return code becomes an exception carrying the backend message.
    if (0 != res.getRetVal())
      throw new CrsException(res.getMessage());
    if (CccpAction.MODIFY_CARD.equals(action))
      return null;
    // Every action except MODIFY_CARD must yield exactly one result. Zero or several hits throw.
    int                 cnt = res.getNoOfHits();
    if (1   != cnt)
      throw new CrsException("msg_ExpectedOneResultX", new Object[] {new Integer(cnt)});
    Map                 retVals = res.getValues(1);
    if (null == retVals)
      throw new CrsException("msg_ExpectedOneResultX", new Object[] {new Integer(0)});
    Map                 m = new HashMap();
    Iterator            it = retVals.keySet().iterator();
    while (it.hasNext())
    {
      String            key = (String)it.next();
      String            value = (String)retVals.get(key);
      // All result values arrive as Base64 text and are returned as byte[], which is what the step
      // methods cast them to.
      m.put(key, Base64.decode(value));
    }

    return m;
  }
  
  /**
   * CM call helper function for multiple certificate calls.
   * @param par A map containing the following items, depending on the step:
   * - PK_CH_SIG
   * - PK_CH_EKEY
   *
   * @return A map containing the following items, depending on the issued
   * certificates:
   * - C_CH_DS
   * - C_CH_EKEY
   */
  private Map cm(Map par, CrsCertReq crq, Wizard wiz,
                 CertificatePanel cp, int step, String appVer)
    throws Exception
  {
    if (null == par)
      throw new CrsException("No Map");
    
    String[] keyName;
    // step 1 certifies only the encryption key and step 2 only the signature key. Any other value
    // certifies both, encryption first.
    switch (step) {
      case 1:
        keyName = new String[]{PK_CH_EKEY};
        break;
      case 2:
        keyName = new String[]{PK_CH_SIG};
        break;
      default:
        keyName = new String[]{PK_CH_EKEY, PK_CH_SIG};
    }
    int nCerts = keyName.length;

    // Application version 02 forces NIST P-256 for the signature key, whatever curve was selected.
    boolean acos0405 = "02".equals(appVer);
    tracer.trace(Tracer.DEBUG, "AppVer=" + appVer + " acos0405=" + acos0405);
    
    TokenRequestData[] reqData = new TokenRequestData[nCerts];
    
    byte[] keyInfo;
    for (int i=0;i<nCerts;i++) {
      tracer.trace(Tracer.DEBUG, "TokenRequestData for " + keyName[i]);
      byte[] myKey = (byte[])par.get(keyName[i]);
      if (null == myKey || 0 == myKey.length)
        throw new CrsException(keyName[i] + " is missing");

      keyInfo = null;
      tracer.trace(Tracer.PKCS11, "Raw Key: " + new ByteArray(myKey).toString(true));
      
      reqData[i] = crq.createCRD();
      if (PK_CH_SIG.equals(keyName[i])) {
        crq.updateCRD(reqData[i], true);
        keyInfo = buildEccPublicKey(myKey, acos0405 ?
          "1.2.840.10045.3.1.7" : // NIST P-256
          crq.keyParam); // User selection
        crq.setPublicKeySig(keyInfo);
        tracer.trace(Tracer.PKCS11, "Sig KeyInfo: " + new ByteArray(keyInfo).toString(true));
      }
      else {
        crq.updateCRD(reqData[i], false);
        keyInfo = buildRsaPublicKey(myKey);
        crq.setPublicKeyEnc(keyInfo);
        tracer.trace(Tracer.PKCS11, "Enc KeyInfo: " + new ByteArray(keyInfo).toString(true));
      }
      reqData[i].setPublicKey(keyInfo);
    }
    crq.setRequestData(reqData);
    
    // Create Card and Certificates in CMS
    tracer.trace(Tracer.INFO, "Registration.cm: sending cert request");
    Map m = new HashMap();
    if (!commonData.ACA) {
      TokenResponse tokenResp = (TokenResponse)(Object) Crs.getInstance().send(wiz.getLayeredPane(), crq);
      tracer.trace(Tracer.INFO, "Registration.cm: request sent to CM");
      // get TokenResponseData (contains data with issued certificate & status)
      // extract certificate(s)
      TokenResponseData[] respData = tokenResp.getResponseData();
      // The CM must return exactly one certificate per requested key.
      if (respData.length != nCerts) throw new Exception("Number of certificates issued = " + respData.length);
      
      issued = new X509Certificate[nCerts];
      for (int i = 0; i < nCerts; i++)
        issued[i] = (X509Certificate)respData[i].getCertificate();
      
      // set certificates in return map
      for (int i = 0; i < nCerts; i++) {
        commonData.tracer.trace(Tracer.INFO, "Cert " + i + '\n' + issued[i]);
        // Certificates are sorted by key usage, not by position. Non-repudiation marks the
        // signature certificate (panel item 3); anything else is the encryption certificate (item
        // 4).
        if (CertWriter.getKeyUsageNonRep(issued[i])) {
          m.put(C_CH_DS, issued[i].getEncoded());
          cp.updateItem(CardItem.SIG, CardItem.BUSY, issued[i]);
        }
        else {
          m.put(C_CH_EKEY, issued[i].getEncoded());
          cp.updateItem(CardItem.ENC, CardItem.BUSY, issued[i]);
        }
      }
    }
    else { // ACA
      CertFetcher fetcher = new CertFetcher();
      Map issuedCerts = fetcher.fetch(wiz.getLayeredPane(), CccpAction.ISSUE, crq.getCccpRequestData());
      tracer.trace(Tracer.INFO, "Registration.cm: request sent to CA");
      // issued is kept for the CARD_ISSUED report in register.
      issued = fetcher.getUserCerts(nCerts);
      
      // The CA result is keyed SIG and ENC. A missing entry leaves that certificate out of the
      // returned map.
      X509Certificate crt = (X509Certificate)issuedCerts.get("SIG");
      if (crt != null) {
        try {
        commonData.tracer.trace(Tracer.INFO, "Sig Cert\n" + crt);
        } catch (Throwable tt) {}
        m.put(C_CH_DS, crt.getEncoded());
        cp.updateItem(CardItem.SIG, CardItem.BUSY, crt);
      }
      crt = (X509Certificate)issuedCerts.get("ENC");
      if (crt != null) {
        try {
          commonData.tracer.trace(Tracer.INFO, "Enc Cert\n" + crt);
        } catch (Throwable tt) {}
        m.put(C_CH_EKEY, crt.getEncoded());
        cp.updateItem(CardItem.ENC, CardItem.BUSY, crt);
      }
    }
    return m;
  }
  
  /**
   * Register the current card (issue a certificate).
   * @param cp The panel showing the progress and status
   * @param crq The certificate request
   * @param wiz The wizard instance
   * @param issueFlag A boolean array with only one element; its element is
   *   set to true as soon as the certificates have been issued.
   */
  public void register(CertificatePanel cp, CrsCertReq crq, CrsWizard wiz, boolean[] issueFlag)
    throws Exception
  {
    Map                 m = null;
    byte[]              c_ch_ekey = null;
    boolean step2 = wiz instanceof Step2ActivateWizard; // second certificate request for key duplicated card

    // step2 (a Step2ActivateWizard) certifies only the signature key. step1 (multistep, not step2)
    // certifies only the decryption key. Otherwise both are certified. These flags choose the step
    // passed to cm and which card phases run below.
    boolean step1 = crq.multistep && !step2;
    int step = step1 ? 1 : (step2 ? 2 : 0);
    tracer.trace(Tracer.INFO, "Multistep=" + step + " Curve OID=" + crq.keyParam);
    String appVer = null;
    
    cp.tick(0);
    try
    {
      if (! step1)
      {
        m = step1a();
        // Only the application version is kept from step1a here. step1 replaces the map and sets
        // id_icc_str again from its own output.
        appVer = (String)m.remove(VER_APP);
        m = step1();
        cp.tick(T_S);
        m = cms(CccpAction.AUTH_SIG, m);
        cp.tick(T_CMS);
        m = step2(m);
        cp.tick(T_S);
        m = cms(CccpAction.PERS_INIT, m);
        cp.tick(T_CMS);
      }
      else
      {
        m = step1a();
        // Together with the next tick, this matches the share of step1, AUTH_SIG, step2 and
        // PERS_INIT on the other path.
        cp.tick(2 * T_S);
        // VER_APP must leave the map before cms, which sends every entry. Only ID_ICC goes to
        // KEY_DEC.
        appVer = (String)m.remove(VER_APP);
        m = cms(CccpAction.KEY_DEC, m);
        cp.tick(2 * T_CMS);
      }
      m = cm(m, crq, wiz, cp, step, appVer);
      cp.tick(T_CM);
      // Set as soon as the certificates exist in the backend, before anything is written to the
      // card. The caller therefore knows issuing happened even if a later step throws.
      issueFlag[0] = true;
      // The encryption certificate is taken out so PERS_SIG receives only the signature
      // certificate. It is put back before PERS_DEC.
      c_ch_ekey = (byte[])m.get(C_CH_EKEY);
      m.remove(C_CH_EKEY);
      cp.updateItem(CardItem.CCM, CardItem.OK);
    }
    catch (Exception e)
    {
      cp.updateItem(CardItem.CCM, CardItem.ERR, e);
      throw e;
    }

    if (! step1)
    {
      try
      {
        m = cms(CccpAction.PERS_SIG, m);
        cp.tick(T_CMS);
        step3(m);
        cp.tick(T_SX);
        cp.updateItem(CardItem.SIG, CardItem.OK);
      }
      catch (Exception e)
      {
        cp.updateItem(CardItem.SIG, CardItem.ERR, e);
        throw e;
      }
    }
    else
      cp.tick(T_CMS + T_SX);

    if (! step2)
    {
      try
      {
        m = step4();
        cp.tick(T_S);
        m = cms(CccpAction.AUTH_DEC, m);
        cp.tick(T_CMS);
        m = step5(m);
        cp.tick(T_S);
        m.put(C_CH_EKEY, c_ch_ekey);
        m = cms(CccpAction.PERS_DEC, m);
        cp.tick(T_CMS);
        step6(m);
        cp.tick(T_SX);
        cp.updateItem(CardItem.ENC, CardItem.OK);
      }
      catch (Exception e)
      {
        cp.updateItem(CardItem.ENC, CardItem.ERR, e);
        throw e;
      }
    }
    else
    {
      cp.tick(2 * T_S + 2 * T_CMS + T_SX);
    }
    
    // The CARD_ISSUED report uses a different panel item on the multistep path. It relies on
    // issued, which cm fills, so it must run after cm.
    int item = step1 ? CardItem.CMS1 : CardItem.CMS2;
    try
    {
      // send certificate(s) to CM
      cms(CccpAction.CARD_ISSUED, CertWriter.buildUpdate(crq.serialNumber, issued));
      cp.tick(T_CMS);
      cp.updateItem(item, CardItem.OK);
    }
    catch (Exception e)
    {
      cp.updateItem(item, CardItem.ERR, e);
      throw e;
    }
    
    if (! step1)
    {
      try
      {
        JOptionPane.showOptionDialog(cp, resSE.getString("msg_PinInfo_ACOS"),
                                     DialogText.INFORMATION_TITLE,
                                     JOptionPane.DEFAULT_OPTION,
                                     JOptionPane.INFORMATION_MESSAGE,
                                     null,
                                     new String[] {DialogText.BUTT_NEXT},
                                     null);
        Exception t = Pin.set(s, true, cp, ExtCard.ACOS);
        if (null == t)
        {
          cp.tick(T_CMS);
          cp.updateItem(CardItem.PIN_SIG, CardItem.OK);
        }
        else if (t instanceof Pkcs11Exception && Pkcs11Exception.CKR_PIN_LOCKED == ((Pkcs11Exception)t).getCode())
        {
          // A blocked initial PIN (code 0xa4) cancels the service and ends the run with an error.
          // On cmsType 2, the training system, the item is only marked failed and the run goes on
          // to set the PIN flag.
          boolean training = CmsParam.TYPE_TRAINING == commonData.cms.cmsType;
          if (! training)
          {
            try
            {
              m = new HashMap();
              // The cancellation date is sent as yyyyMMdd in local time.
              String today = (new SimpleDateFormat("yyyyMMdd")).format(new Date());
              m.put(Card.CANCEL_OF_SERV_DATE, today);
              cms(CccpAction.CANCEL_SERVICE, m);
            }
            catch (Exception ee)
            {
              tracer.traceError(ee);
              throw new CrsException(resSE.getString("msg_InitialPinLockedCancelFailed"));
            }
            tracer.traceError(t);
            throw new CrsException(resSE.getString("msg_InitialPinLocked"));
          }
          else // training card
          {
            cp.updateItem(CardItem.PIN_SIG, CardItem.ERR, t, resSE.getString("msg_TrainingCard"));
          }
        }
        else
          throw t;
      }
      catch (Exception e)
      {
        // This catch is also reached by the exceptions thrown inside this block, including the
        // blocked-PIN ones. Item 8 is therefore marked failed before any exception leaves.
        cp.updateItem(CardItem.PIN_SIG, CardItem.ERR, e);
        throw e;
      }
  
      try
      {
        m = new HashMap();
        m.put(Card.PIN_SET, "1"); // set PIN set flag for initial PIN
        cms(CccpAction.MODIFY_CARD, m);
        cp.tick(T_CMS);
        cp.updateItem(CardItem.CMS, CardItem.OK);
      }
      catch (Exception e)
      {
        cp.updateItem(CardItem.CMS, CardItem.ERR, e);
        throw e;
      }
    }
    
    // Completes the bar. On the multistep path the earlier weights add up to only 84, because the
    // PIN and PIN-flag phases (2 * T_CMS) are skipped.
    cp.tick(100); // update for completion
  }
  
  /**
   * Build an X.509 encoded RSA public key from the raw card data (exponent,
   * terminated by 0x80, in the first half, modulus in the second half).
   */
  private byte[] buildRsaPublicKey(byte[] in) throws Exception
  {
    // The card returns one buffer split in halves. The first half holds the public exponent, then
    // a 0x80 terminator, then zero padding. The second half holds the modulus. A trailing odd byte
    // is ignored.
    int len = in.length / 2;
    int n = len - 1;
    // Scan back over the zero padding to the terminator. Example: a 256-byte buffer gives len 128.
    // A first half of 01 00 01 80 followed by zeros stops at n = 3, so the exponent is 0x010001
    // (65537) and the modulus is bytes 128 to 255.
    while (n > 0 && 0 == in[n])
      n--;
    // The last non-zero byte must be the 0x80 terminator (-128 as a signed byte), with at least
    // two exponent bytes before it. Anything else is rejected rather than parsed.
    if (n <= 1 || in[n] != -128)
      throw new CrsException("Invalid RSA public key " + new ByteArray(in).toString(40));
    ByteArray b = new ByteArray(in);
    BigInteger pubExp = new BigInteger(1, b.extract(0, n));
    BigInteger modulus = new BigInteger(1, b.extract(len, len));
    // The Bouncy Castle provider is requested by name, so it has to be registered before this
    // runs.
    KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
    PublicKey key = kf.generatePublic(new RSAPublicKeySpec(modulus, pubExp));
    return key.getEncoded();
  }
  
  /**
   * Build a DER encoded ECC SubjectPublicKeyInfo from the raw card point data.
   */
  private static byte[] buildEccPublicKey(byte[] in, String curve) throws Exception
  {
    if (null==curve || 0==curve.length()) curve = "1.2.840.10045.3.1.1"; // defaults to secp192r1
    // The card delivers the bare point coordinates. The leading 0x04 marks them as an uncompressed
    // point inside the BIT STRING.
    byte[] cp = new byte[in.length + 1];
    cp[0] = 4;
    System.arraycopy(in, 0, cp, 1, in.length);
    // Builds SubjectPublicKeyInfo: SEQUENCE { SEQUENCE { id-ecPublicKey, curve OID }, BIT STRING
    // point }.
    DERObjectIdentifier oid = new DERObjectIdentifier(curve);
    DEREncodableVector vec2 = new DEREncodableVector();
    vec2.add(X9ObjectIdentifiers.id_ecPublicKey);
    vec2.add(oid);
    DERSequence seq2 = new DERSequence(vec2);
    DEREncodableVector vec1 = new DEREncodableVector();
    vec1.add(seq2);
    vec1.add(new DERBitString(cp));
    DERSequence seq1 = new DERSequence(vec1);
  
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DEROutputStream os = new DEROutputStream(baos);
    os.writeObject(seq1);
    os.close();
    return baos.toByteArray();
  }

  /**
   * Returns the value of the PKCS#11 object with the given class and label.
   *
   * @param s The PKCS#11 session
   * @param oClass The object class (see PKCS#11)
   * @param oLabel The object label
   * @return The data, or null if not found
   */
  byte[] readPkcs11Item(Session s, int oClass, String oLabel)
  {
    byte[] ret = null;
    try
    {
      Attribute[] a = new Attribute[2];
      a[0] = new Attribute(Attribute.CKA_CLASS, oClass);
      a[1] = new Attribute(Attribute.CKA_LABEL, oLabel);
      ObjectHandle[] oh = s.findObjects(a);
      // Exactly one match is required. No match, or several, returns null.
      if (null != oh && 1 == oh.length)
      {
        tracer.trace(Tracer.DEBUG_MORE, oLabel + " found");
        Attribute[] atb = null;
        try
        {
          atb = s.getAttributeValue(oh[0], new int[] {Attribute.CKA_VALUE});
        }
        catch (Throwable tt)
        {
          tracer.trace(Tracer.DEBUG, oLabel + ": " + tt);
        }
        boolean all = null!=atb && 1==atb.length && null!=atb[0]
          && null != atb[0].getValue();
        if (all) ret = atb[0].getValue();
        tracer.trace(Tracer.INFO, "Card Object " + oLabel +
                     (all ? "" : " nicht") + " gefunden: " + 
                     (all ? atb[0].toString() : ""));
      }
      else
      {
        tracer.trace(Tracer.DEBUG, oLabel + " not found");
      }
    }
    catch (Exception e)
    {
      // Any failure is traced and reported as null, so callers see it like a missing object.
      commonData.tracer.traceError(e);
    }
    return ret;
  }
}
