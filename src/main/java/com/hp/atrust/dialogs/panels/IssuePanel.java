/*
 * Shows a certificate request for review before it is issued. writeFields builds a CrsCertReq from
 * the signature map and newKeyValues, fills a procedure combo box and a set of read-only subject
 * fields from it, and getRequest and getProcedure return the request and the chosen procedure.
 * Widgets are created lazily by getter methods that initialize calls while it assembles three
 * stacked panels. writeFields uses ivjJLabel7, ivjJLabel8 and jbtMore directly, and only those
 * getters create them, so the constructor must have run initialize first. For requests with srv
 * set, PKCS#10 bytes come from setPkcs10Request or from a dialog where the user pastes them.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.common.Pkcs10Request;
import com.hp.atrust.constants.Countries;
import com.hp.atrust.crs.CrsCertReq;
import com.hp.atrust.dialogs.StateDialog;
import com.hp.atrust.explorer.CardNode;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.Tracer;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

@SuppressWarnings("serial")
public class IssuePanel extends ATrustStatePanel {
    /**
     * ivjJLabel7 and ivjJLabel8 are relabelled on each writeFields: organisation and unit for srv
     * requests, monetary limit and currency otherwise.
     */
    private JLabel ivjJLabel1 = null;
    private JLabel ivjJLabel2 = null;
    private JLabel ivjJLabel3 = null;
    private JLabel ivjJLabel4 = null;
    private JLabel ivjJLabel5 = null;
    private JLabel ivjJLabel6 = null;
    private JLabel ivjJLabel7 = null;
    private JLabel ivjJLabel8 = null;
    private JPanel ivjJPanel1 = null;
    private JPanel ivjJPanel2 = null;
    private JPanel ivjJPanel3 = null;
    private LimitedField ivjDateOfBirth = null;
    private JLabel jlbDateOfBirth = null;
    private JLabel jlbValidTo = null;
    private JLabel jlbProcName = null;
    private JLabel jlbCountry = null;
    /**
     * Kept from the constructor and passed to a new CrsCertReq, together with newKeyValues, every
     * time writeFields runs.
     */
    private Map sigObj;
    /**
     * Null until the first writeFields call, so getRequest returns null before then; each later
     * call replaces it.
     */
    private CrsCertReq certReq;

    /**
     * Created by getMore while getJPanel2 builds the content panel; initialize attaches its
     * listener and writeFields shows or hides it.
     */
    private JButton jbtMore = null;

    /**
     * Only builds the widgets; nothing from sigObj or the card map is displayed until writeFields
     * is called.
     */
    public IssuePanel(int state, Map sigObj, Map cardObj) {
        super(state, cardObj, "request");

        this.sigObj = sigObj;

        initialize();
    }

    /**
     * At most one error is recorded in tt, because only one branch runs and each sets tt at most
     * once; it is reported after the form is filled rather than thrown.
     */
    public void writeFields() throws FieldException {

        Throwable tt = null;

        new CardNode(newKeyValues);
        certReq = new CrsCertReq(sigObj, newKeyValues);
        // Clearing first keeps repeated writeFields calls from piling up procedure entries.
        getProcName().removeAllItems();
        // srv requests reuse bytes already set through setPkcs10Request, otherwise the user is
        // prompted; a cancel or parse failure is kept in tt, and both procedures are still listed.
        if (certReq.srv) {
            try {
                if (null == pkcs10Request) {
                    certReq.setPkcs10Request(getPkcs10Req());
                } else {
                    certReq.setPkcs10Request(pkcs10Request);
                }
            } catch (Throwable t) {
                tt = t;
            }
            // Index 0 of the unpublished and the published arrays gives the combo two entries,
            // which is what later makes it selectable.
            getProcName().addItem(certReq.procedureNameUnPub[0]);
            getProcName().addItem(certReq.procedureNamePub[0]);
            ivjJLabel7.setText(resSE.getString("label_OrgName"));
            ivjJLabel8.setText(resSE.getString("label_OrgUnit"));
            getmonetaryLimit().setText(certReq.organization);
            getcurrency().setText(certReq.organizationUnit);
        } else {
            // Non-srv requests show a single procedure, by default certReq.procedure.
            String procedure = certReq.procedure;
            // Multistep requests pick the publish or unpublish array and use index 1 in
            // STATE_ACTIVATE_STEP2, otherwise index 0. Example: an array of length 1 in step 2
            // gives 0 < 1, so an error is recorded and step falls back to 0, showing the first
            // procedure.
            if (certReq.multistep) {
                String procs[] = certReq.publish ? certReq.procedureNamePub : certReq.procedureNameUnPub;
                int step = getState() == STATE_ACTIVATE_STEP2 ? 1 : 0;
                if (procs.length - 1 < step) {
                    tt = new FieldException(resSE.getString("msg_InvalidMultiStepProc"));
                    step = 0;
                }
                procedure = procs[step];
            }
            getProcName().addItem(procedure);
            ivjJLabel7.setText(resSE.getString("label_MonetaryLimit"));
            ivjJLabel8.setText(resSE.getString("label_Currency"));
            getmonetaryLimit().setText(certReq.monetaryLimit);
            getcurrency().setText(certReq.currency);
        }
        getserialNumber().setText(certReq.serialNumber);
        getemailAddress().setText(certReq.rfc822Name);
        getcommonName().setText(certReq.commonName);
        getsurName().setText(certReq.surName);
        getgivenName().setText(certReq.givenName);
        gettitle().setText(certReq.title);
        getValidTo().setText(certReq.validTo);
        getDateOfBirth().setText(certReq.dateOfBirth);
        getCountry().setText(certReq.countryName);
        getCountry().setToolTipText(Countries.getName(certReq.countryName));
        // Only the two-entry srv combo is enabled; a single procedure is shown but cannot be
        // changed.
        getProcName().setEnabled(getProcName().getItemCount() > 1);
        // Backslashes are shown as forward slashes, so a\b appears as a/b.
        getOutputMedia().setText(certReq.outputMedia.replace('\\', '/'));
        // Every detail field is read-only; the procedure combo is the only input left to the user.
        ivjOutputMedia.setEnabled(false);
        ivjserialNumber.setEnabled(false);
        ivjemailAddress.setEnabled(false);
        ivjcommonName.setEnabled(false);
        ivjsurName.setEnabled(false);
        ivjgivenName.setEnabled(false);
        ivjtitle.setEnabled(false);
        ivjmonetaryLimit.setEnabled(false);
        ivjcurrency.setEnabled(false);
        ivjValidTo.setEnabled(false);
        ivjDateOfBirth.setEnabled(false);
        ivjCountry.setEnabled(false);

        // Reporting here, after every field is set, means a cancelled PKCS#10 prompt or a bad step
        // still leaves a complete form on screen.
        if (null != tt) {
            commonData.tracer.handleError(tt);
        }
        // The More button is both greyed out and hidden unless the request carries subject
        // details.
        jbtMore.setEnabled(certReq.subjectDetails);
        jbtMore.setVisible(certReq.subjectDetails);
    }

    /**
     * Returns the request from the last writeFields; in the srv case it already holds the PKCS#10
     * bytes, unless setting them failed.
     */
    public CrsCertReq getRequest() throws Exception {
        return certReq;
    }

    /**
     * Return the JLabel1 property value.
     */
    private JLabel getJLabel1() {
        // Created on first call only; if construction or the resource lookup throws,
        // handleException receives it and the label may stay null or lack its text. Each widget
        // getter in this class follows this pattern.
        if (ivjJLabel1 == null) {
            try {
                ivjJLabel1 = new JLabel();
                ivjJLabel1.setName("JLabel1");
                ivjJLabel1.setText(resSE.getString("label_SerialNumber"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabel1;
    }

    /**
     * Return the JLabel2 property value.
     */
    private JLabel getJLabel2() {
        if (ivjJLabel2 == null) {
            try {
                ivjJLabel2 = new JLabel();
                ivjJLabel2.setName("JLabel2");
                ivjJLabel2.setText(resSE.getString("label_Surname"));
                // Surname is the only label made bold.
                ivjJLabel2.setFont(ivjJLabel2.getFont().deriveFont(Font.BOLD));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabel2;
    }

    /**
     * Return the JLabel3 property value.
     */
    private JLabel getJLabel3() {
        if (ivjJLabel3 == null) {
            try {
                ivjJLabel3 = new JLabel();
                ivjJLabel3.setName("JLabel3");
                ivjJLabel3.setText(resSE.getString("label_GivenName"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabel3;
    }

    /**
     * Return the JLabel4 property value.
     */
    private JLabel getJLabel4() {
        if (ivjJLabel4 == null) {
            try {
                ivjJLabel4 = new JLabel();
                ivjJLabel4.setName("JLabel4");
                ivjJLabel4.setText(resSE.getString("label_Title"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabel4;
    }

    /**
     * Return the JLabel5 property value.
     */
    private JLabel getJLabel5() {
        if (ivjJLabel5 == null) {
            try {
                ivjJLabel5 = new JLabel();
                ivjJLabel5.setName("JLabel5");
                ivjJLabel5.setText(resSE.getString("label_EmailAddress"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabel5;
    }

    /**
     * Return the JLabel6 property value.
     */
    private JLabel getJLabel6() {
        if (ivjJLabel6 == null) {
            try {
                ivjJLabel6 = new JLabel();
                ivjJLabel6.setName("JLabel6");
                ivjJLabel6.setText(resSE.getString("label_CommonName"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabel6;
    }

    /**
     * Return the JLabel7 property value.
     */
    private JLabel getJLabel7() {
        if (ivjJLabel7 == null) {
            try {
                ivjJLabel7 = new JLabel();
                ivjJLabel7.setName("JLabel7");
                // Initial text only; writeFields swaps in the organisation label for srv requests.
                ivjJLabel7.setText(resSE.getString("label_MonetaryLimit"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabel7;
    }

    /**
     * Return the JLabel8 property value.
     */
    private JLabel getJLabel8() {
        if (ivjJLabel8 == null) {
            try {
                ivjJLabel8 = new JLabel();
                ivjJLabel8.setName("JLabel8");
                // Initial text only; writeFields swaps in the organisation unit label for srv
                // requests.
                ivjJLabel8.setText(resSE.getString("label_Currency"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJLabel8;
    }

    /**
     * Return the ValidTo label.
     */
    private JLabel getValidToLabel() {
        if (jlbValidTo == null) {
            try {
                jlbValidTo = new JLabel();
                jlbValidTo.setName("jlbValidTo");
                jlbValidTo.setText(resSE.getString("label_CertLifetime"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return jlbValidTo;
    }

    /**
     * Return the DateOfBirth label.
     */
    private JLabel getDateOfBirthLabel() {
        if (jlbDateOfBirth == null) {
            try {
                jlbDateOfBirth = new JLabel();
                jlbDateOfBirth.setName("jlbDateOfBirth");
                jlbDateOfBirth.setText(resSE.getString("label_DateOfBirth"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return jlbDateOfBirth;
    }

    /**
     * Return the Country label.
     */
    private JLabel getCountryLabel() {
        if (jlbCountry == null) {
            try {
                jlbCountry = new JLabel();
                jlbCountry.setName("jlbCountry");
                jlbCountry.setText(resSE.getString("label_Nationality"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return jlbCountry;
    }

    /**
     * Return the ProcName label.
     */
    private JLabel getProcNameLabel() {
        if (jlbProcName == null) {
            try {
                jlbProcName = new JLabel();
                jlbProcName.setName("jlbProcName");
                jlbProcName.setText(resSE.getString("label_ProcName"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return jlbProcName;
    }

    /**
     * Return the Panel1 property value.
     */
    private JPanel getJPanel1() {
        if (null == ivjJPanel1) {
            try {
                ivjJPanel1 = new JPanel();
                ivjJPanel1.setName("Panel1");
                ivjJPanel1.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(),
                                resSE.getString("label_ProcInfo")), new EmptyBorder(8, 8, 8, 8)));
                // Holds the procedure and output media, added as label-then-field pairs.
                ivjJPanel1.setLayout(new DialogLayout());
                ivjJPanel1.add(getProcNameLabel());
                ivjJPanel1.add(getProcName());
                ivjJPanel1.add(getOutputMediaLabel());
                ivjJPanel1.add(getOutputMedia());
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJPanel1;
    }

    /**
     * Return the Panel2 property value.
     */
    private JPanel getJPanel2() {
        if (null == ivjJPanel2) {
            try {
                ivjJPanel2 = new JPanel();
                ivjJPanel2.setName("Panel2");
                ivjJPanel2.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(),
                                resSE.getString("title_CertificateContent")), new EmptyBorder(8, 8, 8, 8)));
                // Label-then-field pairs in display order; the order of add calls is the order on
                // screen.
                ivjJPanel2.setLayout(new DialogLayout(8, 6));
                ivjJPanel2.add(getJLabel1());
                ivjJPanel2.add(getserialNumber());
                ivjJPanel2.add(getJLabel2());
                ivjJPanel2.add(getsurName());
                ivjJPanel2.add(getJLabel3());
                ivjJPanel2.add(getgivenName());
                ivjJPanel2.add(getJLabel4());
                ivjJPanel2.add(gettitle());
                ivjJPanel2.add(getJLabel5());
                ivjJPanel2.add(getemailAddress());
                ivjJPanel2.add(getJLabel6());
                ivjJPanel2.add(getcommonName());

                ivjJPanel2.add(getJLabel7());
                ivjJPanel2.add(getmonetaryLimit());
                ivjJPanel2.add(getJLabel8());
                ivjJPanel2.add(getcurrency());
                ivjJPanel2.add(getValidToLabel());
                ivjJPanel2.add(getValidTo());
                ivjJPanel2.add(getDateOfBirthLabel());
                ivjJPanel2.add(getDateOfBirth());
                ivjJPanel2.add(getCountryLabel());
                ivjJPanel2.add(getCountry());
                // Adding the button here is what creates jbtMore, which initialize then needs for
                // its listener.
                ivjJPanel2.add(getMore());
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJPanel2;
    }

    /**
     * Return the Panel3 property value.
     */
    private JPanel getJPanel3() {
        if (null == ivjJPanel3) {
            try {
                ivjJPanel3 = new JPanel();
                ivjJPanel3.setName("Panel3");
                ivjJPanel3.setBorder(new EmptyBorder(8, 8, 8, 8));
                // No components are added to this panel in this class; it sits below the content
                // panel.
                ivjJPanel3.setLayout(new GridBagLayout());
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjJPanel3;
    }

    private void initialize() {
        setName("IssuePanel");
        // The three panels stack top to bottom: procedure info, certificate content, then the
        // bordered empty panel.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(getJPanel1());
        add(getJPanel2());
        add(getJPanel3());
        // Must come after getJPanel2, since that call is the only one that creates jbtMore through
        // getMore.
        jbtMore.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The window holding this panel is cast to Dialog, so the panel has to sit
                    // inside a Dialog; any failure, including that cast, goes to the tracer.
                    StateDialog dlg = new StateDialog(
                                    (Dialog) SwingUtilities.getWindowAncestor(IssuePanel.this),
                                    SubjectPanel.stateActivate(certReq));
                    // Fixed size of 210 by 200 pixels for the subject detail dialog.
                    dlg.setSize(210, 200);
                    dlg.setVisible(true);
                } catch (Throwable t) {
                    commonData.tracer.handleError(t);
                }
            }

        });
    }

    /**
     * Obtained from CommonData.getInstance() and used here only for its tracer.
     */
    protected CommonData commonData = CommonData.getInstance();

    private LimitedField ivjcommonName = null;

    private LimitedField ivjcurrency = null;

    private LimitedField ivjemailAddress = null;

    private LimitedField ivjgivenName = null;

    private LimitedField ivjmonetaryLimit = null;

    private LimitedField ivjserialNumber = null;

    private LimitedField ivjsurName = null;

    private LimitedField ivjtitle = null;

    private LimitedField ivjValidTo = null;
    private LimitedField ivjCountry = null;

    /**
     * Emptied and refilled by every writeFields call.
     */
    private JComboBox ivjProcName = null;

    private JLabel jlbOutputMedia = null;

    private LimitedField ivjOutputMedia = null;

    /**
     * Return the ProcName property value.
     */
    private JComboBox getProcName() {
        if (ivjProcName == null) {
            try {
                ivjProcName = new JComboBox();
                ivjProcName.setName("ProcName");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjProcName;
    }

    private LimitedField getcommonName() {
        if (ivjcommonName == null) {
            try {
                ivjcommonName = new LimitedField(256, LimitedField.WILDCARD);
                ivjcommonName.setName("commonName");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjcommonName;
    }

    private LimitedField getcurrency() {
        if (ivjcurrency == null) {
            try {
                ivjcurrency = new LimitedField(256);
                ivjcurrency.setName("currency");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjcurrency;
    }

    private LimitedField getemailAddress() {
        if (ivjemailAddress == null) {
            try {
                ivjemailAddress = new LimitedField(256);
                ivjemailAddress.setName("emailAddress");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjemailAddress;
    }

    private LimitedField getgivenName() {
        if (ivjgivenName == null) {
            try {
                ivjgivenName = new LimitedField(256, LimitedField.UNLIMITED);
                ivjgivenName.setName("givenName");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjgivenName;
    }

    private LimitedField getValidTo() {
        if (ivjValidTo == null) {
            try {
                ivjValidTo = new LimitedField(256);
                ivjValidTo.setName("ValidTo");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjValidTo;
    }

    private LimitedField getDateOfBirth() {
        if (ivjDateOfBirth == null) {
            try {
                ivjDateOfBirth = new LimitedField(256);
                ivjDateOfBirth.setName("DateOfBirth");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjDateOfBirth;
    }

    private LimitedField getmonetaryLimit() {
        if (ivjmonetaryLimit == null) {
            try {
                ivjmonetaryLimit = new LimitedField(256);
                ivjmonetaryLimit.setName("monetaryLimit");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjmonetaryLimit;
    }

    protected LimitedField getserialNumber() {
        if (ivjserialNumber == null) {
            try {
                ivjserialNumber = new LimitedField(256);
                ivjserialNumber.setName("serialNumber");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjserialNumber;
    }

    private LimitedField getsurName() {
        if (ivjsurName == null) {
            try {
                ivjsurName = new LimitedField(256, LimitedField.UNLIMITED);
                ivjsurName.setName("surName");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjsurName;
    }

    private LimitedField gettitle() {
        if (ivjtitle == null) {
            try {
                ivjtitle = new LimitedField(256, LimitedField.UNLIMITED);
                ivjtitle.setName("title");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjtitle;
    }

    private LimitedField getCountry() {
        if (ivjCountry == null) {
            try {
                ivjCountry = new LimitedField(256);
                ivjCountry.setName("Country");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjCountry;
    }

    /**
     * Return the OutputMedia label.
     */
    private JLabel getOutputMediaLabel() {
        if (jlbOutputMedia == null) {
            try {
                jlbOutputMedia = new JLabel();
                jlbOutputMedia.setName("jlbOutputMedia");
                jlbOutputMedia.setText(resSE.getString("label_OutputMedia"));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return jlbOutputMedia;
    }

    /**
     * Return the OutputMedia property value.
     */
    private LimitedField getOutputMedia() {
        if (ivjOutputMedia == null) {
            try {
                ivjOutputMedia = new LimitedField(256, LimitedField.WILDCARD);
                ivjOutputMedia.setName("OutputMedia");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjOutputMedia;
    }

    /**
     * Set by setPkcs10Request or by getPkcs10Req; when non-null, writeFields reuses it instead of
     * prompting again.
     */
    private byte pkcs10Request[] = null;

    public void setPkcs10Request(final byte r[]) {
        pkcs10Request = r;
    }

    public byte[] getPkcs10Request() {
        return pkcs10Request;
    }

    /**
     * Adding to an empty JComboBox selects the first item, so after writeFields this is the first
     * procedure unless the user picks another; before writeFields the combo is empty and this
     * returns null.
     */
    public String getProcedure() {
        return (String) getProcName().getSelectedItem();
    }

    /**
     * Return the More button control
     */
    private JButton getMore() {
        if (jbtMore == null) {
            try {
                jbtMore = new JButton(resSE.getString("label_Subject"));
                jbtMore.setName("More");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return jbtMore;
    }

    /**
     * Shows an OK/Cancel dialog with a 20-row, 80-column text area, parses the pasted text with
     * Pkcs10Request and returns its bytes; any answer other than OK throws.
     */
    private byte[] getPkcs10Req() throws Exception {
        final JTextArea req = new JTextArea();
        final JScrollPane scrollPane = new JScrollPane(req);
        req.setRows(20);
        req.setColumns(80);
        final Object[] msg = { resSE.getString("label_PKCS10Request"), scrollPane };
        // A one-element array lets the anonymous Runnable hand its answer back, since a local int
        // could not be assigned from inside it.
        final int re[] = { 0 };
        final Runnable r = new Runnable() {
            public void run() {
                re[0] = JOptionPane.showConfirmDialog(Tracer.getTopWindow(), msg,
                                resSE.getString("title_EnterPKCS10Request"), JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.INFORMATION_MESSAGE, new ImageIcon());
            }
        };
        try {
            // Runs on the calling thread; the dialog call blocks until the user answers.
            r.run();
        } catch (final Throwable t) {
            commonData.tracer.traceError(t);
        }
        // 0 is JOptionPane.OK_OPTION; CANCEL_OPTION and CLOSED_OPTION both lead to the
        // cancellation exception.
        if (0 == re[0]) {
            // Keeping the bytes in the field lets a later writeFields skip the prompt.
            pkcs10Request = new Pkcs10Request(req.getText()).getBytes();
        } else {
            throw new Exception(resSE.getString("msg_PKCS10RequestCancelled"));
        }
        return pkcs10Request;
    }

    /**
     * Static, so the crs bundle is loaded when the class initializes, before any instance reads
     * label or message keys from it.
     */
    protected static ResourceBundle resSE = ResourceBundle.getBundle("crs");
}
