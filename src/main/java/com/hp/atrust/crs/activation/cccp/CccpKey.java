/*
 * Holds the key names that CccpCommunicator writes into CCCP requests and reads from responses.
 * Some names, such as sig_cert, key_data, infobox, c_ch_ekey and CcInfb, are used there as inline
 * literals rather than taken from here.
 */
package com.hp.atrust.crs.activation.cccp;

public class CccpKey {

  /**
   * Keys of the gen-auth and ver-auth exchanges that all card applications share.
   */
  public static final String AUTH_ICC = "auth_icc";
  public static final String AUTH_IFD = "auth_ifd";
  public static final String MAC_REQUEST = "mac_request";
  public static final String C_CH_DS = "c_ch_ds";

  /**
   * CIN and CSN go into every request, through both base request builders.
   */
  public static final String CIN = "CIN";
  public static final String CSN = "CSN";
  public static final String CC_CH_DS = "CcChDs";
  public static final String CC_CH_AUT = "CcChAut";
  public static final String CC_CA_CS_DS = "CcCaCsDs";
  public static final String CC_CA_CS = "CcCaCs";
  public static final String ID_IFD = "id_ifd";
  public static final String ID_ICC = "id_icc";
  public static final String RND_ICC = "rnd_icc";
  public static final String RND_IFD = "rnd_ifd";
  public static final String VER_APP = "ver_app";
  public static final String SMPUKSS = "SmPuKss";
  public static final String SMPUBKEYEID = "SmPubKeyEid";
  public static final String PUBKEYEID = "pubKeyEid";

  public static final String VALID_TO = "ValidTo";

  /**
   * Read for each hit in issueCertificates; TYPE decides whether DATA is the encryption or the
   * signature certificate.
   */
  public static final String TYPE = "type";
  public static final String DATA = "data";
  public static final String EF_ATR = "efatr";
  public static final String SM_GET_VERSION = "SmGetVersion";
  public static final String GET_VERSION_COMMAND = "getVersionCmd";
}
