/*
 * Check box that reports a dialog layout type and asks for 7 pixels less height than the look and
 * feel gives it.
 */
package com.hp.atrust.dialogs.panels;

import java.awt.Dimension;

import javax.swing.JCheckBox;

class MyCheckBox extends JCheckBox implements DialogLayoutType {

    int dialogType = 0;

    public MyCheckBox(int dialogType) {
        super();
        this.dialogType = dialogType;
    }

    /**
     * This constructor leaves dialogType at 0.
     */
    public MyCheckBox(String s) {
        super(s);
    }

    /**
     * @see DialogLayoutType#getDialogLayoutType()
     */
    public int getDialogLayoutType() {
        return dialogType;
    }
    
    /**
     * Reduces the preferred height of the check box.
     */
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.height -= 7;
        return d;
    }
}
