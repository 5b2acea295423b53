/*
 * Windows combo box UI whose popup toggles on the release of F4 or of Alt with Up or Down. The
 * popup's width comes from the UI's preferred size for the box.
 */
package com.hp.atrust.dialogs.panels;

import com.sun.java.swing.plaf.windows.WindowsComboBoxUI;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

class MyComboBoxUI extends WindowsComboBoxUI {

    protected ComboPopup createPopup() {
        return new MyComboPopup(comboBox);
    }

    protected class MyComboPopup extends BasicComboPopup {

        public MyComboPopup(JComboBox cBox) {
            super(cBox);
        }

        protected KeyListener createKeyListener() {
            return new InvocationKeyHandler();
        }

        protected class InvocationKeyHandler
                extends BasicComboPopup.InvocationKeyHandler {

            protected InvocationKeyHandler() {
                super();
            }

            /**
             * Other Alt combinations are swallowed. Up or Down alone opens an editable box's
             * hidden popup, and only a non-editable box with its popup open passes the release to
             * the base handler.
             */
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_F4) {
                    if (isVisible())
                        hide();
                    else
                        show();
                } else if (e.isAltDown() && e.getKeyCode() != KeyEvent.VK_ALT) {
                    if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
                      if (isVisible())
                        hide();
                      else
                        show();
                    }
                } else if (comboBox.isEditable() && !isVisible() && (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN))
                    show();
                else if (!comboBox.isEditable() && isVisible()){
                    super.keyReleased(e);
                }
            }
        }

        protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
            // The UI's preferred width replaces pw, so the popup follows what the UI would prefer
            // rather than how wide the box was laid out.
            Dimension popupSize = MyComboBoxUI.this.getPreferredSize(comboBox);                        
            return super.computePopupBounds(px, py, popupSize.width, ph);            
        }

    }
}
