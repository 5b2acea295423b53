package com.hp.atrust.dialogs.panels;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panels supporting context specific online help have to inherit from this class.
 * They need to implement getHelpContext to return a String identifying the current
 * context for help.
 */
public abstract class HelpingPanel extends JPanel implements FocusListener
{
  // current (latest changed) focus component
  protected String lastField;
  
  /**
   * Returns the module provider dependent help context string for
   * the specified component.
   */
  public abstract String getHelpContext( String component);
  
  /**
   * Watch focus of given JComponent.
   */
  protected void watchFocus( JComponent comp)
  {
    // A null component is ignored. For a DateField, the listener goes on its dd, mm and yyyy parts
    // rather than on the DateField itself.
    if( null!=comp)
      if( comp instanceof DateField)
      {
        ((DateField)comp).dd.addFocusListener( this);
        ((DateField)comp).mm.addFocusListener( this);
        ((DateField)comp).yyyy.addFocusListener( this);
      }
      else
        comp.addFocusListener( this);
  }

  /**
   * Updates current focus.
   */
  public void focusGained(FocusEvent e)
  {
    // Holds the component's name, which can be null for an unnamed component.
    lastField = e.getComponent().getName();
  }

  /**
   * Updates current focus.
   */
  public void focusLost(FocusEvent e)
  {
    // When focus moves to an unwatched component, the field that lost focus stays recorded.
    lastField = e.getComponent().getName();
  }
  
  /**
   * Returns the last focus.
   */
  public String getLastField()
  {
    // This is null until the first focus event.
    return lastField;
  }

}
