package com.hp.atrust.dialogs;

import com.hp.atrust.bugfix.MBAJButton;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.dialogs.panels.LabeledField;
import com.hp.atrust.explorer.CommonData;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Base class for our CRS dialogs. It is based on JDialog and implements
 * StatusListener. Here we define a static var for the last associated
 * crs dialog by the setting of the constructors (Dialog|Frame) and a 
 * static getCurrent()-Method.
 * 
 *
 */
public class CrsDialog extends JDialog implements StatusListener
{
	/* reference to the current form */
	private static CrsDialog current = null;
	
	/** flag that is set by a derived dialog to denote that a card activation is
	 * in progress */
	protected boolean isCardActivating = false;
	
	
	/**
	 * create a CrsDialog with Frame as owner
	 * 
	 * @param owner the Frame
	 */
	public CrsDialog(Frame owner)
	{
		super(owner);
		current=this;
	}
	
	/**
	 * create a CrsDialog with Dialog as owner
	 * 
	 * @param owner the Dialog
	 */
	public CrsDialog(Dialog owner)
	{
		super(owner);
		current=this;
	}
	
	/**
	 * close the dialog
	 */
	public void dispose()
	{
		if(current == this)
		{
			current = getOwner() instanceof CrsDialog ? (CrsDialog)getOwner() : null;
		}
		super.dispose();
		// Disposing a dialog disposes its children first, which hand current back to it.
		if(current == this)
		{
			current = null;
		}
	}
	
	/**
	 * get reference to the currently open CrsDialog. Caller has to ask if this meets his expectations. 
	 * @param onlyIfCardActivating return reference only if the open dialog requested card activation
	 * @return null if there is no currently open dialog
	 */	
	public static CrsDialog getCurrent(boolean onlyIfCardActivating)
	{
		if(onlyIfCardActivating && (null == current || !current.isCardActivating)) 
		{
			return null;
		}
		return current;
	}

	/**
	 * The current status fields and messages
	 */
	private Map statusMap = new HashMap();
	
	/**
	 *  add a message to the status line, or empty for remove field
	 * @param field the field producing the message
	 * @param message the message, null to remove only field
	 */
	public void setStatus(LabeledField field,String message)
	{
		if(null==field) return;
		if(null==message)
		{
			statusMap.remove(field);
		}
		else
		{
			statusMap.put(field,message);
		}
		Iterator it = statusMap.keySet().iterator();
		StringBuffer buf = new StringBuffer();
		while(it.hasNext())
		{
			LabeledField fld = (LabeledField)it.next();
			String msg=(String)statusMap.get(fld);
			String lbl = fld.getLabel();
			boolean hasNext = it.hasNext();
			buf.append(lbl);
			buf.append(' ');
			buf.append(msg);
			if(hasNext) buf.append("; ");
		}
		if(null != statusLabel) statusLabel.setText(buf.toString());
	}
	
	/**
	 *  clear all status messages
	 */
	protected void resetStatus()
	{
		statusMap.clear();
		statusLabel.setText(null);
	}
	
	/**
	 *  get the current status text -- mainly for automated tests
	 * @return the text of the status label
	 */
	public String getStatusText()
	{
		return statusLabel.getText();
	}
	protected JButton buttHelp = new MBAJButton(DialogText.BUTT_HELP);
	
	private JLabel statusLabel = null;
	protected JPanel ivjButtonPanel = null;
	protected JPanel ivjContentPane = null;
	
	/**
	 *	create the Buttonpanel with the given buttons and a status label. If extraStatusLine
	 * 	(which can be overridden by the "status.line" setting) is true, the status label gets
	 * 	the first line to itself and the buttons go to the second line, else all share one line.
	 * 	The first visible button becomes the default button.
	 * 	@param JButton[]
	 * 	@param boolean
	 * 	@return javax.swing.JPanel
	 */

	 protected JPanel getButtonPanel(JButton[] buttons,boolean extraStatusLine)
	{
		if(ivjButtonPanel == null)
		{
			ivjButtonPanel = new JPanel();
			ivjButtonPanel.setName("ButtonPanel");
			ivjButtonPanel.setLayout(new GridBagLayout());
			ivjButtonPanel.setBorder(new EmptyBorder(4,8,8,8));
			GridBagConstraints gbcStatus = new GridBagConstraints(0,0,1,1,1.0,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new Insets(4,4,4,0),0,0);
			GridBagConstraints gbcButton1 = new GridBagConstraints(1,0,1,1,0,0, GridBagConstraints.EAST, GridBagConstraints.NONE,new Insets(0,8,0,0),0,0);
			GridBagConstraints gbcButtons = new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,0,0, GridBagConstraints.EAST, GridBagConstraints.NONE,new Insets(0,8,0,0),0,0);
			extraStatusLine = CommonData.getInstance().getBool("status.line", extraStatusLine);
			if(extraStatusLine)
			{
				gbcStatus.gridwidth = buttons.length;
				gbcButton1.weightx = 1.0;
				gbcButton1.gridx = 0;
				gbcButton1.gridy = 1;
				gbcButtons.gridy = 1;
			}
			statusLabel = new JLabel();
			statusLabel.setName("Status");
			statusLabel.setForeground(Color.red);
			statusLabel.setPreferredSize(new Dimension(1,16));
			ivjButtonPanel.add(statusLabel,gbcStatus);
			boolean defaultSet = false;
			for(int i=0;i<buttons.length;i++) 
			{
				ivjButtonPanel.add(buttons[i],0==i? gbcButton1 : gbcButtons);
				if(!defaultSet && buttons[i].isVisible())
				{
					getRootPane().setDefaultButton(buttons[i]);
					defaultSet = true;
				}
			}
		}
		return ivjButtonPanel;
	}
	
}
