/*
 * Holds the codes that the communicators in this package pass along to select a dispatcher action,
 * as public static final String fields with no methods. The card communicators take their codes
 * from two blocks: the CardOS block, 180 to 198, and the AcosID block, 280 to 303. Every value in
 * the class is distinct, so each code names exactly one action.
 */
package com.hp.atrust.crs.activation.cccp;

/**
 * Class that contains some constants defining the actions performed by the CCCP dispatcher
 */
public class CccpAction
{
	/**
	 * The first block calls intern() on literals the JVM already interns, so the String instances
	 * are the same. The call does, however, make these fields non-constant expressions: they are
	 * not inlined into other classes and cannot serve as switch case labels. The CardOS and AcosID
	 * codes are compile-time constants, so they are inlined and callers must be recompiled when
	 * one changes. AcosID codes 280 to 298 are the CardOS codes plus 100, for example
	 * CARDOS_VER_AUTH_MF 193 becomes VER_AUTH_MF_ACOSID 293, while 299 to 303 have no CardOS
	 * match.
	 */
	public static final String	DB_SEARCH = "00".intern(),
			   					INITIAL_REG = "01".intern(),
			   					MODIFY_SIGN = "02".intern(),
			   					MODIFY_CARD = "03".intern(),
			   					REPLACE_CARD = "04".intern(),
			   					REQ_ADD_CARD = "05".intern(),
			   					CANCEL_SERVICE = "06".intern(),
			   					REPRINT = "07".intern(),
			   					GET_DOC = "08".intern(),
			   					CARD_ISSUED = "09".intern(),
			   					DIST_CERT_DATA = "10".intern(),
			   
								REVOCATION = "20".intern(),
			   					SUSPENSION = "21".intern(),
			   					REVERSE_SUSPENSION = "22".intern(),
			   
								CMS_TIME = "30".intern(),
			   
								ARCHIVE_DOC = "31".intern(),
								GET_IMAGE = "32".intern(),
			   
								EXT_DB_SEARCH = "40".intern(),
			   
								GET_CACHE = "50".intern(),
			  					GET_PRODRIGHTS = "51".intern(),
			  					GET_CERT = "52".intern(),
			  
								ACTION_ZMR_GET = "61".intern(),
								ACTION_INIT_CARD = "70".intern(),
  
								GEN_CARD = "80".intern(),
								AUTH_SIG = "81".intern(),
								PERS_INIT = "82".intern(),
								PERS_SIG = "83".intern(),
								AUTH_DEC = "84".intern(),
								PERS_DEC = "85".intern(),
								KEY_DEC = "87".intern(),
								GET_PUK = "88".intern(),
		  
								REVOKE = "91".intern(),
								SUSPEND = "92".intern(),
								UNSUSPEND = "93".intern(),
								ISSUE = "94".intern(),
								ISSUE_PKCS10 = "95".intern(),
		   
								KEEP_ALIVE = "99".intern(),
		   
		   
								/***** CardOS actions *****/
								CARDOS_GEN_CARD = "180",
								CARDOS_GEN_AUTH_SIG = "181",
								CARDOS_VER_AUTH_SIG = "182",
								CARDOS_VER_DEC_SIG = "183",
								CARDOS_PERSDATA_SIG = "184",
								CARDOS_GEN_AUTH_ENC = "185",
								CARDOS_VER_AUTH_ENC = "186",
								CARDOS_GET_PUBKEY_ENC = "187",
								CARDOS_PERSDATA_ENC = "188",
								CARDOS_COMMIT = "189",
								CARDOS_IMPORT_RSA = "190",
								CARDOS_GET_PUK = "191",
								CARDOS_GEN_AUTH_MF = "192",
								CARDOS_VER_AUTH_MF = "193",
								CARDOS_GET_PUK_SIG = "194",
								CARDOS_SET_PINPUK_MF = "195",
								CARDOS_GEN_AUTH_INFOBOX = "196",
								CARDOS_VER_AUTH_INFOBOX = "197",
								CARDOS_CA_PERSDATA_INFOBOX = "198",
        
		  
								/***** AcosID actions *****/
								GEN_CARD_ACOSID = "280",
								GEN_AUTH_SIG_ACOSID = "281",
								VER_AUTH_SIG_ACOSID = "282",
								VER_DEC_SIG_ACOSID = "283",
								PERSDATA_SIG_ACOSID = "284",
								GEN_AUTH_ENC_ACOSID = "285",
								VER_AUTH_ENC_ACOSID = "286",
								GET_PUBKEY_ENC_ACOSID = "287",
								PERSDATA_ENC_ACOSID = "288",
								COMMIT_ACOSID = "289",
								IMPORT_RSA_ACOSID = "290",
								GET_PUK_ENC_ACOSID = "291",
								GEN_AUTH_MF_ACOSID = "292",
								VER_AUTH_MF_ACOSID = "293",
								GET_PUK_SIG_ACOSID = "294",
								SET_PINPUK_MF_ACOSID = "295",
								GEN_AUTH_INFB_ACOSID = "296",
								VER_AUTH_INFB_ACOSID = "297",
								PERSDATA_INFB_ACOSID = "298",
								GEN_AUTH_EID_ACOSID = "299",
								VER_AUTH_EID_ACOSID = "300",
								VER_DEC_EID_ACOSID = "301",
								GET_VERSION_EF_ATR = "302",
								DEC_VERSION_EF_ATR = "303";  
}
