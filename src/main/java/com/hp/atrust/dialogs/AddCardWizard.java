package com.hp.atrust.dialogs;

import com.hp.atrust.dialogs.panels.CardPanel;
import com.hp.atrust.dialogs.panels.SignatoryPanel;
import com.hp.atrust.dialogs.panels.StatePanel;

import java.awt.Frame;
import java.util.Map;

/**
 * Implementation of the "add new card to existing signatory" wizard
 * 
 */
public class AddCardWizard extends CrsWizard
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
	public AddCardWizard(Frame owner, Map sigObj, Map cardObj,Map cfMap)
	{
		super(owner, sigObj, cardObj,cfMap);
	}


	protected void initState()
	{
		sigPanel = SignatoryPanel.stateAddCard(sigObj);
		cardPanel = CardPanel.stateAddCard(sigObj, cardObj);
		start(StatePanel.STATE_ADD_CARD);
	}

}
