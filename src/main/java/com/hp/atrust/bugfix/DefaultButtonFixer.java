package com.hp.atrust.bugfix;

import com.hp.atrust.dialogs.panels.DateField;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This class fixes bugs with the default button of the root pane.
 */
public class DefaultButtonFixer {

    /** An action listener for all components annoyed by the enter key  */
    private static ActionListener enterListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            JButton defButton = null; 
            final JButton d =
                SwingUtilities.getRootPane((Component)e.getSource()).
                    getDefaultButton();

            if (null != (defButton = d)) {
                defButton.requestFocus();
                Runnable evRunner = new Runnable() {
                    public void run() {
                        d.doClick();
                    }
                };
                SwingUtilities.invokeLater(evRunner);
            }

        }
    }
    ;

    /**
     * Fixes the default button behaviour of the given field.
     *
     * @param field the component (panel) to fix!
     */
    public static void fixField(DateField field) {
        field.addActionListener(enterListener);
    }

    /**
     * Fixes the default button behaviour of the given field.
     *
     * @param field the component (panel) to fix!
     */
    public static void fixField(JComboBox field) {
        field.addActionListener(enterListener);
    }

    /**
     * Fixes the default button behaviour of the given field.
     *
     * @param field the component (panel) to fix!
     */
    public static void fixField(JTextField field) {
        field.addActionListener(enterListener);
    }
}
