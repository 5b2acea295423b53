package com.hp.atrust.dialogs.panels;

import javax.swing.JTextField;

/**
 * Text field that takes part in focus traversal only while it is editable.
 */

public class LimitedTextField extends JTextField {
    public LimitedTextField(int len) {
        super(len);
    }

    /**
     * Read-only instances drop out of keyboard traversal. LimitedField.setEnabled toggles
     * editability.
     */
    public boolean isFocusTraversable() {
        return isEditable();
    }
}
