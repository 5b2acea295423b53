/*
 * Stand-in for com.sun.java.swing.plaf.windows.WindowsComboBoxUI (part of the Windows JDK's
 * Windows look-and-feel, absent from Linux JDKs): the combo-box UI, doing its work with
 * javax.swing.plaf.basic.BasicComboBoxUI (popup, editor, arrow button, keyboard handling).
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicComboBoxUI;

/** Windows-style combo-box UI. */
public class WindowsComboBoxUI extends BasicComboBoxUI {
}
