/*
 * Pkcs11Exception carries one integer return code from the PKCS#11 layer and turns it into a
 * localized message. Codes come from two families: the standard CKR_ values returned by native
 * calls, and HPJ_ values for failures in the Java-to-native bridge, such as HPJ_NOT_INITIALIZED,
 * which Pkcs11 throws whenever it has no implementation loaded. getMessage builds its text from
 * the "crs" resource bundle plus the symbolic name that Symbol.name gives for the code.
 * getUserMessage puts a caller-chosen bundle text in front of that.
 */
package com.hp.pkcs11;

import java.util.ResourceBundle;

/** An exception originating from the PKCS#11 layer. */
public class Pkcs11Exception extends Exception {

    /**
     * Loaded once, when the class is initialized, and shared by every instance. If no "crs" bundle
     * can be found, getBundle throws MissingResourceException during static initialization, so the
     * first use of this class fails with ExceptionInInitializerError instead of producing an
     * exception object.
     */
    static ResourceBundle resSE = ResourceBundle.getBundle("crs");
    /**
     * The raw return code, fixed at construction. It is not passed to the superclass, so
     * Exception's own stored message stays null and all text comes from the getMessage override
     * below.
     */
    private int code;

    /** Native library error. */
    public static final int HPJ_LIB               = 0x7FFFFF00;
    /** Arguments error encountered during JNI transition. */
    public static final int HPJ_BAD_ARG           = 0x7FFFFF01;
    /** Unexpected error encountered during JNI transition. */
    public static final int HPJ_UNEXPECTED        = 0x7FFFFF02;
    /** PKCS#11 interface not initialized. */
    public static final int HPJ_NOT_INITIALIZED   = 0x7FFFFF03;


    /*** PKCS#11 error codes. ***/

    /** CKR_OK */
    public static final int CKR_OK                                = 0x00;
    /** CKR_CANCEL */
    public static final int CKR_CANCEL                            = 0x01;
    /** CKR_HOST_MEMORY */
    public static final int CKR_HOST_MEMORY                       = 0x02;
    /** CKR_SLOT_ID_INVALID */
    public static final int CKR_SLOT_ID_INVALID                   = 0x03;
    /** CKR_GENERAL_ERROR */
    public static final int CKR_GENERAL_ERROR                     = 0x05;
    /** CKR_FUNCTION_FAILED */
    public static final int CKR_FUNCTION_FAILED                   = 0x06;
    /** CKR_ARGUMENTS_BAD */
    public static final int CKR_ARGUMENTS_BAD                     = 0x07;
    /** CKR_NO_EVENT */
    public static final int CKR_NO_EVENT                          = 0x08;
    /** CKR_NEED_TO_CREATE_THREADS */
    public static final int CKR_NEED_TO_CREATE_THREADS            = 0x09;
    /** CKR_CANT_LOCK */
    public static final int CKR_CANT_LOCK                         = 0x0A;
    /** CKR_ATTRIBUTE_READ_ONLY */
    public static final int CKR_ATTRIBUTE_READ_ONLY               = 0x10;
    /** CKR_ATTRIBUTE_SENSITIVE */
    public static final int CKR_ATTRIBUTE_SENSITIVE               = 0x11;
    /** CKR_ATTRIBUTE_TYPE_INVALID */
    public static final int CKR_ATTRIBUTE_TYPE_INVALID            = 0x12;
    /** CKR_ATTRIBUTE_VALUE_INVALID */
    public static final int CKR_ATTRIBUTE_VALUE_INVALID           = 0x13;
    /** CKR_DATA_INVALID */
    public static final int CKR_DATA_INVALID                      = 0x20;
    /** CKR_DATA_LEN_RANGE */
    public static final int CKR_DATA_LEN_RANGE                    = 0x21;
    /** CKR_DEVICE_ERROR */
    public static final int CKR_DEVICE_ERROR                      = 0x30;
    /** CKR_DEVICE_MEMORY */
    public static final int CKR_DEVICE_MEMORY                     = 0x31;
    /** CKR_DEVICE_REMOVED */
    public static final int CKR_DEVICE_REMOVED                    = 0x32;
    /** CKR_ENCRYPTED_DATA_INVALID */
    public static final int CKR_ENCRYPTED_DATA_INVALID            = 0x40;
    /** CKR_ENCRYPTED_DATA_LEN_RANGE */
    public static final int CKR_ENCRYPTED_DATA_LEN_RANGE          = 0x41;
    /** CKR_FUNCTION_CANCELED */
    public static final int CKR_FUNCTION_CANCELED                 = 0x50;
    /** CKR_FUNCTION_NOT_PARALLEL */
    public static final int CKR_FUNCTION_NOT_PARALLEL             = 0x51;
    /** CKR_FUNCTION_NOT_SUPPORTED */
    public static final int CKR_FUNCTION_NOT_SUPPORTED            = 0x54;
    /** CKR_KEY_HANDLE_INVALID */
    public static final int CKR_KEY_HANDLE_INVALID                = 0x60;
    /** CKR_KEY_SIZE_RANGE */
    public static final int CKR_KEY_SIZE_RANGE                    = 0x62;
    /** CKR_KEY_TYPE_INCONSISTENT */
    public static final int CKR_KEY_TYPE_INCONSISTENT             = 0x63;
    /** CKR_KEY_NOT_NEEDED */
    public static final int CKR_KEY_NOT_NEEDED                    = 0x64;
    /** CKR_KEY_CHANGED */
    public static final int CKR_KEY_CHANGED                       = 0x65;
    /** CKR_KEY_NEEDED */
    public static final int CKR_KEY_NEEDED                        = 0x66;
    /** CKR_KEY_INDIGESTIBLE */
    public static final int CKR_KEY_INDIGESTIBLE                  = 0x67;
    /** CKR_KEY_FUNCTION_NOT_PERMITTED */
    public static final int CKR_KEY_FUNCTION_NOT_PERMITTED        = 0x68;
    /** CKR_KEY_NOT_WRAPPABLE */
    public static final int CKR_KEY_NOT_WRAPPABLE                 = 0x69;
    /** CKR_KEY_UNEXTRACTABLE */
    public static final int CKR_KEY_UNEXTRACTABLE                 = 0x6A;
    /** CKR_MECHANISM_INVALID */
    public static final int CKR_MECHANISM_INVALID                 = 0x70;
    /** CKR_MECHANISM_PARAM_INVALID */
    public static final int CKR_MECHANISM_PARAM_INVALID           = 0x71;
    /** CKR_OBJECT_HANDLE_INVALID */
    public static final int CKR_OBJECT_HANDLE_INVALID             = 0x82;
    /** CKR_OPERATION_ACTIVE */
    public static final int CKR_OPERATION_ACTIVE                  = 0x90;
    /** CKR_OPERATION_NOT_INITIALIZED */
    public static final int CKR_OPERATION_NOT_INITIALIZED         = 0x91;
    /** CKR_PIN_INCORRECT */
    public static final int CKR_PIN_INCORRECT                     = 0xA0;
    /** CKR_PIN_INVALID */
    public static final int CKR_PIN_INVALID                       = 0xA1;
    /** CKR_PIN_LEN_RANGE */
    public static final int CKR_PIN_LEN_RANGE                     = 0xA2;
    /** CKR_PIN_EXPIRED */
    public static final int CKR_PIN_EXPIRED                       = 0xA3;
    /** CKR_PIN_LOCKED */
    public static final int CKR_PIN_LOCKED                        = 0xA4;
    /** CKR_SESSION_CLOSED */
    public static final int CKR_SESSION_CLOSED                    = 0xB0;
    /** CKR_SESSION_COUNT */
    public static final int CKR_SESSION_COUNT                     = 0xB1;
    /** CKR_SESSION_HANDLE_INVALID */
    public static final int CKR_SESSION_HANDLE_INVALID            = 0xB3;
    /** CKR_SESSION_PARALLEL_NOT_SUPPORTED */
    public static final int CKR_SESSION_PARALLEL_NOT_SUPPORTED    = 0xB4;
    /** CKR_SESSION_READ_ONLY */
    public static final int CKR_SESSION_READ_ONLY                 = 0xB5;
    /** CKR_SESSION_EXISTS */
    public static final int CKR_SESSION_EXISTS                    = 0xB6;
    /** CKR_SESSION_READ_ONLY_EXISTS */
    public static final int CKR_SESSION_READ_ONLY_EXISTS          = 0xB7;
    /** CKR_SESSION_READ_WRITE_SO_EXISTS */
    public static final int CKR_SESSION_READ_WRITE_SO_EXISTS      = 0xB8;
    /** CKR_SIGNATURE_INVALID */
    public static final int CKR_SIGNATURE_INVALID                 = 0xC0;
    /** CKR_SIGNATURE_LEN_RANGE */
    public static final int CKR_SIGNATURE_LEN_RANGE               = 0xC1;
    /** CKR_TEMPLATE_INCOMPLETE */
    public static final int CKR_TEMPLATE_INCOMPLETE               = 0xD0;
    /** CKR_TEMPLATE_INCONSISTENT */
    public static final int CKR_TEMPLATE_INCONSISTENT             = 0xD1;
    /** CKR_TOKEN_NOT_PRESENT */
    public static final int CKR_TOKEN_NOT_PRESENT                 = 0xE0;
    /** CKR_TOKEN_NOT_RECOGNIZED */
    public static final int CKR_TOKEN_NOT_RECOGNIZED              = 0xE1;
    /** CKR_TOKEN_WRITE_PROTECTED */
    public static final int CKR_TOKEN_WRITE_PROTECTED             = 0xE2;
    /** CKR_UNWRAPPING_KEY_HANDLE_INVALID */
    public static final int CKR_UNWRAPPING_KEY_HANDLE_INVALID     = 0xF0;
    /** CKR_UNWRAPPING_KEY_SIZE_RANGE */
    public static final int CKR_UNWRAPPING_KEY_SIZE_RANGE         = 0xF1;
    /** CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT */
    public static final int CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT  = 0xF2;
    /** CKR_USER_ALREADY_LOGGED_IN */
    public static final int CKR_USER_ALREADY_LOGGED_IN            = 0x100;
    /** CKR_USER_NOT_LOGGED_IN */
    public static final int CKR_USER_NOT_LOGGED_IN                = 0x101;
    /** CKR_USER_PIN_NOT_INITIALIZED */
    public static final int CKR_USER_PIN_NOT_INITIALIZED          = 0x102;
    /** CKR_USER_TYPE_INVALID */
    public static final int CKR_USER_TYPE_INVALID                 = 0x103;
    /** CKR_USER_ANOTHER_ALREADY_LOGGED_IN */
    public static final int CKR_USER_ANOTHER_ALREADY_LOGGED_IN    = 0x104;
    /** CKR_USER_TOO_MANY_TYPES */
    public static final int CKR_USER_TOO_MANY_TYPES               = 0x105;
    /** CKR_WRAPPED_KEY_INVALID */
    public static final int CKR_WRAPPED_KEY_INVALID               = 0x110;
    /** CKR_WRAPPED_KEY_LEN_RANGE */
    public static final int CKR_WRAPPED_KEY_LEN_RANGE             = 0x112;
    /** CKR_WRAPPING_KEY_HANDLE_INVALID */
    public static final int CKR_WRAPPING_KEY_HANDLE_INVALID       = 0x113;
    /** CKR_WRAPPING_KEY_SIZE_RANGE */
    public static final int CKR_WRAPPING_KEY_SIZE_RANGE           = 0x114;
    /** CKR_WRAPPING_KEY_TYPE_INCONSISTENT */
    public static final int CKR_WRAPPING_KEY_TYPE_INCONSISTENT    = 0x115;
    /** CKR_RANDOM_SEED_NOT_SUPPORTED */
    public static final int CKR_RANDOM_SEED_NOT_SUPPORTED         = 0x120;
    /** CKR_RANDOM_NO_RNG */
    public static final int CKR_RANDOM_NO_RNG                     = 0x121;
    /** CKR_BUFFER_TOO_SMALL */
    public static final int CKR_BUFFER_TOO_SMALL                  = 0x150;
    /** CKR_SAVED_STATE_INVALID */
    public static final int CKR_SAVED_STATE_INVALID               = 0x160;
    /** CKR_INFORMATION_SENSITIVE */
    public static final int CKR_INFORMATION_SENSITIVE             = 0x170;
    /** CKR_STATE_UNSAVEABLE */
    public static final int CKR_STATE_UNSAVEABLE                  = 0x180;
    /** CKR_CRYPTOKI_NOT_INITIALIZED */
    public static final int CKR_CRYPTOKI_NOT_INITIALIZED          = 0x190;
    /** CKR_CRYPTOKI_ALREADY_INITIALIZED */
    public static final int CKR_CRYPTOKI_ALREADY_INITIALIZED      = 0x191;
    /** CKR_MUTEX_BAD */
    public static final int CKR_MUTEX_BAD                         = 0x1A0;
    /** CKR_MUTEX_NOT_LOCKED */
    public static final int CKR_MUTEX_NOT_LOCKED                  = 0x1A1;
    /** CKR_VENDOR_DEFINED */
    public static final int CKR_VENDOR_DEFINED                    = 0x80000000;


    /** Atrust-defined PKCS#11 error: no changes required (0x80000001) */
    public static final int  CKR_ATRUST_NO_UPDATE = CKR_VENDOR_DEFINED+1;
    /** Atrust-defined PKCS#11 error: partial update. 
     * Some changes were made, which might be an error the admin should know 
     * about. (0x80000002) */
    public static final int  CKR_ATRUST_PARTIAL_UPDATE = CKR_VENDOR_DEFINED+2;
    /** Atrust-defined PKCS#11 error: The certificate cannot be handled as 
     * supplied. For example, card-based certificates have a fixed buffer that
     * holds the certificate. If the certificate is larger than that buffer,
     * the card-based subject can not accept the certificate though some
     * parts of it may be useful. (0x80000003)*/
    public static final int  CKR_ATRUST_OBJECT_TOO_BIG = CKR_VENDOR_DEFINED+3;

    /**
     * Stores only the code, with no cause and no detail text. Any int is accepted, including
     * values not declared as constants here; such codes still reach getMessage unchanged.
     */
    public Pkcs11Exception(int code) {
        this.code = code;
    }

    /**
     * Builds the message in two parts: an optional user-facing sentence s1 for a few well-known
     * codes, and a technical line s2 naming the code. For CKR_PIN_INCORRECT (0xA0), the result is
     * the msg_CardLoginInvalidPIN text, a newline, then "(" + msg_pkcs11Error text + " " + name +
     * " (0xa0))". Every call repeats the bundle lookups; nothing is cached.
     */
    public String getMessage() {
        String prefix = null;
        String postfix = null;
        // The startsWith test further down calls a method on this result, so a null name from
        // Symbol.name would throw NullPointerException from inside getMessage.
        String name = Symbol.name(code, this.getClass());
        String s1 = null;
        // Only the codes in this chain get a plain-language sentence; every other code leaves s1
        // null. CKR_CANCEL and CKR_FUNCTION_CANCELED share one text. Each getString throws
        // MissingResourceException if its key is absent from the bundle, so a key is needed for
        // every branch that can be reached.
        if (CKR_PIN_INCORRECT == code)
            s1 = resSE.getString("msg_CardLoginInvalidPIN");
        else if (CKR_PIN_LOCKED == code)
            s1 = resSE.getString("msg_CardLoginLockedPIN");
        else if (CKR_CANCEL == code || CKR_FUNCTION_CANCELED == code)
            s1 = resSE.getString("msg_CardLoginCancelled");
        else if (CKR_DEVICE_ERROR == code)
            s1 = resSE.getString("msg_CardLoginDeviceError");
        else if (CKR_ATRUST_OBJECT_TOO_BIG == code)
            s1 = resSE.getString("msg_CertTooBig");
        else if (HPJ_NOT_INITIALIZED == code)
            s1 = resSE.getString("msg_HpjNotInit");
        else if (HPJ_UNEXPECTED == code)
            s1 = resSE.getString("msg_HpjUnexpected");
        else if (HPJ_LIB == code)
            s1 = resSE.getString("msg_HpjLib");

        // The family is chosen from the prefix of the symbolic name, not from the numeric value. A
        // code therefore counts as a bridge error only when its returned name begins with "HPJ_".
        if (name.startsWith("HPJ_")) {
            // Bridge errors get their own heading and no hex suffix, since their values, such as
            // 0x7FFFFF03, are internal to this layer.
            prefix = resSE.getString("msg_pkcs11HpjError");
            postfix = "";
        }
        else {
            // Every code whose name does not start with "HPJ_" lands here, including
            // vendor-defined and undeclared values.
            prefix = resSE.getString("msg_pkcs11Error");
            // Integer.toHexString prints the two's-complement bits without a sign and in lower
            // case. For example, CKR_ATRUST_OBJECT_TOO_BIG = CKR_VENDOR_DEFINED+3 is a negative
            // int, yet it appears as "(0x80000003)", and CKR_TOKEN_NOT_PRESENT appears as
            // "(0xe0)".
            postfix = " (0x" + Integer.toHexString(code) + ")";
        }
        // A single space always separates the heading from the name; postfix is empty for bridge
        // errors, so those end right after the name.
        String s2 = prefix + " " + name + postfix;
            
        // With no user sentence, only the technical line is returned. Otherwise the sentence comes
        // first and the technical line follows in parentheses on the next line, so callers that
        // display the message see the readable part first.
        return (null == s1) ? s2 : (s1 + '\n' + "(" + s2 + ")");
    }

    /**
     * Lets callers branch on the exact code, for example getCode() == CKR_PIN_LOCKED, without
     * having to parse the localized message.
     */
    public int getCode() {
        return code;
    }

    /**
     * The argument s is a key into the "crs" bundle, not literal text. The result is that bundle
     * text, a newline, then the full getMessage output. An unknown key throws
     * MissingResourceException instead of returning a partial message.
     */
    public String getUserMessage(String s) {
        return resSE.getString(s) + '\n' + getMessage();
    }
}
