/*
 * Carries one splash request: the action code, the layered pane locating the owner window, and the
 * message.
 */
package com.hp.atrust.dialogs;

import javax.swing.JLayeredPane;

class SplashAction {
    int action;
    JLayeredPane layeredPane;
    String msg;

    SplashAction (int type, JLayeredPane pane, String text) {
        this.action = type;
        this.layeredPane = pane;
        this.msg = text;
    }
}
