/*
 * Searches the CMS for signatories and broadcasts the result to registered listeners. The criteria
 * arrive either as a map, which buildRequest turns into a DB_SEARCH request, or as the CINs
 * currently in the explorer tree when refreshing. The request is sent on a background thread while
 * a splash is shown, and the reply is handled on the Swing event thread. Warnings and errors
 * become dialogs, and a successful reply goes to every ChangeSignatoriesListener in the static
 * listener list. When nothing is found, the user may start a registration prefilled with the
 * search criteria.
 */
package com.hp.atrust.cmsUtil;

import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.CardStatus;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.dialogs.panels.SearchSigPanel;
import com.hp.atrust.explorer.ChangeSignatoriesEvent;
import com.hp.atrust.explorer.ChangeSignatoriesListener;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.TreePanel;
import com.hp.atrust.tools.MessageFormat;

import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class CmsSearcher {
    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
    private static CommonData commonData = CommonData.getInstance();

    /** A list of event listeners for this component. */
    private static final EventListenerList listenerList = new EventListenerList();

    /**
     * Keys are compared by reference, so only the Card and Sig constant instances trigger the
     * special cases, and every value must be a String. Every Sig constant is requested as a
     * response field.
     */
    public static CccpRequest buildRequest(Map m) throws Exception {
        CccpRequest req = new CccpRequest(CccpAction.DB_SEARCH, commonData.raCode, commonData.raBranch);
        Iterator myIt = m.keySet().iterator();
        while (myIt.hasNext()) {
            String key = (String) myIt.next();
            String val = (String) m.get(key);
            // Some card status choices are not real statuses but a status plus a flag, e.g.
            // NOT_UPLOADED searches for ISSUED cards with SCAN_OK 0.
            if (Card.CARD_STATUS == key) 
            {
                if (CardStatus.NOT_UPLOADED == val ){
                    req.addSearchValue(Card.CARD_STATUS, CardStatus.ISSUED);
                    req.addSearchValue(Card.SCAN_OK, "0");
                } else if (CardStatus.INITIALPIN == val ){
                    req.addSearchValue(Card.CARD_STATUS, CardStatus.ISSUED);
                    req.addSearchValue(Card.PIN_SET, "0");
                } else if (CardStatus.MULTISTEP1 == val) {
                    req.addSearchValue(Card.CARD_STATUS, CardStatus.ISSUED);
                    req.addSearchValue(Card.STEP, "1");             
                } else if (CardStatus.IMAGES_MISSING == val) {
                    req.addSearchValue(Card.CARD_STATUS, CardStatus.INITIALIZED);
                    req.addSearchValue(Card.SCAN_OK, "0");
                } else {
                    req.addSearchValue(key, val);
                }
            } else if (Sig.GIVEN_NAME == key) {
                // A trailing % turns the given name into a prefix pattern, e.g. Ann becomes Ann%.
                req.addSearchValue(key, val + '%');
            } else {
                req.addSearchValue(key, val);
            }
        }
        Set sigs = Sig.getClassConstants(Sig.class);
        Iterator sigsIt = sigs.iterator();
        while (sigsIt.hasNext()) {
            req.addSearchResponse((String) sigsIt.next());
        }
        return req;
    }

    /**
     * Repeats the search for the CINs shown in the tree with refresh set, so listeners can tell a
     * refresh from a new search. An empty tree sends nothing, and errors go to the tracer instead
     * of the caller.
     */
    public static void refreshTree() {
        try {
            TreePanel tree = commonData.explorer.getTreePanel();
            String[] cins = tree.getCurrentCins();
            if (0 == cins.length) {
                return;
            }
            CccpRequest req = new CccpRequest(CccpAction.DB_SEARCH, commonData.raCode, commonData.raBranch);
            req.addSearchValues(Sig.CIN, cins);
            Set sigs = Sig.getClassConstants(Sig.class);
            Iterator sigsIt = sigs.iterator();
            while (sigsIt.hasNext()) {
                req.addSearchResponse((String) sigsIt.next());
            }
            search(req, null, tree, true);
        } catch (Exception x) {
            commonData.tracer.handleError(x, resSE.getString("msg_ErrorDuringSearch"));
        }
    }

    /**
     * Show the result of a search
     * 
     * @param m Search criteria in map form
     * @throws Exception
     */
    public static void search(Map m, JPanel panel) throws Exception {
        // Passing m along lets the result handler refill the search panel or prefill a
        // registration.
        search(buildRequest(m), m, panel, false);
    }

    /**
     * Search for Signatories in the CMS according to the given criteria
     */
    protected static void search(final CccpRequest req, final Map m, final JPanel panel, final boolean refresh) {
        // The splash is anchored to the panel's root pane, so panel must already be inside one.
        // The send runs on a new thread to keep the event thread free.
        Splash.show(SwingUtilities.getRootPane(panel).getLayeredPane(), resSE.getString("msg_SearchingCms"));
        Thread bgRunner = new Thread("SearchThread") {
            public void run() {
                try {
                    final CccpResponse res = commonData.cccpDisp.send(req);
                    Runnable evRunner = new Runnable() {
                        public void run() {
                            java.awt.Component frame = commonData.explorer;
                            Splash.hide();
                            if (0 < res.getRetVal()) {
                                String strRes = res.getMessage();
                                // When more rows matched than the server returns, the total number
                                // of matches is added to the message.
                                if (res.getNoOfHits() > res.getMaxHits()) {
                                    strRes += '\n' + resSE.getString("label_NumberOfMatches") + ' ' + res.getNoOfHits();
                                }
                                if (0 == res.getNoOfHits()) {
                                    int opt = JOptionPane.showOptionDialog(frame, MessageFormat.getTextComponent(strRes), DialogText.WARNING_TITLE, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                                            null, new Object[] { DialogText.BUTT_OK, resSE.getString("action_InitReg") }, null);
                                    // Index 1 is the second button, the one that starts a
                                    // registration.
                                    if (1 == opt) {
                                        // When m is given, it is changed in place: CIN and card
                                        // status are removed so they do not carry over into the
                                        // new registration.
                                        Map regMap = (null == m) ? new HashMap() : m;
                                        regMap.remove(Sig.CIN);
                                        regMap.remove(Card.CARD_STATUS);
                                        commonData.explorer.getTreePanel().initReg(false, regMap, 0, false);
                                    }
                                } else {
                                    JOptionPane.showMessageDialog(frame, MessageFormat.getTextComponent(strRes), DialogText.WARNING_TITLE, JOptionPane.WARNING_MESSAGE);
                                }
                            } else if (0 > res.getRetVal()) {
                                JOptionPane.showMessageDialog(frame, MessageFormat.getTextComponent(res.getMessage()), DialogText.ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
                            } else {
                                // Only a search started from the search panel refills that panel's
                                // fields from the criteria.
                                if (panel instanceof SearchSigPanel) {
                                    commonData.explorer.getSearchPanel().putFields(m);
                                }
                                fireChangeSignatories(res.getAllValues(), refresh);
                            }
                        }
                    };
                    SwingUtilities.invokeLater(evRunner);
                } catch (final Exception x) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            commonData.tracer.handleError(x, resSE.getString("msg_ErrorDuringSearch"));
                        }
                    });
                } catch (Error r) {
                    commonData.tracer.traceError(r);
                    throw r;
                } finally {
                    // invokeLater only queues the handler, so this hide can run before the reply
                    // is shown; the handler hides the splash again itself.
                    Splash.hide();
                }
            }
        };
        bgRunner.start();
    }

    /**
     * The listener list is static, so a listener hears every search in the application until it is
     * removed.
     */
    public static void addChangeSignatoriesListener(ChangeSignatoriesListener l) {
        listenerList.add(ChangeSignatoriesListener.class, l);
    }

    public static void removeChangeSignatoriesListener(ChangeSignatoriesListener l) {
        listenerList.remove(ChangeSignatoriesListener.class, l);
    }

    /**
     * Notify all listeners that change sinagtures i.e. people we work on has changed
     */
    private static void fireChangeSignatories(Map[] signatories, boolean refresh) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeSignatoriesListener.class) {
                // Each matching listener gets its own event object carrying the same rows and
                // refresh flag.
                ChangeSignatoriesEvent e = new ChangeSignatoriesEvent(signatories, refresh);
                ((ChangeSignatoriesListener) listeners[i + 1]).changeSignatories(e);
            }
        }
    }
}
