package com.hp.atrust.tools;

/** 
 * Teilt dem Aufrufer mit, dass ein Fehler bereits behandelt wurde.
 */
public class AlreadyHandledException extends Exception {

 /**
  * Carries no cause or severity; whoever catches it should not report the error again.
  */
 public AlreadyHandledException() {
     super();
 }
 
 public AlreadyHandledException(String msg) {
     super(msg);
 }

}
