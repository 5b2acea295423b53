/*
 * Declares certificate, contract date, limit and scan field keys as interned strings; Card
 * implements this interface, so Common's read-only set refers to them as Card.SIGN_CERT_SER_NR and
 * similar.
 */
package com.hp.atrust.constants;

/**
 * Constants for Certificate
 */
public interface Cert {
    public static final String SIGN_CERT_SER_NR = "SigCertSerialNumber".intern();
    public static final String ENCR_CERT_SER_NR = "EncCertSerialNumber".intern();
    public static final String SIGN_CERT_VALID_FROM = "SigValidFrom".intern();
    public static final String SIGN_CERT_VALID_TO = "SigValidTo".intern();
    public static final String ENCR_CERT_VALID_FROM = "EncValidFrom".intern();
    public static final String ENCR_CERT_VALID_TO = "EncValidTo".intern();

    public static final String CANCEL_OF_SERV_DATE = "CancelDate".intern();
    public static final String REPLACED_BY_CARDSEQNR = "ReplByCSN".intern();
    public static final String APPLICATION_DATE = "ApplicationDate".intern();
    public static final String MONETARY_LIMIT = "MonetaryLimit".intern();
    public static final String CURRENCY = "Currency".intern();
    public static final String SCAN_OK = "ScanOk".intern();
    /**
     * Same value as Common.REVOCATION_DATE, so both names give one key when compared with equals.
     */
    public static final String REVOCATION_DATE = "RevocationDate".intern();
}
