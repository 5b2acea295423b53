package com.hp.atrust.dialogs.panels;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * The asterisk character stamped onto fields.
 *
 */
@SuppressWarnings("serial")
public class Star extends JLabel implements DialogLayoutType
{

	/**
	 * Constructs the asterisk character.
	 */
	public Star()
	{
		super("*"); //$NON-NLS-1$
		setFont(new Font("monospaced", Font.BOLD, 15)); //$NON-NLS-1$
	}

	/**
	 * Returns the layout type for this object.
	 *
	 * @return the layout type
	 */
	@Override
	public int getDialogLayoutType()
	{
		// Layout type 0 is used for this label.
		return 0;
	}

	/**
	 * True shows the asterisk in red and false in black.
	 */
	public void makeRed(boolean tf)
	{
		if (tf)
			setForeground(Color.red);
		else setForeground(Color.black);
	}
}
