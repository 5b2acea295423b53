package com.hp.pkcs11;

import java.math.BigInteger;

/** Represents a (PKCS #11) RSA private key. The key stays on the token. */
public class RSAPrivateKey extends Key implements java.security.interfaces.RSAPrivateKey {
  /** The modulus, read from the token on first use. */
  private BigInteger modulus;

  RSAPrivateKey(Session session, int handle) {
    // Binds this key to the token object at handle as an RSA private key.
    super(session, handle, Attribute.CKO_PRIVATE_KEY, Key.CKK_RSA);
  }

  /**
   * Reads CKA_MODULUS through the key's session, so that a signer can learn the key size. Returns
   * null for an unbound key or when the token does not give the value.
   */
  @Override
  public synchronized BigInteger getModulus() {
    if (null == this.modulus && null != getSession()) {
      try {
        Attribute[] a = getSession().getAttributeValue(this, new int[] {Attribute.CKA_MODULUS});
        if (null != a[0]) {
          // The value is the unsigned big-endian modulus.
          this.modulus = new BigInteger(1, a[0].getValue());
        }
      } catch (Pkcs11Exception e) {
        return null;
      }
    }
    return this.modulus;
  }

  /** The private exponent is sensitive and never leaves the token. */
  @Override
  public BigInteger getPrivateExponent() {
    return null;
  }

  @Override
  public String getAlgorithm() {
    return "RSA";
  }
}
