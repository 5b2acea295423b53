/*
 * Hex-string APDU constants that AbstractSmartCard parses into bytes and sends to the card.
 */
package com.hp.atrust.crs.smartcard;

/**
 * In this class we define all the APDU commands for the CardOS card.
 * 
 *
 */
public class APDUCardOS {

	public static final String READ_BINARY = "00B0000000";
	/**
	 * Prefix for selecting by file ID; each SELECT_ constant appends a four-hex-digit (two-byte)
	 * identifier.
	 */
	private static final String SELECT = "00A4000C02";

	public static final String SELECT_MF = SELECT + "3F00";
	
	public static final String SELECT_DF_SIG = SELECT + "DF01";
	public static final String SELECT_DF_ENC = SELECT + "DF02";
	
	public static final String SELECT_DF_INFOBOX = SELECT + "DF03";
	public static final String SELECT_DF_EID = SELECT + "DF06";
	
	public static final String SELECT_EF_VERSION = SELECT + "0032";	// card version data
	public static final String SELECT_EF_CIN_CSN = SELECT + "D001";	// card ID and CSN
	public static final String SELECT_EF_SN = SELECT + "2F02"; 			// serial number
	public static final String SELECT_EF_C_X509_CH_DS = SELECT + "C000";
	public static final String SELECT_EF_C_X509_CA_CSDS = SELECT + "C608";
	
	public static final String SELECT_EF_DEC_C_X509_CH_AUT = SELECT + "2F01";
	/**
	 * Same identifier as SELECT_EF_SN; the file it reaches depends on the directory selected
	 * before it, DF_ENC here and the master file for the serial number.
	 */
	public static final String SELECT_EF_DEC_C_X509_CA_CS = SELECT + "2F02";
	
	public static final String SELECT_EF_INFOBOX = SELECT + "C002";
	
	public static final String VERIFY_T_PIN = "0020009E082512345FFFFFFFFF";	
	
	/**
	 * Has no trailing length byte; getChallengeApdu(String) appends one.
	 */
	public static final String GET_CHALLENGE = "00840000";
}
