/*
 * Abstract base for explorer tree nodes that carry a key/value map plus shared resources such as
 * the "crs" bundle and the CommonData instance. Subclasses must supply an icon and may override
 * treeString, which here returns an empty string.
 */
package com.hp.atrust.explorer;

import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Mapping node.
 * <p>
 */
public abstract class MapNode extends DefaultMutableTreeNode
{
  protected Map map;        // key/value pairs.

  public MapNode()
  {
    super();
  }

  public MapNode(Map keyValues)
  {
    map = keyValues;
  }

  public Map getMap()
  {
    return map;
  }

  public String getValue(String key)
  {
    // With no map set, every key yields null.
    if (null == map) return null;
    // Values are cast to String, so a non-string value throws ClassCastException.
    return (String)map.get(key);
  }

  public void setMap(Map keyValues)
  {
    map = keyValues;
  }

  public abstract ImageIcon getIcon();

  public String treeString()
  {
    return "";
  }

  /**
   * Loaded once for the class and shared by all nodes for their labels and messages.
   */
  protected static ResourceBundle resSE      = ResourceBundle.getBundle("crs");
  protected        CommonData     commonData = CommonData.getInstance();
  protected        Class          clazz      = commonData.getClass();
  protected static final int      maxToolTipSize     = 40;
  protected static final int      toolTipSizeTreshold = 10;
}
