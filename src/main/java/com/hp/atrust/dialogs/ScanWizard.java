/*
 * Drives a two-step wizard that scans images for a card and then sends the result. The constructor
 * picks the scan panel for either revocation or deferred card pick-up, registers it and a finish
 * panel, and enters the scan step. Next launches a background thread that chooses a scan target,
 * runs the scan and hands control back to the event thread to show the finish step. That step's
 * Finish button calls signAndSend and its Previous button returns to scanning. The scanRunning
 * flag, touched only on the event thread, keeps a second scan from starting while one runs.
 */
package com.hp.atrust.dialogs;

import com.hp.atrust.cache.CrsProduct;
import com.hp.atrust.constants.Card;
import com.hp.atrust.dialogs.panels.FinishPanel;
import com.hp.atrust.dialogs.panels.ScanPanel;
import com.hp.atrust.dialogs.panels.StatePanel;
import com.hp.atrust.tools.HotKey;
import com.hp.atrust.tools.Tracer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ScanWizard extends Wizard {
    // message resource bundle
    private static ResourceBundle resSignatoryExplorer = ResourceBundle.getBundle("crs");

    protected ScanPanel scanPanel;
    protected FinishPanel finishPanel;
    // true while a scan thread is running; read and written on the event thread only
    private boolean scanRunning;

    public ScanWizard (Frame owner, Map sigObj, Map cardObj, boolean revoke) {
        super(owner, sigObj, cardObj);

        // The revoke flag only selects the scan panel state; the scan thread later reads that
        // state back to decide the target.
        if (revoke) { this.scanPanel = ScanPanel.stateRevoke(sigObj, cardObj); }
        else { this.scanPanel = ScanPanel.stateDeferredCardPickUp(sigObj, cardObj); }
        this.finishPanel = new FinishPanel(StatePanel.STATE_SCAN, cardObj);

        // Cards are added in step order; showCard switches between them later.
        this.addCard(this.scanPanel);
        this.addCard(this.finishPanel);

        Tracer.getInstance().trace(Tracer.INFO, this.getClass().getName() +
            " (" + this.scanPanel.getTitle() + ")");

        // The wizard opens directly on the scan step with forward set, so queueFieldsWrite runs
        // for the scan panel.
        wizScan(true);
    }
    /**
     * Left empty: the constructor sets up the state itself.
     */
    protected void initState() {}

    protected void wizScan (boolean forward) {
        showCard(this.scanPanel);
        // Returning from the finish step passes false, so the fields are queued only on the first
        // entry.
        if (forward) { queueFieldsWrite(this.scanPanel); }

        ActionListener next = new ActionListener () {
            public void actionPerformed (ActionEvent e) {

                // Scanning runs off the event thread. A press of Next while a scan is running is ignored.
                if (ScanWizard.this.scanRunning) { return; }
                // Set before the thread starts, so a second Next press handled on the event thread
                // sees it and returns.
                ScanWizard.this.scanRunning = true;
                Thread scanThread = new Thread ("ScanThread") {
                    public void run () {
                        try {
                            String scanTarget = null;
                            // The revoke state needs no product lookup and always scans with
                            // target REVOKE.
                            if (StatePanel.STATE_REVOKE == ScanWizard.this.scanPanel.getState()) {
                                scanTarget = "REVOKE";
                            } else {
                                // The product is looked up by the card's PRODUCT entry; its scanId
                                // and scanContract flags decide the target below.
                                CrsProduct prod = ScanWizard.this.commonData.getProduct(
                                    (String)ScanWizard.this.cardObj.get(Card.PRODUCT));

                                if (prod.scanId && prod.scanContract) {
                                    // The choice dialog is built and shown on the event thread.
                                    final String[] chosen = new String[1];
                                    // invokeAndWait blocks the scan thread until the option pane
                                    // closes, so chosen[0] is settled when read below; anything it
                                    // throws reaches the catch.
                                    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                                    JComboBox cb = new JComboBox();
                                    cb.addItem(resSignatoryExplorer.getString("title_Image_ID+PF"));
                                    cb.addItem(resSignatoryExplorer.getString("title_Image_IMID"));
                                    cb.addItem(resSignatoryExplorer.getString("title_Image_IMPF"));

                                    // empty label for spacing
                                    JLabel lbl = new JLabel(); lbl.setPreferredSize(new Dimension(10, 20));

                                    Object[] msg = new Object[] {
                                        resSignatoryExplorer.getString("label_SelectImageType"), cb, lbl
                                    };

                                    Action act = new AbstractAction() {
                                        public void actionPerformed(ActionEvent e) {
                                            // Finds the default button of the root pane that holds
                                            // the combo box, then focuses and clicks it, so Enter
                                            // confirms the choice.
                                            final JButton defButton =
                                                SwingUtilities.getRootPane((Component)e.getSource()).getDefaultButton();
                                            if (null != defButton) {
                                                defButton.requestFocus();
                                                // execute button after current event chain
                                                Runnable evRunner = new Runnable() {
                                                    public void run() { defButton.doClick(); }
                                                };
                                                SwingUtilities.invokeLater(evRunner);
                                            }
                                        }
                                    };

                                    // Enter in the combo box presses the default button
                                    HotKey.add(cb, KeyEvent.VK_ENTER, 0, act);

                                    // Modal confirm dialog with an empty icon; cancelling or
                                    // closing it leaves chosen[0] null.
                                    int ret = JOptionPane.showConfirmDialog(
                                        ScanWizard.this, msg,
                                        ScanWizard.resSignatoryExplorer.getString("title_scandef"),
                                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon());
                                    if (JOptionPane.OK_OPTION == ret) {
                                        // Index maps in combo order: 0 gives PICKUP, 1 gives
                                        // PICKUPID, 2 gives PICKUPPF.
                                        int ind = cb.getSelectedIndex();
                                        if (0 == ind) { chosen[0] = "PICKUP"; }
                                        else if (1 == ind) { chosen[0] = "PICKUPID"; }
                                        else if (2 == ind) { chosen[0] = "PICKUPPF"; }
                                    }
                                    }});
                                    scanTarget = chosen[0];
                                } else if (prod.scanId) {
                                    // Only ID scanning available gives PICKUPID; any other
                                    // product, including one with neither flag, gets PICKUPPF.
                                    scanTarget = "PICKUPID";
                                } else {
                                    scanTarget = "PICKUPPF";
                                }
                            }
                            // A null target (choice dialog cancelled) skips the scan and leaves
                            // the wizard on the scan step.
                            if (null != scanTarget) {
                                // The scan runs on this background thread, so the event thread
                                // stays responsive meanwhile.
                                ScanWizard.this.scanPanel.scan(scanTarget);
                                // Handed over to the event thread.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() { wizSignAndSend(); }
                                });
                            }
                        } catch (Throwable t) {
                            // A failure in the lookup, the dialog or the scan is reported and the
                            // wizard stays on the scan step.
                            ScanWizard.this.commonData.tracer.handleError(t);
                        } finally {
                            // Queued after the wizSignAndSend runnable from the same thread, so
                            // the flag is cleared only once the finish step is shown.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() { ScanWizard.this.scanRunning = false; }
                            });
                        }
                    }
                };
                scanThread.start();
            }
        };

        // Only Next gets a handler on the scan step.
        updateButtons(null, next, null);
    }

    protected void wizSignAndSend() {
        try {
            // The message key depends on whether the scan panel reports an image upload; both
            // messages take the image count as argument 0.
            String msgX = resSignatoryExplorer.getString(
                this.scanPanel.getImageUpload() ? "msg_PressFinishToCompleteScan_X" : "msg_PressFinishToSendSignature_X");
            // For example an image count of 3 fills the first placeholder of the chosen message
            // with 3.
            String msg = MessageFormat.format(msgX, new Object[] { new Integer(this.scanPanel.getImageCount()) });
            this.finishPanel.setText(msg);
            showCard(this.finishPanel);

            ActionListener prev = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // false: return to scanning without queueing the fields again.
                        wizScan(false);
                    } catch (Throwable t) {
                        ScanWizard.this.commonData.tracer.handleError(t);
                    }
                }
            };

            ActionListener finish = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Sign and send runs on the event thread with the wizard's updater, unlike
                        // the scan.
                        ScanWizard.this.scanPanel.signAndSend(ScanWizard.this.updater);
                    } catch (Throwable t) {
                        ScanWizard.this.commonData.tracer.handleError(t);
                    }
                }
            };

            // No Next handler on the last step; Previous and Finish get the listeners above.
            updateButtons(prev, null, finish);
        } catch (Throwable t) {
            this.commonData.tracer.handleError(t);
        }
    }
}
