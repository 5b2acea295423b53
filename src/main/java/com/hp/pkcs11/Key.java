package com.hp.pkcs11;

/** PKCS #11 Key. Represents parameters and data of keys suitable for Java Keys. */
public class Key extends ObjectHandle implements java.security.Key {
  /** RSA key type. */
  public static final int CKK_RSA = 0x00000000;

  /** DSA key type. */
  public static final int CKK_DSA = 0x00000001;

  /** DH key type. */
  public static final int CKK_DH = 0x00000002;

  /** ECDSA key type. */
  public static final int CKK_ECDSA = 0x00000003;

  /** KEA key type. */
  public static final int CKK_KEA = 0x00000005;

  /** Generic secret key type. */
  public static final int CKK_GENERIC_SECRET = 0x00000010;

  /** RC2 key type. */
  public static final int CKK_RC2 = 0x00000011;

  /** RC4 key type. */
  public static final int CKK_RC4 = 0x00000012;

  /** DES key type. */
  public static final int CKK_DES = 0x00000013;

  /** Two-key Triple DES key type. */
  public static final int CKK_DES2 = 0x00000014;

  /** Triple DES key type. */
  public static final int CKK_DES3 = 0x00000015;

  /** CAST key type. */
  public static final int CKK_CAST = 0x00000016;

  /** CAST3 key type. */
  public static final int CKK_CAST3 = 0x00000017;

  /** CAST128 (CAST5) key type. */
  public static final int CKK_CAST5 = 0x00000018;

  /** CAST128 (CAST5) key type. */
  public static final int CKK_CAST128 = 0x00000018;

  /** RC5 key type. */
  public static final int CKK_RC5 = 0x00000019;

  /** IDEA key type. */
  public static final int CKK_IDEA = 0x0000001A;

  /** SKIPJACK key type. */
  public static final int CKK_SKIPJACK = 0x0000001B;

  /** BATON key type. */
  public static final int CKK_BATON = 0x0000001C;

  /** JUNIPER key type. */
  public static final int CKK_JUNIPER = 0x0000001D;

  /** CDMF key type. */
  public static final int CKK_CDMF = 0x0000001E;

  /** To store the type of this key object. */
  private int type;

  /** Constructs a key bound to a token object. */
  protected Key(Session session, int handle, int clazz, int type) {
    super(session, handle, clazz);
    this.type = type;
  }

  /** Constructs a key that is not bound to any token object. */
  protected Key(int type) {
    // An unbound key has a null session, and both its handle and class are -1.
    super(null, -1, -1);
    this.type = type;
  }

  /**
   * Retrieves the algorithm for the key. To be implemented. Defined by the Key interface.
   *
   * @return The name of the algorithm for this key.
   */
  @Override
  public String getAlgorithm() {
    return null;
  }

  /**
   * Gets the encoded key. To be implemented. Defined by the Key interface.
   *
   * @return The encoded key.
   */
  @Override
  public byte[] getEncoded() {
    return null;
  }

  /**
   * Gets the format of the key. To be implemented. Defined by the Key interface.
   *
   * @return The format of the key.
   */
  @Override
  public String getFormat() {
    return null;
  }

  /**
   * This is the CKK_ key type, not the CKO_ object class, which comes from getClazz.
   */
  public int getType() {
    return this.type;
  }

  /**
   * Returns a Key object from an ObjectHandle and type.
   *
   * @param oh The object handle to create a Key object from.
   * @param type The type of the key found at oh (see this class for a list of types).
   * @return The resulting Key object.
   */
  public static Key getInstance(ObjectHandle oh, int type) {
    // The session, handle and class are carried over unchanged, so the returned key refers to the
    // same token object as oh.
    Session session = oh.getSession();
    int handle = oh.getHandle();
    int clazz = oh.getClazz();
    // Only RSA and DSA get dedicated private and public key classes; other asymmetric types fall
    // through to a plain Key.
    if (Attribute.CKO_PRIVATE_KEY == clazz) {
      if (CKK_RSA == type) {
        return new RSAPrivateKey(session, handle);
      }
      if (CKK_DSA == type) {
        return new DSAPrivateKey(session, handle);
      }
    }
    if (Attribute.CKO_PUBLIC_KEY == clazz) {
      if (CKK_RSA == type) {
        return new RSAPublicKey(session, handle);
      }
      if (CKK_DSA == type) {
        return new DSAPublicKey(session, handle);
      }
    }
    // Every secret key becomes a SecretKey whatever its type, so type is passed on rather than
    // checked.
    if (Attribute.CKO_SECRET_KEY == clazz) {
      return new SecretKey(session, handle, type);
    }
    // Any other class keeps its class and type values in a generic Key.
    return new Key(session, handle, clazz, type);
  }
}
