/*
 * Signs a batch of SignedImage objects on a background thread. A splash is shown while the current
 * CMS time is fetched, and that time is parsed into a Calendar. Each image is then handed to
 * Crs.signImage with localized PIN-prompt and progress texts, and the time string is recorded on
 * it. When all images succeed, the updater runs on the Swing event thread. Any failure hides the
 * splash, goes to the tracer's error handler, and skips the updater.
 */
package com.hp.atrust.tools;

import com.hp.atrust.cmsUtil.TimeFetcher;
import com.hp.atrust.crs.Crs;
import com.hp.atrust.crs.Pin;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.explorer.CommonData;
import com.id2tech.security.provider.ID2;

import java.security.Security;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 * Signiert Bilder im Hintergrund:
 * ermittelt die aktuelle CMS-Zeit und signiert dann die Bilder.
 */
public class ImageSigner {
	  static {

	    // Registers the ID2 provider once, when the class is first loaded, before any signing
	    // runs.
	    Security.addProvider(new ID2());
	  }

	  
  
 /**
  * Erstellt im Hintergrund die notwendigen Signaturen 
  * im Hintergrund und aktiviert den Updater, sobald 
  * alle Signaturen abgeschlossen wurden.
  */
  public static void signImages(
    final JLayeredPane layeredPane,
    final SignedImage[] images,
    final Runnable updater
  ) {
    // The splash is shown on the caller's thread before the background thread starts.
    Splash.show(layeredPane, resSE.getString("msg_GettingCmsTime"));
    Thread bgRunner = new Thread("ImageSigner") {
      @Override
      public void run() {
        try {
          String msgPrepare=resSE.getString("msg_InputSignerPin1_X")
            + "\n" + Pin.getMessage("msg_InputSignerPin2_X");
          String msgSigning=resSE.getString("msg_SigningImage_X");
          String signTime=TimeFetcher.getCurrentCmsTime();
          // The parsing expects fixed positions: a four-digit year, two-digit month and day, hour
          // at index 9, minute at 12, and seconds from 15 to the end. Month is reduced by one
          // because Calendar months start at zero.
          int year=Integer.parseInt(signTime.substring(0,4));
          int month=Integer.parseInt(signTime.substring(4,6))-1;
          int day=Integer.parseInt(signTime.substring(6,8));
          int hour=Integer.parseInt(signTime.substring(9,11));
          int minute=Integer.parseInt(signTime.substring(12,14));
          int second=Integer.parseInt(signTime.substring(15));
          Calendar time=new GregorianCalendar(year,month,day,hour,minute,second);
          CommonData commonData=CommonData.getInstance();
          Splash.hide();
          for (int i=0; i<images.length; i++) {
            String imgType=null;
            try {
              // The image type is upper-cased to find its genitive title. When that key is
              // missing, the lookup error is traced and the raw type is used instead.
              imgType=resSE.getString("title_Image_Genetiv_"+images[i].type.toUpperCase());
            }
            catch (MissingResourceException x) {
              commonData.tracer.traceError(x);
              imgType=images[i].type;
            }
            Object[] args=new Object[] {imgType};
            // Both message templates receive the image type as argument {0}.
            String msgISP=MessageFormat.format(msgPrepare,args);
            String msgSI=MessageFormat.format(msgSigning,args);
            Crs.getInstance().signImage(
              layeredPane,
              images[i],
              time,
              msgISP,
              msgSI
            );
            // The time is recorded only after signImage returns. If a later image fails, the
            // earlier images keep their time.
            images[i].signTime=signTime;
          }
          if (null != updater) {
            SwingUtilities.invokeLater(updater);
          }
        }
        catch( Throwable x ) {
          // The splash is hidden again, because a failure can occur before the earlier hide call.
          Splash.hide();
          CommonData.getInstance().tracer.handleError(x);
        }
      }
    };
    bgRunner.start();
  }

  private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
}
