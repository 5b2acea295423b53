package com.hp.atrust.tools;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Einfache statische Klasse zur Behandlung von globalen Hotkeys.
 */
public class HotKey {
 
 /**
  * Fügt eine globale Hotkey-Action zu einer GUI-Compnente hinzu.
  * 
  * @param comp die Komponente
  * @param keyEvent einer der zu evaluierenden Keycodes (KeyEvent.VK_*; zB F1)
  * @param modifier einer der zu evaluierenden Modifier (zB 0, 
  *                  oder InputEvent.SHIFT_MASK)
  * @param action die zu evaluierende Action 
  */ 
  public static void add(JComponent comp, int keyEvent, int modifier, Action action) {
    // The action key depends only on the key code, so KeyEvent.VK_F1 gives "KeyEvent.112". Binding
    // the same key again with another modifier replaces the earlier action.
    String cmd="KeyEvent."+String.valueOf(keyEvent);
    // Fires whenever the component's window has focus, not only when the component itself has it.
    comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
      put(KeyStroke.getKeyStroke(keyEvent, modifier), cmd);
    comp.getActionMap().put(cmd,action);
  }

 /**
  * @see #add(javax.swing.JComponent, int, int, javax.swing.Action)
  */ 
  public static void help(JComponent comp, Action action) {
    add(comp,KeyEvent.VK_F1,0,action);
  }

 /**
  * Schließt das Parent-Fenster der Komponente bei ESC.
  * 
  * @see #add(javax.swing.JComponent, int, int, javax.swing.Action)
  * @see WindowCloser
  */ 
  public static void close(JComponent comp) {
    add(comp,KeyEvent.VK_ESCAPE,0,new WindowCloser(comp));
  }

}
