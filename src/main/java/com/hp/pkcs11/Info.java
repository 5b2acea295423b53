/*
 * Turns a library information record, passed as an array of strings, into typed fields and formats
 * them for display. Both version fields are parsed as hexadecimal shorts, with the high byte as
 * the major and the low byte as the minor number.
 */
package com.hp.pkcs11;

/** Library information for the PKCS #11 interface. */
public class Info {
  public final short cryptokiVersion;
  public final String manufacturerID;
  public final int flags;
  public final String libraryDescription;
  public final short libraryVersion;

  /**
   * Reads entries 0 to 4 in order: cryptoki version, manufacturer, flags, description and library
   * version. A value that fails to parse becomes 0, and the two text fields are trimmed.
   */
  Info(Object[] info) {
    short sv;
    try {
      sv = Short.parseShort((String) info[0], 16);
    } catch (Exception ex) {
      sv = 0;
    }
    this.cryptokiVersion = sv;

    this.manufacturerID = ((String) info[1]).trim();

    int iv;
    try {
      iv = Integer.parseInt((String) info[2], 16);
    } catch (Exception ex) {
      iv = 0;
    }
    this.flags = iv;

    this.libraryDescription = ((String) info[3]).trim();

    try {
      sv = Short.parseShort((String) info[4], 16);
    } catch (Exception ex) {
      sv = 0;
    }
    this.libraryVersion = sv;
  }

  public String getLibraryVersion() {
    // For a stored value of 0x0210 (528), 528 / 256 = 2 and 528 % 256 = 16, giving "2.16".
    return (this.libraryVersion / 0x100) + "." + (this.libraryVersion % 0x100);
  }

  @Override
  public String toString() {
    String v1 = (this.cryptokiVersion / 0x100) + "." + (this.cryptokiVersion % 0x100);
    String v2 = getLibraryVersion();
    String s =
        "Cryptoki " + v1 + " by " + this.manufacturerID + ": " + this.libraryDescription + " V" + v2;
    return s;
  }
}
