/*
 * Declares the activation steps as calls without action codes. Most methods match
 * CccpCommunicator's public methods by name and return type, but lack its trailing action string
 * (getPersDataEnc lacks two). issueCertificates, setPinSet and addCertificatesToCrs take no action
 * in either type, so their signatures are identical.
 */
package com.hp.atrust.crs.activation.cccp;

import com.hp.atrust.crs.activation.data.CccpCertificateResponse;
import com.hp.atrust.crs.activation.data.CccpPinPukResponse;
import com.hp.atrust.crs.activation.data.CccpSigCertResponse;
import com.hp.atrust.crs.activation.data.Challenge;
import com.hp.atrust.crs.activation.data.EncCertData;
import com.hp.atrust.crs.activation.data.InfoboxResponse;
import com.hp.atrust.crs.activation.data.PersdataEncResponse;
import com.hp.atrust.crs.activation.data.RegisterCardData;

import javax.swing.JLayeredPane;

public interface ICccpCommunicator {

  /**
   * The parameters are named cardModel and ecPackBlob here, and cardVersion and efatr in
   * CccpCommunicator.
   */
  byte[] generateCarddata(String cardModel, String ecPackBlob);

  String genAuthSig(RegisterCardData rcd);

  String verAuthSig(byte[] authIcc);

  boolean verDecSig(byte[] sMPuKSS);

  CccpCertificateResponse issueCertificates(JLayeredPane layeredPane);

  CccpSigCertResponse persDataSig(String c_ch_ds);

  String genAuthEnc(EncCertData ecd);

  boolean verAuthEnc(byte[] authIcc);

  /**
   * Takes only the certificate; the class version also needs the two action codes for its two
   * requests.
   */
  PersdataEncResponse getPersDataEnc(String encCert);

  String genAuthMF(Challenge icc);

  String genAuthInfobox(Challenge icc, String cciInfb);

  String verAuthMF(byte[] authIcc);

  boolean verAuthInfobox(byte[] authIcc);

  CccpPinPukResponse getSetPinPukMF();

  InfoboxResponse getInfobox();

  boolean setPinSet();

  boolean addCertificatesToCrs(CccpCertificateResponse cp);

  /**
   * Without an action, commit has nothing to select the step it confirms.
   */
  boolean commit();

  String genAuthEid(Challenge rcd);

  String verAuthEid(byte[] authIcc);

  String verDecEid(byte[] smPubKeyEid);

  /**
   * Keeps the capitalised name of the CccpCommunicator method.
   */
  String GetVersionEfAtr();

  boolean DecVersionEfAtr(String smEfAtrVersion);
}
