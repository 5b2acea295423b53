/*
 * A compact button labeled and tooltipped from the "crs" bundle, with zero margins, the default
 * cursor and no focus painting; isFocusTraversable returns false so keyboard focus skips it.
 */
package com.hp.atrust.dialogs.panels;

import java.awt.Cursor;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JButton;

public class InternationalButton extends JButton
{    
    public InternationalButton()
    {
        super(resSE.getString("label_InternationalButton"));
        setMargin(new Insets(0, 0, 0, 0));
        setName("InternationalButton");
        setCursor(Cursor.getDefaultCursor());
        setToolTipText(resSE.getString("hint_InternationalButton"));
        setFocusPainted(false);
    }
    
    public boolean isFocusTraversable() { return false; }
    
    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
}
