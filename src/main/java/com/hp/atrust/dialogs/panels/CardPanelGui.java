/*
 * Builds a two-column Swing form for a card contract. The left column holds personal data, card
 * data and certificate data; the right column holds billing, identification and custom data.
 * initGui starts the build: it calls the two column builders, which call the section-panel
 * builders, which in turn call one getter per label, field, combo box or check box. Each getter
 * creates its component on the first call and stores it in a protected field, so later calls and
 * subclasses get the same instance. Label texts come from the shared bundle resSE, and the combo
 * boxes take their value lists from commonData, which the constructor sets before any getter can
 * use it.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.regex.Pattern;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Each section panel reaches its components only through these getters. A subclass that overrides
 * a getter therefore changes what gets added to the form, as long as initGui has not built that
 * section yet.
 */
public class CardPanelGui extends ATrustStatePanel {
  /**
   * Loaded once, when the class is first initialised, from base name "crs", and shared by every
   * instance. getString throws MissingResourceException for an unknown key; inside a getter that
   * exception goes to handleException, and the component is left created but without its text.
   */
  protected static ResourceBundle resSE = ResourceBundle.getBundle("crs");

  /**
   * Holds the value lists for the six combo fields (annual fee, product, card fee, ID type, ID
   * country, company). It is read only when those getters first run.
   */
  protected CommonData commonData;

  /**
   * The components from here down start as null and are filled by their getters on first use. The
   * getter assigns the field right after construction. If the constructor throws, the field stays
   * null, the getter returns null, and the next call tries again. If a later setter throws, the
   * half-configured instance stays cached.
   */
  protected Box ivjLeftCol = null;

  protected JPanel ivjPersonalPanel = null;

  protected JPanel ivjCardProdPanel = null;

  protected Box ivjRAPanel = null;

  protected Box ivjCardSeqNrBox = null;

  protected JPanel ivjProductPanel = null;

  protected Box ivjLimitPanel = null;

  protected Box ivjRightCol = null;

  protected JPanel ivjBillingPanel = null;

  protected JPanel ivjIdentPanel = null;

  protected JPanel ivjJPanelCustom = null;

  protected JPanel ivjPaymentPanel = null;

  protected JLabel ivjJLabel1 = null;

  protected JLabel ivjJLabel2 = null;

  protected JLabel ivjJLabel10 = null;

  protected JLabel ivjJLabel11 = null;

  protected JLabel ivjJLabel12 = null;

  protected JLabel ivjJLabel15 = null;

  protected JLabel ivjJLabel17 = null;

  protected JLabel ivjJLabel18 = null;

  protected JLabel ivjJLabel19 = null;

  protected JLabel ivjJLabel20 = null;

  protected JLabel ivjJLabel21 = null;

  protected JLabel ivjJLabel22 = null;

  protected JLabel ivjJLabel6 = null;

  protected JLabel ivjJLabel7 = null;

  protected JLabel ivjJLabel9 = null;

  protected LimitedField ivjAccountInfo = null;

  protected LimitedField ivjAccountNumber = null;

  protected ComboField ivjAnnualFee = null;

  protected JCheckBox ivjAutoReplaceFlag = null;

  protected LimitedField ivjBillingBankCode = null;

  protected ComboField ivjCardFee = null;

  protected LimitedField ivjCardSeqNr = null;

  protected ComboField ivjProduct = null;

  protected JCheckBox ivjCertificateAccess = null;

  protected LimitedField ivjCIN = null;

  protected LimitedField ivjCurrency = null;

  protected LimitedField ivjEmailAddress = null;

  protected LimitedField ivjEngravureLine1 = null;

  protected LimitedField ivjEngravureLine2 = null;

  protected LimitedField ivjIdAuthority = null;

  protected LimitedField ivjIdNumber = null;

  protected ComboField ivjIdType = null;

  protected LimitedField ivjMonetaryLimit = null;

  protected LimitedField ivjPseudonym = null;

  protected JLabel ivjJLabel26 = null;

  protected JCheckBox ivjWarranty = null;

  protected ComboField ivjCompany = null;

  protected JCheckBox ivjDateOfBirthFlag = null;

  protected JLabel jlbProduct = null;

  protected TextLabel LabelEmail2 = null;

  protected JLabel ivjJLabelCustom = null;

  protected LimitedField ivjCustom = null;

  protected JLabel ivjJLabelIdCountry = null;

  protected ComboField ivjIdCountry = null;

  protected JLabel ivjJLabelName = null;

  protected LimitedField ivjName = null;

  protected DateField ivjIdIssueDate = null;

  protected JLabel ivjJLabel23 = null;

  protected JLabel ivjJLabel24 = null;

  protected JLabel ivjJLabel25 = null;

  protected LimitedField ivjRaBranch = null;

  protected LimitedField ivjRaCode = null;

  protected DateField ivjCertLifetime = null;

  protected JLabel jlbCertLifetime = null;

  protected JLabel jlbReference = null;

  protected LimitedField ivjReference = null;

  protected JLabel jlbTemplate = null;

  protected LimitedField ivjTemplate = null;

  /**
   * Shown to the right of the card sequence number field in the same box.
   */
  protected JLabel ivjChipVers = null;

  protected JLabel ivjJLabelIban = null;

  protected LimitedField ivjIBAN = null;

  protected JLabel ivjJLabelBIC = null;

  protected LimitedField ivjBIC = null;

  protected JTabbedPane paymentPane = null;

  /**
   * Starred label placed under the payment tab pane in the billing panel. Its getter is private,
   * so subclasses can reach it only through this field.
   */
  protected LabeledStar ivjCheckPayment = null;

  /**
   * contructor data for the combo boxes.
   */
  protected CardPanelGui(int state, Map cardObj, boolean validate) {
    // Passes the fixed key "contract" to the superclass together with the state, the card map and
    // the validate flag, unchanged.
    super(state, cardObj, "contract", validate);
    // Set here so that every combo getter, which reads commonData's lists, finds it non-null once
    // construction has returned.
    commonData = CommonData.getInstance();
  }

  /**
   * initialize the gui components.
   */
  protected void initGui() {
    // Any Throwable from building either column, including a missing bundle key, is caught below
    // and sent to handleException, so initGui itself never throws.
    try {
      setName("CardPanel");
      setLayout(new GridBagLayout());
      // Fixed start size in pixels; the GridBagLayout set on the line above places the two columns
      // inside it.
      setSize(533, 600);
      GridBagConstraints constraintsCol1 = new GridBagConstraints();
      // The left column stretches sideways to fill its cell but keeps its own height. Anchor NORTH
      // pins it to the top when the cell is taller than the column.
      constraintsCol1.fill = GridBagConstraints.HORIZONTAL;
      constraintsCol1.anchor = GridBagConstraints.NORTH;
      // Right inset is 0, so the 8-pixel gap between the columns comes only from the right
      // column's left inset.
      constraintsCol1.insets = new Insets(8, 8, 8, 0);
      // Both columns have weightx 0.5, so extra width is split evenly. For example, 100 spare
      // pixels give each column 50.
      constraintsCol1.weightx = 0.5;
      // With weighty 1.0 on both cells, extra height goes to the cells, not to space around the
      // grid. Together with NORTH this leaves the empty space below the columns.
      constraintsCol1.weighty = 1.0;
      add(getLeftCol(), constraintsCol1);
      // gridx and gridy stay at their RELATIVE defaults, so this second add lands in the next cell
      // of the same row, to the right of the left column.
      GridBagConstraints constraintsCol2 = new GridBagConstraints();
      constraintsCol2.fill = GridBagConstraints.HORIZONTAL;
      constraintsCol2.anchor = GridBagConstraints.NORTH;
      // Uses the full 8-pixel inset on every side, unlike the left column.
      constraintsCol2.insets = new Insets(8, 8, 8, 8);
      constraintsCol2.weightx = 0.5;
      constraintsCol2.weighty = 1.0;
      add(getRightCol(), constraintsCol2);
    } catch (Throwable ivjExc) {
      // Failures go to the superclass handler; whatever part of the layout was added before the
      // failure stays in place.
      handleException(ivjExc);
    }
  }

  /**
   * build the left column panel.
   * 
   * @return the left column panel
   */
  protected Box getLeftCol() {
    // Built only once; later calls, even from a subclass, return the same Box without adding
    // children again.
    if (ivjLeftCol == null) {
      try {
        ivjLeftCol = new Box(BoxLayout.Y_AXIS);
        ivjLeftCol.setName("Col1");
        // Top-to-bottom order is personal data, card data, then certificate/product data, with a
        // fixed 4-pixel vertical strut between them.
        ivjLeftCol.add(getPersonalPanel());
        ivjLeftCol.add(Box.createVerticalStrut(4));
        ivjLeftCol.add(getCardProdPanel());
        ivjLeftCol.add(Box.createVerticalStrut(4));
        ivjLeftCol.add(getProductPanel());
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjLeftCol;
  }

  /**
   * build the right column panel.
   * 
   * @return the right column panel
   */
  protected Box getRightCol() {
    // Same lazy pattern as the left column. It holds billing, identification and custom data, also
    // with 4-pixel struts.
    if (ivjRightCol == null) {
      try {
        ivjRightCol = new Box(BoxLayout.Y_AXIS);
        ivjRightCol.setName("Col2");
        ivjRightCol.add(getBillingPanel());
        ivjRightCol.add(Box.createVerticalStrut(4));
        ivjRightCol.add(getIdentPanel());
        ivjRightCol.add(Box.createVerticalStrut(4));
        ivjRightCol.add(getJPanelCustom());
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjRightCol;
  }

  /**
   * build the personal information panel.
   * 
   * @return the personal information panel
   */
  protected JPanel getPersonalPanel() {
    if (ivjPersonalPanel == null) {
      try {
        ivjPersonalPanel = new JPanel();
        ivjPersonalPanel.setName("PersonalPanel");
        ivjPersonalPanel.setLayout(new DialogLayout());
        // A titled etched frame with inner padding of 0 top, 8 left, 4 bottom and 8 right. Every
        // section panel except identification uses this padding.
        ivjPersonalPanel.setBorder(new CompoundBorder(
            new TitledBorder(new EtchedBorder(), resSE
                .getString("title_PersonalInformationCard")), new EmptyBorder(
                0, 8, 4, 8)));
        // Components are added as label then input, in this order. Inserting a new row means
        // adding its label and its field next to each other at the right place.
        ivjPersonalPanel.add(getJLabel17());
        ivjPersonalPanel.add(getCIN());
        ivjPersonalPanel.add(getJLabelName());
        // The name field is created disabled, so the user cannot type into it here.
        ivjPersonalPanel.add(getSigName());
        ivjPersonalPanel.add(getJLabel18());
        ivjPersonalPanel.add(getPseudonym());
        ivjPersonalPanel.add(getJLabel19());
        ivjPersonalPanel.add(getEmailAddress());
        ivjPersonalPanel.add(getJLabelTemplate());
        ivjPersonalPanel.add(getTemplate());
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjPersonalPanel;
  }

  /**
   * build the card information panel.
   * 
   * @return the card information panel
   */
  protected JPanel getCardProdPanel() {
    if (ivjCardProdPanel == null) {
      try {
        ivjCardProdPanel = new JPanel();
        ivjCardProdPanel.setName("CardProdPanel");
        ivjCardProdPanel.setLayout(new DialogLayout());
        ivjCardProdPanel.setBorder(new CompoundBorder(
            new TitledBorder(new EtchedBorder(), resSE
                .getString("title_CardInformation")), new EmptyBorder(0, 8, 4,
                8)));
        ivjCardProdPanel.add(getJLabel1());
        ivjCardProdPanel.add(getEngravureLine1());
        ivjCardProdPanel.add(getJLabel2());
        ivjCardProdPanel.add(getEngravureLine2());
        ivjCardProdPanel.add(getJLabel6());
        // The field slot of this row is a horizontal Box holding the sequence number input and the
        // chip version label, not a single field.
        ivjCardProdPanel.add(getCardSeqNrBox());
        ivjCardProdPanel.add(getJLabel23());
        // The RA row likewise takes a Box with two inputs, the RA code and the RA branch, under
        // one label.
        ivjCardProdPanel.add(getRAPanel());
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjCardProdPanel;
  }

  /**
   * build the card sequence number box.
   * 
   * @return the card sequence number box
   */
  protected Box getCardSeqNrBox() {
    if (ivjCardSeqNrBox == null) {
      try {
        ivjCardSeqNrBox = new Box(BoxLayout.X_AXIS);
        ivjCardSeqNrBox.setName("CSNBox");
        ivjCardSeqNrBox.add(getCardSeqNr());
        ivjCardSeqNrBox.add(Box.createHorizontalStrut(4));
        ivjCardSeqNrBox.add(getChipVers());
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjCardSeqNrBox;
  }

  /**
   * build the RACodeBranch panel.
   * 
   * @return the RA Code Branch panel
   */
  protected Box getRAPanel() {
    if (ivjRAPanel == null) {
      try {
        ivjRAPanel = new Box(BoxLayout.X_AXIS);
        ivjRAPanel.setName("RABox");
        ivjRAPanel.add(getRaCode());
        ivjRAPanel.add(Box.createHorizontalStrut(4));
        ivjRAPanel.add(getRaBranch());
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjRAPanel;
  }

  /**
   * build the product information panel.
   * 
   * @return the product information panel
   */
  protected JPanel getProductPanel() {
    if (ivjProductPanel == null) {
      try {
        ivjProductPanel = new JPanel();
        ivjProductPanel.setName("JPanel3");
        // Unlike the other sections, this panel passes explicit numbers to DialogLayout; the
        // billing panel passes (10, 8).
        ivjProductPanel.setLayout(new DialogLayout(8, 6));
        ivjProductPanel.setBorder(new CompoundBorder(
            new TitledBorder(new EtchedBorder(), resSE
                .getString("title_CertificateInformation")),
            new EmptyBorder(0, 8, 4, 8)));
        ivjProductPanel.add(getProductLabel());
        ivjProductPanel.add(getProduct());
        ivjProductPanel.add(getCertLifetimeLabel());
        // The certificate lifetime date field has neither an earliest nor a latest date set,
        // unlike the ID issue date field.
        ivjProductPanel.add(getCertLifetime());
        ivjProductPanel.add(getJLabel15());
        // The monetary limit row also uses a Box, holding the amount field and a currency field
        // side by side.
        ivjProductPanel.add(getLimitPanel());
        // The two check boxes come after the last label–field pair and have no label of their own.
        ivjProductPanel.add(getCertificateAccess());
        ivjProductPanel.add(getDateOfBirthFlag());
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjProductPanel;
  }

  /**
   * build the limit information box.
   * 
   * @return the limit information box
   */
  protected Box getLimitPanel() {
    if (ivjLimitPanel == null) {
      try {
        ivjLimitPanel = new Box(BoxLayout.X_AXIS);
        ivjLimitPanel.setName("LimitBox");
        ivjLimitPanel.add(getMonetaryLimit());
        ivjLimitPanel.add(Box.createHorizontalStrut(4));
        ivjLimitPanel.add(getCurrency());
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjLimitPanel;
  }

  /**
   * build the billing information panel.
   * 
   * @return the billing information panel
   */
  protected JPanel getBillingPanel() {
    if (ivjBillingPanel == null) {
      try {
        ivjBillingPanel = new JPanel();
        ivjBillingPanel.setName("Billing");
        ivjBillingPanel.setLayout(new DialogLayout(10, 8));
        ivjBillingPanel.setBorder(new CompoundBorder(
            new TitledBorder(new EtchedBorder(), resSE
                .getString("title_BillingInformation")), new EmptyBorder(0, 8,
                4, 8)));
        // The company combo is the first row of billing data.
        ivjBillingPanel.add(getJLabel26());
        ivjBillingPanel.add(getCompany());
        // The bank code label and field are added here first. getPaymentTab, called below, adds
        // the same instances to its account tab. A Swing component has only one parent, so that
        // second add takes them out of this panel, and they end up showing only inside the account
        // tab.
        ivjBillingPanel.add(getJLabel7());
        ivjBillingPanel.add(getBillingBankCode());

        // This label is created inline and not cached in a field, so subclasses cannot reach it.
        // TOP alignment keeps its text level with the top of the taller tab pane beside it.
        JLabel label = new JLabel(resSE.getString("label_account"));
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setVerticalAlignment(SwingConstants.TOP);
        ivjBillingPanel.add(label);
        // getPaymentTab builds a new tab pane on every call, so this panel must call it only once.
        ivjBillingPanel.add(getPaymentTab());
        // The starred payment label follows the tab pane directly.
        ivjBillingPanel.add(getCheckPayment());
        ivjBillingPanel.add(getJLabel12());
        ivjBillingPanel.add(getAccountInfo());

        ivjBillingPanel.add(getJLabel9());
        ivjBillingPanel.add(getCardFee());
        ivjBillingPanel.add(getJLabel10());
        // Card fee and annual fee are combo boxes filled from commonData.
        ivjBillingPanel.add(getAnnualFee());

        ivjBillingPanel.add(getReferenceLabel());
        ivjBillingPanel.add(getReference());
        // The warranty and auto-replace check boxes end the billing panel, after the reference
        // row.
        ivjBillingPanel.add(getWarranty());
        ivjBillingPanel.add(getAutoReplaceFlag());
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjBillingPanel;
  }

  /**
   * build the identification panel.
   * 
   * @return the identification panel
   */
  protected JPanel getIdentPanel() {
    if (ivjIdentPanel == null) {
      try {
        ivjIdentPanel = new JPanel();
        ivjIdentPanel.setName("IdPanel");
        ivjIdentPanel.setLayout(new DialogLayout());
        ivjIdentPanel.setBorder(new CompoundBorder(
            new TitledBorder(new EtchedBorder(), resSE
                .getString("title_Identification")), new EmptyBorder(0, 8, 0,
                8)));
        // Rows in order: ID type, ID country, ID number, issuing authority, issue date.
        ivjIdentPanel.add(getJLabel20()); // Idtype-Label
        ivjIdentPanel.add(getIdType()); // Idtype-value
        ivjIdentPanel.add(getJLabelIdCountry());
        ivjIdentPanel.add(getIdCountry());
        ivjIdentPanel.add(getJLabel21());
        ivjIdentPanel.add(getIdNumber());
        ivjIdentPanel.add(getJLabel22());
        ivjIdentPanel.add(getIdAuthority());
        ivjIdentPanel.add(getJLabel25());
        // The issue date field's latest date is fixed when this getter first runs.
        ivjIdentPanel.add(getIdIssueDate());
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjIdentPanel;
  }

  /**
   * build the tabbed pane holding the IBAN/BIC and the account number input.
   * 
   * @return the payment tabbed pane
   */
  private JTabbedPane getPaymentTab() {
    // Not lazy and not stored in a field: each call returns a new tab pane with new inner panels.
    JTabbedPane tab = new JTabbedPane();
    // A fixed preferred size of 200×90 pixels keeps the pane the same size whichever tab is shown.
    tab.setPreferredSize(new java.awt.Dimension(200, 90));
    JPanel ibanPanel = new JPanel();
    ibanPanel.setLayout(new DialogLayout());
    ibanPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

    JPanel accountPanel = new JPanel();
    accountPanel.setLayout(new DialogLayout());
    accountPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

    // The IBAN/BIC tab is added first, so it is the one selected when the pane first appears.
    tab.addTab(resSE.getString("label_tab_IBAN_BIC"), ibanPanel);
    tab.addTab(resSE.getString("label_tab_AccountNr"), accountPanel);

    // Adding the cached bank code label and field here moves them out of the billing panel they
    // were added to earlier, because each component keeps only its latest parent.
    accountPanel.add(getJLabel7());
    accountPanel.add(getBillingBankCode());
    accountPanel.add(getJLabel11());
    accountPanel.add(getAccountNumber());

    ibanPanel.add(getJLabelIban());
    ibanPanel.add(getJLabelIban());
    // The IBAN and BIC fields use the cached instances from getLFIban and getLFBic, so values
    // typed in this tab are read through ivjIBAN and ivjBIC.
    ibanPanel.add(getLFIban());
    ibanPanel.add(getJLabelBIC());
    ibanPanel.add(getLFBic());

    return tab;

  }

  /**
   * build the custom data panel.
   * 
   * @return the custom data panel
   */
  protected JPanel getJPanelCustom() {
    if (ivjJPanelCustom == null) {
      try {
        ivjJPanelCustom = new JPanel();
        ivjJPanelCustom.setName("JPanelCustom");
        ivjJPanelCustom.setLayout(new DialogLayout());
        ivjJPanelCustom.setBorder(new CompoundBorder(
            new TitledBorder(new EtchedBorder(), resSE
                .getString("title_CustomData")), new EmptyBorder(0, 8, 4, 8)));
        ivjJPanelCustom.add(getJLabelCustom());
        ivjJPanelCustom.add(getCustom());
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJPanelCustom;
  }

  /**
   * build the auto replace card flag.
   * 
   * @return the auto replace card flag
   */
  protected JCheckBox getAutoReplaceFlag() {
    if (ivjAutoReplaceFlag == null) {
      try {
        // Passes 1 to MyCheckBox, as the warranty box does, while the directory and date-of-birth
        // boxes pass 0.
        ivjAutoReplaceFlag = new MyCheckBox(1);
        ivjAutoReplaceFlag.setName("AutoReplaceFlag");
        ivjAutoReplaceFlag.setText(resSE.getString("label_ReplaceCardAutomatic"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjAutoReplaceFlag;
  }

  /**
   * build the flag for publishing in a directory.
   * 
   * @return the flag for publishing in a directory
   */
  protected JCheckBox getCertificateAccess() {
    if (ivjCertificateAccess == null) {
      try {
        ivjCertificateAccess = new MyCheckBox(0);
        ivjCertificateAccess.setName("CertificateAccess");
        ivjCertificateAccess.setText(resSE.getString("label_PublishInDirectory"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjCertificateAccess;
  }

  /**
   * build the engravure line one label.
   * 
   * @return the engravure line one label
   */
  protected JLabel getJLabel1() {
    if (ivjJLabel1 == null) {
      try {
        ivjJLabel1 = new JLabel();
        ivjJLabel1.setName("JLabel1");
        ivjJLabel1.setText(resSE.getString("label_EngravureLine1"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel1;
  }

  /**
   * build the annual fee label.
   * 
   * @return the annual fee label
   */
  protected JLabel getJLabel10() {
    if (ivjJLabel10 == null) {
      try {
        ivjJLabel10 = new JLabel();
        ivjJLabel10.setName("JLabel10");
        ivjJLabel10.setText(resSE.getString("label_AnnualFee"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel10;
  }

  /**
   * build the account number label.
   * 
   * @return the account number label
   */
  protected JLabel getJLabel11() {
    if (ivjJLabel11 == null) {
      try {
        ivjJLabel11 = new JLabel();
        ivjJLabel11.setName("JLabel11");
        ivjJLabel11.setText(resSE.getString("label_AccountNr"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel11;
  }

  /**
   * build the account information label.
   * 
   * @return the account information label
   */
  protected JLabel getJLabel12() {
    if (ivjJLabel12 == null) {
      try {
        ivjJLabel12 = new JLabel();
        ivjJLabel12.setName("JLabel12");
        ivjJLabel12.setText(resSE.getString("title_AccountInfo"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel12;
  }

  /**
   * build the monetary limit label.
   * 
   * @return the monetary limit label
   */
  protected JLabel getJLabel15() {
    if (ivjJLabel15 == null) {
      try {
        ivjJLabel15 = new JLabel();
        ivjJLabel15.setName("JLabel15");
        ivjJLabel15.setText(resSE.getString("label_MonetaryLimit"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel15;
  }

  /**
   * build the customer identification number label.
   * 
   * @return the customer identification number label
   */
  protected JLabel getJLabel17() {
    if (ivjJLabel17 == null) {
      try {
        ivjJLabel17 = new JLabel();
        ivjJLabel17.setName("JLabel17");
        ivjJLabel17.setText(resSE.getString("label_Cin"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel17;
  }

  /**
   * build the pseudonym label.
   * 
   * @return the pseudonym label
   */
  protected JLabel getJLabel18() {
    if (ivjJLabel18 == null) {
      try {
        ivjJLabel18 = new JLabel();
        ivjJLabel18.setName("JLabel18");
        ivjJLabel18.setText(resSE.getString("label_Pseudonym"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel18;
  }

  /**
   * build the email address label.
   * 
   * @return the email address label
   */
  protected JLabel getJLabel19() {
    if (ivjJLabel19 == null) {
      try {
        ivjJLabel19 = new JLabel();
        ivjJLabel19.setName("JLabel19");
        ivjJLabel19.setText(resSE.getString("label_EmailAddress1"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel19;
  }

  protected TextLabel getLabelEmail2() {
    if (LabelEmail2 == null) {
      try {
        LabelEmail2 = new TextLabel();
        LabelEmail2.setName("LabelEmail2");
        // Uses the same bundle key, label_EmailAddress1, as the email label from getJLabel19.
        LabelEmail2.setText(resSE.getString("label_EmailAddress1"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return LabelEmail2;
  }

  /**
   * build the engravure line two label.
   * 
   * @return the engravure line two label
   */
  protected JLabel getJLabel2() {
    if (ivjJLabel2 == null) {
      try {
        ivjJLabel2 = new JLabel();
        ivjJLabel2.setName("JLabel2");
        ivjJLabel2.setText(resSE.getString("label_EngravureLine2"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel2;
  }

  /**
   * build the ID type label.
   * 
   * @return the ID type label
   */
  protected JLabel getJLabel20() {
    if (ivjJLabel20 == null) {
      try {
        ivjJLabel20 = new JLabel();
        ivjJLabel20.setName("JLabel20");
        ivjJLabel20.setText(resSE.getString("label_IdType"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel20;
  }

  /**
   * build the customer name label.
   * 
   * @return the customer name label
   */
  protected JLabel getJLabelName() {
    if (ivjJLabelName == null) {
      try {
        ivjJLabelName = new JLabel();
        ivjJLabelName.setName("LabelName");
        ivjJLabelName.setText(resSE.getString("label_Name"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabelName;
  }

  /**
   * build the ID number label.
   * 
   * @return the ID number label
   */
  protected JLabel getJLabel21() {
    if (ivjJLabel21 == null) {
      try {
        ivjJLabel21 = new JLabel();
        ivjJLabel21.setName("JLabel21");
        ivjJLabel21.setText(resSE.getString("label_IdNumber"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel21;
  }

  /**
   * build the ID authority label.
   * 
   * @return the ID authority label
   */
  protected JLabel getJLabel22() {
    if (ivjJLabel22 == null) {
      try {
        ivjJLabel22 = new JLabel();
        ivjJLabel22.setName("JLabel22");
        ivjJLabel22.setText(resSE.getString("label_IdAuthority"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel22;
  }

  /**
   * @return the id country label
   */
  protected JLabel getJLabelIdCountry() {
    if (ivjJLabelIdCountry == null) {
      try {
        ivjJLabelIdCountry = new JLabel();
        ivjJLabelIdCountry.setName("JLabelIdCountry");
        ivjJLabelIdCountry.setText(resSE.getString("label_IdCountry"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabelIdCountry;
  }

  /**
   * build the card sequence number label.
   * 
   * @return the card sequence number label
   */
  protected JLabel getJLabel6() {
    if (ivjJLabel6 == null) {
      try {
        ivjJLabel6 = new JLabel();
        ivjJLabel6.setName("JLabel6");
        ivjJLabel6.setText(resSE.getString("label_CardSeqNr"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel6;
  }

  /**
   * build the bank code label.
   * 
   * @return the bank code label
   */
  protected JLabel getJLabel7() {
    if (ivjJLabel7 == null) {
      try {
        ivjJLabel7 = new JLabel();
        ivjJLabel7.setName("JLabel7");
        ivjJLabel7.setText(resSE.getString("label_BankCode"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel7;
  }

  /**
   * Build the IBAN-Label
   * 
   * @return The label.
   */
  protected JLabel getJLabelIban() {
    if (ivjJLabelIban == null) {
      try {
        ivjJLabelIban = new JLabel();
        ivjJLabelIban.setName("JLabelIBAN");
        ivjJLabelIban.setText(resSE.getString("label_IBAN"));
        ivjJLabelIban.setHorizontalAlignment(SwingConstants.LEFT);
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabelIban;
  }

  /**
   * Build the BIC-Label
   * 
   * @return The label.
   */
  protected JLabel getJLabelBIC() {
    if (ivjJLabelBIC == null) {
      try {
        ivjJLabelBIC = new JLabel();
        ivjJLabelBIC.setName("JLabelBIC");
        ivjJLabelBIC.setText(resSE.getString("label_BIC"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabelBIC;
  }

  /**
   * build the card fee label.
   * 
   * @return the card fee label
   */
  protected JLabel getJLabel9() {
    if (ivjJLabel9 == null) {
      try {
        ivjJLabel9 = new JLabel();
        ivjJLabel9.setName("JLabel9");
        ivjJLabel9.setText(resSE.getString("label_CardFee"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel9;
  }

  /**
   * build the custom data label.
   * 
   * @return the custom data label
   */
  protected JLabel getJLabelCustom() {
    if (ivjJLabelCustom == null) {
      try {
        ivjJLabelCustom = new JLabel();
        // No text is set here, so this label shows nothing unless other code sets its text.
        ivjJLabelCustom.setName("JLabelCustom");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabelCustom;
  }

  /**
   * build the account information field.
   * 
   * @return the account information field
   */
  protected LimitedField getAccountInfo() {
    if (ivjAccountInfo == null) {
      try {
        // Plain LimitedField with only a number argument, unlike the account number field, which
        // also sets a kind and a pattern.
        ivjAccountInfo = new LimitedField(70);
        ivjAccountInfo.setName("AccountInfo");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjAccountInfo;
  }

  /**
   * build the account number field.
   * 
   * @return the account number field
   */
  protected LimitedField getAccountNumber() {
    if (ivjAccountNumber == null) {
      try {
        // Read as a usual regular expression, the pattern needs at least one non-zero digit and
        // allows leading zeros. For example, "00123" matches, while "000" and "" do not.
        ivjAccountNumber = new LimitedField(11, LimitedField.NUMBER, Pattern
            .compile("^0*[1-9][0-9]*$"));
        ivjAccountNumber.setName("AccountNumber");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjAccountNumber;
  }

  /**
   * build the annual fee choice.
   * 
   * @return the annual fee choice
   */
  protected ComboField getAnnualFee() {
    if (ivjAnnualFee == null) {
      try {
        // Builds the combo from commonData.annualFee with the single-argument constructor, as the
        // card fee combo does.
        ivjAnnualFee = new ComboField(commonData.annualFee);
        ivjAnnualFee.setName("AnnualFee");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjAnnualFee;
  }

  /**
   * build the product choice.
   * 
   * @return the product choice
   */
  protected ComboField getProduct() {
    if (ivjProduct == null) {
      try {
        // Passes true and a prompt text from the bundle. The company combo passes false with its
        // own text, and the ID type and ID country combos pass true with null.
        ivjProduct = new ComboField(commonData.product, true, resSE
            .getString("label_SelectProduct"));
        ivjProduct.setName("Product");
        // Same preferred size, 200×22, as the ID country and company combos, so these wider combos
        // line up.
        ivjProduct.setPreferredSize(new Dimension(200, 22));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjProduct;
  }

  /**
   * build the product label.
   * 
   * @return the product label
   */
  protected JLabel getProductLabel() {
    if (jlbProduct == null) {
      try {
        jlbProduct = new JLabel();
        jlbProduct.setName("ProductLabel");
        jlbProduct.setText(resSE.getString("label_Product"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return jlbProduct;
  }

  /**
   * build the bank code field.
   * 
   * @return the bank code field
   */
  protected LimitedField getBillingBankCode() {
    if (ivjBillingBankCode == null) {
      try {
        // Bank code input, created once. It ends up in the account tab of the payment pane.
        ivjBillingBankCode = new LimitedField(5);
        ivjBillingBankCode.setName("BillingBankCode");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjBillingBankCode;
  }

  /**
   * build the card fee field.
   * 
   * @return the card fee field
   */
  protected ComboField getCardFee() {
    if (ivjCardFee == null) {
      try {
        ivjCardFee = new ComboField(commonData.cardFee);
        ivjCardFee.setName("CardFee");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjCardFee;
  }

  /**
   * build the card sequence number field.
   * 
   * @return the card sequence number field
   */
  protected LimitedField getCardSeqNr() {
    if (ivjCardSeqNr == null) {
      try {
        ivjCardSeqNr = new LimitedField(4);
        ivjCardSeqNr.setName("CardSeqNr");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjCardSeqNr;
  }

  /**
   * build the customer identification number field.
   * 
   * @return the customer identification number field
   */
  protected LimitedField getCIN() {
    if (ivjCIN == null) {
      try {
        // Uses the NUMBER kind, like the monetary limit, RA code and RA branch fields.
        ivjCIN = new LimitedField(12, LimitedField.NUMBER);
        ivjCIN.setName("CIN");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjCIN;
  }

  /**
   * build the customer name field.
   * 
   * @return the customer name field
   */
  protected LimitedField getSigName() {
    if (ivjName == null) {
      try {
        // Created with the UNLIMITED kind and then disabled on the next lines.
        ivjName = new LimitedField(129, LimitedField.UNLIMITED);
        ivjName.setName("Name");
        ivjName.setEnabled(false);
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjName;
  }

  /**
   * build the currency field.
   * 
   * @return the currency field
   */
  protected LimitedField getCurrency() {
    if (ivjCurrency == null) {
      try {
        ivjCurrency = new LimitedField(3);
        ivjCurrency.setName("Currency");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjCurrency;
  }

  /**
   * build the email address field.
   * 
   * @return the email address field
   */
  protected LimitedField getEmailAddress() {
    if (ivjEmailAddress == null) {
      try {
        // Created with the TEXT kind and the EMAILLIST pattern constant from LimitedField.
        ivjEmailAddress = new LimitedField(128, LimitedField.TEXT,
            LimitedField.EMAILLIST);
        ivjEmailAddress.setName("EmailAddress");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjEmailAddress;
  }

  /**
   * build the engravure line one field.
   * 
   * @return the engravure line one field
   */
  protected LimitedField getEngravureLine1() {
    if (ivjEngravureLine1 == null) {
      try {
        // The field is typed as LimitedField but holds an InternationalField, as do the second
        // engraving line, the pseudonym and the custom field.
        ivjEngravureLine1 = new InternationalField(24);
        ivjEngravureLine1.setName("EngravureLine1");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjEngravureLine1;
  }

  /**
   * build the engravure line two field.
   * 
   * @return the engravure line two field
   */
  protected LimitedField getEngravureLine2() {
    if (ivjEngravureLine2 == null) {
      try {
        ivjEngravureLine2 = new InternationalField(24);
        ivjEngravureLine2.setName("EngravureLine2");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjEngravureLine2;
  }

  /**
   * build the ID authority field.
   * 
   * @return the ID authority field
   */
  protected LimitedField getIdAuthority() {
    if (ivjIdAuthority == null) {
      try {
        ivjIdAuthority = new LimitedField(64);
        ivjIdAuthority.setName("IdAuthority");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjIdAuthority;
  }

  /**
   * Id issue date field.
   * <p>
   * The latest date is today at 23:59:59 o'clock.
   * 
   * @return the ID issue date field
   */
  protected DateField getIdIssueDate() {
    if (ivjIdIssueDate == null) {
      try {
        // Starts from the current date and time and moves only the hour, minute and second. The
        // date part stays today.
        final Calendar maxDate = Calendar.getInstance();
        maxDate.set(Calendar.HOUR_OF_DAY, 23);
        maxDate.set(Calendar.MINUTE, 59);
        // Milliseconds are not reset. For example, a getter first run at 10:15:30.250 sets the
        // limit to today at 23:59:59.250.
        maxDate.set(Calendar.SECOND, 59);

        // The limit is computed once, when the field is first built. If the form stays open past
        // midnight, the limit remains the day the field was created.
        ivjIdIssueDate = new DateField(null, maxDate);
        ivjIdIssueDate.setName("IdIssueDate");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjIdIssueDate;
  }

  /**
   * build the ID number field.
   * 
   * @return the ID number field
   */
  protected LimitedField getIdNumber() {
    if (ivjIdNumber == null) {
      try {
        ivjIdNumber = new LimitedField(32);
        ivjIdNumber.setName("IdNumber");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjIdNumber;
  }

  /**
   * build the ID type choice.
   * 
   * @return the ID type choice
   */
  protected ComboField getIdType() {
    if (ivjIdType == null) {
      try {
        // Builds the ID type combo from commonData.idTypes with true and a null text.
        ivjIdType = new ComboField(commonData.idTypes, true, null);
        ivjIdType.setName("IdType");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjIdType;
  }

  protected ComboField getIdCountry() {
    if (ivjIdCountry == null) {
      try {
        // Built from commonData.nationalities with the same flags as the ID type combo, and given
        // the wider 200×22 preferred size.
        ivjIdCountry = new ComboField(commonData.nationalities, true, null);
        ivjIdCountry.setName("IdCountry");
        ivjIdCountry.setPreferredSize(new Dimension(200, 22));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjIdCountry;
  }

  /**
   * build the RACodeBranch label.
   * 
   * @return the RACodeBranch label
   */
  protected JLabel getJLabel23() {
    if (ivjJLabel23 == null) {
      try {
        ivjJLabel23 = new JLabel();
        ivjJLabel23.setName("JLabel23");
        ivjJLabel23.setText(resSE.getString("label_RaCodeBranch"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel23;
  }

  /**
   * build the RABranch label.
   * 
   * @return the RABranch label
   */
  protected JLabel getJLabel24() {
    if (ivjJLabel24 == null) {
      try {
        ivjJLabel24 = new JLabel();
        ivjJLabel24.setName("JLabel24");
        // Text for the RA branch label comes from key label_RaBranch.
        ivjJLabel24.setText(resSE.getString("label_RaBranch"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel24;
  }

  protected JLabel getJLabel25() {
    if (ivjJLabel25 == null) {
      try {
        ivjJLabel25 = new JLabel();
        ivjJLabel25.setName("JLabel25");
        ivjJLabel25.setText(resSE.getString("label_IdIssueDate"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel25;
  }

  protected JLabel getChipVers() {
    if (ivjChipVers == null) {
      try {
        ivjChipVers = new JLabel();
        ivjChipVers.setName("ChipVer");
        // The text is a fixed literal, not read from the bundle, so it does not change with the
        // locale.
        ivjChipVers.setText("A04/05");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjChipVers;
  }

  protected JCheckBox getWarranty() {
    if (ivjWarranty == null) {
      try {
        // Created the same way as the auto-replace box, with argument 1.
        ivjWarranty = new MyCheckBox(1);
        ivjWarranty.setName("WarrantyCard");
        ivjWarranty.setText(resSE.getString("label_WarrantyCard"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjWarranty;
  }

  protected JLabel getJLabel26() {
    if (ivjJLabel26 == null) {
      try {
        ivjJLabel26 = new JLabel();
        ivjJLabel26.setName("JLabel26");
        ivjJLabel26.setText(resSE.getString("label_Company"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjJLabel26;
  }

  protected JCheckBox getDateOfBirthFlag() {
    if (ivjDateOfBirthFlag == null) {
      try {
        ivjDateOfBirthFlag = new MyCheckBox(0);
        ivjDateOfBirthFlag.setName("DateOfBirthFlag");
        // Created with argument 0, like the directory check box.
        ivjDateOfBirthFlag.setText(resSE.getString("label_IncludeDateOfBirth"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjDateOfBirthFlag;
  }

  protected ComboField getCompany() {
    if (ivjCompany == null) {
      try {
        // The only combo built with false; it shows the bundle's label_NoCompany text.
        ivjCompany = new ComboField(commonData.company, false, resSE
            .getString("label_NoCompany"));
        ivjCompany.setName("Company");
        ivjCompany.setPreferredSize(new Dimension(200, 22));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjCompany;
  }

  /**
   * build the monetary limit field.
   * 
   * @return the monetary limit field
   */
  protected LimitedField getMonetaryLimit() {
    if (ivjMonetaryLimit == null) {
      try {
        // Uses the NUMBER kind. The currency code field sits next to it in the limit Box.
        ivjMonetaryLimit = new LimitedField(15, LimitedField.NUMBER);
        ivjMonetaryLimit.setName("MonetaryLimit");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjMonetaryLimit;
  }

  /**
   * build the pseudonym field.
   * 
   * @return the pseudonym field
   */
  protected LimitedField getPseudonym() {
    if (ivjPseudonym == null) {
      try {
        // Passes LimitedField.WILDCARD for both of the extra arguments, as the custom field does.
        ivjPseudonym = new InternationalField(53, LimitedField.WILDCARD,
            LimitedField.WILDCARD);
        ivjPseudonym.setName("Pseudonym");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjPseudonym;
  }

  /**
   * build the RABranch field.
   * 
   * @return the RABranch field
   */
  protected LimitedField getRaBranch() {
    if (ivjRaBranch == null) {
      try {
        // The RA branch field sits right of the RA code field in the RA Box, separated by a
        // 4-pixel strut.
        ivjRaBranch = new LimitedField(4, LimitedField.NUMBER);
        ivjRaBranch.setName("RABranch");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjRaBranch;
  }

  /**
   * build the RACode field.
   * 
   * @return the RACode field
   */
  protected LimitedField getRaCode() {
    if (ivjRaCode == null) {
      try {
        ivjRaCode = new LimitedField(5, LimitedField.NUMBER);
        ivjRaCode.setName("RACode");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjRaCode;
  }

  /**
   * Certificate Lifetime Date Field.
   * 
   * @return DateField field
   */
  protected DateField getCertLifetime() {
    if (ivjCertLifetime == null) {
      try {
        // Both bounds are null here. The ID issue date, by contrast, gets a latest date.
        ivjCertLifetime = new DateField(null, null);
        ivjCertLifetime.setName("CertLifetime");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjCertLifetime;
  }

  protected JLabel getCertLifetimeLabel() {
    if (jlbCertLifetime == null) {
      try {
        jlbCertLifetime = new JLabel();
        jlbCertLifetime.setName("jlbCertLifetime");
        // Text for the certificate lifetime label comes from key label_CertLifetime.
        jlbCertLifetime.setText(resSE.getString("label_CertLifetime"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return jlbCertLifetime;
  }

  protected LimitedField getCustom() {
    if (ivjCustom == null) {
      try {
        // Same construction as the pseudonym, except for the first number argument.
        ivjCustom = new InternationalField(64, LimitedField.WILDCARD,
            LimitedField.WILDCARD);
        ivjCustom.setName("Custom");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjCustom;
  }

  protected JLabel getReferenceLabel() {
    if (jlbReference == null) {
      try {
        jlbReference = new JLabel();
        jlbReference.setName("ReferenceLabel");
        jlbReference.setText(resSE.getString("label_Reference"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return jlbReference;
  }

  protected LimitedField getReference() {
    if (ivjReference == null) {
      try {
        // Reference input shown in the billing panel under its label.
        ivjReference = new LimitedField(64);
        ivjReference.setName("Reference");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjReference;
  }

  /**
   * @return LF for Iban
   */
  protected LimitedField getLFIban() {
    if (ivjIBAN == null) {
      try {
        // IBAN input, cached in ivjIBAN. It is placed only in the IBAN/BIC tab.
        ivjIBAN = new LimitedField(31);
        ivjIBAN.setName("IBAN");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjIBAN;
  }

  /**
   * @return LF for BIC
   */
  protected LimitedField getLFBic() {
    if (ivjBIC == null) {
      try {
        // BIC input, cached in ivjBIC and placed under its label in the IBAN/BIC tab.
        ivjBIC = new LimitedField(19);
        ivjBIC.setName("BIC");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjBIC;
  }

  /**
   * Returns the red-starred label for the IBAN or account number input.
   * 
   * @return labeledStar
   */
  private LabeledStar getCheckPayment() {
    if (ivjCheckPayment == null) {
      try {
        // The caption comes from key label_IbanOrAccount. redStar(true) on the next lines turns on
        // the red star from the moment the label is built.
        ivjCheckPayment = new LabeledStar(resSE.getString("label_IbanOrAccount"));
        ivjCheckPayment.setName("CheckPayment");
        ivjCheckPayment.redStar(true);
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjCheckPayment;
  }

  /**
   * build the template label.
   * 
   * @return the template label
   */
  protected JLabel getJLabelTemplate() {
    if (jlbTemplate == null) {
      try {
        jlbTemplate = new JLabel();
        jlbTemplate.setName("LabelTemplate");
        // Text comes from key label_Template. This label is the last label in the personal panel.
        jlbTemplate.setText(resSE.getString("label_Template"));
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return jlbTemplate;
  }

  /**
   * build the template field.
   * 
   * @return the template field
   */
  protected LimitedField getTemplate() {
    if (ivjTemplate == null) {
      try {
        // Template input, added last to the personal panel.
        ivjTemplate = new LimitedField(64);
        ivjTemplate.setName("Template");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjTemplate;
  }

}
