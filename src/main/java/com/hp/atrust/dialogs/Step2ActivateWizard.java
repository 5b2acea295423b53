package com.hp.atrust.dialogs;

import com.hp.atrust.dialogs.panels.CardPanel;
import com.hp.atrust.dialogs.panels.SignatoryPanel;

import java.awt.Frame;
import java.util.Map;

public class Step2ActivateWizard extends ActivateWizard
{
  public Step2ActivateWizard(Frame owner, Map sigObj, Map cardObj)
  {
    super(owner, sigObj, cardObj);
  }

  protected void initState()
  {
    // The same step value 12 goes to both panels and to start, so all three must change together.
    sigPanel = SignatoryPanel.stateActivate(sigObj, 12);
    cardPanel = CardPanel.stateActivate(sigObj, cardObj, 12);
    cardRequested = true;
    start(12);
  }
}
