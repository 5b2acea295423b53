package com.hp.pkcs11;

/** A PKCS #11 mechanism: a CKM_ type and an optional parameter. */
public class Mechanism {
  /** RSA key pair generation. */
  public static final int CKM_RSA_PKCS_KEY_PAIR_GEN = 0x00000000;

  /** Raw RSA with PKCS #1 v1.5 padding; the caller supplies the DigestInfo. */
  public static final int CKM_RSA_PKCS = 0x00000001;

  /** Raw RSA without padding. */
  public static final int CKM_RSA_X_509 = 0x00000003;

  /** SHA-1 with RSA, PKCS #1 v1.5 padding. */
  public static final int CKM_SHA1_RSA_PKCS = 0x00000006;

  /** SHA-256 with RSA, PKCS #1 v1.5 padding. */
  public static final int CKM_SHA256_RSA_PKCS = 0x00000040;

  /** SHA-1 digest. */
  public static final int CKM_SHA_1 = 0x00000220;

  /** SHA-256 digest. */
  public static final int CKM_SHA256 = 0x00000250;

  /** ECDSA on a hash supplied by the caller. */
  public static final int CKM_ECDSA = 0x00001041;

  /** The CKM_ type. */
  private final int type;

  /** The mechanism parameter; null when the mechanism takes none. */
  private final byte[] param;

  /** Constructs a mechanism without parameter. */
  public Mechanism(int type) {
    this.type = type;
    this.param = null;
  }

  public int getType() {
    return this.type;
  }

  /** Returns the parameter, or null when the mechanism has none. */
  public byte[] getParam() {
    return this.param;
  }

  @Override
  public String toString() {
    // Only the CKM_ constants are considered, so CKM_RSA_PKCS_KEY_PAIR_GEN is found for 0.
    return Symbol.name(this.type, Mechanism.class, "CKM_");
  }
}
