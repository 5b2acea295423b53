package com.hp.atrust.tools;

/**
 * Fehler bei Sperrung im CCM.
 */
public class CcmRevocationException extends Exception {

  /**
   * Carries only a message text; getMessage adds no localized hint here.
   */
  public CcmRevocationException() {
    super();
  }

  public CcmRevocationException(String msg) {
    super(msg);
  }

}
