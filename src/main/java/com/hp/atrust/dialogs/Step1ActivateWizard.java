/*
 * Runs activation step one: builds the signatory and card panels for STATE_ACTIVATE_STEP1, sets
 * cardRequested, and starts the ActivateWizard in that same state.
 */
package com.hp.atrust.dialogs;

import com.hp.atrust.dialogs.panels.CardPanel;
import com.hp.atrust.dialogs.panels.SignatoryPanel;
import com.hp.atrust.dialogs.panels.StatePanel;

import java.awt.Frame;
import java.util.Map;

public class Step1ActivateWizard extends ActivateWizard
{
  public Step1ActivateWizard(Frame owner, Map sigObj, Map cardObj)
  {
    super(owner, sigObj, cardObj);
  }

  protected void initState()
  {
    sigPanel = SignatoryPanel.stateActivate(sigObj, StatePanel.STATE_ACTIVATE_STEP1);
    cardPanel = CardPanel.stateActivate(sigObj, cardObj, StatePanel.STATE_ACTIVATE_STEP1);
    cardRequested = true;
    start(StatePanel.STATE_ACTIVATE_STEP1);
  }
}
