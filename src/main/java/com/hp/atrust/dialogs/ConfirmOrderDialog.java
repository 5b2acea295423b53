/*
 * Shows a modal confirmation owned by the explorer window; the constructor builds the lazily
 * created components, centers the dialog and blocks in show until a button disposes it. OK closes
 * the dialog and then starts the initial registration through the explorer's tree panel, Cancel
 * only closes it, and the checkbox writes a static flag that callers read through isHidden.
 */
package com.hp.atrust.dialogs;

import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.SignatoryExplorer;
import com.hp.atrust.tools.Tracer;
import com.hp.atrust.tools.WindowTools;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * This dialog asks the user to confirm the order before the initial
 * registration starts. Pressing OK starts the initial registration.
 * The state of the hide checkbox can be read via isHidden().
 *
 */
public class ConfirmOrderDialog extends JDialog implements ActionListener
{
	private JPanel ivjJPanel1 = null;

	private JTextArea ivjJTextArea1 = null;
	private JCheckBox ivjJCheckBox1 = null;
	private JButton ivjJButtonOk = null;
	private JButton ivjJButtonCancel = null;

	private static final ResourceBundle resSE = ResourceBundle.getBundle("crs");
	
	/**
	 * Read once when the class is initialized, so the owner and the target of initReg are whatever
	 * explorer CommonData held at that moment.
	 */
	private static SignatoryExplorer explorer = CommonData.getInstance().explorer; 
	/**
	 * Static, so the choice outlives the dialog and is shared by all instances; a new dialog's
	 * checkbox still starts unchecked while this keeps its old value until the box is clicked.
	 */
	private static boolean hidden = false;
	
	public ConfirmOrderDialog()
	{
		super(explorer,true);
		setTitle(resSE.getString("title_ConfirmOrder"));
		setContentPane(getPanel1());
		pack();
		WindowTools.center(this,explorer);
		WindowTools.setDefaultButton(this,getButtonOk());
		show();
		
	}
	

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

		if(ivjJButtonOk == source)
		{
			// Disposing first takes the modal dialog off screen before initReg(false,true) runs.
			dispose();
			explorer.getTreePanel().initReg(false,true);
		}
		else if(ivjJButtonCancel == source)
		{
			dispose();
		}
		else if(ivjJCheckBox1 == source)
		{
			hidden = ivjJCheckBox1.isSelected();
		}
	}
	
	

	/**
	 *	check if the checkbox is selected.
	 * 	@return boolean
	 */		
	public static boolean isHidden()
	{
		return hidden ; 
	}

	/**
	 *	create a new JPanel1 here
	 * 	@return javax.swing.JPanel
	 */

	private JPanel getPanel1()
	{
		if(ivjJPanel1 == null)
		{
			try 
			{
				ivjJPanel1 = new JPanel();
				ivjJPanel1.setName("ConfirmOrderPanel");
				ivjJPanel1.setLayout(new GridBagLayout());
				// Anchor 17 is WEST and 13 is EAST, fill 0 is NONE; Cancel's weightx of 5.0
				// against OK's 0.0 gives Cancel's cell all the spare width, so both buttons sit at
				// the right edge.
				ivjJPanel1.add(getTextArea1(),new GridBagConstraints(0,0,2,1,1.0,1.0,17,0,new Insets(20,20,10,20),0,0));
				ivjJPanel1.add(getCheckBox1(),new GridBagConstraints(0,1,2,1,1.0,1.0,17,0,new Insets(10,20,0,20),0,0));
				ivjJPanel1.add(getButtonCancel(),new GridBagConstraints(0,2,1,1,5.0,1.0,13,0,new Insets(10,20,10,0),0,0));
				ivjJPanel1.add(getButtonOk(),new GridBagConstraints(1,2,1,1,0.0,1.0,13,0,new Insets(10,10,10,20),0,0));
			}
			catch(Throwable t) 
			{
				handleException(t);
			}
		}
		return ivjJPanel1;
	}

	/**
	 *	create the CheckBox here.
	 * 	@return javax.swing.JCheckBox
	 */

	private JCheckBox getCheckBox1()
	{
		if(ivjJCheckBox1 == null)
		{
			try 
			{
				ivjJCheckBox1 = new JCheckBox();
				ivjJCheckBox1.setName("HideConfirm");
				ivjJCheckBox1.setText(resSE.getString("label_HideConfirm"));
				ivjJCheckBox1.addActionListener(this);
			}
			catch(Throwable t) 
			{
				handleException(t);
			}
		}
		return ivjJCheckBox1;
	}

	/**
	 *	create The OK-Button here.
	 * 	@return javax.swing.JButton
	 */

	private JButton getButtonOk()
	{
		if(ivjJButtonOk == null)
		{
			try 
			{
				ivjJButtonOk = new JButton();
				ivjJButtonOk.setName("ButtonOk");
				ivjJButtonOk.setText(DialogText.BUTT_OK);
				ivjJButtonOk.addActionListener(this);
				ivjJButtonOk.setDefaultCapable(true);
			}
			catch(Throwable t) 
			{
				handleException(t);
			}
		}
		return ivjJButtonOk;
	}

	/**
	 *	create the CancelButton here
	 * 	@return javax.swing.JButton
	 */

	private JButton getButtonCancel()
	{
		if(ivjJButtonCancel == null)
		{
			try 
			{
				ivjJButtonCancel = new JButton();
				ivjJButtonCancel.setName("ButtonCancel");
				ivjJButtonCancel.setText(DialogText.BUTT_CANCEL);
				ivjJButtonCancel.addActionListener(this);
			}
			catch(Throwable t) 
			{
				handleException(t);
			}
		}
		return ivjJButtonCancel;
	}

	/**
	 *	create the TextArea here
	 * 	@return javax.swing.JTextArea
	 */

	private JTextArea getTextArea1()
	{
		if(ivjJTextArea1 == null)
		{
			try
			{
				ivjJTextArea1 = new JTextArea();
				ivjJTextArea1.setName("TextArea1");
				ivjJTextArea1.setText(resSE.getString("text_ConfirmOrder"));
				ivjJTextArea1.setLineWrap(true);
				// Reads the panel's font and background, so this must run after getPanel1 has
				// created ivjJPanel1; otherwise the NullPointerException is only traced and a
				// partly set up text area is returned.
				ivjJTextArea1.setFont(ivjJPanel1.getFont());
				ivjJTextArea1.setWrapStyleWord(true);
				ivjJTextArea1.setBackground(ivjJPanel1.getBackground());
				ivjJTextArea1.setDisabledTextColor(UIManager.getColor("Label.foreground"));
				ivjJTextArea1.setEnabled(false);
				ivjJTextArea1.setRows(3);
				ivjJTextArea1.setColumns(40);
			}
			catch(Throwable t)
			{
				handleException(t);
			}
		}
		return ivjJTextArea1;
	}



	/**
	 * Every lazy getter routes any Throwable here, where it is only traced, so a failed build
	 * yields null or a partly configured component rather than an exception.
	 */
	private void handleException(Throwable t)
	{
		Tracer.getInstance().traceError(t);
	}

	/**
	 * Main
	 * @param args java.lang.String[]
	 */
	public static void main(java.lang.String[] args)
	{
		try
		{
			// Any failure while building or showing the dialog is printed to standard output.
			new ConfirmOrderDialog();
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.out);
		}
	}
}
