/*
 * Runs the card wizard in replace-card mode: initState builds signatory and card panels for that
 * state from the signatory and card maps, then starts the wizard.
 */
package com.hp.atrust.dialogs;

import com.hp.atrust.dialogs.panels.CardPanel;
import com.hp.atrust.dialogs.panels.SignatoryPanel;
import com.hp.atrust.dialogs.panels.StatePanel;

import java.awt.Frame;
import java.util.Map;

public class ReplaceCardWizard extends CrsWizard {
    public ReplaceCardWizard (Frame owner, Map sigObj, Map cardObj, Map cfMap) {
        super(owner, sigObj, cardObj, cfMap);
    }

    /**
     * The panels are assigned before start(StatePanel.STATE_REPLACE_CARD) is called.
     */
    protected void initState() {
        sigPanel = SignatoryPanel.stateReplaceCard(this.sigObj, this.cardObj);
        cardPanel = CardPanel.stateReplaceCard(sigObj, cardObj);

        start(StatePanel.STATE_REPLACE_CARD);
    }
}
