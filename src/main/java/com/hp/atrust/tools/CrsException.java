package com.hp.atrust.tools;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** 
 * Eine für Benutzer verständliche Fehlermeldung, die auf Dialogen 
 * ausgegeben werden kann.
 */
public class CrsException extends Exception {
    
  /**
   * Für reine Information.
   */
  public static final int INFO = 1;
  /**
   * Mögliches Problem.
   */
  public static final int WARNING = 2;
  /**
   * Normaler Fehler.
   */
  public static final int ERROR = 3;
  
 /** 
  * Meldung mit dem Fehlerschweregrad ERROR verwenden.
  * @param s der Fehlertext
  */
 public CrsException(String s) {
     super(s);
 }

 /** Meldung mit festgelegtem Fehlerschweregrad
  * @param s der Fehlertext
  * @param severity ein Fehlerschweregrad
  */  
 public CrsException(String s, int severity) {
     super(s);
     this.severity = severity;
 }
 
 /**
  * Meldung mit dem Fehlerschweregrad ERROR verwenden, verwendet 
  * einen Text aus den Ressourcedateien.
  * @param msgid Schlüssel in der Ressourcedatei für den Fehlertext
  */
 public CrsException(String msgid, Object[] par) {
     // An unknown msgid throws MissingResourceException; quotes in the resource text follow
     // MessageFormat rules, so a literal apostrophe must be doubled.
     super(MessageFormat.format(resSE.getString(msgid),par));
 }

 /**
  * Meldung mit String Parameter
  */
 public CrsException(String msgid, String msg2)  {
   // Fills the single placeholder {0} with msg2.
   this(msgid, new Object[] {msg2});
 }
 
 /**
  * Meldung mit festgelegtem Fehlerschweregrad, verwendet einen Text aus den 
  * Ressourcedateien.  
  * 
  * @param msgid Schlüssel in der Ressourcedatei für den Fehlertext
  * @param severity Fehlerschweregrad
  */
 public CrsException(String msgid, Object[] par, int severity) {
     super(MessageFormat.format(resSE.getString(msgid),par));
     this.severity = severity;
 }

 /**
  * Liefert den im Konstruktur festgelegten Fehlerschweregrad
  * @return INFO, ERROR oder WARNING
  */
 public int getSeverity() {
   return severity;
 }
 
 /**
  * Constructors that take no severity keep ERROR.
  */
 private int severity = ERROR;
 /**
  * Loaded once at class initialization; every message-id constructor reads its text from the "crs"
  * bundle.
  */
 private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

}
