/*
 * Shows a text label followed by a 4-pixel gap and a Star, left-aligned without spacing; redStar
 * passes its flag to the star, and the dialog layout type is reported as 0.
 */
package com.hp.atrust.dialogs.panels;

import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LabeledStar extends JPanel implements DialogLayoutType {
    private Star star = new Star();

    private JLabel label;

    public LabeledStar(String s) {
        super();
        label = new JLabel(s);
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        add(label);
        add(Box.createHorizontalStrut(4));
        add(star);
    }

    public int getDialogLayoutType() {
        return 0;
    }

    public void redStar(boolean red) {
        star.makeRed(red);
    }
}
