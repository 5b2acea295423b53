/*
 * JLabel subclass whose six constructors each hand their arguments unchanged to the matching
 * JLabel constructor, adding no behavior of their own.
 */
package com.hp.atrust.dialogs.panels;

import javax.swing.Icon;
import javax.swing.JLabel;

public class TextLabel extends JLabel {
    public TextLabel() {
    }

    public TextLabel(String text) {
        super(text);
    }

    public TextLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public TextLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
    }

    public TextLabel(Icon image) {
        super(image);
    }

    public TextLabel(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
    }
}
