/*
 * Shows, updates and closes one shared splash dialog over the window that holds a given layered
 * pane. Each static entry point wraps its request in a SplashAction and posts it to the event
 * thread, so callers on any thread see the change applied later and in posting order. Only one
 * dialog exists at a time: showing a new one closes the previous one.
 */
package com.hp.atrust.dialogs;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class Splash {
    /**
     * Action codes run from 1 to 6 in declaration order; doAction dispatches on them.
     */
    protected static final int ACTION_SHOW = 1;
    protected static final int ACTION_MSG = ACTION_SHOW + 1;
    protected static final int ACTION_HIDE = ACTION_MSG + 1;
    protected static final int ACTION_UPDATE = ACTION_HIDE + 1;
    protected static final int ACTION_TITLE = ACTION_UPDATE + 1;
    protected static final int ACTION_PINMSG = ACTION_TITLE + 1;

    protected SplashDialog dlgModal;

    protected Splash () {}

    /**
     * Hides, disposes and forgets the dialog; with no dialog it does nothing.
     */
    protected final void closeSplash () {
        if (null != this.dlgModal) {
            this.dlgModal.setVisible(false);
            this.dlgModal.dispose();
            this.dlgModal = null;
        }
    }

    protected final void showSplash(JLayeredPane layeredPane, String msg, boolean progressBar, boolean offCenter) {
        // Replacing rather than stacking: any current splash is closed first.
        if (null != this.dlgModal) { closeSplash(); }

        // The owner is the root of the layered pane; if that is neither a Frame nor a Dialog,
        // nothing is shown and dlgModal stays null.
        Component c = SwingUtilities.getRoot(layeredPane);
        if (c instanceof Frame) {
            this.dlgModal = new SplashDialog((Frame)c, msg, progressBar, offCenter);
            this.dlgModal.setVisible(true);
        } else if (c instanceof Dialog) {
            this.dlgModal = new SplashDialog((Dialog)c, msg, progressBar, offCenter);
            this.dlgModal.setVisible(true);
        }
    }

    protected final void setSplashText (String msg) {
        if (null != this.dlgModal) { this.dlgModal.setText(msg); }
    }

    protected final void setSplashTitle (String msg) {
        if (null != this.dlgModal) { this.dlgModal.setTitle(msg); }
    }

    protected final void doBeep() {
        // executed after current event chain
        Runnable ev = new Runnable() {
            // Checks again when it runs, so a splash closed in the meantime gives no beep.
            public void run() { if (null != Splash.this.dlgModal) { Splash.this.dlgModal.getToolkit().beep(); } }
        };
        SwingUtilities.invokeLater(ev);
    }

    /**
     * synchronized covers only the posting; the work itself runs later on the event thread.
     */
    protected final synchronized void doAction (final SplashAction act) {
        Runnable ev = new Runnable() {
            public void run() {
                // A null action, as hide() passes, is handled like ACTION_HIDE; unknown codes are
                // ignored.
                if (null == act || ACTION_HIDE == act.action) {
                    closeSplash();
                } else if (ACTION_SHOW == act.action) {
                    // SHOW adds a progress bar, MSG omits it, and PINMSG omits it and sets
                    // offCenter.
                    showSplash(act.layeredPane, act.msg, true, false);
                } else if (ACTION_MSG == act.action) {
                    showSplash(act.layeredPane, act.msg, false, false);
                } else if (ACTION_PINMSG == act.action) {
                    showSplash(act.layeredPane, act.msg, false, true);
                } else if (ACTION_UPDATE == act.action) {
                    setSplashText(act.msg);
                } else if (ACTION_TITLE == act.action) {
                    setSplashTitle(act.msg);
                }
            }
        };
        SwingUtilities.invokeLater(ev);
    }

    /**
     * Single instance that every static method posts to.
     */
    protected static Splash theSplash = new Splash();

    public static void show (JLayeredPane layeredPane, String msg) {
        theSplash.doAction(new SplashAction(ACTION_SHOW, layeredPane, msg));
    }
    public static void showMessage (JLayeredPane layeredPane, String msg) {
        theSplash.doAction(new SplashAction(ACTION_MSG, layeredPane, msg));
    }
    public static void showPinMessage (JLayeredPane layeredPane, String msg) {
        theSplash.doAction(new SplashAction(ACTION_PINMSG, layeredPane, msg));
    }
    public static void hide () { theSplash.doAction(null); }
    public static void setText (String t) { theSplash.doAction(new SplashAction(ACTION_UPDATE, null, t)); }
    public static void setTitle (String t) { theSplash.doAction(new SplashAction(ACTION_TITLE, null, t)); }
    public static void beep () { theSplash.doBeep(); }
}
