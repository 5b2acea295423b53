/*
 * Non-floating toolbar whose add method styles each action button according to the gui bit flags
 * in CommonData.
 */
package com.hp.atrust.explorer;

import com.hp.atrust.constants.Gui;

import java.awt.Insets;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

class CrsToolBar extends JToolBar {

    protected static CommonData commonData;

    public CrsToolBar() {
        super("Card Registration System");
        setBorder(new EmptyBorder(3, 3, 3, 3));
        setFloatable(false);
    }

    /**
     * Text is first set from the action name and then moved into the tooltip when the label flag
     * is clear. The icon is read under the key CrsAction.ICON names, so an action stored without
     * one gets a null icon.
     */
    public javax.swing.JButton add(AbstractAction a) {
        JButton jbt = super.add(a);
        jbt.setHorizontalTextPosition(JButton.RIGHT);
        jbt.setVerticalTextPosition(JButton.CENTER);
        jbt.setVerticalAlignment(JButton.CENTER);
        jbt.setText((String) a.getValue(AbstractAction.NAME));
        jbt.setMargin(new Insets(0, 0, 0, 0));
        int gui = CommonData.getInstance().gui;
        // bit 2: show button text, otherwise use it as tooltip
        if (0 == (gui & Gui.LABEL)) {
            jbt.setToolTipText((String) a.getValue(AbstractAction.NAME));
            jbt.setText(null);
        }
        // bit 1: show button icon
        if (0 != (gui & Gui.ICONS)) {
            jbt.setIcon((ImageIcon) a.getValue("ToolbarIcon"));
        }
        return jbt;
    }
}
