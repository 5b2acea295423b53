/*
 * Builds and sends CCCP requests for each step of a card activation and turns the replies into
 * strings, byte arrays or response objects. Every public method starts from getBaseRequest, or
 * from getBaseRequestWithoutIdicc, adds its own keys from CccpKey or inline literals, and sends
 * through the shared dispatcher; a return value of 0 is the only success status. Exceptions are
 * caught and traced, so callers see null or false rather than an exception. Personalisation data
 * from the server goes through PersoDataParser, which fills one builder with APDUs and another
 * with the expected responses. The identity fields and dispatcher are not assigned in this class
 * and are read by every request builder, so they must be set before the first call.
 */
package com.hp.atrust.crs.activation.cccp;

import com.hp.atrust.cccp.CccpDispatcher;
import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Common;
import com.hp.atrust.crs.CertWriter;
import com.hp.atrust.crs.Pin;
import com.hp.atrust.crs.activation.data.CccpCertificateResponse;
import com.hp.atrust.crs.activation.data.CccpPinPukResponse;
import com.hp.atrust.crs.activation.data.CccpSigCertResponse;
import com.hp.atrust.crs.activation.data.Challenge;
import com.hp.atrust.crs.activation.data.EncCertData;
import com.hp.atrust.crs.activation.data.InfoboxResponse;
import com.hp.atrust.crs.activation.data.PersdataEncResponse;
import com.hp.atrust.crs.activation.data.RegisterCardData;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.CrsSigner;
import com.hp.atrust.tools.Tracer;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.swing.JLayeredPane;

public class CccpCommunicator {

  /**
   * Fixed interface-device identifier made from raw bytes with the platform default charset. Each
   * gen-auth method (genAuthSig, genAuthEnc, genAuthMF, genAuthInfobox, genAuthEid) Base64-encodes
   * it into id_ifd.
   */
  private static final String ID_IFD = new String(
      new byte[] { 0x31, 0x30, 0x33, 0x30, 0x31, 0x30, 0x30, 0x31 });

  /**
   * Shared formatter that gives eight digits, year then month then day; only issueCertificates
   * uses it, while addCertificatesToCrs creates its own with the same pattern.
   */
  private final static SimpleDateFormat DATE_FORMAT_YYYYMMDD = new SimpleDateFormat(
      "yyyyMMdd");

  /**
   * Shared tracer that receives every exception caught in this class.
   */
  private static Tracer tracer = Tracer.getInstance();

  /**
   * Sent as id_icc only by getBaseRequest; requests built by getBaseRequestWithoutIdicc (issue,
   * modify card, card issued) leave it out.
   */
  protected String idicc;
  /**
   * Sent as CIN in every request, whichever builder creates it.
   */
  protected String cin;
  /**
   * Sent as CSN in every request, whichever builder creates it.
   */
  protected String csn;
  /**
   * Passed with raBranch to every CccpRequest constructor.
   */
  protected String raCode;
  protected String raBranch;

  /**
   * Carries every request; the CccpResponse it returns is checked with getRetVal before any value
   * is read.
   */
  protected CccpDispatcher dispatcher;

  /**
   * Requests the card data (PIN/PUK letter) for the given action
   * 
   * @param cardVersion
   * @param efatr
   * @param action
   * @return decoded letter, or null on failure
   */
  public byte[] generateCarddata(String cardVersion, String efatr,
      String action) {
    CccpRequest req;
    byte[] pinPukLetter = null;
    try {
      req = getBaseRequest(action);

      // The card version is always sent. EF_ATR is added only when one is given, so a null efatr
      // produces a request with no efatr key rather than an empty value.
      req.addUpdateValue(CccpKey.VER_APP, cardVersion);
      if (efatr != null)
        req.addUpdateValue(CccpKey.EF_ATR, efatr);

      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0) {
        // Reads the first hit, since hits are numbered from 1.
        String b64Letter = res.getValue(Common.BIN_DATA, 1);
        // The JDK basic Base64 decoder rejects characters outside the alphabet. Text wrapped into
        // lines would make decode throw IllegalArgumentException, so CR and LF are removed first.
        b64Letter = b64Letter.replace("\n", "").replace("\r", "");
        pinPukLetter = Base64.getDecoder().decode(b64Letter);
      }
    } catch (Exception e) {
      // A failed send, a missing value or a decoding error all end here, and the method returns
      // null.
      tracer.traceError(e);

    }
    return pinPukLetter;
  }

  /**
   * Requests the authentication data for the signature application
   * 
   * @param rcd
   * @param action
   * @return auth_ifd, or null on failure
   */
  public String genAuthSig(RegisterCardData rcd, String action) {
    CccpRequest req;
    String authIfd = null;
    try {
      req = getBaseRequest(action);

      // The two certificates are sent as plain values, while the random values and ID_IFD below go
      // through the Base64 variant.
      req.addUpdateValue(CccpKey.CC_CH_DS, rcd.getC_X509_CH_DS());
      req.addUpdateValue(CccpKey.CC_CA_CS_DS, rcd.getC_X509_CA_CS());

      req.addUpdateValueB64(CccpKey.RND_ICC, rcd.getRndicc());
      req.addUpdateValueB64(CccpKey.ID_IFD, ID_IFD);
      req.addUpdateValueB64(CccpKey.RND_IFD, rcd.getRND_IFD());

      CccpResponse res = dispatcher.send(req);
      // auth_ifd is read from the first hit and Base64-decoded into a string. It is returned only
      // on status 0.
      if (res.getRetVal() == 0)
        authIfd = res.getValueB64Decoded(CccpKey.AUTH_IFD, 1);
    } catch (Exception e) {
      tracer.traceError(e);
    }
    return authIfd;
  }

  /**
   * Verifies the card authentication for the signature application
   * 
   * @param authIcc
   * @param action
   * @return mac_request, or null on failure
   */
  public String verAuthSig(byte[] authIcc, String action) {
    CccpRequest req;
    String macRequest = null;
    try {
      req = getBaseRequest(action);
      // The card's answer is sent Base64-encoded, and the server's reply is read as mac_request.
      req.addUpdateValueB64(CccpKey.AUTH_ICC, authIcc);

      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0)
        macRequest = res.getValueB64Decoded(CccpKey.MAC_REQUEST, 1);
    } catch (Exception e) {
      tracer.traceError(e);
    }
    return macRequest;
  }

  /**
   * Sends the secured public key of the signature application
   * 
   * @param sMPuKSS
   * @param action
   * @return true if the request succeeded
   */
  public boolean verDecSig(byte[] sMPuKSS, String action) {
    CccpRequest req;
    boolean success = false;
    try {
      req = getBaseRequest(action);
      req.addUpdateValueB64(CccpKey.SMPUKSS, sMPuKSS);

      CccpResponse res = dispatcher.send(req);
      // Only the status matters; no value is read from this response.
      success = res.getRetVal() == 0;
    } catch (Exception e) {
      tracer.traceError(e);
    }
    return success;
  }

  /**
   * Sends a signed certificate issue request, valid for five years
   * 
   * @param layeredPane
   * @return issued certificates, or null on failure
   */
  public CccpCertificateResponse issueCertificates(JLayeredPane layeredPane) {
    CccpRequest req;
    String encCert = null;
    String sigCert = null;
    CccpCertificateResponse response = null;
    try {
      // The issue request identifies the card by CIN and CSN only.
      req = getBaseRequestWithoutIdicc(CccpAction.ISSUE);
      Date d = new Date();
      // The end of validity is today plus five years, with month and day unchanged. Date
      // normalises invalid days, so a start on 29 February ends on 1 March, five years later, in a
      // non-leap year.
      d.setYear(d.getYear() + 5);
      String validTo = DATE_FORMAT_YYYYMMDD.format(d);
      req.addUpdateValue(CccpKey.VALID_TO, validTo);

      // The message stays visible while the request is signed and sent; the finally block hides it
      // on every path, including exceptions.
      Splash.showPinMessage(layeredPane,
          Pin.getMessage("msg_SignCertRequestX"));
      // The signature covers the request bytes as they are at this point. Every value must
      // therefore be added before this line, because anything added after signing would not be
      // covered.
      byte[] sig = CrsSigner.sign(req.getRequestBytes());
      // If signing yields no signature, nothing is sent and the method returns null.
      if (null != sig) {
        req.addSignature(sig);
        CccpResponse res = dispatcher.send(req);

        if (res.getRetVal() == 0) {
          // Walks every hit and sorts the DATA by TYPE. If a type occurs twice, the last one wins,
          // and types other than ENC and SIG are ignored.
          for (int i = 1; i <= res.getNoOfHits(); i++) {
            String type = res.getValue(CccpKey.TYPE, i);
            if (type.equals("ENC"))
              encCert = res.getValue(CccpKey.DATA, i);
            else if (type.equals("SIG"))
              sigCert = res.getValue(CccpKey.DATA, i);
          }
          // Built on every status-0 reply, even when neither type was found, so either certificate
          // string may be null.
          response = new CccpCertificateResponse(encCert, sigCert);

        } else
          tracer.trace(Tracer.ERROR, "Received bad status " + res.getRetVal());
      } else
        tracer.trace(Tracer.ERROR, "Signing request failed");

    } catch (Exception e) {
      tracer.traceError(e);
    } finally {
      // Runs after success, failure and exceptions alike, so the splash from the PIN message never
      // stays on screen.
      Splash.hide();
    }
    return response;
  }

  /**
   * Requests the personalisation data of the signature application
   * 
   * @param c_ch_ds
   * @param action
   * @return signature certificate response, or null on failure
   */
  public CccpSigCertResponse persDataSig(String c_ch_ds, String action) {
    CccpRequest req;
    String sig_cert = null;
    String sig_set_tpin = null;
    String sig_puk = null;

    try {
      req = getBaseRequest(action);
      req.addUpdateValue(CccpKey.C_CH_DS, c_ch_ds);

      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0) {
        // The response keys are inline literals rather than CccpKey constants.
        sig_cert = res.getValue("sig_cert", 1);
        // Line breaks are removed so that PersoDataParser gets the certificate data as one
        // unbroken string.
        sig_cert = sig_cert.replace("\n", "").replace("\r", "");
        // The TPIN command is Base64-decoded here, while sig_puk is kept exactly as received.
        sig_set_tpin = res.getValueB64Decoded("sig_set_tpin", 1);
        sig_puk = res.getValue("sig_puk", 1);
      }

    } catch (Exception e) {
      tracer.traceError(e);
    }
    CccpSigCertResponse toReturn = null;

    // All three values are required. If any is missing, or the request failed, the result is null.
    if (sig_cert != null && sig_set_tpin != null && sig_puk != null) {

      String sig_cert_apdu;
      String sig_cert_resp;
      StringBuilder apdu = new StringBuilder();
      StringBuilder response = new StringBuilder();
      PersoDataParser p = new PersoDataParser();
      p.parse(sig_cert);
      // The parser appends the APDUs to apdu and the expected responses to response, in matching
      // order.
      p.generateApduList(apdu, response);

      sig_cert_apdu = apdu.toString();
      sig_cert_resp = response.toString();

      if (sig_cert_apdu != null && sig_cert_resp != null) {
        toReturn = new CccpSigCertResponse();
        toReturn.setSigPuk(sig_puk);
        toReturn.setSigCert_apdu(sig_cert_apdu);
        toReturn.setSigCert_resp(sig_cert_resp);
        toReturn.setSigSetTpinApdu(sig_set_tpin);
        // The TPIN step's expected response is an empty string.
        String sig_set_tpin_resp = "";
        toReturn.setSigSetTpinResp(sig_set_tpin_resp);
      }
    }
    return toReturn;
  }

  /**
   * Requests the authentication data for the encryption application
   * 
   * @param ecd
   * @param action
   * @return auth_ifd, or null on failure
   */
  public String genAuthEnc(EncCertData ecd, String action) {
    CccpRequest req;
    String authIfd = null;
    try {
      req = getBaseRequest(action);
      // The encryption path sends CcChAut and CcCaCs, where the signature path sends CcChDs and
      // CcCaCsDs. The random values and ID_IFD are handled the same way.
      req.addUpdateValue(CccpKey.CC_CH_AUT, ecd.getC_X509_CH_AUT());
      req.addUpdateValue(CccpKey.CC_CA_CS, ecd.getC_X509_CA_CS());
      req.addUpdateValueB64(CccpKey.RND_ICC, ecd.getRndicc());
      req.addUpdateValueB64(CccpKey.ID_IFD, ID_IFD);
      req.addUpdateValueB64(CccpKey.RND_IFD, ecd.getRndIfd());

      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0)
        authIfd = res.getValueB64Decoded(CccpKey.AUTH_IFD, 1);
    } catch (Exception e) {
      tracer.traceError(e);

    }
    return authIfd;
  }

  /**
   * Verifies the card authentication for the encryption application
   * 
   * @param authIcc
   * @param action
   * @return true if the request succeeded
   */
  public boolean verAuthEnc(byte[] authIcc, String action) {
    CccpRequest req;
    boolean success = false;
    try {
      req = getBaseRequest(action);
      req.addUpdateValue(CccpKey.AUTH_ICC, authIcc);

      CccpResponse res = dispatcher.send(req);
      success = res.getRetVal() == 0;

    } catch (Exception e) {
      tracer.traceError(e);
    }
    return success;
  }

  /**
   * Requests the encryption certificate and key personalisation data
   * 
   * @param encCert
   * @param action1
   * @param action2
   * @return personalisation data, or null on failure
   */

  public PersdataEncResponse getPersDataEnc(String encCert, String action1,
      String action2) {
    CccpRequest req;

    String enc_cert = null;

    try {
      // The first request, under action1, sends the certificate as c_ch_ekey and reads enc_cert.
      req = getBaseRequest(action1);
      req.addUpdateValue("c_ch_ekey", encCert);

      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0) {
        enc_cert = res.getValue("enc_cert", 1);
        enc_cert = enc_cert.replace("\n", "").replace("\r", "");
      }
    } catch (Exception e) {
      tracer.traceError(e);
    }

    String enc_key = null;

    try {
      // The second request, under action2, carries only the base keys and reads key_data. It is
      // sent even when the first one failed, because each request has its own try block.
      req = getBaseRequest(action2);
      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0) {
        enc_key = res.getValue("key_data", 1);
        enc_key = enc_key.replace("\n", "").replace("\r", "");
      }
    } catch (Exception e) {
      tracer.traceError(e);
    }
    PersdataEncResponse toReturn = null;
    // The result needs both parts. If either request failed or lacked its value, null is returned.
    if (enc_cert != null && enc_key != null) {
      toReturn = buildPersdataEncResponse(enc_cert, enc_key);
    }

    return toReturn;
  }

  /**
   * Method returns true if action can be logged
   * 
   * @param action:
   *          String, CCCP action number
   * @return true if action may be logged, false otherwise
   */
  public static boolean isLoggingAllowedForAction(String action) {
    boolean allowed = true;
    // Codes are compared ignoring case, and the listed codes make the method return false. A null
    // action throws NullPointerException, because the call is made on action.
    if (action.equalsIgnoreCase(CccpAction.GET_PUK)) {
      allowed = false;
    } else if (action.equalsIgnoreCase("184")) {
      allowed = false;
    } else if (action.equalsIgnoreCase("180")) {
      allowed = false;
    } else if (action.equalsIgnoreCase(CccpAction.GEN_CARD)) {
      allowed = false;
    } else if (action.equalsIgnoreCase("280")) {
      allowed = false;
    } else if (action.equalsIgnoreCase("284")) {
      allowed = false;
    }
    return allowed;
  }

  /**
   * Same exchange as genAuthEid, without certificates: the two random values and ID_IFD are
   * Base64-encoded, and the decoded auth_ifd is returned.
   */
  public String genAuthMF(Challenge challenge, String action) {
    CccpRequest req;
    String authIfd = null;
    try {
      req = getBaseRequest(action);
      req.addUpdateValueB64(CccpKey.RND_ICC, challenge.getRndIcc());
      req.addUpdateValueB64(CccpKey.ID_IFD, ID_IFD);
      req.addUpdateValueB64(CccpKey.RND_IFD, challenge.getRndIfd());

      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0)
        authIfd = res.getValueB64Decoded(CccpKey.AUTH_IFD, 1);
    } catch (Exception e) {
      tracer.traceError(e);
    }
    return authIfd;
  }

  public String genAuthInfobox(Challenge challenge, String CcInfb,
      String action) {
    CccpRequest req;
    String authIfd = null;
    try {
      req = getBaseRequest(action);
      req.addUpdateValueB64(CccpKey.RND_ICC, challenge.getRndIcc());
      req.addUpdateValueB64(CccpKey.ID_IFD, ID_IFD);
      req.addUpdateValueB64(CccpKey.RND_IFD, challenge.getRndIfd());
      // The only difference from genAuthMF is the extra plain CcInfb value.
      req.addUpdateValue("CcInfb", CcInfb);

      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0)
        authIfd = res.getValueB64Decoded(CccpKey.AUTH_IFD, 1);
    } catch (Exception e) {
      tracer.traceError(e);
    }
    return authIfd;
  }

  public String verAuthMF(byte[] authIcc, String action) {
    CccpRequest req;
    String persdata = null;
    try {
      req = getBaseRequest(action);
      req.addUpdateValue(CccpKey.AUTH_ICC, authIcc);

      CccpResponse res = dispatcher.send(req);
      // The result is the Base64-decoded mac_request from the first hit.
      if (res.getRetVal() == 0)
        persdata = res.getValueB64Decoded(CccpKey.MAC_REQUEST, 1);

    } catch (Exception e) {
      tracer.traceError(e);
    }
    return persdata;
  }

  public boolean verAuthInfobox(byte[] authIcc, String action) {
    CccpRequest req;
    // Starts false, so the autoboxed Boolean is never null when it is unboxed on return.
    Boolean result = false;
    try {
      req = getBaseRequest(action);
      req.addUpdateValue(CccpKey.AUTH_ICC, authIcc);

      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0) {
        result = true;
      }

    } catch (Exception e) {
      tracer.traceError(e);
    }
    return result;
  }

  public CccpPinPukResponse getSetPinPukMF(String action) {
    CccpRequest req;
    CccpPinPukResponse toReturn = null;

    try {
      req = getBaseRequest(action);
      CccpResponse res = dispatcher.send(req);
      // The object is created on status 0 and filled with the Base64-decoded card_set_pin and
      // card_set_puk commands.
      if (res.getRetVal() == 0) {
        toReturn = new CccpPinPukResponse();
        toReturn.setSetPinApdu(res.getValueB64Decoded("card_set_pin", 1));
        toReturn.setSetPukApdu(res.getValueB64Decoded("card_set_puk", 1));
      }
    } catch (Exception e) {
      tracer.traceError(e);
    }
    return toReturn;
  }

  public InfoboxResponse getInfobox(String action) {
    CccpRequest req;
    String infoBox = null;
    try {
      req = getBaseRequest(action);

      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0) {
        infoBox = res.getValue("infobox", 1);
        infoBox = infoBox.replace("\n", "").replace("\r", "");
      }

    } catch (Exception e) {
      tracer.traceError(e);
    }
    // A failed request or a missing infobox returns null before any parsing.
    if (infoBox == null)
      return null;
    StringBuilder apdu = new StringBuilder();
    StringBuilder response = new StringBuilder();
    PersoDataParser p = new PersoDataParser();
    p.parse(infoBox);
    // The same parsing path as persDataSig: the APDUs and expected responses land in two builders,
    // which feed the InfoboxResponse.
    p.generateApduList(apdu, response);
    String infoboxApdu = apdu.toString();
    String infoboxResp = response.toString();
    InfoboxResponse toReturn = null;
    if (infoboxApdu != null && infoboxResp != null) {
      toReturn = new InfoboxResponse(infoboxApdu, infoboxResp);
    }
    return toReturn;
  }

  public boolean setPinSet() {
    CccpRequest req;
    boolean success = false;
    try {
      // Marks the PIN as set by sending PIN_SET "1" in a MODIFY_CARD request that carries no
      // id_icc.
      req = getBaseRequestWithoutIdicc(CccpAction.MODIFY_CARD);
      req.addUpdateValue(Card.PIN_SET, "1");
      CccpResponse res = dispatcher.send(req);
      success = res.getRetVal() == 0;

    } catch (Exception e) {
      tracer.traceError(e);
    }
    return success;
  }

  public boolean addCertificatesToCrs(CccpCertificateResponse cp) {
    CccpRequest req;
    boolean success = false;
    try {

      X509Certificate[] issued = null;
      // The encryption certificate always comes first in the array. Two certificates give index 0
      // for encryption and index 1 for signature; if none is present, the exception leads to false
      // without sending.
      if (cp.getEncCertX509() != null && cp.getSigCertX509() != null)
        issued = new X509Certificate[] { cp.getEncCertX509(),
            cp.getSigCertX509() };
      else if (cp.getEncCertX509() != null)
        issued = new X509Certificate[] { cp.getEncCertX509() };
      else if (cp.getSigCertX509() != null)
        issued = new X509Certificate[] { cp.getSigCertX509() };
      else
        throw new Exception("No certificate received");

      req = getBaseRequestWithoutIdicc(CccpAction.CARD_ISSUED);
      SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");

      // Each key name gets the array index as a suffix. With two certificates, VALID_FROM + 1
      // describes the signature certificate and VALID_FROM + 0 the encryption one; the values are
      // added from the highest index down.
      for (int i = issued.length - 1; i >= 0; i--) {
        req.addUpdateValue(Common.CERT_SERIAL_NUMBER + i,
            issued[i].getSerialNumber().toString());
        req.addUpdateValue(Common.VALID_FROM + i,
            dateFormatter.format(issued[i].getNotBefore()));
        req.addUpdateValue(Common.VALID_TO + i,
            dateFormatter.format(issued[i].getNotAfter()));
        req.addUpdateValue(Common.KEY_USAGE + i,
            CertWriter.getKeyUsage(issued[i]));

        // Non-repudiation key usage decides the slot. Such a certificate's serial goes to
        // lastNewSigCert, any other to lastNewEncCert, and the last one wins if two match.
        if (CertWriter.getKeyUsageNonRep(issued[i]))
          CommonData.getInstance().lastNewSigCert = issued[i]
              .getSerialNumber().toString();
        else
          CommonData.getInstance().lastNewEncCert = issued[i]
              .getSerialNumber().toString();
      }

      // The RO certificate serial and the time are sent only when imageUpload is non-zero and both
      // values are present. Otherwise neither key is added.
      if ((0 != CommonData.getInstance().imageUpload) && null
          != CommonData.getInstance().roCertSerialNr && null != CommonData
          .getInstance().signTime) {
        req.addUpdateValue(Common.RO_CERT_SER_NR,
            CommonData.getInstance().roCertSerialNr);
        req.addUpdateValue(Common.TIME, CommonData.getInstance().signTime);
      }

      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0)
        success = true;
    } catch (Exception e) {
      tracer.traceError(e);
    }
    return success;
  }

  /**
   * Requests the authentication data for the eID application
   * 
   * @param rcd
   * @param action
   * @return auth_ifd, or null on failure
   */
  public String genAuthEid(Challenge rcd, String action) {
    CccpRequest req;
    String authIfd = null;
    try {
      req = getBaseRequest(action);
      // The random values and ID_IFD are Base64-encoded, as in genAuthMF.
      req.addUpdateValueB64(CccpKey.RND_ICC, rcd.getRndIcc());
      req.addUpdateValueB64(CccpKey.ID_IFD, ID_IFD);
      req.addUpdateValueB64(CccpKey.RND_IFD, rcd.getRndIfd());

      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0)
        authIfd = res.getValueB64Decoded(CccpKey.AUTH_IFD, 1);
    } catch (Exception e) {
      tracer.traceError(e);
    }
    return authIfd;
  }

  /**
   * Verifies the card authentication for the eID application
   * 
   * @param authIcc
   * @param action
   * @return mac_request, or null on failure
   */
  public String verAuthEid(byte[] authIcc, String action) {
    CccpRequest req;
    String macRequest = null;
    try {
      req = getBaseRequest(action);
      // The card's answer is Base64-encoded, and the reply is read as a decoded mac_request.
      req.addUpdateValueB64(CccpKey.AUTH_ICC, authIcc);

      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0)
        macRequest = res.getValueB64Decoded(CccpKey.MAC_REQUEST, 1);
    } catch (Exception e) {
      tracer.traceError(e);
    }
    return macRequest;
  }

  /**
   * Sends the secured eID public key and returns the decoded one
   * 
   * @param smPubKeyEid
   * @param action
   * @return pubKeyEid, or null on failure
   */
  public String verDecEid(byte[] smPubKeyEid, String action) {
    CccpRequest req;
    String pubKeyEid = null;
    try {
      req = getBaseRequest(action);
      req.addUpdateValueB64(CccpKey.SMPUBKEYEID, smPubKeyEid);

      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0)
        pubKeyEid = res.getValue(CccpKey.PUBKEYEID, 1);

    } catch (Exception e) {
      tracer.traceError(e);
    }
    return pubKeyEid;
  }

  /**
   * Method used to generate Base Request for selected action
   * 
   * @param action
   * @return request with CIN, CSN and id_icc set
   * @throws Exception
   */
  protected CccpRequest getBaseRequest(String action) throws Exception {

    // The action and the registration-authority code and branch go to the constructor; CIN, CSN
    // and id_icc follow as values. The method is protected, so subclasses can change the base keys
    // of every action-based call.
    CccpRequest r = new CccpRequest(action, raCode, raBranch);
    r.addUpdateValue(CccpKey.CIN, cin);
    r.addUpdateValue(CccpKey.CSN, csn);
    r.addUpdateValue(CccpKey.ID_ICC, idicc);
    return r;
  }

  /**
   * Method used to generate Base Request for selected action, without id_icc
   * 
   * @param action
   * @return request with CIN and CSN set
   * @throws Exception
   */
  private CccpRequest getBaseRequestWithoutIdicc(String action)
      throws Exception {

    // The same as getBaseRequest without id_icc. It is used by issueCertificates, setPinSet and
    // addCertificatesToCrs.
    CccpRequest r = new CccpRequest(action, raCode, raBranch);
    r.addUpdateValue(CccpKey.CIN, cin);
    r.addUpdateValue(CccpKey.CSN, csn);
    return r;
  }

  /**
   * Method used to generate PersdataEncResponse object from enc_cert and key
   * 
   * @param encCert
   * @param encKey
   * @return
   */
  private static PersdataEncResponse buildPersdataEncResponse(String encCert,
      String encKey) {

    // One parser handles both inputs. Fresh builders are created between the two runs so that the
    // key APDUs do not append to the certificate's.
    PersoDataParser parser = new PersoDataParser();
    StringBuilder sbApdu = new StringBuilder();
    StringBuilder sbResponse = new StringBuilder();

    parser.parse(encCert);
    parser.generateApduList(sbApdu, sbResponse);

    String apdu1 = sbApdu.toString();
    String response1 = sbResponse.toString();

    sbApdu = new StringBuilder();
    sbResponse = new StringBuilder();

    parser.parse(encKey);
    parser.generateApduList(sbApdu, sbResponse);

    String apdu2 = sbApdu.toString();
    String response2 = sbResponse.toString();

    return new PersdataEncResponse(apdu1, response1, apdu2,
        response2);
  }

  /**
   * Sends the request for the given action and checks only its status
   * 
   * @param action
   * @return true if the request succeeded
   */
  public boolean commit(String action) {
    CccpRequest req;
    boolean success = false;
    try {
      // Sends only the base keys, for steps whose result is just the status.
      req = getBaseRequest(action);
      CccpResponse res = dispatcher.send(req);
      success = res.getRetVal() == 0;

    } catch (Exception e) {
      tracer.traceError(e);
    }
    return success;
  }

  /**
   * Method used to send 302 request
   * 
   * @param action
   * @return getVersionCmd, or null on failure
   */
  public String GetVersionEfAtr(String action) {
    CccpRequest req;
    String smGetVersionCommand = null;
    try {
      // The request is always built with action code 302. The reply's getVersionCmd value is
      // returned as received.
      req = getBaseRequest("302");
      CccpResponse res = dispatcher.send(req);
      if (res.getRetVal() == 0)
        smGetVersionCommand = res.getValue(CccpKey.GET_VERSION_COMMAND, 1);

    } catch (Exception e) {
      tracer.traceError(e);
    }
    return smGetVersionCommand;

  }

  /**
   * Method used to send 303 request
   * 
   * @param smEfAtrVersion
   * @param action
   * @return true if the request succeeded
   */
  public boolean DecVersionEfAtr(String smEfAtrVersion, String action) {

    CccpRequest req;
    try {
      req = getBaseRequest("303");
      // The input is Base64 text and is decoded to bytes here; addUpdateValueB64 encodes it again.
      // Malformed Base64 throws IllegalArgumentException, which leads to false.
      byte[] ba = Base64.getDecoder().decode(smEfAtrVersion);

      req.addUpdateValueB64(CccpKey.SM_GET_VERSION, ba);

      CccpResponse res = dispatcher.send(req);
      // Any non-zero status returns false, and reaching the end means the request succeeded.
      if (res.getRetVal() != 0)
        return false;
    } catch (Exception e) {
      tracer.traceError(e);
      return false;
    }
    return true;

  }
}
