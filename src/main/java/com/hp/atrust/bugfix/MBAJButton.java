package com.hp.atrust.bugfix;

import com.sun.java.swing.plaf.windows.WindowsButtonListener;
import com.sun.java.swing.plaf.windows.WindowsButtonUI;

import java.awt.event.FocusEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JRootPane;
import javax.swing.plaf.basic.BasicButtonListener;

/**
 *  MBAJButton implements a descendant of JButton
 *  for Windows applications.
 *
 *  When the button gains the focus, it remembers the default
 *  button of its root pane and restores it when the focus is lost.
 *
 *  <b>Instructions:<b>
 *  <u>Substitute</u> any call to:<br>
 *  <code>JButton()</code><br>
 *  with:<br>
 *  <code>MBAJButton()</code><br><br>
 *  <b>Note:</b> The fix-code is inserted to the constructors code
 *  and, therefore, handled <u>automatically</u>.
 *
 */
public class MBAJButton extends JButton {
    
    ///////////////////////////
    // MBAJButton Inner Classes:
    ///////////////////////////
    
    /**
     *  The class that handles the bug fix
     */
    private class MBAWindowsButtonListener extends WindowsButtonListener {
    
        public MBAWindowsButtonListener(AbstractButton b) {
            super(b);
        }

        public void focusGained(FocusEvent e) {
            AbstractButton b = (AbstractButton) e.getSource();
            if (b instanceof JButton && ((JButton) b).isDefaultCapable()) {
                JRootPane root = b.getRootPane();
                if (root != null) {
                    this.mPreviousDefault = root.getDefaultButton();
                }
            }
            super.focusGained(e);
        }
        
        public void focusLost(FocusEvent e) {
            if (this.mPreviousDefault != null) {
                JRootPane root = this.mPreviousDefault.getRootPane();
                if (root != null) {
                    root.setDefaultButton(this.mPreviousDefault);
                }
            }
            super.focusLost(e);            
        }
    
        private JButton mPreviousDefault = null;
    }



    private class MBAWindowsButtonUI extends WindowsButtonUI {
        protected BasicButtonListener createButtonListener(AbstractButton b) {
            return new MBAWindowsButtonListener(b);
        }
    }

    /**
     * Constructor.
     */
    public MBAJButton() {
        super();
        init();
    }

    /**
     * Constructor.
     */
    public MBAJButton(String text) {
        super(text);
        init();
    }

    /**
     * Constructor.
     */
    public MBAJButton(String text, char mnemonic) {
        super(text);
        if (mnemonic != ' ') {
            setMnemonic(mnemonic);
        }
        init();
    }

    /**
     * Constructor.
     */
    public MBAJButton(String text, boolean mnemonic) {
        super(text);
        if (mnemonic) {
            setMnemonic(text.charAt(0));
        }
        init();
    }
    
    ////////////////////////
    // MBAJButton Functions
    ////////////////////////

    /**
     * Common constructor-code
     */
    private void init() {
        setUI(new MBAWindowsButtonUI());
    }

}
