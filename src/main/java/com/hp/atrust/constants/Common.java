/*
 * Holds field keys and codes for RA administrator work, plus READ_ONLY, a set of keys filled once
 * when the class is initialised, taken from its own, Card, Sig and SignetCode constants. Because
 * Card's interned keys are not compile-time constants, initialising Common also initialises Card.
 * main prints every public field value via Constants.getClassConstants.
 */
package com.hp.atrust.constants;

import java.util.HashSet;
import java.util.Set;

/**
 * Constants used in various RA administrator activities.
 */
public class Common extends Constants {

    public static final String PRINT_REQ_TYPE = "PrintReqType".intern();
    public static final String CERT_SERIAL_NUMBER = "CertSerialNumber".intern();
    public static final String VALID_FROM         = "ValidFrom".intern();
    public static final String VALID_TO           = "ValidTo".intern();
    public static final String KEY_USAGE          = "KeyUsage".intern();
    public static final String SYSTEM_ID          = "SystemId".intern();
    public static final String REASON_CODE        = "ReasonCode".intern();
    public static final String REVOCATION_DATE    = "RevocationDate".intern();
    public static final String REVOCATION_TIME    = "RevocationTime".intern();

    /**
     * main sits between field groups without affecting them; its printed set includes the
     * READ_ONLY set object and KEY_UNAVAILABLE as Integer 255, and keys sharing a value appear
     * once.
     */
    public static void main(String[] args) {
        Set keys = Constants.getClassConstants(Common.class);
        System.out.println(keys);
    }

    public static final String BIN_DATA           = "data".intern();
    public static final String DOC_TYPE           = "DocType".intern();
    public static final String PKCS7_DATA         = "pkcs7".intern();
    public static final String RO_CERT_SER_NR     = "ROCertSerialNr".intern();
    public static final String SUBJECT_ENTRY_ID        = "subjEntryNr".intern();

    public static final String TIME               = "time".intern();
    public static final String FORMAT             = "format".intern();

    public static final String LAST_DOC           = "LastDoc".intern();
    public static final String TX_TYPE            = "TxType".intern();
    public static final String DOC_FORMAT         = "DocFormat".intern();
    /**
     * These upper-case values differ from Billing's AnnualFee, CardFee and Company, and string
     * comparison is case-sensitive, so they are separate keys.
     */
    public static final String ANNUALFEE          = "ANNUALFEE".intern();
    public static final String CARDFEE            = "CARDFEE".intern();
    public static final String COMPANY            = "COMPANY".intern();

    public static final String ID                 = "Id".intern();

    public static final String NAME               = "Name".intern();
    public static final String DEFAULT            = "Default".intern();
    public static final String RESTRICTED         = "Restricted".intern();
    public static final String CMS                = "CMS".intern();
    /**
     * Contract type codes as strings, 1 to 4; they reuse digits that CardStatus also uses, so only
     * the field they are read from tells them apart.
     */
    public static final String CTYPE_ORIGINAL     = "1".intern();
    public static final String CTYPE_REPLACEMENT  = "2".intern();
    public static final String CTYPE_RENEWAL      = "3".intern();
    public static final String CTYPE_MODIFICATION = "4".intern();
    public static final String ArcID              = "ArcID".intern();
    /**
     * KEYID carries the same value as BIN_DATA, so the two are interchangeable as keys.
     */
    public static final String KEYID              = "data".intern();
    public static final String SIG_EXPONENT       = "SigExponent".intern();
    public static final String SIG_MODULUS        = "SigModulus".intern();
    public static final String ENC_EXPONENT       = "EncExponent".intern();
    public static final String ENC_MODULUS        = "EncModulus".intern();
    public static final String ECC                = "ECC".intern();

    public static final String CERT_LIFETIME      = "CertLifetime".intern();
    public static final String SIGNATURE          = "Sig".intern();
    public static final String SIGNATURE_ALG      = "SigAlg".intern();

    public static final String EXT_NAMES          = "ExtNames".intern();
    public static final String REASONCODE         = "Reason".intern();
    public static final String CERT_TYPE          = "type".intern();
    /**
     * Public final fixes only the reference; the HashSet itself stays mutable. It must be declared
     * above the static block that fills it.
     */
    public static final Set    READ_ONLY          = new HashSet();

    static {
        // Static initialisers run in textual order, so READ_ONLY already exists here; each add
        // stores the named key's value, and Cert's keys arrive through Card.
        READ_ONLY.add(CERT_LIFETIME);
        READ_ONLY.add(Sig.HAS_ISSUED_CARD);
        READ_ONLY.add(Card.CARD_STATUS);
        READ_ONLY.add(Card.SURNAME);
        READ_ONLY.add(Card.GIVENNAME);
        READ_ONLY.add(Card.APPLICATION_DATE);
        READ_ONLY.add(Card.CURRENCY);
        READ_ONLY.add(Card.MONETARY_LIMIT);
        READ_ONLY.add(Card.REPLACED_BY_CARDSEQNR);
        READ_ONLY.add(Card.SCAN_OK);
        READ_ONLY.add(Card.SIGN_CERT_SER_NR);
        READ_ONLY.add(Card.ENCR_CERT_SER_NR);
        READ_ONLY.add(SignetCode.SIGNET_CODE);
        READ_ONLY.add(SignetCode.SIGNET_TYPE);
        READ_ONLY.add(Card.ACTIONS);
        READ_ONLY.add(Card.TEMPLATE);
        READ_ONLY.add(Card.CHIP_VERS);
        READ_ONLY.add(Card.VERSION_KEY_PINPUK);
    }

    /**
     * 0xFF equals 255; as a plain int it is a compile-time constant, unlike the interned strings.
     */
    public static final int       KEY_UNAVAILABLE = 0xFF;
}
