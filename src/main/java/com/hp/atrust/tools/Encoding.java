package com.hp.atrust.tools;

/** 
 * Einfache Prüfung auf korrekte Codierung, 
 * um Benutzer zu warnen, wenn Umlaute o.Ä. nicht wie erwartet ankommen. 
 */
public class Encoding {
  
 /**
  * Prüft nacheinander einige gängige Encodings
  * @param s der zu prüfende String
  * @return false sobald mit einem der geprüften Encodings keine '?' auftreten, sonst true
  */ 
  public static boolean check(String s) {
    return check(
      s, new String[] {
        "ISO8859_1",
        "ISO8859_2",
        "ISO8859_3",
        "ISO8859_9",
      }
    );
  }
  
 /**
  * Prüft die gegebenen Encodings bis keine '?' mehr auftauchen.
  * @param s der zu prüfende String
  * @param enc Die zu prüfenden Character sets
  * @return false sobald mit einem der geprüften Encodings keine '?' auftreten, sonst true
  */ 
  public static boolean check (String s, String[] enc) {
    try {
      // Existing '?' are blanked so that only unmappable characters can produce one.
      String t = s.replace('?',' ');
      for( int i=0; i<enc.length; i++ ) {
        byte[] bytes=t.getBytes(enc[i]);
        // Decodes with the platform default charset.
        if ( new String(bytes).indexOf('?') < 0 )
          return false;
      }
      return true;
    }
    catch( Throwable t ) {}
    return true;
  }

}
