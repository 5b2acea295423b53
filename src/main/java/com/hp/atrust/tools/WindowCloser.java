/*
 * An action that, when fired, disposes the window containing the given component; with a null
 * component, or one not inside any window, it does nothing.
 */
package com.hp.atrust.tools;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class WindowCloser extends AbstractAction {
    final JComponent comp;

    public WindowCloser(JComponent comp) {
    	this.comp = comp;
    }

    public void actionPerformed(ActionEvent e)
    {
        Window win = null;
        if (null != comp)
            win = SwingUtilities.getWindowAncestor(comp);
        if (null != win)
            win.dispose();
    }
}
