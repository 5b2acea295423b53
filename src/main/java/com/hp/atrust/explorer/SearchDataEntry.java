package com.hp.atrust.explorer;

import javax.swing.JComponent;

public class SearchDataEntry
{
  public String key;
  public String name;
  public boolean visible;
  public JComponent comp;
  public boolean required;

  /**
   * The component is named after the key so that it can be found by name. comp may be null when
   * no component belongs to the entry (the CheckBoxSetDlg demo).
   */
  public SearchDataEntry(String key, String name, JComponent comp, boolean visible)
  {
    this.key = key;
    if (null != comp) comp.setName(key);
    this.name = name;
    this.comp = comp;
    this.visible = visible;
  }

  /**
   * Entries made this way are both visible and required.
   */
  public SearchDataEntry(String key, String name, JComponent comp)
  {
    this(key, name, comp, true);
    this.required = true;
  }

  public String toString()
  {
    return "[" + key + ": " + name + "," + visible + "]";
  }
}
