/*
 * Holds the application's name, version strings, about-box text and minimum peer versions as
 * static constants, with only a private constructor and two accessors for the full and short
 * version.
 */
package com.hp.atrust.crs;

import com.hp.atrust.tools.Version;

public class VersionInfo {
  public final static String ABOUT_ICON   = "/images/hp.gif";
  public final static String APPL_NAME    = "Card Registration System";
  private final static Version APPL_VER    = new Version("3.8.1.8");
  /**
   * Short display form; it is not derived from APPL_VER, so it does not follow changes to it.
   */
  private final static String DISPLAY_VER =  "3.8";
  
  public final static Object[] ABOUT_TEXT = { 
    APPL_NAME,   
    "Version " + APPL_VER,   
    " ",
    "Copyright \u00ef\u00bf\u00bd 2001-2011",
    "Sample Vendor Ges.m.b.H.",
    "http://www.vendor.example/at"
  };
  
  public final static Version MIN_ASIGN_CLIENT_VERSION = new Version("12.62");
  public final static Version MIN_CMS_VERSION = new Version("4.7.2");
  public final static String CCCP_VERSION = "5.0";

  
  private VersionInfo() {};
  
  public static Version getApplVersion() { return APPL_VER; }  
  public static String getDisplayVersion() { return DISPLAY_VER; }  
}
