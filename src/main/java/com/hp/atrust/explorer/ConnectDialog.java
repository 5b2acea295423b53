/*
 * Builds a modal dialog in which the user confirms the RA code and branch, picks a smart card and
 * a connection target, and can enter proxy credentials. initialize lays out one GridBag column and
 * creates each widget lazily through its getter. The card table is built from the token list by
 * reading one certificate per card. OK copies the RA values into the shared CommonData, validates
 * them with checkRaCodeBranch and records the chosen target. The card slot and certificate are
 * recorded as soon as a table row is chosen. Callers read the results through the getSelected
 * accessors after show returns.
 */
package com.hp.atrust.explorer;

import com.hp.atrust.crs.CrsCertReq;
import com.hp.atrust.crs.Token;
import com.hp.atrust.dialogs.panels.DialogLayout;
import com.hp.atrust.dialogs.panels.LimitedField;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.HotKey;
import com.hp.atrust.tools.Tracer;
import com.hp.atrust.tools.WindowTools;
import com.hp.pkcs11.Pkcs11;
import com.hp.pkcs11.Session;
import com.hp.pkcs11.TokenInfo;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;

public class ConnectDialog extends JDialog implements ActionListener {

    /**
     * Message bundle named crs; every label, title and error text in the dialog is looked up here
     * by key.
     */
    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

    private JLabel ivjRoTitle = null;
    private JTable ivjRoList = null;
    private JLabel ivjTargetTitle = null;
    private JComboBox ivjTargetList = null;
    private JButton ivjOk = null;
    private JButton ivjCancel = null;
    /**
     * Set only by a successful OK and reset to null by Cancel, so null after show means the dialog
     * ended without OK.
     */
    private Target selectedTarget = null;
    private JPanel ivjProxyPanel = null;
    private JTextField ivjProxyUser = null;
    private JPasswordField ivjProxyPassword = null;
    /**
     * Slot ID of the chosen card; stays -1 until a row is selected, or until a table with a single
     * card preselects it.
     */
    private int selectedSlot = -1;
    private Pkcs11 pkcs11 = null;
    private JPanel cPanel = null;
    /**
     * Certificate read from the chosen card, kept in step with selectedSlot by the same code
     * paths.
     */
    private X509Certificate selectedCert = null;
    private JPanel ivjRAPanel = null;
    private LimitedField ivjRACode = null;
    private LimitedField ivjRABranch = null;

    /**
     * Shared singleton that supplies configuration lookups, the stored RA code and branch, the
     * tracer and the proxy properties.
     */
    private CommonData commonData = CommonData.getInstance();


    /**
     * Both constructors make the dialog modal and may throw CrsException when token infos are
     * passed but none of them holds a usable card.
     */
    public ConnectDialog(Dialog owner, Target[] targets, TokenInfo[] ti, Pkcs11 pkcs11, boolean lower) throws CrsException {
        super(owner, true);
        initialize(targets, ti, pkcs11, lower);
    }

    public ConnectDialog(Frame owner, Target[] targets, TokenInfo[] ti, Pkcs11 pkcs11, boolean lower) throws CrsException {
        super(owner, true);
        initialize(targets, ti, pkcs11, lower);
    }

    /**
     * Rows are added top to bottom with the row counter. The card title and table appear only when
     * token infos are given, and the proxy panel only when proxyuser.prompt is above 0. OK and
     * Cancel share the last row. The card table is built before the OK button is first fetched,
     * because getOkButton enables the button only when the table already exists.
     */
    public void initialize(Target[] targets, TokenInfo[] ti, Pkcs11 pkcs11, boolean lower) throws CrsException {
        this.pkcs11 = pkcs11;
        setName("ConnectDialog");
        setTitle(resSE.getString("title_Connect"));
        cPanel = new JPanel();
        cPanel.setName("ConnectPanel");
        cPanel.setLayout(new GridBagLayout());
        setContentPane(cPanel);
        int buttons = 2;
        int row = 0;
        cPanel.add(getRAPanel(), new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 3, 2, 2), 0, 0));
        if (null != ti && ti.length > 0) {
            cPanel.add(getRoTitle(), new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
            JComponent tab = getRoList(ti);
            // getRoList traces its own exceptions and returns null, for example when no token
            // yields exactly one certificate, so a null here becomes the no-card error.
            if (null == tab)
                throw new CrsException(resSE.getString("msg_NoROCard"));
            cPanel.add(tab, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
        }
        cPanel.add(getTargetTitle(), new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
        cPanel.add(getTargetList(targets), new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
        // The same proxyuser.prompt value is checked again in actionPerformed, where level 2 or
        // higher also sets system properties.
        if (commonData.getInt("proxyuser.prompt", 0) > 0)
            cPanel.add(getProxyPanel(), new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        cPanel.add(getOkButton(), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
        cPanel.add(getCancelButton(), new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
        // Packing comes before centring so that centring uses the final dialog size.
        pack();
        WindowTools.center(this, null);

        // Enter triggers OK only when neither RA field is editable, that is, when both stored
        // values passed their field checks and editing was not configured.
        if (!getRACode().isEnabled() && !getRABranch().isEnabled())
            WindowTools.setDefaultButton(this, getOkButton());
        HotKey.close(cPanel);
    }

    /**
     * Shows the dialog only if a card table was created.
     */
    public void show() {
        // With null or empty token info the table is never built, so show returns at once and
        // every getSelected accessor keeps its initial value.
        if (null == ivjRoList)
            return;
        super.show();
    }

    /**
     * One row holds a label, the code field, a label and the branch field; the weights 10 and 8
     * give nearly all spare width to the two fields.
     */
    public JPanel getRAPanel() throws CrsException {
        if (ivjRAPanel == null) {
            ivjRAPanel = new JPanel();
            ivjRAPanel.setName("RA Panel");
            ivjRAPanel.setLayout(new GridBagLayout());
            GridBagConstraints c1 = new GridBagConstraints(0, 0, 1, 1, 0.1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0);
            GridBagConstraints c2 = new GridBagConstraints(1, 0, 1, 1, 10.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 6), 0, 0);
            GridBagConstraints c3 = new GridBagConstraints(2, 0, 1, 1, 0.1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 6, 0, 0), 0, 0);
            GridBagConstraints c4 = new GridBagConstraints(3, 0, 1, 1, 8.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0);

            ivjRAPanel.add(new JLabel(resSE.getString("label_sf_RACode") + ":"), c1);
            ivjRAPanel.add(getRACode(), c2);

            ivjRAPanel.add(new JLabel(resSE.getString("label_sf_RABranch") + ":"), c3);
            ivjRAPanel.add(getRABranch(), c4);
        }
        return ivjRAPanel;
    }

    private LimitedField getRACode() {
        if (ivjRACode == null) {
            try {
                // The field is created with 5 and LimitedField.NUMBER, and its minimum length is
                // also set to 5; any failure is only traced, which leaves the field null.
                ivjRACode = new LimitedField(5, LimitedField.NUMBER);
                ivjRACode.setMinLen(5);
                ivjRACode.setName("RA Code");
                // Editing is allowed when either ra.code.edit or ra.edit is true in the
                // configuration; otherwise the stored code is shown read-only.
                boolean edit = commonData.getBool("ra.code.edit", false)
                        || commonData.getBool("ra.edit", false);  // default is !edit
                ivjRACode.setText(commonData.raCode);
                // A stored code that fails the field's own check is cleared and the field is
                // forced editable, so OK cannot succeed until the user types a code.
                if (!ivjRACode.isOk()) {
                    edit = true;
                    ivjRACode.setText("");
                }
                ivjRACode.setEnabled(edit);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjRACode;
    }

    private LimitedField getRABranch() {
        if (ivjRABranch == null) {
            try {
                // Built with 4 and LimitedField.NUMBER; unlike the code field, no minimum length
                // is set.
                ivjRABranch = new LimitedField(4, LimitedField.NUMBER);
                ivjRABranch.setName("RA Branch");
                ivjRABranch.setText(commonData.raBranch);
                boolean edit = commonData.getBool("ra.branch.edit", false)
                        || commonData.getBool("ra.edit", false);  // default is !edit
                ivjRABranch.setText(commonData.raBranch);
                // This uses the same rule as the code field: an invalid stored branch is blanked
                // and the field made editable.
                if (!ivjRABranch.isOk()) {
                    edit = true;
                    ivjRABranch.setText("");
                }
                ivjRABranch.setEnabled(edit);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjRABranch;
    }

    private JLabel getTargetTitle() {
        if (ivjTargetTitle == null) {
            try {
                ivjTargetTitle = new JLabel();
                ivjTargetTitle.setName("TargetTitle");
                ivjTargetTitle.setText(resSE.getString("label_Connect"));
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjTargetTitle;
    }

    private JLabel getRoTitle() {
        if (ivjRoTitle == null) {
            try {
                ivjRoTitle = new JLabel();
                ivjRoTitle.setName("RoTitle");
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjRoTitle;
    }

    /**
     * Items keep the array order, so the first target is selected by default; a null array throws
     * inside the try and is only traced, leaving an empty combo box.
     */
    private JComboBox getTargetList(Target[] targets) {
        if (ivjTargetList == null) {
            try {
                ivjTargetList = new JComboBox();
                ivjTargetList.setName("TargetList");
                for (int i = 0; i < targets.length; i++)
                    ivjTargetList.addItem(targets[i]);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjTargetList;
    }

    /**
     * Re-parses the certificate's DER encoding with Bouncy Castle to reach the subject name, then
     * asks CrsCertReq for its CN attribute.
     */
    public static String extractCN(X509Certificate c) {
        try {
            byte[] ba = c.getEncoded();

            ByteArrayInputStream bais = new ByteArrayInputStream(ba);
            DERInputStream dIn = new DERInputStream(bais);
            // The top-level DER object of an X.509 certificate is a SEQUENCE, which is why the
            // cast holds for a well-formed certificate.
            ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
            dIn.close();
            X509CertificateStructure x = new X509CertificateStructure(seq);
            X509Name name = x.getSubject();
            return CrsCertReq.extractSubject(name, X509Name.CN);
        } catch (Throwable t) {
            Tracer.getInstance().traceError(t);
            // Any failure, including a null certificate or an encoding error, is traced and yields
            // an empty name rather than an exception.
            return "";
        }
    }

    /**
     * Builds the card table as a side effect: it reads every token, keeps those holding exactly
     * one certificate, and sets the title, OK state and preselection from the number of cards
     * found.
     */
    private JComponent getRoList(TokenInfo[] ti) {
        if (ivjRoList == null) {
            try {
                Vector subjects = new Vector(ti.length);
                Vector cardnumbers = new Vector(ti.length);
                Token[] cards = new Token[ti.length];
                final X509Certificate[] certs = new X509Certificate[ti.length];
                final int[] slotList = new int[ti.length];
                int found = 0;
                for (int i = 0; i < ti.length; i++) {
                    cards[i] = new Token(ti[i]);
                    // Each token is read through the shared PKCS#11 instance with the arguments 1
                    // and C.CH.EKEY; a card counts only when exactly one certificate results.
                    cards[i].read(pkcs11, 1, new String[]{"C.CH.EKEY"});
                    if (cards[i].size() == 1) {
                        try {
                            cardnumbers.add(ti[i].serialNumber);
                            subjects.add(extractCN(cards[i].getCertificates()[0]));
                            // certs and slotList are indexed by found, not by i, so table row k
                            // maps to the k-th accepted card; with tokens A, B and C where only A
                            // and C qualify, rows 0 and 1 hold the slots of A and C.
                            certs[found] = cards[i].getCertificates()[0];
                            slotList[found++] = ti[i].slotID;
                        } catch (Throwable t) {
                        }
                    }
                }
                // This is thrown inside the try, so handleException only traces it and the method
                // returns null, which initialize turns into the same message.
                if (0 == found)
                    throw new CrsException(resSE.getString("msg_NoROCard"));
                final String[][] tab = new String[found][2];
                for (int i = 0; i < found; i++) {
                    tab[i][0] = (String) cardnumbers.get(i);
                    tab[i][1] = (String) subjects.get(i);
                }
                final TableModel tabModel =
                        new AbstractTableModel() {
                            public int getColumnCount() {
                                return 2;
                            }

                            public int getRowCount() {
                                return tab.length;
                            }

                            public Object getValueAt(int row, int col) {
                                // Every cell value gets a leading space to pad the text off the
                                // grid line.
                                return " " + tab[row][col];
                            }

                            public boolean isCellEditable() {
                                return false;
                            }
                        };
                ivjRoList = new JTable(tabModel);
                ivjRoList.setName("RoList");
                ivjRoList.setRowSelectionAllowed(true);
                ivjRoList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // With several cards, OK stays disabled until the user clicks a row; the listener
                // then copies that row's slot and certificate and enables OK.
                if (tab.length > 1) {
                    getRoTitle().setText(resSE.getString("label_SelectRO"));
                    getOkButton().setEnabled(false);
                    ListSelectionModel rowSM = ivjRoList.getSelectionModel();
                    rowSM.addListSelectionListener(new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent e) {
                            selectedSlot = slotList[ivjRoList.getSelectedRow()];
                            selectedCert = certs[ivjRoList.getSelectedRow()];
                            getOkButton().setEnabled(true);
                        }
                    });
                } else {                      // ==1
                    // With one card, the table is disabled and its card is preselected, so no
                    // click is needed.
                    getRoTitle().setText(resSE.getString("label_RO"));
                    ivjRoList.setEnabled(false);
                    selectedSlot = slotList[0];
                    selectedCert = certs[0];
                }
                ivjRoList.setGridColor(Color.gray);
                ivjRoList.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
                Dimension d = ivjRoList.getPreferredSize();
                // The preferred width is widened by 100 pixels beyond what the columns ask for.
                d.width += 100;
                ivjRoList.setPreferredSize(d);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjRoList;
    }

    /**
     * Return the ProxyPanel property value.
     * @return javax.swing.JPanel
     */
    private JPanel getProxyPanel() {
        if (ivjProxyPanel == null) {
            try {
                ivjProxyPanel = new JPanel();
                ivjProxyPanel.setName("ProxyPanel");
                ivjProxyPanel.setLayout(new DialogLayout());
                // Titled etched frame with 8 pixels of inner padding; DialogLayout places the two
                // label/field pairs.
                ivjProxyPanel.setBorder(new CompoundBorder(
                        new TitledBorder(new EtchedBorder(),
                                resSE.getString("title_Proxy")),
                        new EmptyBorder(8, 8, 8, 8)));
                ivjProxyPanel.add(new JLabel(resSE.getString("label_ProxyUser")));
                ivjProxyPanel.add(getProxyUser());
                ivjProxyPanel.add(new JLabel(resSE.getString("label_ProxyPassword")));
                ivjProxyPanel.add(getProxyPassword());
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjProxyPanel;
    }

    /**
     * Return the ProxyUser property value.
     * @return javax.swing.JTextField
     */
    private JTextField getProxyUser() {
        if (ivjProxyUser == null) {
            try {
                ivjProxyUser = new JTextField();
                ivjProxyUser.setName("ProxyUser");
                // The user field is prefilled from the stored cm.ssl.proxyuser property when one
                // exists; the password field always starts empty.
                String s = commonData.cmsdk.getProperty("cm.ssl.proxyuser");
                if (null != s)
                    ivjProxyUser.setText(s);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjProxyUser;
    }

    /**
     * Return the ProxyPassword property value.
     * @return javax.swing.JPasswordField
     */
    private JPasswordField getProxyPassword() {
        if (ivjProxyPassword == null) {
            try {
                ivjProxyPassword = new JPasswordField();
                ivjProxyPassword.setName("ProxyPassword");
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjProxyPassword;
    }

    private JButton getCancelButton() {
        if (ivjCancel == null) {
            try {
                ivjCancel = new JButton(resSE.getString("button_Cancel"));
                ivjCancel.setName("CancelButton");
                ivjCancel.addActionListener(this);
                ivjCancel.setDefaultCapable(false);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjCancel;
    }

    private JButton getOkButton() {
        if (ivjOk == null) {
            try {
                ivjOk = new JButton(resSE.getString("button_OK"));
                ivjOk.setName("OkButton");
                ivjOk.addActionListener(this);
                ivjOk.setDefaultCapable(true);
                // The button starts enabled only if the card table already exists; getRoList may
                // disable it again when there are several cards.
                ivjOk.setEnabled(null != ivjRoList);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjOk;
    }

    /**
     * Handles OK and Cancel, the only two buttons that register this listener.
     */
    public void actionPerformed(ActionEvent e) {
        if (null != ivjOk && e.getSource() == ivjOk) {
            try {
                boolean valid = true;
                // Only editable RA fields are read back, and a disabled field leaves the value
                // already in CommonData untouched. An editable field that is empty or fails isOk
                // marks the input invalid; both fields are checked before the error is thrown.
                if (ivjRACode.isEnabled()) {
                    if (ivjRACode.isOk() && !ivjRACode.isEmpty()) {
                        commonData.raCode = ivjRACode.getText();
                        commonData.tracer.trace(Tracer.INFO, "RA Code set to   " + commonData.raCode);
                    } else valid = false;
                }
                if (ivjRABranch.isEnabled()) {
                    if (ivjRABranch.isOk() && !ivjRABranch.isEmpty()) {
                        commonData.raBranch = ivjRABranch.getText();
                        commonData.tracer.trace(Tracer.INFO, "RA Branch set to " + commonData.raBranch);
                    } else valid = false;
                }
                if (!valid)
                    throw new CrsException(resSE.getString("msg_InvalidRA"));
                // This runs on the CommonData values however they were set, so preset read-only
                // values are range-checked too.
                checkRaCodeBranch();

                selectedTarget = (Target) ivjTargetList.getSelectedItem();

                // Saves the proxy user/password in the app properties and updates the global used proxy variables
                if (null != ivjProxyUser && null != ivjProxyPassword) {
                    commonData.cmsdk.setProperty("cm.ssl.proxyuser", getProxyUser().getText());
                    commonData.cmsdk.setProperty("cm.ssl.proxypassword", getProxyPassword().getText());
                    // At level 2 or higher the credentials are also written to the JVM system
                    // properties https.proxyUser and https.proxyPassword, which are visible
                    // process-wide.
                    if (commonData.getInt("proxyuser.prompt", 0) >= 2) {
                        System.setProperty("https.proxyUser", getProxyUser().getText());
                        System.setProperty("https.proxyPassword", getProxyPassword().getText());
                    }
                }
                dispose();
            } catch (Exception ex) {
                CommonData.getInstance().tracer.handleError(ex);
            }
            return;
        }
        if (null != ivjCancel && e.getSource() == ivjCancel) {
            // Cancel clears only the target; slot and certificate keep any values set by a row
            // selection or by the single-card preselection.
            selectedTarget = null;
            dispose();
            return;
        }
    }

    /**
     * Return the selected target.
     * @return The selected target or <b>null</b>, if the user cancelled the dialog.
     */
    public Target getSelectedTarget() {
        return selectedTarget;
    }

    /**
     * Return the slot of the selected card.
     * @return The selected slot or -1, if no card was selected.
     */
    public int getSelectedSlot() {
        return selectedSlot;
    }


    /**
     * Return the certificate of the selected card.
     * @return The selected certificate or <b>null</b>, if no card was selected.
     */
    public X509Certificate getSelectedCert() {
        return selectedCert;
    }

    private static void handleException(java.lang.Throwable exception) {
        CommonData.getInstance().tracer.traceError(exception);
    }


    /**
     * Requires both values to be present, then range-checks them and rewrites them in CommonData
     * in canonical decimal form. Each failure throws a CrsException whose key and arguments name
     * the offending property.
     */
    private void checkRaCodeBranch() throws CrsException {
        if (null == commonData.raCode || 0 == commonData.raCode.length())
            throw new CrsException("msg_ConfigPropertyMissingX", new Object[]{"crs.ra.code"});
        if (null == commonData.raBranch || 0 == commonData.raBranch.length())
            throw new CrsException("msg_ConfigPropertyMissingX", new Object[]{"crs.ra.branch"});
        try {
            int x = Integer.parseInt(commonData.raCode);
            // The code must parse to 10000 to 99999; for example "012345" parses to 12345 and is
            // stored back as "12345", while "9999" is rejected.
            if (x < 10000 || x > 99999) throw new NumberFormatException();
            commonData.raCode = String.valueOf(x);
        } catch (NumberFormatException nfe) {
            throw new CrsException("msg_ConfigPropertyInvalidXX", new Object[]{"crs.ra.code", commonData.raCode});
        }
        try {
            int x = Integer.parseInt(commonData.raBranch);
            // The branch must parse to 0 to 9999; for example "0042" becomes "42", and "-1" or
            // "10000" are rejected.
            if (x < 0 || x > 9999) throw new NumberFormatException();
            commonData.raBranch = String.valueOf(x);
        } catch (NumberFormatException nfe) {
            throw new CrsException("msg_ConfigPropertyInvalidXX", new Object[]{"crs.ra.branch", commonData.raBranch});
        }
    }


// =======================================================

    /**
     * For test purposes only!
     */

    public static void main(String[] args) {
        try {
            System.setProperty("com.hp.pkcs11.lib", "asignp11");
            Session s1 = null;
            Pkcs11 pkcs11 = Pkcs11.getInstance();
            pkcs11.initialize(null);
            int[] slots = pkcs11.getSlotList(true);
            Vector v = new Vector(slots.length);
            for (int i = 0; i < slots.length; i++) {
                // Only hardware slots are offered to the dialog.
                if (pkcs11.getSlotInfo(slots[i]).isHwSlot()) {
                    TokenInfo ti = pkcs11.getTokenInfo(slots[i]);
                    v.add(ti);
                }
            }
            TokenInfo[] tia = (TokenInfo[]) v.toArray(new TokenInfo[v.size()]);
            JFrame frame = new JFrame("Test");
            ConnectDialog cd = new ConnectDialog(frame, new Target[]
                    {new Target("Echtsystem", "cms", "ccm", "", null),
                            new Target("Schulung", "cms", "ccm", "", null),
                            new Target("Test", "cms", "ccm", "", null),
                            new Target("Test 2", "cms", "ccm", "", null)
                    }, tia, pkcs11, false);
            frame.toFront();
            cd.show();
            System.out.println("Selected target " + cd.getSelectedTarget() + " and slot " + cd.getSelectedSlot());
            System.exit(0);
        } catch (Throwable exception) {
            System.err.println("Exception occurred in main() of javax.swing.JPanel");
            exception.printStackTrace(System.out);
        }
    }

}
