/*
 * Lets a panel supply its own StateDialog button row instead of the built-in sets.
 */
package com.hp.atrust.dialogs;

import javax.swing.JButton;

public interface StateDialogButtonProvider
{
  public JButton[] getStateDialogButtons(StateDialog source);
}
