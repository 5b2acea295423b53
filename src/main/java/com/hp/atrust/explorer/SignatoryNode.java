/*
 * A tree node for one signatory, backed by a key/value map read through Sig keys. It builds a tree
 * label, a short string and a tooltip from that map. The constructor pads the CIN to twelve
 * characters and writes it back into the caller's map before keeping that map, so every later
 * method sees the padded value. A missing CIN makes the label and string methods return a
 * localized message instead.
 */
package com.hp.atrust.explorer;

import com.hp.atrust.commonRes.Icons;
import com.hp.atrust.constants.Sig;

import java.util.Map;

import javax.swing.ImageIcon;

//---------------------------------------------------------------------------
public class SignatoryNode extends MapNode  {
//---------------------------------------------------------------------------

  public String treeString() {
    // A null CIN returns the missing-CIN message at once, so title and names are never read.
    String cin = (String)map.get(Sig.CIN);
    if(null == cin) return resSE.getString("msg_MissingCin");

    String title = (String)map.get(Sig.TITLE);
    String gName = (String)map.get(Sig.GIVEN_NAME);
    String sName = (String)map.get(Sig.SURNAME);
    StringBuffer ret = new StringBuffer();
    ret.ensureCapacity(64);

    // Every part except the surname adds a space after itself. For example, CIN "000000001234",
    // title "Dr", given name "Anna" and no surname give "000000001234 Dr Anna " with a trailing
    // space.
    ret.append(cin).append(' ');
    if(null != title && 0 != title.length()) ret.append(title).append(' ');
    if(null != gName && 0 != gName.length()) ret.append(gName).append(' ');
    if(null != sName && 0 != sName.length()) ret.append(sName);
    return new String(ret);
  }


//---------------------------------------------------------------------------
  public String toString() {
//---------------------------------------------------------------------------
    String cin = (String)map.get(Sig.CIN);
    if(null == cin) return resSE.getString("msg_MissingCin");
    return cin;
  }


//---------------------------------------------------------------------------
  public SignatoryNode(Map keyValues) {
//---------------------------------------------------------------------------
    String cin = (String)keyValues.get(Sig.CIN);
    // For example, "1234" becomes twelve zeros plus "1234", and the last twelve characters are
    // kept: "000000001234". A CIN of twelve or more characters is left as it is.
    if(null != cin && cin.length() < 12) {
      cin = "000000000000"+cin;
      cin = cin.substring(cin.length() - 12);
      keyValues.put(Sig.CIN, cin);
    }
    map = keyValues;
  }


//---------------------------------------------------------------------------
  public ImageIcon getIcon() {
//---------------------------------------------------------------------------
    return Icons.SIGNATORY;
  }


//---------------------------------------------------------------------------
  public String getToolTipText() {
//---------------------------------------------------------------------------

    StringBuffer strBuff = new StringBuffer();
    String tmp = getValue(Sig.GIVEN_NAME);
    if(null != tmp && 0 < tmp.length()) strBuff.append(tmp);
    tmp = getValue(Sig.SURNAME);
    if(null != tmp && 0 < tmp.length()) {
      strBuff.append(' ');
      strBuff.append(tmp);
    }
    tmp = getValue(Sig.PLACE_OF_BIRTH);
    if(null != tmp && 0 < tmp.length()) {
      strBuff.append(", ");
      strBuff.append(tmp);
    }
    tmp = getValue(Sig.DATE_OF_BIRTH);
    // Date of birth is shown only when it has exactly eight characters, read as yyyyMMdd and
    // reordered, so "19800315" becomes "15-03-1980". Any other length is left out.
    if(null != tmp && 8 == tmp.length()) {
      strBuff.append(", ");
      strBuff.append(tmp.substring(6));
      strBuff.append('-');
      strBuff.append(tmp.substring(4,6));
      strBuff.append('-');
      strBuff.append(tmp.substring(0,4));
    }
    // Text longer than 50 characters is cut to 40 plus "...", so a 51-character text shows as 43
    // characters. Text of 41 to 50 characters passes unchanged.
    if(strBuff.length() > 50) return strBuff.substring(0,40)+"...";

    return strBuff.toString();
  }
}
