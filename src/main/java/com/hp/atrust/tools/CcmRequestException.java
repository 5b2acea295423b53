/*
 * Wraps failures from connecting to the CCM server and from CA requests. When it is built from
 * another exception, it adds a localized hint from the "crs" resource bundle in front of that
 * exception's text. The hint is chosen by the exception's type and by how its message starts. Hint
 * and original text are joined by a newline, a non-breaking space and another newline.
 */
package com.hp.atrust.tools;

import com.smarttrust.cm.sdk.ConnectException;
import com.smarttrust.cm.sdk.RequestException;
import com.smarttrust.cm.sdk.SignException;

import java.net.SocketException;
import java.util.ResourceBundle;

/**
 * Die bei Verbindungsaufbau und CA-Requests auftretenden CCM-Fehler.
 */
public class CcmRequestException extends Exception {

  public CcmRequestException() {
    super();
  }

  public CcmRequestException(String msg) {
    super(msg);
  }

  public CcmRequestException(Exception e) {
    super(e.getMessage());
    this.e = e;
  }
  
  /**
   * Without a wrapped exception this returns the plain message. Otherwise it starts from the
   * wrapped message and prepends a bundle text. For example, a ConnectException whose text starts
   * with "Could not find the host" gets msg_PleaseCheckNetwork prepended.
   */
  @Override
  public String getMessage() {
    if (null == e)
      return super.getMessage();

    String msg = e.getMessage();

    // The bundle is looked up on every call, and a missing key throws MissingResourceException.
    ResourceBundle resSE = ResourceBundle.getBundle("crs");

    if (e instanceof SocketException) {
      msg = resSE.getString("msg_NotConnectedError")+
        "\n\u00a0\n" + msg;
    }
    if (e instanceof ConnectException) {
      if (e.getMessage().startsWith("Could not find the host")) {
        msg = resSE.getString("msg_PleaseCheckNetwork") +
          "\n\u00a0\n" + msg;
      }
      else if (e.getMessage().startsWith("Trouble connecting to the CCM server")) {
        msg = resSE.getString("msg_PleaseCheckNetwork") +
          "\n\u00a0\n" + msg;
      }
      else if (e.getMessage().startsWith("Could not logg on")) {
        msg = resSE.getString("msg_LogonError") +
                          "\n\u00a0\n" + msg;
      }
      else if (e.getMessage().startsWith("Not connected")) {
        msg = resSE.getString("msg_NotConnectedError") +
                          "\n\u00a0\n" + msg;
      }
      else {
        // A ConnectException message that matches none of the known starts gets the same logon
        // hint as a failed logon.
        msg = resSE.getString("msg_LogonError") +
          "\n\u00a0\n" + msg;
      }
    }
    // SignException and RequestException share one check: only the officer signature key text gets
    // the specific hint, and everything else gets the general one.
    if ( ( e instanceof SignException) || (e instanceof RequestException) ) {
      if ( e.getMessage().startsWith("Could not access the signature key for the officer") ) {
        msg = resSE.getString("msg_SignErrorSpecific") + 
                    "\n\u00a0\n" + msg;
      }
      else {
        msg = resSE.getString("msg_SignErrorGeneral") +
          "\n\u00a0\n"+ msg;
      }
    }
    return msg;
  }

  private Exception e = null;
}
