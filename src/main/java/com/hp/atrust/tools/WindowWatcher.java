/*
 * Keeps windows with a given title in front. A listener is attached to a watched window, and each
 * time that window is activated it scans the windows owned by every frame and brings the showing
 * ones whose title matches to the front. The constructor chooses the watched window, keepInFront
 * must then be called to attach the listener, and finalize detaches it. showComponent is a
 * separate debugging helper that prints a component tree to stdout.
 */
package com.hp.atrust.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/** Keep a window with a given title in front of the others. */
public class WindowWatcher {

    private Window watchedWindow    = null;
    private WindowListener myListener = null;
    private static final boolean debug = false;

    /** Connects to the window to be watched; if it owns a visible window,
        that one is watched instead, so that our listener
        can bring the frontWindowTitle window to the front.
    */
    public WindowWatcher(Window win) {

        watchedWindow  = win;

        if (null != win) {
            Window [] wa = win.getOwnedWindows();
            // getOwnedWindows yields an empty array when nothing is owned; if several owned
            // windows are visible, the last in array order is watched.
            for (int w = 0; w < wa.length; w++) {
                if (wa[w].isVisible()) watchedWindow = wa[w];
            }
        }
    }

    /** Removes the window listener. */
    public void finalize() {
        if (null != watchedWindow) {
            watchedWindow.removeWindowListener(myListener);
            watchedWindow = null;
        }
    }

    /** Creates and connects the listener; it brings the window with the given title to the front. */
    public void keepInFront(String title) {
        // Does nothing when constructed with a null window. Each call adds another listener, but
        // myListener keeps only the newest one for finalize to remove.
        if (null != watchedWindow) {
            myListener = new myWindowListener(title);
            watchedWindow.addWindowListener(myListener);
        }
    }

    /**
     * The window listener
     */
    private class myWindowListener extends WindowAdapter {

        private String frontWindowTitle = null;

            protected myWindowListener(String title) {
            frontWindowTitle = title;
        }

        public void windowActivated(WindowEvent e) {
            Frame [] fa = Frame.getFrames();
            for (int f=0; f < fa.length; f++) {
                Window [] wa = fa[f].getOwnedWindows();
                for (int w = 0; w < wa.length; w++ ) {
                    // The class name is only a fallback for windows that are neither Frame nor
                    // Dialog, so such a window matches only if the requested title equals its
                    // class name.
                    String windowTitle = wa[w].getClass().getName();
                    if (wa[w] instanceof Frame) {
                        windowTitle = ((Frame) wa[w]).getTitle();
                    }
                    if (wa[w] instanceof Dialog) {
                        windowTitle = ((Dialog)wa[w]).getTitle();
                    }
                    // Only owned windows are compared; top-level frames themselves are never
                    // brought forward here.
                    if (wa[w].isShowing() && windowTitle.equals(frontWindowTitle) ) {
                        wa[w].toFront();
                    }
                }
             }

        }
    }

    public static void showComponent(Component comp) {
        showComponent(comp, 0, '-');
    }

    public static void showComponent(Component comp, int d, char ch) {
        // The prefix is d copies of ch cut from an 18-character string, so a depth above 18
        // throws; for example, depth 2 with + prints ++Comp: followed by the name.
        System.out.println("xxxxxxxxxxxxxxxxxx".replace('x', ch).substring(0,d) + "Comp: " + comp.getName() +" is a " + comp.getClass().getName() );
        if (comp instanceof Frame) {
            if (null != ((Frame) comp).getTitle()) System.out.println(((Frame) comp).getTitle());
        }
        if (comp instanceof Dialog) {
            if (null != ((Dialog) comp).getTitle()) System.out.println(((Dialog) comp).getTitle());
        }
        if (comp instanceof Container) {
            Component [] ca = ( (Container) comp).getComponents();
            for (int c=0; c < ca.length; c++) {
                // Child components are marked with - and owned windows with +, one character
                // deeper per level.
                showComponent (ca[c], d+1, '-');
            }
        }
        if (comp instanceof Window) {
            Window [] wa = ((Window) comp).getOwnedWindows();
            for (int w=0; w < wa.length; w++) {
                showComponent (wa[w], d+1, '+');
            }
        }
    }
}
