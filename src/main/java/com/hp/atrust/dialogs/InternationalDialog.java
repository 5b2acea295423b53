/*
 * Offers a window of accented-letter buttons from which one character is picked and inserted into
 * an InternationalField. All state is static: display() creates or reuses a single dialog, builds
 * its content once through the lazy getters, and marks the target field selected. Clicking a
 * character button stores its action command and enables Insert. Insert, or a double click on a
 * character, passes the stored string to the field's insert method and hides the dialog, while
 * Cancel or closing the window only hides it. The case button flips every character label between
 * lower and upper case and clears the pending selection.
 */
package com.hp.atrust.dialogs;

import com.hp.atrust.dialogs.panels.CharMapButton;
import com.hp.atrust.dialogs.panels.InternationalField;
import com.hp.atrust.explorer.CommonData;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class InternationalDialog extends JDialog {
    /**
     * Bundle named crs supplies the title and every button label; a key missing from it makes
     * getString throw.
     */
    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

    private static JButton buttonInsert = null;
    private static JButton buttonCancel = null;
    private static JButton buttonCase = null;

    /**
     * Flipped by each changeCase call; the first call, made while the case button is built, sets
     * it true so the grid starts in lower case.
     */
    private static boolean lowerCase = false;

    private static JScrollPane scrollPane = null;
    private static JPanel grid = null;
    private static JPanel intPanel = null;
    /**
     * The single live dialog and the owner it was built for; both are cleared when the dialog is
     * destroyed, so the next display builds a fresh one.
     */
    private static InternationalDialog myDialog = null;
    /**
     * Field receiving the inserted text; it stays selected while the dialog serves it and is
     * unselected when another field takes over or the dialog closes.
     */
    private static InternationalField myField = null;
    private static Window myOwner = null;

    private static ActionListener listener = null;

    // characters offered by the dialog, one button each
    public static final String LATIN123 =
        "àáâãăäåæąćçčċĉďđðèéêëěęğġĝħĥİıìíîïĵłľńňñòóôõőöøŕřśšşŝßţťþùúûüŭýÿźžż";
    /**
     * One button per character of LATIN123, in the same order, so index i here matches
     * substring(i, i + 1) when changeCase relabels the buttons.
     */
    private static JButton[] charArr = null;

    // set this String to the single selected character
    // (as a String)
    private static String selString = null;

    /**
     * Shows the dialog for the given field and owner window.
     */
    public static void display(InternationalField intField, Window owner) {
        // remove previous dialog if owner was different
        if (null != myDialog && owner != myOwner) { myDialog.remove(true); }

        // A dialog bound to a different owner was destroyed just above, so from here on myDialog
        // is either null or already built for this owner.
        myOwner = owner;
        // The owner type picks the JDialog constructor; a window that is neither a Dialog nor a
        // Frame, or null as passed by main, gives an ownerless dialog.
        if (null == myDialog) {
            if (owner instanceof Dialog) {
                myDialog = new InternationalDialog((Dialog)owner);
            } else if (owner instanceof Frame) {
                myDialog = new InternationalDialog((Frame)owner);
            } else {
                myDialog = new InternationalDialog();
            }
        }
        // unselect previously used field
        if (null != myField) { myField.select(false); }
        // remember and select the field to insert into
        if (null != intField) { myField = intField; myField.select(true); }

        // 430 wide, nearly full screen high, at the right edge
        int myWidth = 430;
        // Size and place are set on every call: on a 1280x1024 screen the dialog becomes 430x974
        // at x=850, y=0, flush with the right edge.
        Dimension screen = myDialog.getToolkit().getScreenSize();
        myDialog.setSize(new Dimension(myWidth, screen.height - 50));
        myDialog.setLocation(screen.width - myWidth, 0);

        // Every constructor here builds a non-modal dialog, so show returns at once and the caller
        // carries on while the user picks.
        myDialog.show();
        // buttonInsert is already set here, because building any dialog calls getInsertButton
        // through getPanel.
        buttonInsert.requestFocus();
    }

    /**
     * Event wrapper for close operation
     */
    private void remove(boolean destroy) {
        // release the previously edited field
        if (null != myField) { myField.select(false); myField = null; }
        // Hiding keeps the dialog and its static components for the next display.
        this.hide();

        // Destroying also clears myDialog and myOwner so the next display constructs a new dialog;
        // any Throwable from dispose or finalize is ignored.
        if (destroy) {
            myDialog = null;
            myOwner = null;
            try {
                dispose();
                finalize();
            } catch (Throwable t) {}
        }
    }

    private InternationalDialog() { this.initialize(); }
    private InternationalDialog(Dialog owner) {
        super(owner);
        this.initialize();
    }
    private InternationalDialog(Frame owner) {
        super(owner);
        this.initialize();
    }
    private void initialize() {
        this.setTitle(resSE.getString("title_InternationalPanel"));
        // getPanel returns the static panel built by the first dialog, so a dialog created after
        // an owner change shows the same buttons, grid and current case.
        this.setContentPane(this.getPanel());
        // Closing through the window frame only hides, matching remove(false) in the listener
        // below, so the dialog can be shown again.
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        this.pack();

        // closing the window releases the field and hides the dialog
        this.addWindowListener(new WindowAdapter () {
            // Releases the field so a closed dialog no longer leaves it marked selected.
            public void windowClosing(WindowEvent e) { remove(false); }
        });

        // set Insert as the default button
        if (null != this.getRootPane()) {
            // Enter in the dialog clicks Insert once it is enabled, that is after a character has
            // been picked.
            this.getRootPane().setDefaultButton(this.getInsertButton());
        } else { System.out.println("no root pane"); }

        this.getInsertButton().requestFocus();
    }

    /**
     * Accesses listener for this layer.
     */
    private static ActionListener getListener() {
        // One listener serves every button of every dialog and tells them apart by comparing the
        // event source with the static buttons; the character-button branch must stay last because
        // it matches any JButton.
        if (null == listener) {
            listener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object source = e.getSource();
                    if (source == buttonCase) {
                        changeCase();
                        // Relabelling changes what the stored string would be, so the pending pick
                        // is dropped and Insert is disabled until a new one.
                        selString = null;
                        buttonInsert.setEnabled(false);
                    } else if (source == buttonCancel) {
                        myDialog.remove(false);
                    } else if (source == buttonInsert) {
                        // With no field, as when started from main, or with no pick, Insert just
                        // hides the dialog.
                        if (null != myField && null != selString) {
                            myField.insert(selString);
                        }
                        myDialog.remove(false);
                    } else if (source instanceof JButton) {
                        // The action command of the clicked character button becomes the text to
                        // insert.
                        selString = e.getActionCommand();
                        buttonInsert.setEnabled(true);
                    }
                }
            };
        }
        return listener;
    }

    /**
     * Return the JPanel property value.
     * @return javax.swing.JPanel
     */
    private JPanel getPanel() {
        if (null == intPanel) {
            intPanel = new JPanel();
            intPanel.setName("InternationalPanel");
            intPanel.setLayout(new GridBagLayout());

            // Column counter: the scroll pane spans all 3 columns of row 0, then the
            // pre-decrements place Cancel in column 2, Insert in 1 and the case button in 0.
            int buttons = 3;
            // getScrollPane builds the character grid and fills charArr; it has to run before
            // getCaseButton, whose changeCase call walks charArr.
            intPanel.add(getScrollPane(),
                new GridBagConstraints(0, 0, buttons, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));

            intPanel.add(getCancelButton(),
                new GridBagConstraints(--buttons, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
            intPanel.add(getInsertButton(),
                new GridBagConstraints(--buttons, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
            // Only this cell has horizontal weight, so column 0 takes the spare width and the EAST
            // anchor keeps all three buttons together on the right.
            intPanel.add(getCaseButton(),
                new GridBagConstraints(--buttons, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
        }
        return intPanel;
    }

    /**
     * Return the Dialog Insert button
     * @return javax.swing.JButton
     */
    private JButton getInsertButton() {
        if (buttonInsert == null) {
            try {
                buttonInsert = new JButton(resSE.getString("button_InternationalInsert"));
                buttonInsert.setName("InsertButton");
                buttonInsert.addActionListener(getListener());

                // Lets Insert serve as the root pane's default button, which initialize sets.
                buttonInsert.setDefaultCapable(true);
                buttonInsert.setRequestFocusEnabled(true);

                // disabled on start, to be enabled on user's character selection
                buttonInsert.setEnabled(false);
            } catch (java.lang.Throwable t) {
                handleException(t);
            }
        }
        return buttonInsert;
    }

    /**
     * Return the Dialog Cancel button
     * @return javax.swing.JButton
     */
    private JButton getCancelButton() {
        if (buttonCancel == null) {
            try {
                buttonCancel = new JButton(resSE.getString("button_Cancel"));
                buttonCancel.setName("CancelButton");
                buttonCancel.addActionListener(getListener());
                buttonCancel.setDefaultCapable(false);
            } catch (java.lang.Throwable t) {
                handleException(t);
            }
        }
        return buttonCancel;
    }

    /**
     * Return the Dialog Case switch button
     * @return javax.swing.JButton
     */
    private JButton getCaseButton() {
        if (buttonCase == null) {
            try {
                // Created without text; the changeCase call below supplies its label.
                buttonCase = new JButton();
                buttonCase.setName("CaseButton");
                buttonCase.addActionListener(getListener());
                buttonCase.setDefaultCapable(false);

                // full string change
                changeCase();
            } catch (java.lang.Throwable t) {
                handleException(t);
            }
        }
        return buttonCase;
    }

    // change case of the full string
    private static void changeCase() {
        // Starts false, so the first call (from getCaseButton) yields lower-case labels and a case
        // button labelled button_Uppercase; each later click alternates.
        lowerCase = !lowerCase;
        for (int i = 0; i < charArr.length; i++) {
            if (lowerCase) {
                // Labels are always derived again from LATIN123 rather than from the current text,
                // so repeated toggles start from the same source each time.
                charArr[i].setText(LATIN123.substring(i, i + 1).toLowerCase());
            } else {
                charArr[i].setText(LATIN123.substring(i, i + 1).toUpperCase());
            }
        }
        // The button names the case it would switch to: with lower case shown it carries the
        // button_Uppercase label.
        buttonCase.setText(
            resSE.getString(lowerCase ? "button_Uppercase" : "button_Lowercase"));
    }

    /**
     * Return the ScrollPane property value
     * @return JScrollPane
     */
    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            try {
                // Vertical scrolling only, so the 7-column grid keeps the dialog's width and extra
                // rows scroll.
                scrollPane = new JScrollPane(getTable(),
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                scrollPane.setName("ScrollPane");
            } catch (java.lang.Throwable t) {
                handleException(t);
            }
        }
        return scrollPane;
    }

    /**
     * Return the GridPanel property value
     * @return javax.swing.JPanel
     */
    private JPanel getTable() {
        if (grid == null) {
            try {
                grid = new JPanel();
                grid.setName("GridPanel");
                int cols = 7;
                int num = LATIN123.length();
                // Ceiling division: for example 50 characters give 50 / 7 = 7 full rows plus 1 for
                // the remainder, so 8 rows of 7 cells.
                int rows = 0 == (num % cols) ? num / cols : num / cols + 1;
                grid.setLayout(new GridLayout(rows, cols));
                JButton b = null;
                charArr = new JButton[LATIN123.length()];
                for (int i = 0; i < charArr.length; i++) {
                    // Each button starts with its character as written in LATIN123; changeCase
                    // relabels it once the case button is built.
                    b = new CharMapButton(LATIN123.substring(i, i + 1));
                    b.addActionListener(getListener());

                    // remember button for later case changes
                    charArr[i] = b;

                    // double click simulates insert button also
                    b.addMouseListener(new MouseAdapter() {
                        public void mouseClicked(MouseEvent e) {
                            // The first click of a double click has already selected the character
                            // through the action listener and enabled Insert, so doClick then
                            // inserts it.
                            if (2 <= e.getClickCount()) { buttonInsert.doClick(); }
                        }
                    });

                    grid.add(charArr[i]);
                }
            } catch (java.lang.Throwable t) {
                handleException(t);
            }
        }
        return grid;
    }

    /**
     * Called whenever the part throws an exception.
     * @param exception java.lang.Throwable
     */
    private static void handleException(java.lang.Throwable exception) {
        // Reports through the shared tracer; the failing getter then returns whatever it had
        // built, possibly null.
        CommonData.getInstance().tracer.traceError(exception);
    }

    /**
     * main entrypoint - starts the part when it is run as an application
     * @param args java.lang.String[]
     */
    public static void main(String[] args) {
        try {
            // No field and no owner: the dialog appears ownerless and Insert only hides it.
            InternationalDialog.display(null, null);
        } catch (Throwable exception) {
            System.err.println("Exception occurred in main() of javax.swing.JPanel");
            exception.printStackTrace(System.out);
        }
    }
}
