package com.hp.atrust.dialogs.panels;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;

/**
 * This class represents one character entry in the CharMapPanel.  The only
 * special function it provides is a change of the foreground color when
 * it receives or loses focus.  It is also limited in that it is not
 * focus traversable (cannot be tabbed to).
 */
public class CharMapButton extends JButton implements FocusListener {
    private static Insets myInsets = new Insets(2, 0, 0, 0);
    /**
     * One large font shared by all buttons in the character map.
     */
    private static Font myFont = new Font("Arial", Font.PLAIN, 46);

    public CharMapButton(String s) {
        super(s);
        setName("CharMapButton");
        setFont(myFont);
        setMargin(myInsets);
        // The focus rectangle is hidden; the red foreground below is the only focus indicator.
        setFocusPainted(false);
        addFocusListener(this);
    }

    /**
     * Keeps these buttons out of the tab order; they get focus only by other means.
     */
    public boolean isFocusTraversable() {return false;}

    public void focusGained(FocusEvent e) {
        setForeground(Color.red);
    }

    public void focusLost(FocusEvent e) {
        setForeground(Color.black);
    }
}
