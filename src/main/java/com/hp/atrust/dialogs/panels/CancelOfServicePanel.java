/*
 * Builds the panel for cancelling a card's services. One box shows the CIN and card sequence
 * number as disabled fields; a second box holds the cancellation date. stateCancel creates the
 * panel, selects the CANCEL_SERVICE action and makes the date mandatory. writeFields fills the
 * fields from oldKeyValues and limits the date to the range from today up to the later certificate
 * end date. readFields checks the date and copies CIN, CSN and the date into a fresh updKeyValues
 * map. Child components are built lazily by their getters, and initialize calls those getters
 * during construction.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.constants.Card;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.explorer.CommonData;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Panel to enter basic information about the cancel of services to be done.
 */
public class CancelOfServicePanel extends ATrustStatePanel {
    private JPanel generalInfoPanel = null;
    private JPanel datePanel = null;
    private JLabel jLabel1 = null;
    private JLabel jLabel2 = null;
    private JLabel jLabel3 = null;
    /**
     * Its text is checked and read in readFields; its bounds, default value and enabled state are
     * set in writeFields.
     */
    private DateField tfCancelDate = null;
    /**
     * Disabled, so the sequence number taken from oldKeyValues can be seen but not edited.
     */
    private LimitedField tfCardSeqNr = null;
    /**
     * Disabled, like the sequence number; readFields takes the CIN from newKeyValues, not from
     * this field.
     */
    private LimitedField tfCin = null;

    /**
     * CancelOfServicePanel constructor
     */
    protected CancelOfServicePanel(int state, Map keyValues) {
        super(state, keyValues, "cancel");
        // Builds all child components now, so tfCin, tfCardSeqNr and tfCancelDate are already set
        // when writeFields or readFields use them directly.
        initialize();
    }

    /**
     * Built on the first call and cached after that. If a step throws, handleException gets the
     * error and the partly built panel is still returned.
     */
    private JPanel getDatePanel() {
        if (datePanel == null) {
            try {
                datePanel = new JPanel();
                datePanel.setName("DatePanel");
                datePanel.setLayout(new DialogLayout());
                datePanel.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(),resources.getString("title_CancellationDate")), new EmptyBorder(8,8,8,8)));
                datePanel.add(getJLabel3());
                datePanel.add(getTfCancelDate());
            } catch (java.lang.Throwable e) {
                handleException(e);
            }
        }
        return datePanel;
    }

    private JPanel getGeneralInfoPanel() {
        if (generalInfoPanel == null) {
            try {
                generalInfoPanel = new JPanel();
                generalInfoPanel.setName("GeneralInfoPanel");
                generalInfoPanel.setLayout(new DialogLayout());
                generalInfoPanel.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(),resources.getString("title_GeneralInformation")), new EmptyBorder(8,8,8,8)));
                generalInfoPanel.add(getJLabel2());
                generalInfoPanel.add(getTfCin());
                generalInfoPanel.add(getJLabel1());
                generalInfoPanel.add(getTfCardSeqNr());
            } catch (java.lang.Throwable e) {
                handleException(e);
            }
        }
        return generalInfoPanel;
    }

    private JLabel getJLabel1() {
        if (jLabel1 == null) {
            try {
                jLabel1 = new JLabel();
                jLabel1.setName("JLabel1");
                jLabel1.setText(resources.getString("label_CardSeqNr"));
            } catch (java.lang.Throwable e) {
                handleException(e);
            }
        }
        return jLabel1;
    }

    private JLabel getJLabel2() {
        if (jLabel2 == null) {
            try {
                jLabel2 = new JLabel();
                jLabel2.setName("JLabel2");
                jLabel2.setText(resources.getString("label_Cin"));
            } catch (java.lang.Throwable e) {
                handleException(e);
            }
        }
        return jLabel2;
    }

    private JLabel getJLabel3() {
        if (jLabel3 == null) {
            try {
                jLabel3 = new JLabel();
                jLabel3.setName("JLabel3");
                jLabel3.setText(resources.getString("label_CancellationDate"));
            } catch (java.lang.Throwable e) {
                handleException(e);
            }
        }
        return jLabel3;
    }

    private DateField getTfCancelDate() {
        if (tfCancelDate == null) {
            try {
                tfCancelDate = new DateField();
                tfCancelDate.setName("TfCancelDate");
            } catch (java.lang.Throwable e) {
                handleException(e);
            }
        }
        return tfCancelDate;
    }

    private LimitedField getTfCardSeqNr() {
        if (tfCardSeqNr == null) {
            try {
                // The card sequence number field is created with a limit of 4.
                tfCardSeqNr = new LimitedField(4);
                tfCardSeqNr.setName("TfCardSeqNr");
                tfCardSeqNr.setEnabled(false);
            } catch (java.lang.Throwable e) {
                handleException(e);
            }
        }
        return tfCardSeqNr;
    }

    private LimitedField getTfCin() {
        if (tfCin == null) {
            try {
                // Created with a limit of 12 and the NUMBER option.
                tfCin = new LimitedField(12, LimitedField.NUMBER);
                tfCin.setName("TfCin");
                tfCin.setEnabled(false);
            } catch (java.lang.Throwable e) {
                handleException(e);
            }
        }
        return tfCin;
    }

    /**
     * Initialize the class.
     */
    private void initialize() {

        try {
            setName("CancelOfServicePanel");
            // Row 0 fills both ways but has no vertical weight, while row 1 has weighty 1.0. Any
            // extra height therefore goes to the date panel's cell, and the NORTHWEST anchor keeps
            // the spare space below it.
            setLayout(new GridBagLayout());
            // main reads this size back to size its test frame.
            setSize(388, 341);
            GridBagConstraints constraintsGeneralInfoPanel = new GridBagConstraints();
            constraintsGeneralInfoPanel.gridx = 0;
            constraintsGeneralInfoPanel.gridy = 0;
                            constraintsGeneralInfoPanel.fill = GridBagConstraints.BOTH;
            constraintsGeneralInfoPanel.anchor = GridBagConstraints.NORTHWEST;
            constraintsGeneralInfoPanel.weightx = 1.0;
                            constraintsGeneralInfoPanel.insets = new Insets(8, 8, 8, 8);
            add(getGeneralInfoPanel(), constraintsGeneralInfoPanel);
            GridBagConstraints constraintsDatePanel = new GridBagConstraints();
            constraintsDatePanel.gridx = 0;
            constraintsDatePanel.gridy = 1;
            constraintsDatePanel.fill = GridBagConstraints.HORIZONTAL;
            constraintsDatePanel.anchor = GridBagConstraints.NORTHWEST;
            constraintsDatePanel.weightx = 1.0;
            constraintsDatePanel.weighty = 1.0;
                            constraintsDatePanel.insets = new Insets(8, 8, 8, 8);
            add(getDatePanel(), constraintsDatePanel);
        } catch (java.lang.Throwable e) {

            handleException(e);
        }
    }

    /**
     * Main entry point - only used for testing.
     * @param args command line arguments
     */
    public static void main(java.lang.String[] args) {
        try {
            JFrame frame = new JFrame();
            // Built through stateCancel with an empty map, and writeFields is not called, so the
            // fields stay blank and the date is unbounded by certificate dates.
            ATrustStatePanel aMainPanel = stateCancel(new HashMap());
            frame.setContentPane(aMainPanel);
            frame.setSize(aMainPanel.getSize());
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) { System.exit(0); };
            });

            frame.show();

            // Use to set the size of the frame rather than setting it directly to
            // account for frame borders.
            Insets insets = frame.getInsets();
            frame.setSize(frame.getWidth() + insets.left + insets.right, frame.getHeight() + insets.top + insets.bottom);
            frame.setVisible(true);
        } catch (Throwable exception) {
            System.err.println("Exception occurred in main() of com.hp.atrust.dialogs.ATrustStatePanel");
            exception.printStackTrace(System.out);
        }
    }
    /**
     * Read field values from the dialog.
     *
     * @throws FieldException if the cancellation date is not valid
     * @return boolean - True if values could be parsed as expected.
     */
    public boolean readFields()
        throws FieldException
    {
        // Never returns false: an invalid date throws instead. getDate validates the date as typed
        // first; the check on leaving the field may not have run yet.
        String date = tfCancelDate.getDate();
        // getDate has just validated the typed text, so isOk reflects the current entry. Only a
        // valid date reaches the maps.
        if (tfCancelDate.isOk()) {
            // Copy values to new values map under the database key names passed in.
            newKeyValues.put(Card.CANCEL_OF_SERV_DATE, date);

            // Copy data to be passed to CCCP action engine to update data
            updKeyValues = new HashMap();
            // Only these three keys go to the CCCP update, and any earlier updKeyValues map is
            // replaced. If newKeyValues lacks CIN or CSN, the entry is stored as null.
            updKeyValues.put(Card.CIN, newKeyValues.get(Card.CIN));
            updKeyValues.put(Card.CSN, newKeyValues.get(Card.CSN));
            updKeyValues.put(Card.CANCEL_OF_SERV_DATE, newKeyValues.get(Card.CANCEL_OF_SERV_DATE));
        } else {
            // The bundle message becomes the exception text that the caller shows to the user.
            throw new FieldException(resources.getString("msg_CorrectCancellationDate"));
        }
        return true;
    }
    /**
     * Create empty panel in the cancel of service state.
     * @param keyValues Map containing previous field contents
     * @return ATrustStatePanel - new dialog panel
     */
    public static ATrustStatePanel stateCancel(Map keyValues)
    {
        // Create a new dialog @ this state using the old state
        CancelOfServicePanel panel = new CancelOfServicePanel(
                                            STATE_CANCEL_OF_SERVICE,
                                            keyValues);

        // The constructor does not set the action, so panels meant for cancelling are built
        // through this factory.
        panel.cccpAction = CccpAction.CANCEL_SERVICE;

        // Marks the date as mandatory, so a blank date fails the isOk check in readFields.
        panel.getTfCancelDate().setEmptyNotAllowed(true);

        return panel;
    }
    /**
     * Writes field values specified by the old state of the dialog to the dialog.
     */
    public void writeFields()
        throws FieldException
    {
        // Set data from previous state

        tfCin.setText((String)oldKeyValues.get(Card.CIN));
        // Both values are cast to String; a value of another type would throw ClassCastException
        // before the date setup runs.
        tfCardSeqNr.setText((String)oldKeyValues.get(Card.CSN));

        // One Calendar is reused for several steps: first as the current moment for both bounds,
        // then as today's midnight, then as 31 December, and last as the maximum date.
        Calendar minDate = Calendar.getInstance();
        // Both bounds start at the current moment and the field starts disabled, so until the
        // certificate dates are read only today can be entered.
        tfCancelDate.setMinDate(minDate);
        tfCancelDate.setMaxDate(minDate);
        tfCancelDate.setEnabled(false);

        // The same pattern writes the field text and parses the certificate end dates, so the
        // stored values must be in yyyyMMdd form.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

        // Default date: today
        minDate.set(Calendar.HOUR_OF_DAY, 0);
        minDate.set(Calendar.MINUTE, 0);
        minDate.set(Calendar.SECOND, 0);
        minDate.set(Calendar.MILLISECOND, 0);
        // max and def both start at today's midnight; max can only move later, never earlier.
        Date max = minDate.getTime();
        Date def = max;
        // Today is written first, so the field holds a date even if parsing below throws and the
        // later default is never set.
        tfCancelDate.setDate(df.format(def));

        // Maximum date: Maximum of Db.Sign.ValidTo & Db.Encr.ValidTo, if later than today
        try {
            String signValidTo = (String)oldKeyValues.get(Card.SIGN_CERT_VALID_TO);
            // A missing or empty end date is skipped. A string that does not parse throws
            // ParseException, which the catch below receives.
            if ((null != signValidTo) && (0 != signValidTo.length())) {
                Date sig = df.parse(signValidTo);
                if (max.before(sig))
                    max = sig;
            }
            String encrValidTo = (String)oldKeyValues.get(Card.ENCR_CERT_VALID_TO);
            if ((null != encrValidTo) && (0 != encrValidTo.length())) {
                Date enc = df.parse(encrValidTo);
                if (max.before(enc))
                    max = enc;
            }

            // The date becomes editable only when some certificate ends after today. If both dates
            // are missing or in the past, max stays at today and the field stays fixed.
            if (max.after(def))
                tfCancelDate.setEnabled(true);

            // Default date: End of this year, at most the maximum date
            minDate.set(Calendar.MONTH, 11);	// 0-relativ!
            // Because the time fields were zeroed above, this gives 31 December of the current
            // year at midnight.
            minDate.set(Calendar.DAY_OF_MONTH, 31);
            def = minDate.getTime();
            // Example: if the later certificate ends in June of this year, the default becomes
            // that June date; if it ends next year, 31 December stays. With no later certificate,
            // max is today, so the default is today.
            if (def.after(max))
                def = max;
            tfCancelDate.setDate(df.format(def));

            minDate.setTime(max);
            // Replaces the earlier maximum of the current moment with the computed max, which is
            // today's midnight when no later certificate was found.
            tfCancelDate.setMaxDate(minDate);
        } catch (Throwable t) {
            // Errors are passed to the shared tracer and not rethrown, so writeFields returns
            // normally with whatever bounds and defaults were set before the failure.
            CommonData.getInstance().tracer.handleError(t);
        }
    }

    /**
     * The "crs" bundle supplies every title, label and message used by this panel.
     */
    private static ResourceBundle resources = ResourceBundle.getBundle("crs");
}
