/*
 * Wraps a token object handle as a Java DSA public key: the constructor hands the session and
 * handle to Key, fixing the class as public key and the type as DSA.
 */
package com.hp.pkcs11;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

/** Represents a (PKCS #11) DSA public key. */
public class DSAPublicKey extends Key implements java.security.interfaces.DSAPublicKey {
  DSAPublicKey(Session session, int handle) {
    super(session, handle, Attribute.CKO_PUBLIC_KEY, Key.CKK_DSA);
  }

  public DSAParams getParams() {
    return null;
  }

  public BigInteger getY() {
    return null;
  }

  @Override
  public String getAlgorithm() {
    return "DSA";
  }
}
