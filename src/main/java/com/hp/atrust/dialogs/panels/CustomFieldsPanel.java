/*
 * Builds a card dialog page that shows a product's custom text fields in columns of ten, with an
 * optional row for CIN and CSN. The constructor looks up the product, and initialize places each
 * custom field by its field number. Each static factory sets the panel's action and registers the
 * fields for its state. setDefaults merges default maps, and initSpecialFields later uses them to
 * prefill fields once. readSpecialFields joins the engraving lines and all field texts and checks
 * them for a code-page conflict before accepting them.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.cache.CrsProduct;
import com.hp.atrust.common.CustomField;
import com.hp.atrust.common.Product;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.StateDialog;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.regex.Matcher;
import com.hp.atrust.regex.Pattern;
import com.hp.atrust.tools.Encoding;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class CustomFieldsPanel extends ATrustStatePanel {

    private JPanel panelId = null;

    /**
     * Number of fields stacked in one column panel; field index i goes to column i / MAX_ROW.
     */
    private static final int MAX_ROW = 10;
    /**
     * Upper bound on column panels; getPanel rejects any index at or above it.
     */
    private static final int MAX_COL = 4;

    /**
     * Slots are filled lazily by getPanel, one panel per column of custom fields.
     */
    private JPanel[] panelArray = new JPanel[MAX_COL];
    private JLabel info = null;
    /**
     * Loaded once when the class initializes; it supplies every title, label and message used
     * here.
     */
    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

    /** label and field */
    private JLabel[] labels = null;
    /**
     * Indexed by field number minus one, parallel to labels and cf; initialize fills every slot,
     * including placeholders for unused numbers.
     */
    private LimitedField[] fields = null;
    private LimitedField cin = null;
    private LimitedField csn = null;

    /**
     * Resolved in the constructor from the Card.PRODUCT entry of the key values.
     */
    private CrsProduct prod = null;
    /**
     * A null slot means the product defines no custom field with that number.
     */
    private CustomField[] cf = null;
    /**
     * Null until setDefaults runs; the "=" branches of initSpecialFields read it without a null
     * check, so defaults must be set first.
     */
    private Map myMap = null;

    private JScrollPane scrollPane = null;
    private JPanel scrollPanel = null;
    private Border panelBorder = null;

    /**
     * First time called (for derived data)
     */
    private boolean first = true;

    /**
     * First activation of custom fields panel
     */
    private boolean firstProd;

    protected CustomFieldsPanel(int state, Map keyValues) {
        // The last super argument is true for every state except STATE_MODIFY.
        super(state, keyValues, "custom", (STATE_MODIFY != state));
        // initialize calls prod.getCustomFields(), so if no product matches, the failure goes to
        // handleException and the panel is left partly built.
        prod = CommonData.getInstance().getProduct((String) keyValues.get(Card.PRODUCT));
        initialize();
    }

    /**
     * Keys from later maps overwrite earlier ones, so in stateView and stateModify the defValues
     * entries win over keyValues on duplicate keys.
     */
    public void setDefaults(Map[] defMapArr) {
        myMap = new HashMap();
        for (int i = 0; i < defMapArr.length; i++) {
            myMap.putAll(defMapArr[i]);
        }
    }

    private JPanel getIdPanel() {
        if (null == panelId) {
            try {
                panelId = new JPanel();
                panelId.setName("Id");
                // One row of four cells holds the CIN label and field, then the sequence number
                // label and field.
                panelId.setLayout(new GridLayout(1, 4));
                panelId.setBorder(new CompoundBorder(
                        new TitledBorder(new EtchedBorder(), resSE.getString("title_GeneralInformation")),
                        new EmptyBorder(0, 8, 8, 8)));
                panelId.add(new JLabel(resSE.getString("label_Cin")));
                panelId.add(cin = new LimitedField(12));
                cin.setName("CIN");
                // The leading spaces put a visual gap between the two label and field pairs.
                panelId.add(new JLabel("      " + resSE.getString("label_CardSeqNr")));
                panelId.add(csn = new LimitedField(4));
                csn.setName("CSN");
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return panelId;
    }

    private Border getPanelBorder() {
        if (null == panelBorder) {
            // One border instance is created and shared by every column panel.
            panelBorder = new CompoundBorder(new TitledBorder(new EtchedBorder(), resSE.getString("title_Text")),
                    new EmptyBorder(4, 4, 4, 4));
        }
        return panelBorder;
    }

    private JPanel getPanel(int i) {
        // Throws Error rather than an exception; the catch Throwable in initialize still catches
        // it.
        if (i >= MAX_COL) {
            throw new Error("Panel index " + i + " out of bounds " + MAX_COL);
        }
        // The array is created at declaration, so this only matters if the field is ever reset to
        // null.
        if (null == panelArray) {
            panelArray = new JPanel[MAX_COL];
        }
        if (null == panelArray[i]) {
            try {
                panelArray[i] = new JPanel();
                panelArray[i].setName("Fields " + i);
                panelArray[i].setLayout(new DialogLayout());
                panelArray[i].setBorder(getPanelBorder());
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return panelArray[i];
    }

    /**
     * @return the scroll pane holding the field panels
     */
    private JScrollPane getScrollPane() {
        if (null == scrollPane) {
            try {
                // Columns grow sideways, so only a horizontal scrollbar is ever offered.
                scrollPane = new JScrollPane(getScrollPanel(), JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                scrollPane.setName("ScrollPane");
                scrollPane.setPreferredSize(new Dimension(540, 340));
            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return scrollPane;
    }

    /**
     * @return the panel shown inside the scroll pane
     */

    private JPanel getScrollPanel() {
        if (null == scrollPanel) {
            try {
                scrollPanel = new JPanel();
                scrollPanel.setName("ScrollPanel");
                scrollPanel.setLayout(new GridBagLayout());

            } catch (Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return scrollPanel;
    }

    /**
     * Initialize the class.
     */
    private void initialize() {

        try {
            setName("CustomFieldsPanel");
            labels = new JLabel[CustomField.NUMFIELDS];
            fields = new LimitedField[CustomField.NUMFIELDS];
            cf = new CustomField[CustomField.NUMFIELDS];
            int maxFieldNr = 0;
            CustomField[] mycf = prod.getCustomFields();
            // Each field goes into the slot for its 1-based number. A duplicate number overwrites
            // the earlier entry, and a number outside 1..NUMFIELDS throws into the catch below.
            for (int i = 0; i < mycf.length; i++) {
                int nr = mycf[i].fieldNr;
                cf[nr - 1] = mycf[i];
                if (nr > maxFieldNr) {
                    maxFieldNr = nr;
                }
            }
            // Ceiling division gives the number of columns needed; for a highest field number of
            // 35, (35 + 9) / 10 = 4.
            int maxCol = (maxFieldNr + MAX_ROW - 1) / (MAX_ROW);

            for (int i = 0; i < CustomField.NUMFIELDS; i++) {
                if (null != cf[i]) {
                    labels[i] = new JLabel(cf[i].label + ":");
                    // Each field's format string is compiled as the input pattern for its text
                    // field.
                    fields[i] = new InternationalField(60, Pattern.compile(cf[i].format));
                    // Editable only outside view state and only when the custom field allows
                    // editing.
                    fields[i].setEnabled(STATE_VIEW != getState() && cf[i].edit);
                    if ((null != cf[i].format) && (cf[i].format.length() > 0)) {
                        labels[i].setToolTipText("Format: " + cf[i].format);
                    }
                    fields[i].setName(cf[i].label);
                } else {
                    // Unused numbers still get a disabled placeholder, so every slot in labels and
                    // fields is non-null.
                    labels[i] = new JLabel(resSE.getString("label_Unused"));
                    fields[i] = new InternationalField(60);
                    labels[i].setEnabled(false);
                    fields[i].setEnabled(false);
                }
                // Indices 0 to 9 land in column 0, 10 to 19 in column 1, and so on.
                int col = (i / MAX_ROW);
                if (col <= maxCol) {
                    getPanel(col).add(labels[i]);
                    getPanel(col).add(fields[i]);
                }
            }

            setLayout(new GridBagLayout());
            // The CIN/CSN row exists only when viewing or modifying a card.
            if ((STATE_VIEW == getState()) || (STATE_MODIFY == getState())) {
                add(
                        getIdPanel(),
                        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 4), 0, 0));
            }
            // Column panels 0 to maxCol-1 are placed side by side at grid x equal to their index.
            for (int i = 0; i < maxCol; i++) {
                if (null != getPanel(i)) {
                    getScrollPanel().add(
                            getPanel(i),
                            new GridBagConstraints(i, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                                    GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
                }
            }

            getScrollPane().setViewportView(getScrollPanel());
            // Only the scroll pane row has weights of 1.0, so it takes all the extra space.
            add(
                    getScrollPane(),
                    new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                            GridBagConstraints.BOTH, new Insets(4, 6, 4, 6), 0, 0));

            // The info label is kept in a field and starts with no text.
            add(info = new JLabel(),
                    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH,
                            GridBagConstraints.BOTH, new Insets(4, 6, 4, 6), 0, 0));
        } catch (Throwable ivjExc) {
            handleException(ivjExc);
        }
    }

    @Override
    public void writeFields() throws FieldException {
        // After the parent writes the values, any text longer than 15 characters also becomes the
        // field's tooltip so the full content can be read.
        super.writeFields();
        for (int i = 0; i < CustomField.NUMFIELDS; i++) {
            if ((null != fields[i]) && (fields[i].getText().length() > 15)) {
                fields[i].setToolTipText(fields[i].getText());
            }
        }
    }

    @Override
    public void initSpecialFields() {
        int state = getState();
        for (int i = 0; i < CustomField.NUMFIELDS; i++) {
            // Enabled state is recomputed on every call from the current state and each field's
            // edit flag.
            fields[i].setEnabled((STATE_VIEW != state) && (null != cf[i]) && cf[i].edit);
        }
        // Prefilling happens in initial registration, or in add-card and replace-card when the
        // panel was created as the first product.
        if ((STATE_INIT_REG == state) || (firstProd && (STATE_ADD_CARD == state || STATE_REPLACE_CARD == state))) {
            // The flag makes prefilling run once per panel, so later calls do not overwrite what
            // the user typed.
            if (first) {
                first = false;
                for (int i = 0; i < CustomField.NUMFIELDS; i++) {
                    if ((null != cf[i]) && (cf[i].standard.length() > 0)) {
                        // "=key" copies a default value, "=key=regex=replacement" derives it
                        if (cf[i].standard.startsWith("=")) {
                            // The tokenizer skips empty tokens. "=key" gives one token and
                            // "=key=regex=replacement" gives three, for example DateOfBirth,
                            // (....)(..)(..) and $3-$2-$1 as built in main.
                            StringTokenizer st = new StringTokenizer(cf[i].standard, "=");
                            if (st.countTokens() < 3) {
                                // With fewer than three tokens, everything after the first "=" is
                                // the lookup key, so "=a=b" looks up "a=b"; a missing key sets the
                                // text to null.
                                fields[i].setText((String) myMap.get(cf[i].standard.substring(1)));
                            } else {
                                String in = (String) myMap.get(st.nextToken());
                                // When the source key is absent, the field keeps its current text.
                                if (null != in) {
                                    Pattern re = Pattern.compile(st.nextToken());
                                    Matcher me = re.matcher(in);
                                    String repl = st.nextToken();
                                    fields[i].setText(me.replaceAll(repl));
                                }
                            }
                        } else {
                            // A plain default only fills a field that is still empty.
                            if ((null == fields[i].getText()) || (0 == fields[i].getText().length())) {
                                fields[i].setText(cf[i].standard);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean readFields() throws FieldException {
        // Delegates to the overload with true.
        return readFields(true);
    }

    @Override
    protected boolean readSpecialFields(boolean changed) throws FieldException {
        String s = "";
        if (null != myMap) {
            // A missing engraving entry is concatenated as the text "null".
            s +=
                    ((String) myMap.get(Card.ENGRAVURE_LINE1)) + ((String) myMap.get(Card.ENGRAVURE_LINE2));
        }
        for (int i = 0; i < CustomField.NUMFIELDS; i++) {
            // Safe to dereference, because initialize creates a field for every index.
            s += fields[i].getText();
        }
        // The method returns false without error when the product is not a ptAtrustCard or when
        // Encoding.check finds no code-page conflict (it returns true for a conflict). It throws
        // only in the remaining case.
        if ((null != prod && !prod.ptAtrustCard) || !Encoding.check(s)) {
            // On a changed modify, CIN and CSN are passed to addFieldToUpdateValues along with the
            // custom fields.
            if (changed && (STATE_MODIFY == getState())) {
                addFieldToUpdateValues(Card.CIN);
                addFieldToUpdateValues(Card.CSN);
            }
            return false;
        }
        // Reached only for a ptAtrustCard product (or a null product) whose combined text has a
        // code-page conflict.
        throw new FieldException(resSE.getString("msg_CodepageConflict") + resSE.getString("msg_CodepageCustomFields"));
    }

    public String getProdId() {
        return prod.id;
    }

    /**
     * Creates the panel for a new card.
     */
    public static CustomFieldsPanel stateNewCard(int state, Map keyValues, boolean firstProd) {
        CustomFieldsPanel panel = new CustomFieldsPanel(state, keyValues);
        // New cards get no cccp action.
        panel.cccpAction = null;
        // Set after the constructor, so initialize never sees it; only initSpecialFields reads it.
        panel.firstProd = firstProd;
        for (int i = 0; i < CustomField.NUMFIELDS; i++) {
            // Keys run from CF + 1 to CF + NUMFIELDS; no CIN or CSN are registered here, since the
            // id panel is not built in these states.
            panel.addField(CustomField.CF + (i + 1),
                    panel.fields[i],
                    true,
                    false,
                    false);
        }
        return panel;
    }

    /**
     * Creates the panel for viewing a card.
     */
    public static CustomFieldsPanel stateView(Map keyValues, Map defValues) {
        // Both maps feed setDefaults, with defValues overriding on duplicate keys.
        CustomFieldsPanel panel = new CustomFieldsPanel(STATE_VIEW, keyValues);
        panel.setDefaults(new Map[] { keyValues, defValues });
        panel.cccpAction = null;
        panel.addField(Card.CIN, panel.cin, false, false, false);
        panel.addField(Card.CSN, panel.csn, false, false, false);
        for (int i = 0; i < CustomField.NUMFIELDS; i++) {
            panel.addField(CustomField.CF + (i + 1),
                    panel.fields[i],
                    false,
                    false,
                    false);
        }
        return panel;
    }

    /**
     * Creates the panel for modifying a card.
     */
    public static CustomFieldsPanel stateModify(Map keyValues, Map defValues) {
        CustomFieldsPanel panel = new CustomFieldsPanel(STATE_MODIFY, keyValues);
        panel.setDefaults(new Map[] { keyValues, defValues });
        // Only the modify panel carries a cccp action.
        panel.cccpAction = CccpAction.MODIFY_CARD;
        panel.addField(Card.CIN, panel.cin, false, false, false);
        panel.addField(Card.CSN, panel.csn, false, false, false);
        for (int i = 0; i < CustomField.NUMFIELDS; i++) {
            panel.addField(CustomField.CF + (i + 1),
                    panel.fields[i],
                    panel.fields[i].isEnabled(),
                    false,
                    false);
        }
        return panel;
    }

    /**
     * Starts the application.
     * @param args an array of command-line arguments
     */
    public static void main(java.lang.String[] args) {
        try {
            HashMap m = new HashMap();
            m.put(Card.PRODUCT, "1");
            m.put(Product.PROD_ID, "1");
            m.put(Product.PUBLISH_CERTS, "1");
            m.put(Product.DATE_OF_BIRTH_IN_CERT, "1");
            m.put(Product.FLAGS, new Integer(2).toString());
            m.put(Sig.DATE_OF_BIRTH, "19101231");
            CommonData.getInstance().product = new CrsProduct[] { new CrsProduct(m) };
            // Thirty-five fields need four columns; the first five are editable and all derive
            // their default from the date of birth.
            for (int i = 0; i < 35; i++) {
                CommonData.getInstance().product[0].addCustomField(new CustomField(i + 1, "Mehrzweckfeld " + (i + 1),
                        "^.{4,}$", "=" + "DateOfBirth" + "=(....)(..)(..)=$3-$2-$1", i < 5, null, null));
            }
            CustomFieldsPanel cp = stateView(m, m);
            // Marks the first field as not allowed to be empty before the dialog is shown.
            cp.fields[0].setEmptyNotAllowed(true);
            StateDialog dlg = new StateDialog((Frame) null, cp);
            dlg.setVisible(true);
            dlg.setLocation(200, 100);
            dlg.show();

        } catch (Throwable exception) {
            System.err.println("Exception occurred in main() of javax.swing.JPanel");
            exception.printStackTrace(System.out);
        }
    }
}
