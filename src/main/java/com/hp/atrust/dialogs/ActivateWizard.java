package com.hp.atrust.dialogs;

import com.hp.atrust.dialogs.panels.CardPanel;
import com.hp.atrust.dialogs.panels.SignatoryPanel;
import com.hp.atrust.dialogs.panels.StatePanel;

import java.awt.Frame;
import java.util.Map;

/**
 * Special wizard for card activation as an absolute subset of the "add
 * certificates" wizard.
 *
 */
public class ActivateWizard extends CrsWizard
{
	/**
	 * create the object
	 * 
	 * @param sigObj
	 *            associated signatory object
	 * @param cardObj
	 *            associated card object
	 * @param owner
	 *            owner of the dialog
	 */
	public ActivateWizard(Frame owner, Map sigObj, Map cardObj)
	{
		super(owner, sigObj, cardObj,null);
	}


	protected void initState()
	{
		sigPanel = SignatoryPanel.stateActivate(sigObj,StatePanel.STATE_ACTIVATE);
		cardPanel = CardPanel.stateActivate(sigObj, cardObj,StatePanel.STATE_ACTIVATE);
		cardRequested=true;
		start(StatePanel.STATE_ACTIVATE);
	}
	/* Overwrite component values with values from the overall map
	 */
	 public void updateValues(Map reqMap) throws Exception
	 {
		sigPanel.updateValues(reqMap);
		sigPanel.writeFields();
		sigPanel.initSpecialFields();
		cardPanel.updateValues(reqMap);
		cardPanel.writeFields();
		

	 }

}
