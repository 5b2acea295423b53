/*
 * Static helpers for dialogs: placing a window at the centre of the screen or of a parent, and
 * making a button the default and focused one once a dialog opens.
 */
package com.hp.atrust.tools;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;

public class WindowTools {

    public static void center(Window win, Window parent) {
        int x, y;
        Dimension d = win.getSize();
        if (null == parent) {
            Rectangle r = new Rectangle(win.getToolkit().getScreenSize());
            // Example: a 400x300 window on a 1920x1080 screen lands at (760, 390); a window larger
            // than the screen is pinned to 0.
            x = Math.max((r.width-d.width)/2 + r.x, 0);
            y = Math.max((r.height-d.height)/2 + r.y, 0);
        } else {
            // The parent must be showing, or getLocationOnScreen throws.
            Point p = parent.getLocationOnScreen();
            Dimension s = parent.getSize();
            x = Math.max(p.x + s.width/2 -d.width/2, 0);
            y = Math.max(p.y + s.height/2 -d.height/2, 0);
        }
        win.setLocation(x, y);
    }

    public static void setDefaultButton(final JDialog win, final JButton button) {
        win.addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
                // Done on windowOpened, so the focus request happens once the dialog is actually
                // displayed.
                win.getRootPane().setDefaultButton(button);
                button.requestFocus();
            }
        });
    }
}
