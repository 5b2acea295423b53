package com.hp.atrust.dialogs.panels;

import java.awt.Insets;

/**
 * Offers common functions of JTextArea and JTextField.
 *
 */
public interface MarginField {
    /**
     * Shared by text areas and text fields so callers can read either margin.
     */
    public Insets getMargin();    
}
