package com.hp.pkcs11;

import com.hp.atrust.common.ByteArray;

/** A PKCS #11 attribute: a type and variable-length value. */
public class Attribute {
  /** The attribute type. */
  private int type;

  /** The attribute value. */
  private byte[] value;

  /** The attribute for a key, data or certificate object's class. */
  public static final int CKA_CLASS = 0x00000000;

  /** The attribute for a CK_TRUE if the object is a token object; CK_FALSE otherwise. */
  public static final int CKA_TOKEN = 0x00000001;

  /** The attribute for a CK_TRUE if the object is a private. */
  public static final int CKA_PRIVATE = 0x00000002;

  /** The attribute for a key or certificate object's label. */
  public static final int CKA_LABEL = 0x00000003;

  /** The attribute for an object's value. */
  public static final int CKA_VALUE = 0x00000011;

  /** The attribute for a certificate's type. */
  public static final int CKA_CERTIFICATE_TYPE = 0x00000080;

  /** The attribute for a certificate's issuer. */
  public static final int CKA_ISSUER = 0x00000081;

  /** The attribute for a certificate's serial number. */
  public static final int CKA_SERIAL_NUMBER = 0x00000082;

  /** The attribute for a key's type. */
  public static final int CKA_KEY_TYPE = 0x00000100;

  /** The attribute for a key's subject. */
  public static final int CKA_SUBJECT = 0x00000101;

  /** The attribute for a key's ID. */
  public static final int CKA_ID = 0x00000102;

  /** The attribute for a key's sensitive bit. */
  public static final int CKA_SENSITIVE = 0x00000103;

  /** The attribute for a key's encrypt bit. */
  public static final int CKA_ENCRYPT = 0x00000104;

  /** The attribute for a key's decrypt bit. */
  public static final int CKA_DECRYPT = 0x00000105;

  /** The attribute for a key's wrap bit. */
  public static final int CKA_WRAP = 0x00000106;

  /** The attribute for a key's unwrap bit. */
  public static final int CKA_UNWRAP = 0x00000107;

  /** The attribute for a key's sign bit. */
  public static final int CKA_SIGN = 0x00000108;

  /** The attribute for a key's sign-and-recover bit. */
  public static final int CKA_SIGN_RECOVER = 0x00000109;

  /** The attribute for a key's verify bit. */
  public static final int CKA_VERIFY = 0x0000010A;

  /** The attribute for a key's verify-and-recover bit. */
  public static final int CKA_VERIFY_RECOVER = 0x0000010B;

  /** The attribute for a key's derive bit. */
  public static final int CKA_DERIVE = 0x0000010C;

  /** The attribute for a key's start date. */
  public static final int CKA_START_DATE = 0x00000110;

  /** The attribute for a key's end date. */
  public static final int CKA_END_DATE = 0x00000111;

  /** The attribute for a key's modulus. */
  public static final int CKA_MODULUS = 0x00000120;

  /** The attribute for a key's modulus bits. */
  public static final int CKA_MODULUS_BITS = 0x00000121;

  /** The attribute for a key's public exponent. */
  public static final int CKA_PUBLIC_EXPONENT = 0x00000122;

  /** The attribute for a key's private exponent. */
  public static final int CKA_PRIVATE_EXPONENT = 0x00000123;

  /** The attribute for a key's 1st prime factor. */
  public static final int CKA_PRIME_1 = 0x00000124;

  /** The attribute for a key's 2nd prime factor. */
  public static final int CKA_PRIME_2 = 0x00000125;

  /** The attribute for a key's 1st exponent. */
  public static final int CKA_EXPONENT_1 = 0x00000126;

  /** The attribute for a key's 2nd exponent. */
  public static final int CKA_EXPONENT_2 = 0x00000127;

  /** The attribute for a key's CRT coefficient. */
  public static final int CKA_COEFFICIENT = 0x00000128;

  /** The attribute for a key's prime. */
  public static final int CKA_PRIME = 0x00000130;

  /** The attribute for a key's subprime. */
  public static final int CKA_SUBPRIME = 0x00000131;

  /** The attribute for a key's base. */
  public static final int CKA_BASE = 0x00000132;

  /** The attribute for a key's # value bits. */
  public static final int CKA_VALUE_BITS = 0x00000160;

  /** The attribute for a key's value length. */
  public static final int CKA_VALUE_LEN = 0x00000161;

  /** The attribute for a key's extractable bit. */
  public static final int CKA_EXTRACTABLE = 0x00000162;

  /** The attribute for a key's local bit. */
  public static final int CKA_LOCAL = 0x00000163;

  /** The attribute for a key's never extractable bit. */
  public static final int CKA_NEVER_EXTRACTABLE = 0x00000164;

  /** The attribute for a key's always sensitive bit. */
  public static final int CKA_ALWAYS_SENSITIVE = 0x00000165;

  /** The attribute for a key's modifiable bit. */
  public static final int CKA_MODIFIABLE = 0x00000170;

  /** The attribute for a key's ECDSA parameters. */
  public static final int CKA_ECDSA_PARAMS = 0x00000180;

  /** The attribute for a key's EC point. */
  public static final int CKA_EC_POINT = 0x00000181;

  /** The attribute for a key's secondary authentication pin. */
  public static final int CKA_SECONDARY_AUTH = 0x00000200;

  /** The attribute for a key's authentication pin flags. */
  public static final int CKA_AUTH_PIN_FLAGS = 0x00000201;

  /** The start of the vendor-defined attribute types. */
  public static final int CKA_VENDOR_DEFINED = 0x80000000;

  /** The attribute for a data object. */
  public static final int CKO_DATA = 0x00000000;

  /** The attribute for a certificate. */
  public static final int CKO_CERTIFICATE = 0x00000001;

  /** The attribute for a public key. */
  public static final int CKO_PUBLIC_KEY = 0x00000002;

  /** The attribute for a private key. */
  public static final int CKO_PRIVATE_KEY = 0x00000003;

  /** The attribute for a secret key. */
  public static final int CKO_SECRET_KEY = 0x00000004;

  /** The attribute for a vendor-defined object type. */
  public static final int CKO_VENDOR_DEFINED = 0x80000000;

  /** The attribute for a X509 certificate type. */
  public static final int CKC_X_509 = 0x00000000;

  /** The attribute for a vendor-defined certificate type. */
  public static final int CKC_VENDOR_DEFINED = 0x80000000;

  /** The attribute for a RSA key type. */
  public static final int CKK_RSA = 0x00000000;

  /** The attribute for a DSA key type. */
  public static final int CKK_DSA = 0x00000001;

  /** The attribute for a DH key type. */
  public static final int CKK_DH = 0x00000002;

  /** The attribute for a ECDSA key type. */
  public static final int CKK_ECDSA = 0x00000003;

  /** The attribute for a DES key type. */
  public static final int CKK_DES = 0x00000013;

  /** The attribute for a Triple DES key type. */
  public static final int CKK_DES3 = 0x00000015;

  /** Constructs an attribute given a type and value (as byte array). */
  public Attribute(int type, byte[] value, int len) {
    // Copies the first len bytes of value, so later changes to the caller's array do not reach
    // this attribute. A len of -1 means the whole array. A len larger than value.length throws
    // ArrayIndexOutOfBoundsException, and a null value throws NullPointerException.
    this.type = type;
    if (-1 == len) {
      len = value.length;
    }
    this.value = new byte[len];
    for (int i = 0; i < len; i++) {
      this.value[i] = value[i];
    }
  }

  /** Constructs an attribute given a type and value (as byte array). */
  public Attribute(int type, byte[] value) {
    // Keeps the caller's array itself without copying it, so later writes to that array change
    // this attribute's value.
    this.type = type;
    this.value = value;
  }

  /** Constructs an attribute for a boolean type. */
  public Attribute(int type, boolean value) {
    this.type = type;
    // A boolean is stored as a single byte, 0x01 for true and 0x00 for false, so toInt reads it
    // back as 1 or 0.
    byte b = value ? (byte) 0x01 : (byte) 0x00;
    this.value = new byte[] {b};
  }

  /** Constructs an attribute for a integer type. */
  public Attribute(int type, int value) {
    this.type = type;
    // Stored as four little-endian bytes, e.g. 0x121 becomes {0x21, 0x01, 0x00, 0x00}.
    this.value = toByteArray(value);
  }

  /** Constructs an attribute for a string domain-specific type. */
  public Attribute(int type, String value) {
    this.type = type;
    try {
      // The value holds the UTF-8 bytes, so a non-ASCII character such as "é" takes two bytes and
      // the length can exceed the character count.
      this.value = value.getBytes("UTF-8");
    } catch (Exception ex) {
    }
  }

  /** Gets the attributes type. */
  public int getType() {
    return this.type;
  }

  /** Gets the attribute's value as a byte array. */
  public byte[] getValue() {
    // Returns the internal array, not a copy; writes to the result change this attribute.
    return this.value;
  }

  @Override
  public String toString() {
    // Boolean attributes print as 0 or 1 through toInt. Binary values print through ByteArray.
    // Types without a case print as hex plus their CKA_ name.
    String s = null;
    switch (type) {
      case CKA_CLASS:
        // getAttrClass returns the decoded value here because the type is known to be CKA_CLASS.
        s = "CKA_CLASS: " + classToString(getAttrClass());
        break;
      case CKA_TOKEN:
        s = "CKA_TOKEN: " + toInt(this.value);
        break;
      case CKA_PRIVATE:
        s = "CKA_PRIVATE: " + toInt(this.value);
        break;
      case CKA_LABEL:
        s = "CKA_LABEL: " + new String(this.value);
        break;
      case CKA_VALUE:
        s = "CKA_VALUE: " + new ByteArray(this.value);
        break;
      case CKA_CERTIFICATE_TYPE:
        // The prefix is needed because CKC_X_509, CKO_DATA, CKK_RSA and CKA_CLASS all equal 0, so
        // a value alone cannot pick one constant name.
        s = "CKA_CERTIFICATE_TYPE: " + Symbol.name(toInt(this.value), Attribute.class, "CKC_");
        break;
      case CKA_ISSUER:
        s = "CKA_ISSUER: " + new ByteArray(this.value);
        break;
      case CKA_SERIAL_NUMBER:
        s = "CKA_SERIAL_NUMBER: " + new ByteArray(this.value);
        break;
      case CKA_KEY_TYPE:
        s = "CKA_KEY_TYPE: " + Symbol.name(toInt(this.value), Attribute.class, "CKK_");
        break;
      case CKA_SUBJECT:
        s = "CKA_SUBJECT: " + new ByteArray(this.value);
        break;
      case CKA_ID:
        s = "CKA_ID: " + new ByteArray(this.value);
        break;
      case CKA_ENCRYPT:
        s = "CKA_ENCRYPT: " + toInt(this.value);
        break;
      case CKA_DECRYPT:
        s = "CKA_DECRYPT: " + toInt(this.value);
        break;
      case CKA_VERIFY:
        s = "CKA_VERIFY: " + toInt(this.value);
        break;
      case CKA_MODULUS:
        s = "CKA_MODULUS: " + new ByteArray(this.value);
        break;
      case CKA_MODULUS_BITS:
        s = "CKA_MODULUS_BITS: " + toInt(this.value);
        break;
      case CKA_PUBLIC_EXPONENT:
        s = "CKA_PUBLIC_EXPONENT: " + new ByteArray(this.value);
        break;
      case CKA_MODIFIABLE:
        s = "CKA_MODIFIABLE: " + toInt(this.value);
        break;
      default:
        s =
            "Object Type: 0x"
                + Integer.toHexString(this.type)
                + " ("
                + Symbol.name(this.type, Attribute.class, "CKA_")
                + ") , value: "
                + new ByteArray(this.value);
    }
    return s;
  }

  public static String typeToString(int type) {
    // Only the CKA_ constants are considered, since the same int values recur under the CKO_, CKC_
    // and CKK_ prefixes.
    return Symbol.name(type, Attribute.class, "CKA_");
  }

  public int getAttrClass() {
    // Returns -1 for any attribute whose type is not CKA_CLASS, without looking at its value.
    if (CKA_CLASS != this.type) {
      return -1;
    }
    return toInt(this.value);
  }

  /** Returns a string representing an integer (obtained through Symbol). */
  public static String classToString(int cls) {
    return Symbol.name(cls, Attribute.class, "CKO_");
  }

  /** Converts an integer to a byte array (little-endian first!). */
  public static byte[] toByteArray(int v) {
    byte[] b = new byte[4];

    // Least significant byte first. Each mask keeps one byte before the shift, e.g. 0x80000000
    // gives {0x00, 0x00, 0x00, (byte) 0x80}.
    b[0] = (byte) (v & 0x000000ff);
    b[1] = (byte) ((v & 0x0000ff00) >> 8);
    b[2] = (byte) ((v & 0x00ff0000) >> 16);
    // The >> 24 shift is arithmetic and sign-extends negative values, but the cast to byte keeps
    // only the low 8 bits, so b[3] is still the top byte.
    b[3] = (byte) ((v & 0xff000000) >> 24);

    return b;
  }

  /**
   * Converts a byte array (little-endian first!) to an integer.
   *
   * @param v A byte array to be converted to an integer; at most its first 4 bytes are used.
   * @return Converted integer.
   */
  public static int toInt(byte[] v) {
    // Decodes the little-endian layout written by toByteArray, e.g. {0x00, 0x08} gives 2048. An
    // empty array gives 0, and bytes past the fourth are ignored.
    int ret = 0;
    int len = v.length;
    if (4 < len) {
      len = 4;
    }

    for (int i = 0; i < len; i++) {
      // The & 0xff stops sign extension; without it a byte 0x80 would add -128 instead of 128.
      ret += (v[i] & 0xff) << (i * 8);
    }
    return ret;
  }
}
