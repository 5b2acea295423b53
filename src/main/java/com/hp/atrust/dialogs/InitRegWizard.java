package com.hp.atrust.dialogs;

import com.hp.atrust.dialogs.panels.CardPanel;
import com.hp.atrust.dialogs.panels.SignatoryPanel;
import com.hp.atrust.dialogs.panels.StatePanel;

import java.awt.Frame;
import java.util.Map;

/**
 * Special wizard for initial registration, uses an embedded IssuePanel.
 */
public class InitRegWizard extends CrsWizard
{
	/**
	 * create the object
	 * 
	 * @param owner
	 *            owner of the dialog
	 * @param commonObj
	 *            object used as both signatory and card object
	 */
	public InitRegWizard(Frame owner, Map commonObj)
	{
		super(owner, commonObj, commonObj,null);
	}


	protected void initState()
	{
		sigPanel = SignatoryPanel.stateInitialRegistration(sigObj);
		cardPanel = CardPanel.stateInitialRegistration(sigObj, cardObj);
		start(StatePanel.STATE_INIT_REG);
	}
	

	/**
	 *  set the PKCS#10 request by forwarding to IssuePanel 
	 */
	public void setPkcs10Request(byte []request)
	{
		issuePanel.setPkcs10Request(request);
	}
	
	/**
	 * Whether a registration should occur after pressing OK or no, only ordering.
	 * Forwarded to cardpanel here
	 *@param orderOnly
	 */
	public void setOrderOnly(boolean orderOnly)
	{
		cardPanel.setOrderOnly(orderOnly);
	}
}
