/*
 * Builds the state-dialog panel that requests a card's PUK. stateGetPuk constructs it from a
 * key/value map and picks the action code from the extended card type. writeFields shows the
 * card's CIN and sequence number in read-only fields. The request button calls readFields, passes
 * the panel's key values to CmsUpdater with that action code, and hands over pukViewer. The shared
 * params array carries the same map from the button to pukViewer, which decodes the returned PUK
 * and shows it in a message box.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.bugfix.MBAJButton;
import com.hp.atrust.cmsUtil.CmsUpdater;
import com.hp.atrust.common.Base64;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.StateDialog;
import com.hp.atrust.dialogs.StateDialogButtonProvider;
import com.hp.atrust.tools.BCDConvert;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.Tracer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Dialog UI for requesting the PUK of a card.
 */
public class GetPukPanel extends ATrustStatePanel implements StateDialogButtonProvider {


    /**
     * Child components are created lazily by their getters, are first requested through
     * initialize, and stay null if their creation threw.
     */
    private JPanel generalInfoPanel = null;
    private JPanel requestPanel = null;
    private JLabel cardSeqNrLabel = null;
    private JLabel cinLabel = null;
    private JLabel lblRequestText = null;
    private LimitedField tfCardSeqNr = null;
    private LimitedField tfCin = null;

    /**
     * initialize runs after super(...), so the request text is formatted from oldKeyValues as the
     * superclass constructor left it.
     */
    protected GetPukPanel(int state, Map keyValues) {
        super(state, keyValues, "GetPuk");
        initialize();
    }

    private JPanel getRequestPanel() {
        if (requestPanel == null) {
            try {
                requestPanel = new JPanel();
                requestPanel.setName("RequestPanel");
                // The titled border has no title text; it only frames the request label, padded by
                // 8 pixels on each side.
                requestPanel.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder()), new EmptyBorder(8,8,8,8)));
                requestPanel.add(getRequestText());
            } catch (Throwable e) {
                handleException(e);
            }
        }
        return requestPanel;
    }

    private JPanel getGeneralInfoPanel() {
        if (generalInfoPanel == null) {
            try {
                generalInfoPanel = new JPanel();
                generalInfoPanel.setName("GeneralInfoPanel");
                generalInfoPanel.setLayout(new DialogLayout());
                generalInfoPanel.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(), res.getString("title_RequestPukFor")), new EmptyBorder(8,8,8,8)));
                generalInfoPanel.add(getCinLabel());
                generalInfoPanel.add(getTfCin());
                generalInfoPanel.add(getCardSeqNrLabel());
                generalInfoPanel.add(getTfCardSeqNr());
            } catch (Throwable e) {
                handleException(e);
            }
        }
        return generalInfoPanel;
    }

    private JLabel getCardSeqNrLabel() {
        if (cardSeqNrLabel == null) {
            try {
                cardSeqNrLabel = new JLabel();
                cardSeqNrLabel.setName("JLabel1");
                cardSeqNrLabel.setText(res.getString("label_CardSeqNr"));
            } catch (Throwable e) {
                handleException(e);
            }
        }
        return cardSeqNrLabel;
    }

    private JLabel getCinLabel() {
        if (cinLabel == null) {
            try {
                cinLabel = new JLabel();
                cinLabel.setName("JLabel2");
                cinLabel.setText(res.getString("label_Cin"));
            } catch (Throwable e) {
                handleException(e);
            }
        }
        return cinLabel;
    }

    private JLabel getRequestText() {
        if (lblRequestText == null) {
            try {
                lblRequestText = new JLabel();
                lblRequestText.setName("RequestText");
                // In label_RequestPukXX, {0} receives the card's CIN and {1} its CSN; a missing
                // key yields null, which MessageFormat prints as the text null.
                lblRequestText.setText(MessageFormat.format(res.getString("label_RequestPukXX"),
                                                            new Object[] {oldKeyValues.get(Card.CIN), oldKeyValues.get(Card.CSN)}));
            } catch (Throwable e) {
                handleException(e);
            }
        }
        return lblRequestText;
    }

    private LimitedField getTfCardSeqNr() {
        if (tfCardSeqNr == null) {
            try {
                // Holds up to 4 characters and is disabled, so the sequence number is only
                // displayed, as set by writeFields.
                tfCardSeqNr = new LimitedField(4);
                tfCardSeqNr.setName("TfCardSeqNr");
                tfCardSeqNr.setEnabled(false);
            } catch (Throwable e) {
                handleException(e);
            }
        }
        return tfCardSeqNr;
    }

    private LimitedField getTfCin() {
        if (tfCin == null) {
            try {
                // Holds up to 12 characters restricted by LimitedField.NUMBER, and is disabled
                // like the sequence-number field.
                tfCin = new LimitedField(12, LimitedField.NUMBER);
                tfCin.setName("TfCin");
                tfCin.setEnabled(false);
            } catch (Throwable e) {
                handleException(e);
            }
        }
        return tfCin;
    }

    /**
     * initialize
     * called from the constructor to initialize the form layout.
     */
    private void initialize() {
        try {
            setName("CancelOfServicePanel");
            setLayout(new GridBagLayout());

            setSize(388,341);

            // Row 0 fills both ways but has no weighty, so all extra height goes to row 1.
            GridBagConstraints constraintsGeneralInfoPanel = new GridBagConstraints();
            constraintsGeneralInfoPanel.gridx = 0; constraintsGeneralInfoPanel.gridy = 0;
            constraintsGeneralInfoPanel.fill = GridBagConstraints.BOTH;
            constraintsGeneralInfoPanel.anchor = GridBagConstraints.NORTHWEST;
            constraintsGeneralInfoPanel.weightx = 1.0d;
            constraintsGeneralInfoPanel.insets = new Insets(8,8,8,8);
            add(getGeneralInfoPanel(), constraintsGeneralInfoPanel);

            GridBagConstraints constraintsDatePanel = new GridBagConstraints();
            constraintsDatePanel.gridx = 0; constraintsDatePanel.gridy = 1;
            constraintsDatePanel.fill = GridBagConstraints.HORIZONTAL;
            constraintsDatePanel.anchor = GridBagConstraints.NORTHWEST;
            constraintsDatePanel.weightx = 1.0d;
            // Row 1 takes the extra vertical space; with HORIZONTAL fill and the NORTHWEST anchor,
            // the request panel keeps its preferred height at the top of that space.
            constraintsDatePanel.weighty = 1.0d;
            constraintsDatePanel.insets = new Insets(8,8,8,8);
            add(getRequestPanel(), constraintsDatePanel);
        } catch (Throwable e) {handleException(e);}
    }

    /**
     * mainly for quick tests of the PUK display
     */
    public static void main(String[] args) {
        // Shows a fixed sample text in the same read-only, wrapping text area that pukViewer uses,
        // without a card or the CMS.
        JFrame sa = new JFrame();

        String puk = "123456789012";

        JTextArea ta = new JTextArea(10, 3);
        ta.setText("The PUK is " + puk);
        ta.setWrapStyleWord(true);
        ta.setLineWrap(true);
        ta.setCaretPosition(0);
        ta.setEditable(false);
        JOptionPane.showMessageDialog(null,
                                      ta,
                                      "RESULT",
                                      JOptionPane.INFORMATION_MESSAGE);
        System.err.println("");
    }

    public boolean readFields() throws FieldException {
        // The request sent is the formatted label text built from oldKeyValues, not anything typed
        // by the user.
        newKeyValues.put(REQUEST, lblRequestText.getText());
        
        // updKeyValues is rebuilt on each call and holds only CIN, CSN and the request text,
        // copied from newKeyValues; the method returns true, so the request button goes on to the
        // CMS update.
        updKeyValues = new HashMap();
        updKeyValues.put(Card.CIN, newKeyValues.get(Card.CIN));
        updKeyValues.put(Card.CSN, newKeyValues.get(Card.CSN));
        updKeyValues.put(REQUEST, newKeyValues.get(REQUEST));

        return true ;
    }


    public static ATrustStatePanel stateGetPuk(Map keyValues) throws CrsException {
        GetPukPanel panel = new GetPukPanel(STATE_GET_PUK, keyValues);
        
        // Integer.parseInt throws NumberFormatException if the type is missing or not a plain
        // decimal (for example " 6" with a space), and that exception propagates to the caller.
        String cardTypeString = (String)keyValues.get(Card.EXT_CARD_TYPE);
        Integer cardType = Integer.parseInt(cardTypeString);
        
        // equals boxes the int to an Integer, so the values are compared. Types 6 and 7 get their own
        // action codes; every other type uses CccpAction.GET_PUK.
        if(cardType.equals(ExtCard.CARDOS)) {
            panel.cccpAction = "191";
        } else if(cardType.equals(ExtCard.ACOS_ID)) {
            panel.cccpAction = "291";
        } else {
            panel.cccpAction = CccpAction.GET_PUK;
        }

        return panel;
    }

    /**
     * writeFields
     * initializes the controls using the definitions from oldKeyValues
     */
    public void writeFields() throws FieldException {
        // The values are cast to String, so a non-string CIN or CSN throws ClassCastException
        // here.
        tfCin.setText((String)oldKeyValues.get(Card.CIN));
        tfCardSeqNr.setText((String)oldKeyValues.get(Card.CSN));
    }


    /**
     * Single slot shared between the request button, which stores the panel's key values here
     * before the CMS update, and pukViewer, which reads the encoded PUK back from the same map.
     */
    private final Map[] params = new Map[1];
    
    /**
     * Supplies the buttons for the bottom line of the state dialog.
     * @return JButton[] array with the request, close and help buttons.
     */
    public JButton[] getStateDialogButtons(final StateDialog dialog) {

        JButton buttReq = new MBAJButton(DialogText.BUTT_REQUEST);
        buttReq.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    if (readFields()) {
                        // Stored before updateCms so that pukViewer, passed in the Runnable array
                        // together with the dialog's updater, reads the same map.
                        params[0] = getKeyValues();
                        CmsUpdater.updateCms(dialog.getLayeredPane(), new String[] {getCccpAction()}, params, null, null,
                                             new Runnable[] {pukViewer, dialog.getUpdater()}, null, true);
                    }
                    else
                        dialog.dispose();
                } catch (Throwable t) {
                    // Any Throwable, whether from readFields or updateCms, is reported through
                    // Tracer instead of escaping the event handler.
                    Tracer.getInstance().handleError(t);
                }
            }
        });
        JButton buttCancel = new MBAJButton(DialogText.BUTT_CLOSE);
        buttCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        // Returned in the order request, close, help.
        return new JButton[] {buttReq, buttCancel, dialog.getButtHelp()};
    }

    private Runnable pukViewer = new Runnable() {
            public void run() {
                try {
                    // PUK_ENC is expected to hold a Base64 string of BCD-coded digits; if
                    // params[0] is still null, the NullPointerException is caught below and
                    // reported through Tracer.
                    String puk_bcd_base64 = (String)params[0].get(PUK_ENC);

                    // Base64 decoding yields the BCD bytes, and BCDConvert turns them into the PUK
                    // digit string.
                    String puk = BCDConvert.BCDtoString(Base64.decode(puk_bcd_base64));

                    // The area is 10 rows by 3 columns with word wrap; being non-editable, it
                    // still lets the user select and copy the PUK.
                    JTextArea ta = new JTextArea(10, 3);
                    ta.setText(puk);
                    ta.setWrapStyleWord(true);
                    ta.setLineWrap(true);
                    ta.setCaretPosition(0);
                    ta.setEditable(false);
                    JOptionPane.showMessageDialog(null,
                                                  ta,
                                                  "PUK Anzeige",
                                                  JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    Tracer.getInstance().handleError(e);
                }
            }
    };

    private final String PUK_FORM_PREFIX = "{\\rtf1\\ansi\\ansicpg1252\\deff0\\deflang1033{\\fonttbl{\\f0\\fswiss\\fcharset0 Arial;}}\n" +
                                           "\\viewkind4\\uc1\\pard\\qc\\lang3079\\f0\\fs72\\par\\par\n";
    private final String PUK_FORM_SUFFIX = "\n\\lang1033\\par}\n";


    /**
     * These are map keys: REQUEST holds the request text sent with the action, and PUK_ENC holds
     * the encoded PUK read by pukViewer.
     */
    public final static String REQUEST = "data";
    public final static String PUK_ENC = "puk_enc";

    /**
     * The "crs" bundle is loaded when the class initializes; if it is missing, class
     * initialization fails.
     */
    private static ResourceBundle res = ResourceBundle.getBundle("crs");

}
