package com.hp.atrust.dialogs;

import com.hp.atrust.dialogs.panels.LabeledField;

/**
 * Implemented by components that display status text reported by labeled fields.
 */
public interface StatusListener
{
  /**
   * Receives status msg from Sender (e.g. by user input).
   */
  void setStatus(LabeledField sender, String msg);
}
