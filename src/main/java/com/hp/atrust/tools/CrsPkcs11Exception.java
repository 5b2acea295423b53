/*
 * Carries a plain PKCS#11 error text as the exception message.
 */
package com.hp.atrust.tools;

/**
 * Einfache PKCS#11 Fehlermeldung
 */
public class CrsPkcs11Exception extends Exception {

 public CrsPkcs11Exception(String s) {
     super(s);
 }
}
