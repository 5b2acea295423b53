/*
 * Stand-in for com.sun.java.swing.plaf.windows.WindowsButtonListener (part of the Windows JDK's
 * Windows look-and-feel, absent from Linux JDKs): the button listener of WindowsButtonUI, doing
 * its work with javax.swing.plaf.basic.BasicButtonListener.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.AbstractButton;
import javax.swing.plaf.basic.BasicButtonListener;

/** Mouse, key, focus and change listener of a Windows-style button. */
public class WindowsButtonListener extends BasicButtonListener {

	public WindowsButtonListener(AbstractButton b) {
		super(b);
	}
}
