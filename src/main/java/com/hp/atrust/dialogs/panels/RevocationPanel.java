/*
 * Builds a Swing form, in revoke, suspend or reinstate mode, that shows card and subscriber data
 * read-only and turns the entered certificate serial numbers into a CRS SDK request. Each static
 * factory passes its mode to the constructor, whose initialize call lazily creates three
 * sub-panels through their getters; getSigPanel chooses its rows by getState, so the mode must be
 * set before initialize runs. The factories then set cccpAction, register fields through the
 * inherited addField and adjust the reason list and password field they reach directly.
 * writeFields adds hex forms of the serials, and getRequest builds, but does not send, a
 * ReinstateRequest or RevocationRequest from the serial fields and the selected reason.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Common;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Requestor;
import com.smarttrust.cm.sdk.CertificateId;
import com.smarttrust.cm.sdk.ReinstateRequest;
import com.smarttrust.cm.sdk.Request;
import com.smarttrust.cm.sdk.RevocationRequest;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * User interface for smart card revocation CRS related requests.
 */
public class RevocationPanel extends ATrustStatePanel implements Requestor {

    // GUI objects
    private JPanel ivjGeneralInfoPanel = null;
    private JPanel ivjSigPanel = null;
    private JPanel ivjCertPanel = null;
    private JLabel ivjJLabel1 = null;
    private JLabel ivjJLabel2 = null;
    private JLabel ivjJLabelSigCert = null;
    private JLabel ivjJLabelEncCert = null;
    /**
     * Holds the signature certificate serial in decimal; writeFields converts its text to hex and
     * getRequest reads it as the first certificate id.
     */
    private LimitedField ivjSigCert = null;
    private LimitedField ivjEncCert = null;

    private JLabel ivjJLabelSigCertHex = null;
    private JLabel ivjJLabelEncCertHex = null;
    private JTextField ivjSigCertHex = null;
    /**
     * Together with ivjSigCertHex, a read-only field filled only by writeFields, never by user
     * input.
     */
    private JTextField ivjEncCertHex = null;

    private LimitedField ivjTfCardSeqNr = null;
    private LimitedField ivjTfCin = null;
    private JLabel ivjJLabelReason = null;
    /**
     * Reason list; set to null in reinstate mode, and getRequest treats null as "no reason" and
     * sends code 0.
     */
    private ComboField ivjReason = null;

    /**
     * Subscriber data keyed by Sig constants; read during initialize by DisplayField and
     * getDateOfBirth, so the constructor must assign it before calling initialize.
     */
    private Map sigObj = null;
    private DateField ivjDateOfBirth = null;
    private LimitedField ivjPassword2 = null;
    /**
     * Exists only in suspend mode, because getSigPanel creates it only for STATE_SUSPEND and
     * stateSuspend is its only writer.
     */
    private TextLabel ivjPwdHint = null;

    /**
     * Read-only text field whose component name is also the key used to look up its text in
     * sigObj, so one string both identifies the field and selects its value.
     */
    private class DisplayField extends JTextField
    {
        DisplayField(String fieldname)
        {
            super();
            try {
                setName(fieldname);
                setEnabled(false);
                setBackground(UIManager.getColor("ComboBox.disabledBackground"));
                // A missing key gives null text; a null sigObj or a non-String value throws, and
                // the catch passes that to handleException.
                setText((String)sigObj.get(fieldname));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
    }


    /**
     * constructor
     * @param state   card state
     * @param keyValues current card data
     * @param sigObj current subscriber data
     * @param panel property file key (title)
     */
    protected RevocationPanel(int state, Map keyValues, Map sigObj, String panel) {
        // The mode goes to the superclass first because getSigPanel, run inside initialize,
        // branches on getState.
        super(state, keyValues, panel, true);
        // Must precede initialize: DisplayField and getDateOfBirth dereference sigObj while the
        // sub-panels are built.
        this.sigObj = sigObj;
        initialize();
    }

    /** 
      * creates GeneralInfoPanel and its contents
      */
    private JPanel getGeneralInfoPanel() {
        if (ivjGeneralInfoPanel == null) {
            try {
                ivjGeneralInfoPanel = new JPanel();
                ivjGeneralInfoPanel.setName("GeneralInfoPanel");
                ivjGeneralInfoPanel.setLayout(new DialogLayout());
                ivjGeneralInfoPanel.setBorder(new CompoundBorder(
                                          new TitledBorder(new EtchedBorder(),resSE.getString("title_GeneralInformation")),
                                          new EmptyBorder(8,8,8,8)));
                // Components go in label, field pairs: the card identification number row, then
                // the card sequence number row.
                ivjGeneralInfoPanel.add(getJLabel2());
                ivjGeneralInfoPanel.add(getTfCin());
                ivjGeneralInfoPanel.add(getJLabel1());
                ivjGeneralInfoPanel.add(getTfCardSeqNr());
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjGeneralInfoPanel;
    }


     /** 
     * creates SigPanel and its contents
     */
    private JPanel getSigPanel() {
        if (ivjSigPanel == null) {
            try {
                ivjSigPanel = new JPanel();
                ivjSigPanel.setName("SigPanel");
                ivjSigPanel.setLayout(new DialogLayout());

                ivjSigPanel.setBorder(new CompoundBorder(
                                      new TitledBorder(new EtchedBorder(),resSE.getString("title_PersonalInformation")),
                                      new EmptyBorder(8,8,8,8)));

                JLabel label = new JLabel(resSE.getString("label_GivenName"));
                ivjSigPanel.add(label);
                // The Sig constant is both the component name and the sigObj key for the displayed
                // value.
                ivjSigPanel.add(new DisplayField(Sig.GIVEN_NAME));

                label = new JLabel(resSE.getString("label_Surname"));
                ivjSigPanel.add(label);
                ivjSigPanel.add(new DisplayField(Sig.SURNAME));

                label = new JLabel(resSE.getString("label_PlaceOfBirth"));
                ivjSigPanel.add(label);
                ivjSigPanel.add(new DisplayField(Sig.PLACE_OF_BIRTH));

                label = new JLabel(resSE.getString("label_DateOfBirth"));
                ivjSigPanel.add(label);
                ivjSigPanel.add(getDateOfBirth());

                // The first password row appears in revoke and suspend modes; reinstate omits it.
                if (STATE_REINSTATE != getState())
                {
                    label = new JLabel(resSE.getString("label_Password"));
                    ivjSigPanel.add(label);
                    ivjSigPanel.add(new DisplayField(Sig.PASSWORD));
                }

                // The second password field appears in suspend and reinstate but not revoke, so
                // ivjPassword2 exists in exactly the modes whose factories use it. Suspend mode
                // therefore shows both password rows plus the hint.
                if (STATE_REVOKE != getState())
                {
                    label = new JLabel(resSE.getString("label_Password2"));
                    ivjSigPanel.add(label);
                    ivjSigPanel.add(getPassword2());
                }
                // Only suspend mode gets the hint label; stateSuspend sets its text after
                // construction.
                if (STATE_SUSPEND == getState()) // Suspend - display used passwords
                {
                    ivjSigPanel.add(getPwdHint());
                }
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjSigPanel;
    }


   /** 
     * creates CertPanel and its contents
     */
    private JPanel getCertPanel() {
        if (ivjCertPanel == null) {
            try {
                ivjCertPanel = new JPanel();
                ivjCertPanel.setName("CertPanel");
                ivjCertPanel.setLayout(new GridBagLayout());

                ivjCertPanel.setBorder(new CompoundBorder(
                                new TitledBorder(new EtchedBorder(),resSE.getString("title_CertificateInformation")),
                                new EmptyBorder(8,8,8,8)));

                // Shared insets: 4 pixels above and below each cell and 8 on the right as a gap
                // between columns.
                Insets myInsets = new Insets(4,0,4,8);
                ivjCertPanel.add(getJLabelReason(),      
                                        new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, myInsets,0,0));
                // The reason combo spans columns 1 to 3 of row 0 and carries the row's only
                // horizontal weight, so extra width is assigned there.
                ivjCertPanel.add(getReason(),            
                                        new GridBagConstraints(1,0,3,1,1.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, myInsets,0,0));
                ivjCertPanel.add(getJLabelSigCert(),       
                                        new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, myInsets,0,0));
                // Rows 1 and 2 share one pattern: label in column 0, decimal serial in column 1,
                // hex label and read-only hex field in columns 2 and 3.
                ivjCertPanel.add(getSigCert(),             
                                        new GridBagConstraints(1,1,1,1,0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, myInsets,0,0));
    
                ivjCertPanel.add(getJLabelSigCertHex(),       
                                        new GridBagConstraints(2,1,1,1,0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, myInsets,0,0));
                ivjCertPanel.add(getSigCertHex(),             
                                        new GridBagConstraints(3,1,1,1,0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, myInsets,0,0));

                ivjCertPanel.add(getJLabelEncCert(),              
                                        new GridBagConstraints(0,2,1,1,0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, myInsets,0,0));
                ivjCertPanel.add(getEncCert(),                    
                                        new GridBagConstraints(1,2,1,1,0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, myInsets,0,0));
    
                ivjCertPanel.add(getJLabelEncCertHex(),              
                                        new GridBagConstraints(2,2,1,1,0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, myInsets,0,0));
                ivjCertPanel.add(getEncCertHex(),                    
                                        new GridBagConstraints(3,2,1,1,0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, myInsets,0,0));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjCertPanel;
    }


    /** 
     * returns label for Card Sequence Nr
     */
    private JLabel getJLabel1() {
        if (ivjJLabel1 == null) {
            try {
                ivjJLabel1 = new JLabel();
                ivjJLabel1.setName("JLabel1");
                ivjJLabel1.setText(resSE.getString("label_CardSeqNr"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabel1;
    }

    /** 
     * returns label for Card Identification Number
     */
    private JLabel getJLabel2() {
        if (ivjJLabel2 == null) {
            try {
                ivjJLabel2 = new JLabel();
                ivjJLabel2.setName("JLabel2");
                ivjJLabel2.setText(resSE.getString("label_Cin"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabel2;
    }

    /** 
     * returns label for Signature Cert Ser Nr
     */
    private JLabel getJLabelSigCert() {
        if (ivjJLabelSigCert == null) {
            try {
                ivjJLabelSigCert = new JLabel();
                ivjJLabelSigCert.setName("JLabelSigCert");
                ivjJLabelSigCert.setText(resSE.getString("label_SignCertSerNr"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabelSigCert;
    }

    /** 
     * returns label for Encryption Cert Ser Nr
     */
    private JLabel getJLabelEncCert() {
        if (ivjJLabelEncCert == null) {
            try {
                ivjJLabelEncCert = new JLabel();
                ivjJLabelEncCert.setName("JLabelEncCert");
                ivjJLabelEncCert.setText(resSE.getString("label_EncrCertSerNr"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabelEncCert;
    }

    /* returns text field for signature certificate serial number */
    private LimitedField getSigCert() {
        if (ivjSigCert == null) {
            try {
                ivjSigCert = new LimitedField(40);
                ivjSigCert.setName("SigCert");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjSigCert;
    }

    /* returns text field for encryption certificate serial number */
    private LimitedField getEncCert() {
        if (ivjEncCert == null) {
            try {
                // Built with 10 where the signature serial field is built with 40.
                ivjEncCert = new LimitedField(10);
                ivjEncCert.setName("EncCert");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }

        return ivjEncCert;
    }


    /* returns label for signature certificate serial number hex */
    private JLabel getJLabelSigCertHex() {
        if (ivjJLabelSigCertHex == null) {
            try {
                ivjJLabelSigCertHex = new JLabel();
                ivjJLabelSigCertHex.setName("JLabelSigCertHex");
                ivjJLabelSigCertHex.setText(resSE.getString("label_CertSerNrNex"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabelSigCertHex;
    }

   /* returns label for encryption certificate serial number hex */
    private JLabel getJLabelEncCertHex() {
        if (ivjJLabelEncCertHex == null) {
            try {
                ivjJLabelEncCertHex = new JLabel();
                ivjJLabelEncCertHex.setName("JLabelEncCertHex");
                ivjJLabelEncCertHex.setText(resSE.getString("label_CertSerNrNex"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabelEncCertHex;
    }

   /* returns text field for signature certificate serial number hex */
    private JTextField getSigCertHex() {
        if (ivjSigCertHex == null) {
            try {
                // Eight columns wide and disabled, since its text comes only from the conversion
                // in writeFields.
                ivjSigCertHex = new JTextField(8);
                ivjSigCertHex.setName("SigCertHex");
                ivjSigCertHex.setEnabled(false);
                ivjSigCertHex.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjSigCertHex;
    }

    /* returns text field for encryption certificate serial number hex */
    private JTextField getEncCertHex() {
        if (ivjEncCertHex == null) {
            try {
                ivjEncCertHex = new JTextField(8);
                ivjEncCertHex.setName("EncCertHex");
                ivjEncCertHex.setEnabled(false);
                ivjEncCertHex.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjEncCertHex;
    }

    /* returns field to display subscriber date of birth */
    private DateField getDateOfBirth()
    {
        if (ivjDateOfBirth == null)
        {
            try
            {
                // The date of birth is shown through a DateField rather than a DisplayField, given
                // the sigObj string through setDate, and then disabled.
                ivjDateOfBirth = new DateField();
                ivjDateOfBirth.setName("DateOfBirth");
                ivjDateOfBirth.setDate((String) sigObj.get(Sig.DATE_OF_BIRTH));
                ivjDateOfBirth.setEnabled(false);
                ivjDateOfBirth.setBackground(UIManager.getColor("ComboBox.disabledBackground"));

            }
            catch (Throwable ivjExc)
            {
                handleException(ivjExc);
            }
        }
        return ivjDateOfBirth;
    }

    /** 
     * returns label for revoke reason drop down list
     */
    private JLabel getJLabelReason() {
        if (ivjJLabelReason == null) {
            try {
                ivjJLabelReason = new JLabel();
                ivjJLabelReason.setName("JLabelReason");
                ivjJLabelReason.setText(resSE.getString("label_RevocationReason"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabelReason;
    }


    /** 
     * returns drop down list of revoke reasons
     */
    private ComboField getReason() {
        if (ivjReason == null) {
            try {
                ivjReason = new ComboField();
                ivjReason.setName("Reason");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjReason;
    }

    /** 
     * returns text field for Card Sequence Number
     */
    private LimitedField getTfCardSeqNr() {
        if (ivjTfCardSeqNr == null) {
            try {
                ivjTfCardSeqNr = new LimitedField(4);
                ivjTfCardSeqNr.setName("TfCardSeqNr");
                // Disabled, so the sequence number is shown but cannot be edited on this panel.
                ivjTfCardSeqNr.setEnabled(false);
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjTfCardSeqNr;
    }


    /** 
     * returns text field for Card Identification Number
     */
    private LimitedField getTfCin() {
        if (ivjTfCin == null) {
            try {
                // Built with LimitedField.NUMBER and 12, unlike the other LimitedFields, which
                // take only a number.
                ivjTfCin = new LimitedField(12,LimitedField.NUMBER);
                ivjTfCin.setName("TfCin");
                ivjTfCin.setEnabled(false);
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjTfCin;
    }


    /** 
     * returns Card Identification Number as string
     */
    public String getCIN() {
        // Reads the field directly without the lazy getter; it is safe to call after construction
        // because initialize has already created ivjTfCin.
        return ivjTfCin.getText();
    }



    /** 
     * returns Card Sequence Number as string
     */
    public String getCSN() {
        return ivjTfCardSeqNr.getText();
    }


    /** 
     * returns field for the "unsuspend" password
     */
    private LimitedField getPassword2() {
        if (ivjPassword2 == null) {
            try {
                ivjPassword2 = new LimitedField(10);
                ivjPassword2.setName("Password2");
                // Minimum length 4 and created disabled; each factory decides through its addField
                // flags how the field is used.
                ivjPassword2.setMinLen(4);
                ivjPassword2.setEnabled(false);
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjPassword2;
    }


    /** 
     * field with a hint listing the passwords already in use
     */
    private TextLabel getPwdHint() {
        if (ivjPwdHint == null) {
            try {
                ivjPwdHint = new TextLabel();
                ivjPwdHint.setName("PasswordHint");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjPwdHint;
    }

   /** 
     * initializes our RevocationPanel
     */
    private void initialize() {
        try {
            setName("RevocationPanel");
            setLayout(new GridBagLayout());
            // Initial size only; the GridBag constraints below govern the layout when the panel is
            // resized.
            setSize(388, 341);

            GridBagConstraints constraintsGeneralInfoPanel = new GridBagConstraints();
            constraintsGeneralInfoPanel.gridx = 0; constraintsGeneralInfoPanel.gridy = 0;
            // The general information panel fills both ways but has no vertical weight, so extra
            // height goes to the two panels below, which have weighty 1.0 each.
            constraintsGeneralInfoPanel.fill = GridBagConstraints.BOTH;
            constraintsGeneralInfoPanel.anchor = GridBagConstraints.NORTHWEST;
            constraintsGeneralInfoPanel.weightx = 1.0;
            constraintsGeneralInfoPanel.insets = new Insets(8, 8, 8, 8);
            add(getGeneralInfoPanel(), constraintsGeneralInfoPanel);

            GridBagConstraints constraintsSigPanel = new GridBagConstraints();
            constraintsSigPanel.gridx = 0; constraintsSigPanel.gridy = 1;
            constraintsSigPanel.fill = GridBagConstraints.HORIZONTAL;
            constraintsSigPanel.anchor = GridBagConstraints.NORTHWEST;
            constraintsSigPanel.weightx = 1.0;
            constraintsSigPanel.weighty = 1.0;
            constraintsSigPanel.insets = new Insets(8, 8, 8, 8);
            add(getSigPanel(), constraintsSigPanel);

            GridBagConstraints constraintsCertPanel = new GridBagConstraints();
            constraintsCertPanel.gridx = 0; constraintsCertPanel.gridy = 2;
            constraintsCertPanel.fill = GridBagConstraints.HORIZONTAL;
            constraintsCertPanel.anchor = GridBagConstraints.NORTHWEST;
            constraintsCertPanel.weightx = 1.0;
            constraintsCertPanel.weighty = 1.0;
            constraintsCertPanel.insets = new Insets(8, 8, 8, 8);
            add(getCertPanel(), constraintsCertPanel);

        } catch (Throwable ivjExc) {
            handleException(ivjExc);
        }
    }


    /**
     * adds hex representation of the serial number values
     */
    public void writeFields() throws FieldException
    {
        // Runs the superclass write first so the serial fields hold their values before they are
        // converted below.
        super.writeFields();

        try {
            // Parses the decimal serial and shows it in hex, e.g. "255" becomes "ff" and "-1"
            // becomes "ffffffff". Empty text, non-digits or a value beyond int range throw
            // NumberFormatException, which is swallowed, so the hex field keeps its earlier text.
            ivjSigCertHex.setText(Integer.toHexString(Integer.parseInt(getSigCert().getText())));
        }  catch (NumberFormatException dummy) {}

        try {
            // Same conversion for the encryption serial, in its own try so a failure on the
            // signature serial does not block it.
            ivjEncCertHex.setText(Integer.toHexString(Integer.parseInt(getEncCert().getText())));
        }  catch (NumberFormatException dummy) {}
    }


    /**
     * creates panel suitable for revoke request
     * @param keyValues   current card data
     * @param sig   current subscriber data
     */
    public static RevocationPanel stateRevoke(Map keyValues, Map sig)
    {
        // "revoke" is the resource key passed on as the panel title key.
        RevocationPanel panel = new RevocationPanel(STATE_REVOKE, keyValues, sig, "revoke");
        panel.cccpAction = CccpAction.REVOKE;
        // Card number, sequence number and both serials are registered with all three addField
        // flags false; only the reason is registered with true flags.
        panel.addField(Card.CIN, panel.ivjTfCin, false, false, false);
        panel.addField(Card.CSN, panel.ivjTfCardSeqNr, false, false, false);
        panel.addField(Card.SIGN_CERT_SER_NR, panel.ivjSigCert, false, false, false);
        panel.addField(Card.ENCR_CERT_SER_NR, panel.ivjEncCert, false, false, false);
        panel.addField(Common.REASONCODE, panel.ivjReason, true, true, true);
        // Each ComboItem carries an Integer code; getRequest later parses the combo's toString as
        // the reason code sent for every certificate.
        panel.ivjReason.addItem(new ComboItem(new Integer(5), resSE.getString("item_CessationOfOperation")));
        panel.ivjReason.addItem(new ComboItem(new Integer(4), resSE.getString("item_Superseded")));
        panel.ivjReason.addItem(new ComboItem(new Integer(1), resSE.getString("item_KeyCompromised")));
        return panel;
    }


     /**
     * creates panel suitable for suspend request
     * @param keyValues   new values mapped to card properties
     * @param sig   current subscriber data
     */
    public static RevocationPanel stateSuspend(Map keyValues, Map sig)
    {
        RevocationPanel panel = new RevocationPanel(STATE_SUSPEND, keyValues, sig, "suspend");
        panel.cccpAction = CccpAction.SUSPEND;
        panel.addField(Card.CIN, panel.ivjTfCin, false, false, false);
        panel.addField(Card.CSN, panel.ivjTfCardSeqNr, false, false, false);
        panel.addField(Card.SIGN_CERT_SER_NR,panel.ivjSigCert, false, false, false);
        panel.addField(Card.ENCR_CERT_SER_NR, panel.ivjEncCert, false, false, false);
        panel.addField(Card.UNSUSPENDPWD, panel.ivjPassword2, true, true, true);
        // Suspend offers a single code, 6, and disables the combo so that code cannot be changed.
        panel.ivjReason.addItem(new ComboItem(new Integer(6), resSE.getString("item_CertificateHold")));
        panel.ivjReason.setEnabled(false);

        // The current password comes from subscriber data and any existing unsuspend password from
        // card data.
        String pwd = (String) sig.get(Sig.PASSWORD);
        String pwd2 = (String) keyValues.get(Card.UNSUSPENDPWD);
        String hint = null;
        String val = pwd;
        // With both passwords present, e.g. "abcd" and "wxyz", the hint uses the two-argument
        // message and val becomes "abcd|wxyz"; if pwd2 is null or empty, the one-argument message
        // is used and val stays "abcd".
        if (null != pwd2 &&  0 != pwd2.length())
        {
            hint = MessageFormat.format(resSE.getString("msg_PasswordInfoXX"), new Object[] {pwd, pwd2});
            val += "|" + pwd2;
        }
        else
        {
            hint = MessageFormat.format(resSE.getString("msg_PasswordInfoX"), new Object[] {pwd});
        }
        panel.ivjPwdHint.setText(hint);
        try {
            // Hands the pipe-joined password string to the field's negated validation; any
            // exception from it goes to handleException and the panel is still returned.
            panel.ivjPassword2.setNegatedValidation(val);
        } catch (Exception ex) {
            panel.handleException(ex);
        }
        return panel;
    }

    /**
     * creates panel suitable for unsuspend request
     * @param keyValues   new values mapped to card properties
     * @param sig   current subscriber data
     */
    public static RevocationPanel stateReinstate(Map keyValues, Map sig)
    {
        RevocationPanel panel = new RevocationPanel(STATE_REINSTATE, keyValues, sig, "reinstate");
        // Reinstate maps to CccpAction.UNSUSPEND.
        panel.cccpAction = CccpAction.UNSUSPEND;
        panel.addField(Card.CIN, panel.ivjTfCin, false, false, false);
        panel.addField(Card.CSN, panel.ivjTfCardSeqNr, false, false, false);
        panel.addField(Card.SIGN_CERT_SER_NR, panel.ivjSigCert, false, false, false);
        panel.addField(Card.ENCR_CERT_SER_NR, panel.ivjEncCert, false, false, false);
        // Here the unsuspend password is registered with all flags false, unlike suspend mode,
        // which uses true flags.
        panel.addField(Card.UNSUSPENDPWD, panel.ivjPassword2, false, false, false);
        // Reinstate needs no reason: the combo and its label are taken out of the certificate
        // panel, and the null field later makes getRequest use reason 0 and skip parsing.
        panel.ivjCertPanel.remove(panel.ivjReason);
        panel.ivjCertPanel.remove(panel.ivjJLabelReason);
        panel.ivjReason = null;
        // Shows the unsuspend password stored in the card data.
        panel.ivjPassword2.setText((String) keyValues.get(Card.UNSUSPENDPWD));
        return panel;
    }


    /**
     * Returns the CRS <code>Request</code> which describes the operation
     * this panel collects information for.
     * The request is only built but not sent.
     *
     * @return request object
     */
    public Request getRequest() {

        // 1. collect list of cert serial numbers from panel
        Vector v = new Vector();
        // Collects the non-empty serials in fixed order, signature first, so with both present
        // index 0 is the signature certificate.
        String t = ivjSigCert.getText();
        if (t.length() != 0) v.add(t);
        t = ivjEncCert.getText();
        if (ivjEncCert.getText().length() != 0) v.add(t);
        int cnt = v.size();
        // With both serial fields empty no request can be formed, and null is returned.
        if (0 == cnt) return null;

        // 2. create array for CRS Sdk
        CertificateId[] cids = new CertificateId[cnt];
        // One reason code per certificate id, kept in parallel with cids by index.
        int[] rsns = new int[cnt];

        // 3. put same reason code for each Id
        int rsn = 0;
        if (null != ivjReason) {
            try {
                // Takes the reason code from the combo's toString; a parse failure is traced and
                // null is returned, so no request is built with a wrong reason.
                rsn = Integer.parseInt(ivjReason.toString());
            } catch(Exception x) {
                CommonData.getInstance().tracer.traceError(x);
                return null;
            }
        }
        for (int i = 0; i < cnt; i++) {
            // Each id gets its serial text and an empty second argument.
            cids[i] = new CertificateId((String) v.get(i), "");
            rsns[i] = rsn;
        }

        // 4. fill in and return correct request type
        if (getState() == STATE_REINSTATE) { // UNSUSPEND
            ReinstateRequest r = new ReinstateRequest();
            r.setIds(cids);
            return r;
        }
        RevocationRequest r = new RevocationRequest();
        // Revoke and suspend send one code per id, e.g. both serials with reason 1 give cids of
        // length 2 and rsns {1, 1}.
        r.setIds(cids, rsns);
        return r;
    }

    /**
     * Loaded once when the class is initialised, because the static factories need resSE as well
     * as the instance getters; if the "crs" bundle is missing, getBundle throws
     * MissingResourceException and the class fails to load.
     */
    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
}
