package com.hp.atrust.dialogs.panels;

import javax.swing.JLabel;

/**
 * Component that has a label.
 */
public interface LabeledField {

    /**
     * Attaches a label component; getLabel returns a String, not this JLabel.
     */
    void setLabel(JLabel label);

    String getLabel();

}
