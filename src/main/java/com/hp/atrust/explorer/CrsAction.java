/*
 * Base class for the application's Swing actions. It stores a toolbar icon alongside the name and
 * keeps the menu items bound to the action, so their visibility can be switched together.
 */
package com.hp.atrust.explorer;

import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenuItem;

public abstract class CrsAction extends AbstractAction {

    /**
     * Key under which the toolbar icon is stored.
     */
    public static final String ICON = "ToolbarIcon";

    /**
     * Use this key to place a command in the toolbar.
     */
    public static final String COMMAND = "ToolbarCommand";

    public CrsAction(String name, Icon icon) {
        // A trailing space is appended to every name, so buttons and menu items show it.
        super(name + " ");
        putValue(ICON, icon);
    }

    private Vector menuItems = null;

    public void addMenuItem(JMenuItem mi) {
        if (null == menuItems) {
            menuItems = new Vector();
        }
        menuItems.add(mi);
    }

    /**
     * Copies the action's current enabled flag into the visibility of each registered item;
     * nothing happens before the first addMenuItem.
     */
    public void setVisible() {
        if (null != menuItems) {
            for (int i = 0; i < menuItems.size(); i++) {
                ((JMenuItem) menuItems.get(i)).setVisible(enabled);
            }

        }
    }

    public void setVisible(boolean vis) {
        if (null != menuItems) {
            for (int i = 0; i < menuItems.size(); i++) {
                ((JMenuItem) menuItems.get(i)).setVisible(vis);
            }

        }
    }
}
