/*
 * Wraps a token object handle as a Java DSA private key: the constructor hands the session and
 * handle to Key, fixing the class as private key and the type as DSA.
 */
package com.hp.pkcs11;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

/** Represents a (PKCS #11) DSA private key. */
public class DSAPrivateKey extends Key implements java.security.interfaces.DSAPrivateKey {
  DSAPrivateKey(Session session, int handle) {
    super(session, handle, Attribute.CKO_PRIVATE_KEY, Key.CKK_DSA);
  }

  public DSAParams getParams() {
    return null;
  }

  public BigInteger getX() {
    return null;
  }

  @Override
  public String getAlgorithm() {
    return "DSA";
  }
}
