package com.hp.atrust.dialogs.panels;

import com.hp.atrust.dialogs.InternationalDialog;
import com.hp.atrust.regex.Pattern;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Input field for characters that can't be entered via keyboard.
 */
public class InternationalField extends LimitedField implements ActionListener
{
    InternationalButton intButton = null;

    //description: constructor using length limit as parameter
    public InternationalField( int len)
    {
        // Both shorter constructors use UNLIMITED as the character set.
        this(len, UNLIMITED);
    }

    //description: constructor using length limit and RE as parameter
    public InternationalField( int len, Pattern re)
    {
        this(len, UNLIMITED, re);
    }

    //description: constructor using length limit, character set and RE as parameter
    public InternationalField( int len, Pattern cs, Pattern re)
    {
        super( len, cs, re);
        checkEmptyNotAllowed();
        intButton = new InternationalButton();
        // The button is placed on the east side of the field.
        add( intButton, BorderLayout.EAST);
        intButton.addActionListener( this);
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
        // The button is enabled and disabled together with the field.
        intButton.setEnabled(b);
    }
    
    /**
     * Gets the dialog to select an international character.
     */
    public void actionPerformed( ActionEvent e)
    {
        // This can be null if the field is not in a window yet.
        Window w = SwingUtilities.getWindowAncestor( this);
        InternationalDialog.display( this, w);
    }

    public void select( boolean b)
    {
        // Red marks the field as selected; black marks the normal state.
        if( b)
            intButton.setForeground( Color.red);
        else
            intButton.setForeground( Color.black);
    }

    //insert a String
    public void insert( String s)
    {
        try
        {
            // A non-empty selection is replaced; otherwise the string goes in at the caret.
            if( text.getSelectionStart() < text.getSelectionEnd())
                text.replaceSelection( s);
            else
                text.getDocument().insertString( text.getCaretPosition(), s, null);
            // Focus returns to the text so typing can continue after using the dialog.
            text.requestFocus();
        }
        catch( Exception e)
        {
            // An insertion error is only printed, and the text is left as it was.
            e.printStackTrace();
        }
    }
}
