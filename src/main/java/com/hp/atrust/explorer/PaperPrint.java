/*
 * Fetches or generates a card document and shows it by writing it to a temporary PDF that
 * explorer.exe opens. print shows a splash, then does all card and network work on a background
 * thread. The PIN form needs the token: a PKCS#11 session is opened on its slot, and PIN/PUK data
 * is generated by a path chosen by card type. The other forms are downloaded from the CMS as PDF.
 * On success the callback runs on the event dispatch thread; errors go to the tracer, and the
 * session is closed and the splash hidden in every case.
 */
package com.hp.atrust.explorer;

import com.hp.atrust.cmsUtil.CmsFetcher;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Common;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.crs.Registration;
import com.hp.atrust.crs.Token;
import com.hp.atrust.crs.activation.cccp.AcosIdCccpCommunicator;
import com.hp.atrust.crs.activation.cccp.CardOsCccpCommunicator;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.crs.activation.cccp.ICccpCommunicator;
import com.hp.atrust.crs.activation.data.CardData;
import com.hp.atrust.crs.smartcard.AcosIdSmartCard;
import com.hp.atrust.crs.smartcard.CardOsSmartCard;
import com.hp.atrust.crs.smartcard.ISmartCard;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Pkcs11;
import com.hp.pkcs11.Session;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class PaperPrint
{
  /**
   * Values for docType; only FORM_PINS takes the card-generation path, any other value is fetched
   * from the CMS.
   */
  public static final String FORM_APPLICATION = "1";
  public static final String FORM_PINS        = "2";
  public static final String FORM_PUK         = "3";

  public static final int STATUS_PRINTED     = 1;
  public static final int STATUS_NOT_PRINTED = -1;
  public static final int STATUS_NOT_LOADED  = -2;


  public static void print(final String docType, final Component parent, final Map m, final Runnable success, final int cardType)
  {
    // parent must sit inside a Swing root pane, otherwise getRootPane returns null and this line
    // throws before any thread starts.
    JLayeredPane    layeredPane    = SwingUtilities.getRootPane(parent).getLayeredPane();
  
    // The splash is shown on the calling thread; the worker hides it in its finally block.
    Splash.show(layeredPane, resSE.getString("msg_RetrievingDocument"));

    // The work runs on its own thread so card I/O and CMS calls do not block the event dispatch
    // thread.
    Thread printerThread = new Thread("PrinterThread") {
      public void run()
      {  
    	// Declared outside the try so the finally block can close whatever session was opened.
    	Session s = null;
        try
        {
          String cin    = (String)m.get(Card.CIN);
          String csn    = (String)m.get(Card.CSN);
     
          if (FORM_PINS.equals(docType)) {
        	  
        	// The PIN form needs a card in the reader; without one, a CrsException is reported and
        	// nothing is printed.
        	if (!Token.present())
            {
              throw new CrsException(resSE.getString("msg_NoCard"));
            }
        	
        	int slot = Token.get().getSlot();
            // The session is opened on the present token's slot and closed in the finally block.
            s = Pkcs11.getInstance().openSession("PRN", slot, false);

        	if (cardType == ExtCard.CARDOS) {
                String raCode = (String)m.get(Card.RA_CODE);
                String raBranch = (String)m.get(Card.RA_BRANCH);
                ISmartCard _smartCard = new CardOsSmartCard(s);
                
                CardData cd = _smartCard.getCardData();
                CardOsCccpCommunicator c = new CardOsCccpCommunicator(cd.getSerial(), cin, csn, raCode, raBranch);
                // The CardOS path passes null as the second argument, while the ACOS ID path
                // passes the EF ATR read from the card.
                byte[] pinPuk = c.generateCarddata(cd.getCardVersion(), null);
                // A null result means the CMS produced no card data, and this is turned into an
                // error.
                if (pinPuk == null) {
                    throw new CrsException(resSE.getString("msg_CmsErrorGenerateCarddata"));
                } else {
                    printDocument(pinPuk, cin, csn, docType);
                }
        	} else if ( cardType == ExtCard.ACOS_ID ) {
                String raCode = (String) m.get(Card.RA_CODE);
                String raBranch = ( String ) m.get( Card.RA_BRANCH );
                
                ISmartCard smartCard = new AcosIdSmartCard(s);
                CardData cd = smartCard.getCardData();
                ICccpCommunicator c = new AcosIdCccpCommunicator(cd.getSerial(), cin, csn, raCode, raBranch);

                String efAtr = smartCard.readEfAtr();
                byte[] pinPuk = c.generateCarddata(cd.getCardVersion(), efAtr);
                if ( pinPuk == null ) {
                    throw new CrsException(resSE.getString("msg_CmsErrorGenerateCarddata"));
                } else {
                    printDocument(pinPuk, cin, csn, docType);
                }
        	}
        	else {
              // Any other card type goes through Registration: step0 builds the request map, the
              // GEN_CARD CMS step returns the document under BIN_DATA.
              Registration reg = new Registration(s, cin, csn);
              Map m2 = reg.step0();
              m2 = reg.cms(CccpAction.GEN_CARD, m2);
              printDocument((byte[])m2.get(Common.BIN_DATA), cin, csn, docType);
        	}
          }
          else {
              byte[] doc = CmsFetcher.getDocument(CccpAction.GET_DOC, cin, csn, docType, null, "pdf");
              printDocument(doc, cin, csn, docType);
          }
          // Reached only when no exception occurred; the callback is queued on the event dispatch
          // thread.
          if (null != success) SwingUtilities.invokeLater(success);
        }
        catch (Throwable t)
        {
          // Errors are reported, not rethrown, and the success callback is skipped.
          tracer.handleError(t);
        }
        finally 
        {
          if (null != s) s.close();
          Splash.hide();
        }
      }
    };

    printerThread.start();
  }


  /**
   * Writes the bytes to a temporary .pdf file and has explorer.exe open it, so the program
   * registered for PDF shows the document; exec does not wait for that program.
   */
  public static void printDocument(byte[] doc, String cin, String csn, String docType) throws Exception
  {
    File f = null;

    try
    {
      Splash.setText(resSE.getString("msg_PrintingDocument"));
      f = File.createTempFile("PRT", ".pdf");
      // The file is kept until the JVM exits because the external viewer still reads it after this
      // method returns.
      f.deleteOnExit();
      FileOutputStream fo = new FileOutputStream(f);
      try
      {
        fo.write(doc);
      }
      finally
      {
        // The stream is closed even when the write fails, so the file handle is not left open.
        fo.close();
      }

      String cmdLine = "explorer.exe \"" + f.getCanonicalPath() + "\"";

      tracer.trace(Tracer.DEBUG, cmdLine);
      Runtime.getRuntime().exec(cmdLine);
    }
    catch (Exception e)
    {
      // Logged here and then rethrown, so print's handler reports the failure.
      tracer.trace(Tracer.DEBUG, "Exception " + e.getMessage());
      throw e;
    }
  }


  private static ResourceBundle resSE   = ResourceBundle.getBundle("crs");
  private static Tracer         tracer  = Tracer.getInstance();
}
