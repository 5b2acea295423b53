package com.hp.atrust.tools;

import com.id2tech.security.pkcs.Pkcs9;
import com.id2tech.security.util.AsnUtcTime;
import com.id2tech.security.x509.Attribute;

import java.util.Calendar;

/** 
 * Zum Mitschicken der aktuellen CMS-Zeit als Signierzeit.
 */
public class ExplicitSigningTimeAttribute extends Attribute {
  /**
   * Konstruktor
   * @param time die als Signierzeit mitzusendende Zeit
   */
  public ExplicitSigningTimeAttribute(Calendar time) { 
    super(Pkcs9.theSigningTime);
    // Stored as one UTCTime value; only the instant counts, not the Calendar's time zone.
    setSingleValue(new AsnUtcTime(time.getTime()));
  }
}
