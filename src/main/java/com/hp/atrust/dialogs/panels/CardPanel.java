/*
 * Builds and runs one Swing panel used to register, add, replace, activate, modify or view a card.
 * Each static factory constructs the panel for one state, registers every card key with its
 * component through addField, and then calls initListeners, which attaches field listeners only to
 * keys that are writable. initSpecialFields then fills derived defaults, sets up billing through
 * updateBilling and product-dependent fields through initProductFields, attaches the company and
 * product listeners, and fills the product list for the entered RA code and branch through
 * fillProducts. The superclass maps newKeyValues, oldKeyValues and updKeyValues are shared by all
 * these steps, together with the prod field. readSpecialFields runs the final checks and builds
 * the update set.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.cache.Company;
import com.hp.atrust.cache.CrsProduct;
import com.hp.atrust.cache.Fee;
import com.hp.atrust.cmsUtil.CmsFetcher;
import com.hp.atrust.common.CertReq;
import com.hp.atrust.common.CustomField;
import com.hp.atrust.common.Product;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Billing;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.CardStatus;
import com.hp.atrust.constants.Cert;
import com.hp.atrust.constants.Common;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.constants.SexCode;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.Crs;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.explorer.ChipVers;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.Encoding;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.NumericString;
import com.hp.atrust.tools.Tracer;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The class implements a panel for entering all the information
 * needed for issuing, replacing, viewing or modifying a card.
 * The factory methods set up the panel for the respective state.
 */

public class CardPanel extends CardPanelGui {
	/** Has the product changed? */
	private boolean productChanged = false;

	/** Currently selected product */
	private CrsProduct prod = null;

	/** Last check state of engraved lines. */
	private String currentEngLine1, currentEngLine2;

	/** Flag whether the engraved lines have been modified by the user. */
	private boolean engLinesManuallyModified;

	/** Pointer to most recently entered pseudonym. */
	private String currentPseudonym = null;

	/** Signature entry. */
	public Map sigObj;

	/** RA focus listener */
	protected RAListener raListener;

	/** Original product */
	CrsProduct origProd = null;

	/** Replacement status */
	String replStat = null;

	/** Flag that the ID type preselects the ID country */
	private boolean idTypeLocksCountry = false;

	/** Original product */
	private String originalProduct = null;

	/** Replacement product */
	private String replacementProduct = null;
	/**
	 * Set to true once initSpecialFields has found a replacement product for a replacement order.
	 * From then on, fillProducts offers only the replacement product and the original product as
	 * selectable entries.
	 */
	private boolean replacementProductActive = false;
	/**
	 * Multistep value of the product being replaced, or -1 until initSpecialFields records it. In
	 * the replace state, initProductFields keeps the old certificate validity when this value is 2
	 * or 4.
	 */
	private int replacedProductMultistep = -1;

	/** Whether the signatory already has an issued card */
	private final boolean hasIssuedCard;

	/** Flag to display orderable cards only. */
	private boolean orderOnly = false;

	/**
	 * Instantiates a new card panel.
	 * 
	 * @param state int
	 * @param sigObj Map
	 * @param cardObj Map
	 * @param validate boolean
	 */
	protected CardPanel( int state, Map sigObj, Map cardObj, boolean validate ) {
		// The card map goes to the superclass, while the signatory map is kept here for name,
		// title, birth date and email lookups.
		super(state, cardObj, validate);
		this.sigObj = sigObj;
		// Any value other than exactly "0" counts as an issued card, and so does a missing entry,
		// because "0".equals(null) is false. stateModify uses the result to lock the ID fields.
		String hasIssuedCardString = (String) sigObj.get(Sig.HAS_ISSUED_CARD);
		hasIssuedCard = !"0".equals(hasIssuedCardString);
		// The original product is resolved only when the card map names a product; otherwise
		// origProd stays null.
		String prodid = (String) cardObj.get(Card.PRODUCT);
		if(null != prodid)
			origProd = commonData.getProduct(prodid);
		initGui();
	}

	/**
	 * Must run after all addField calls, because each listener is attached only when writableKeys
	 * already contains its key. The factories call it as their last step for this reason.
	 */
	private void initListeners() {
		try {
			// One listener instance serves both payment fields, so leaving either the account
			// number field or the IBAN field updates the same marker.
			FocusListener fl = new PaymentFieldListener();
			initGui();
			if (writableKeys.contains(Card.PSEUDONYM))
				ivjPseudonym.addFocusListener(new PseudonymListener());
			if (writableKeys.contains(Card.ID_TYPE))
				ivjIdType.addItemListener(idTypeListener);
			if (writableKeys.contains(Card.ACCOUNT_NUMBER))
				ivjAccountNumber.addFocusListener(fl);
			if (writableKeys.contains(Card.IBAN))
				ivjIBAN.addFocusListener(fl);

		} catch (Throwable ivjExc) {
			// Any failure while building or wiring the GUI goes to the superclass handler instead
			// of leaving the factory with an exception.
			handleException(ivjExc);
		}
	}

	class PaymentFieldListener extends FocusAdapter {
		/**
		 * Refreshes the required-input marker of the payment check each time a payment field loses
		 * focus, so the marker follows what the user has typed.
		 */
		public void focusLost(FocusEvent e) {
			ivjCheckPayment.redStar(isIbanOrAccountNrEmpty());
		}
	}

	/**
	 * Focus listener for the pseudonym field.
	 */
	class PseudonymListener extends FocusAdapter {
		/**
		 * The engraved lines are regenerated first with reset=false, so lines the user has edited
		 * by hand are kept. The pseudonym warning is checked afterwards.
		 */
		public void focusLost( FocusEvent e ) {
			createEngravureLines(false);
			checkPseudonym();
		}
	}

	/**
	 * Update the ID country if the ID type implies a specific country.
	 */
	protected ItemListener idTypeListener = new ItemListener() {
		// Runs on every item change of the ID type combo. The country combo is disabled exactly
		// when the chosen type has fixed a country.
		public void itemStateChanged( ItemEvent e ) {
			checkIdTypeCountry();
			ivjIdCountry.setEnabled(!idTypeLocksCountry);
		}
	};

	/**
	 * Linear search over commonData.idTypes, matching the combo's string form against each key.
	 * Only the first match is used. A null or empty country on that entry leaves the current
	 * country selection unchanged and the lock off. Example: a type whose entry has country "AT"
	 * selects AT and sets the lock, while a type with "" clears the lock.
	 */
	private void checkIdTypeCountry() {
		String id = ivjIdType.toString();
		idTypeLocksCountry = false;
		for(int i = 0; i < commonData.idTypes.length; i++) {
			if(!id.equals(commonData.idTypes[i].getKey()))
				continue;

			String country = commonData.idTypes[i].getCountry();
			if(null != country && country.length() > 0) {
				ivjIdCountry.selectItem(country);
				idTypeLocksCountry = true;
			}
			break;
		}
	}

	/**
	 * All five ID fields become mandatory or optional together. initProductFields calls this with
	 * the selected product's idRequired flag.
	 */
	private void requireId( boolean b ) {
		ivjIdType.setEmptyNotAllowed(b);
		ivjIdNumber.setEmptyNotAllowed(b);
		ivjIdIssueDate.setEmptyNotAllowed(b);
		ivjIdAuthority.setEmptyNotAllowed(b);
		ivjIdCountry.setEmptyNotAllowed(b);
	}

	/**
	 * Update bank account information when user has chosen a different
	 * registration company.
	 */
	protected ActionListener companyListener = new ActionListener() {
		// Passing true erases the bank fields when the newly chosen entry is not a registered
		// company. Errors are routed to the tracer, so they do not propagate into the Swing event
		// dispatch.
		public void actionPerformed( ActionEvent e ) {
			try {
				updateBilling(true);
			} catch (Throwable t) {
				commonData.tracer.handleError(t);
			}
		}
	};

	/**
	 * Update the product dependent fields when the product has changed.
	 */
	protected ActionListener productListener = new ActionListener() {
		// Passing reset=true lets initProductFields reset product-dependent defaults, such as the
		// product combo's enabled state and the certificate lifetime, for the new product.
		public void actionPerformed( ActionEvent e ) {
			try {
				initProductFields(true);
			} catch (Throwable t) {
				commonData.tracer.handleError(t);
			}
		}
	};

	/**
	 * Outside view and modify, the signatory's names overwrite the card's names in newKeyValues
	 * before display. Trimming removes the separating space when one part is empty: "" + " " +
	 * "Doe" shows as "Doe".
	 */
	protected void setContractName() {
		if(STATE_VIEW != getState() && STATE_MODIFY != getState()) {
			newKeyValues.put(Card.GIVENNAME, sigObj.get(Sig.GIVEN_NAME));
			newKeyValues.put(Card.SURNAME, sigObj.get(Sig.SURNAME));
		}
		String s = ((String) newKeyValues.get(Card.GIVENNAME)) + " " + ((String) newKeyValues.get(Card.SURNAME));
		getSigName().setText(s.trim());
	}

	/**
	 * Proposes engraved lines from the pseudonym or from the signatory's title and names. It
	 * detects hand edits by comparing the fields with what it wrote last time. Callers pass
	 * reset=true to overwrite regardless of edits.
	 */
	protected void createEngravureLines( boolean reset ) {

		// Only in initial registration, add card or replace card state
		if(STATE_INIT_REG != getState() && STATE_ADD_CARD != getState() && STATE_REPLACE_CARD != getState())
			return;

		// Texts are trimmed so that leading or trailing blanks do not count as a manual change.
		String strPseudo = ivjPseudonym.getText().trim();
		String strEngLine1 = ivjEngravureLine1.getText().trim();
		String strEngLine2 = ivjEngravureLine2.getText().trim();

		// If user has modified the lines, don't update
		if(null != currentEngLine1 && null != currentEngLine2) {
			if(!strEngLine1.equals(currentEngLine1) || !strEngLine2.equals(currentEngLine2))
				engLinesManuallyModified = true;
		}
		// When neither line is enabled the user cannot have edited them, so regeneration is
		// allowed even if the flag is set.
		boolean editable = ivjEngravureLine1.isEnabled() || ivjEngravureLine2.isEnabled();

		// Generation also requires ENGRAVURE_LINE1 to be writable and not among the keys that were
		// initially empty. Otherwise the fields keep their current text, and only the product
		// checks below may clear them.
		if((reset || !editable || !engLinesManuallyModified) && writableKeys.contains(Card.ENGRAVURE_LINE1)
				&& !initialEmptyKeys.contains(Card.ENGRAVURE_LINE1)) {
			String engLines = "";
			// A pseudonym takes precedence over the real name. Example: pseudonym "Maxi" gives
			// "Pseudonym: Maxi".
			if(0 < strPseudo.length())
				engLines = "Pseudonym: " + strPseudo;
			else {
				// Title, given name and surname are joined with single spaces, and empty parts are
				// skipped. Example: title "Dr", given "Anna", surname "Muster" gives "Dr Anna
				// Muster".
				String tmp = (String) sigObj.get(Sig.TITLE);
				if(null != tmp && 0 != tmp.length())
					engLines = engLines + tmp + " ";
				tmp = (String) sigObj.get(Sig.GIVEN_NAME);
				if(null != tmp && 0 != tmp.length())
					engLines = engLines + tmp + " ";
				tmp = (String) sigObj.get(Sig.SURNAME);
				if(null != tmp && 0 != tmp.length())
					engLines = engLines + tmp;
			}
			if(ivjEngravureLine1.getMaxLength() < engLines.length()) {
				// Divide into 2 lines
				int splitIndx = engLines.lastIndexOf(' ', ivjEngravureLine1.getMaxLength());
				if(-1 == splitIndx)
					splitIndx = ivjEngravureLine1.getMaxLength();
				strEngLine1 = engLines.substring(0, splitIndx).trim();
				strEngLine2 = engLines.substring(splitIndx).trim();
			}
			else {
				strEngLine1 = engLines.trim();
				strEngLine2 = "";
			}
			ivjEngravureLine1.setText(strEngLine1);
			ivjEngravureLine2.setText(strEngLine2);
		}

		// Check whether engraved lines are set up for product
		Object o = ivjProduct.getSelectedItem();
		// The product combo holds wrapper items, so the CrsProduct is unwrapped from its value.
		// The placeholder item carries no product and skips this check.
		if(null != o && o instanceof ComboItemInterface)
			o = ((ComboItemInterface) o).getValue();
		if(null != o && o instanceof CrsProduct) {
			CrsProduct prod = (CrsProduct) o;
			// The product's engraving flags override any generated or typed text. A disallowed
			// line is cleared, and the cleared value is also remembered.
			if(!prod.engravure1)
				ivjEngravureLine1.setText(strEngLine1 = "");
			if(!prod.engravure2)
				ivjEngravureLine2.setText(strEngLine2 = "");
		}
		// Remembering exactly what is now in the fields lets the next call recognise a later user
		// edit.
		currentEngLine1 = strEngLine1;
		currentEngLine2 = strEngLine2;
	}

	/**
	 * Check the typed pseudonym and warn about its use.
	 */
	protected synchronized void checkPseudonym() {
		// Synchronized on the panel. It compares against currentPseudonym and updates it, and then
		// only schedules the dialog.
		commonData.tracer.trace(Tracer.DEBUG_MORE, "checkPseudonym()");

		// Check pseudonym
		String strPseudo = ivjPseudonym.getText().trim();
		// Each distinct non-empty pseudonym is checked once. Re-leaving the field with unchanged
		// text does not show the warning again.
		if(strPseudo.length() <= 0 || strPseudo.equals(currentPseudonym))
			return;

		// No warning if it is a real pseudonym
		if(null != prod && prod.ptSrv)
			return;

		// Remember the checked pseudonym
		currentPseudonym = strPseudo;

		// Prepare warning message
		String msgId = "msg_PseudonymWarning";
		// The resource holds a comma-separated list of suffixes. The pseudonym is compared
		// case-insensitively against each trimmed suffix, and the first match switches to the
		// stronger warning text.
		StringTokenizer st = new StringTokenizer(resSE.getString("txt_PseudonymSuspectTrailer"), ",");
		while(st.hasMoreTokens()) {
			if(strPseudo.toLowerCase().endsWith(st.nextToken().trim().toLowerCase())) {
				msgId = "msg_PseudonymSuspect";
				break;
			}
		}

		// Captured in a final local so the anonymous Runnable can read it.
		final String msg = resSE.getString(msgId);

		// Display warning message
		Runnable r = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(SwingUtilities.getRoot(CardPanel.this), MessageFormat
						.getTextComponent(msg), DialogText.WARNING_TITLE, JOptionPane.WARNING_MESSAGE);
			}
		};
		// Deferring the modal dialog lets the focus event that triggered the check finish first.
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Fill the available products for the issuer RA.
	 */
	public void fillProducts() throws Exception {
		// Rebuilds the product combo from the products the entered RA may issue, then restores or
		// chooses a selection. Any exception marks both RA fields with its message and is
		// rethrown. The finally block always re-attaches the product listener, including after the
		// early returns.
		try {
			commonData.tracer.trace(Tracer.DEBUG_MORE, "fillProducts()");

			// Block ActionListener for product
			getProduct().removeActionListener(productListener);

			// Clearing the error marks first lets isOk report the fields' own validation rather
			// than a message left over from an earlier failed fetch.
			ivjRaCode.setValid(null);
			ivjRaBranch.setValid(null);
			if(!ivjRaCode.isOk() || !ivjRaBranch.isOk()) {
				// Wait until valid inputs
				return;
			}
			String RACode = ivjRaCode.getText();
			String RABranch = ivjRaBranch.getText();
			if(null == RACode || null == RABranch)
				return;
			if(0 == RACode.length() || 0 == RABranch.length())
				return;

			// Remember currently selected product
			CrsProduct prod = getSelectedProduct();
			commonData.tracer.trace(Tracer.DEBUG_MORE, "Previously selected product: " + prod);

			// The RA's product set is fetched for the entered code and branch. A failure here
			// reaches the catch block, which shows the message on both RA fields.
			Set st = CmsFetcher.getRAProducts(this, RACode, RABranch);
			boolean select = false;
			int selectable = 0;
			Object o = newKeyValues.get(Card.EXT_CARD_TYPE);
			// Missing or non-numeric card types fall back to ExtCard.STARCOS; parseInt also throws
			// on null, and that is swallowed here as well.
			int extCardType = ExtCard.STARCOS;
			try {
				extCardType = Integer.parseInt((String) o);
			} catch (Exception e1) {
			}
			// Only in initial registration of a card whose external type differs from the default
			// are the offers limited to foreign-card products of that same type.
			boolean onlyForeign = (ExtCard.STARCOS != extCardType) && (STATE_INIT_REG == getState());
			String msg;
			// The list is rebuilt when the combo is enabled or when a replacement is being
			// processed. Otherwise the existing items are left as they are.
			if(ivjProduct.isEnabled() || CccpAction.REPLACE_CARD == cccpAction) {
				msg = resSE.getString("msg_NoRARightProductNotChanged");

				// Fill products from RA list, but only the enabled ones
				ivjProduct.removeAllItems();

				// Entry for no product
				ivjProduct.addInvalidItem(new ComboItem("", resSE.getString("label_SelectProduct")));

				// Enumerate products
				boolean comp = SexCode.COMPANY.equals(sigObj.get(Sig.SEX_CODE));
				for(int i = 0; i < commonData.product.length; i++) {
					CrsProduct pd = commonData.product[i];
					ComboItem cbi = new ComboItem(pd.id, pd);
					// A product is selectable only if it is in the RA's set, displayable and
					// orderable, and it is a company product when the signatory is a company. In
					// foreign-only mode it must be a foreign card of the same type. In order-only
					// mode it must have ptAtrustCard set. During a replacement its id must equal
					// the replacement or the original product.
					if(st.contains(pd) && pd.pDisplay && pd.orderable && (!comp || pd.company)
							&& (!onlyForeign || (pd.ptForeignCard && extCardType == pd.extCardType))
							&& (!orderOnly || pd.ptAtrustCard)
							&& (!replacementProductActive || replacementProduct.equals(pd.id) || originalProduct
									.equals(pd.id))) {
						ivjProduct.addItem(cbi);
						selectable++;
						// Reference comparison: the earlier selection is restored only if that
						// same CrsProduct instance is offered again.
						if(pd == prod)
							select = true;
					}
					else
						ivjProduct.addReadOnlyItem(cbi);
				}
			}
			else {
				// With the combo disabled, the current product is kept only if the RA set contains
				// it.
				msg = resSE.getString("msg_NoRARightProductNotChanged");
				if(st.contains(prod))
					select = true;

				// For these card statuses the RA fields are set back to the stored RA. The
				// comparison is by reference against the CardStatus constants.
				String status = (String) oldKeyValues.get(Card.CARD_STATUS);
				if(CardStatus.ISSUED == status || CardStatus.NOT_UPLOADED == status
						|| CardStatus.INITIALPIN == status || CardStatus.MULTISTEP1 == status) {
					ivjRaCode.setText((String) oldKeyValues.get(Card.RA_CODE));
					ivjRaBranch.setText((String) oldKeyValues.get(Card.RA_BRANCH));
				}
			}

			// Three outcomes are possible: the earlier product is restored; there was none and
			// exactly one product is selectable, so it is chosen; or the earlier product is no
			// longer allowed, so a warning is shown.
			if(select) {
				// Select product
				commonData.tracer.trace(Tracer.DEBUG_MORE, "Now selecting: " + prod.id + " selectable: " + selectable);
				ivjProduct.selectItem(prod.id);
			}
			else if(null == prod) {
				// No product information yet: if exactly a single product is
				// selectable, select it
				commonData.tracer.trace(Tracer.DEBUG_MORE, "Products selectable: " + selectable);
				if(1 == selectable) {
					// Index 1 is the single selectable product right after the placeholder.
					// initProductFields is called directly because the listener is still detached
					// at this point.
					ivjProduct.setSelectedIndex(1);
					initProductFields(true);
				}
			}
			else {

				// Show the warning later, after the current event
				final String msg1 = msg;
				Runnable r = new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(SwingUtilities.getRoot(CardPanel.this),
								MessageFormat.getTextComponent(msg1), DialogText.WARNING_TITLE,
								JOptionPane.WARNING_MESSAGE);
						// After the warning is closed, the product listener runs once with a null
						// event, so the product fields follow whatever is selected by then.
						productListener.actionPerformed(null);
					}
				};

				/*
				 * Remember that the product has changed, to support cases
				 * when products are displayed but not enabled (because of
				 * RA rights)
				 */
				productChanged = true;
				// The warning is deferred so it appears after the current focus or action event
				// has been processed.
				SwingUtilities.invokeLater(r);
			}
		} catch (Exception x) {
			String msg = x.getMessage();
			ivjRaCode.setValid(msg);
			ivjRaBranch.setValid(msg);
			throw x;
		} finally {
			ivjProduct.addActionListener(productListener);
		}
	}

	/**
	 * Fill the default bank account information.
	 */
	protected void updateBilling( boolean erase ) {
		commonData.tracer.trace(Tracer.DEBUG_MORE, "updateBilling()");
		// Assumes the company combo always has a selected wrapper item; a null selection would
		// fail on the unwrap below.
		Object o = (ComboItemInterface) ivjCompany.getSelectedItem();
		o = ((ComboItemInterface) o).getValue();
		Company cy = null;
		if(o instanceof Company) {
			cy = (Company) o;
			ivjBillingBankCode.setText(cy.bankCode);
			ivjAccountNumber.setText(cy.accountNr);
			ivjIBAN.setText(cy.iban);
			ivjBIC.setText(cy.bic);
			ivjAccountInfo.setText(cy.accountInfo);
			// Both fee selections are cleared for a company, which matches the empty fee baseline
			// stored further down.
			ivjAnnualFee.setSelectedIndex(-1);
			ivjCardFee.setSelectedIndex(-1);
			ivjAutoReplaceFlag.setSelected(cy.autoReplace);
		}

		// In view mode, done here
		if(STATE_VIEW == getState())
			return;

		if(!(o instanceof Company)) {

			// No registered company
			if(erase) {
				String empty = "";
				ivjBillingBankCode.setText(empty);
				ivjAccountNumber.setText(empty);
				ivjIBAN.setText(empty);
				ivjBIC.setText(empty);
				ivjCheckPayment.redStar(isIbanOrAccountNrEmpty());				
				ivjAccountInfo.setText(empty);
				// The auto-replace default comes from initRegPreDef, where only the string "1"
				// counts as set.
				ivjAutoReplaceFlag.setSelected("1".equals(commonData.initRegPreDef.get(Card.AUTO_REPLACE_FLAG)));

				// Preset and enable card fee
				o = ivjCardFee.getItemAt(0);
				if((null == o) || (o.toString().length() == 0)) {

					// Remove empty (null) item if present
					ivjCardFee.removeItemAt(0);
				}
				// The predefined card fee key is selected after the cleanup above.
				ivjCardFee.selectItem((String) commonData.initRegPreDef.get(Billing.CARD_FEE));

				// Preset and enable annual fee
				o = ivjAnnualFee.getItemAt(0);
				if((null == o) || (o.toString().length() == 0)) {

					// Remove empty (null) item if present
					ivjAnnualFee.removeItemAt(0);
				}
				ivjAnnualFee.selectItem((String) commonData.initRegPreDef.get(Billing.ANNUAL_FEE));
			}
			// Without a company, IBAN, BIC, account info, fees and auto-replace become editable.
			// Bank code and account number stay disabled, and both fees become mandatory.
			ivjIBAN.setEnabled(true);
			ivjBIC.setEnabled(true);
			ivjBillingBankCode.setEnabled(false);
			ivjAccountNumber.setEnabled(false);
			ivjAccountInfo.setEnabled(true);
			ivjAnnualFee.setEnabled(true);
			ivjAnnualFee.setEmptyNotAllowed(true);
			ivjCardFee.setEnabled(true);
			ivjCardFee.setEmptyNotAllowed(true);
			ivjAutoReplaceFlag.setEnabled(true);

			// Erasing also drops these billing keys from the stored original values, so none of
			// the previous company's data stays as the baseline.
			if(erase) {
				oldKeyValues.remove(Billing.IBAN);
				oldKeyValues.remove(Billing.BIC);
				oldKeyValues.remove(Billing.BILLING_BANK_CODE);
				oldKeyValues.remove(Billing.ACCOUNT_NUMBER);
				oldKeyValues.remove(Billing.ACCOUNT_INFORMATION);
				oldKeyValues.remove(Billing.ANNUAL_FEE);
				oldKeyValues.remove(Billing.CARD_FEE);
				oldKeyValues.remove(Card.AUTO_REPLACE_FLAG);
			}
		}
		else {
			// Registered company, don't modify
			ivjCheckPayment.redStar(isIbanOrAccountNrEmpty());
			ivjBillingBankCode.setEnabled(false);
			ivjAccountNumber.setEnabled(false);
			ivjIBAN.setEnabled(false);
			ivjBIC.setEnabled(false);
			ivjAccountInfo.setEnabled(false);
			ivjAnnualFee.setEnabled(false);
			ivjAnnualFee.setEmptyNotAllowed(false);
			ivjCardFee.setEnabled(false);
			ivjCardFee.setEmptyNotAllowed(false);
			ivjAutoReplaceFlag.setEnabled(false);

			// Only the non-erasing call at initialisation records the company data as original
			// values, with empty fees and "1"/"0" for the auto-replace flag.
			if(!erase) {
				oldKeyValues.put(Billing.IBAN, cy.iban);
				oldKeyValues.put(Billing.BIC, cy.bic);
				oldKeyValues.put(Billing.BILLING_BANK_CODE, cy.bankCode);
				oldKeyValues.put(Billing.ACCOUNT_NUMBER, cy.accountNr);
				oldKeyValues.put(Billing.ACCOUNT_INFORMATION, cy.accountInfo);
				oldKeyValues.put(Billing.ANNUAL_FEE, "");
				oldKeyValues.put(Billing.CARD_FEE, "");
				oldKeyValues.put(Card.AUTO_REPLACE_FLAG, cy.autoReplace ? "1" : "0");
			}
		}
	}

	/**
	 * Returns a TreeMap whose keys are the table's keys reparsed as int and printed again.
	 * Example: "007" becomes "7". Ordering is by string, so "10" sorts before "9". A non-numeric
	 * key throws NumberFormatException. Keys that normalise to the same number overwrite each
	 * other, so only one of their values survives.
	 */
	protected Map makeKeysNumeric( Hashtable table ) throws NumberFormatException {
		Map ret = new TreeMap();
		Iterator keysIt = table.keySet().iterator();
		while(keysIt.hasNext()) {
			String key = (String) keysIt.next();
			String value = (String) table.get(key);
			int k = Integer.parseInt(key);
			ret.put(Integer.toString(k), value);
		}
		return ret;
	}

	// factory methods

	public static CardPanel stateAddCard( Map sigObj, Map cardObj ) {

		// no common cert
		cardObj.remove(Common.CERT_LIFETIME);
		// Validation is enabled, as in the other order-type factories; only stateModify and
		// stateView pass false.
		CardPanel panel = new CardPanel(STATE_ADD_CARD, sigObj, cardObj, true);
		// The action set here is tested by fillProducts, initProductFields, initSpecialFields and
		// readSpecialFields to choose their behaviour.
		panel.cccpAction = CccpAction.REQ_ADD_CARD;
		panel.addField(Card.ENGRAVURE_LINE1, panel.ivjEngravureLine1, true, false, false);
		panel.addField(Card.ENGRAVURE_LINE2, panel.ivjEngravureLine2, true, false, false);
		panel.addField(Card.CSN, panel.ivjCardSeqNr, false, false, false);
		panel.addField(Card.CHIP_VERS, panel.ivjChipVers, false, false, false);
		panel.addField(Card.AUTO_REPLACE_FLAG, panel.ivjAutoReplaceFlag, true, true, false);
		panel.addField(Card.CERTIFICATE_ACCESS, panel.ivjCertificateAccess, true, true, false);
		panel.addField(Card.PRODUCT, panel.ivjProduct, true, true, false);
		panel.addField(Common.CERT_LIFETIME, panel.ivjCertLifetime, true, false, true);
		panel.addField(Card.MONETARY_LIMIT, panel.ivjMonetaryLimit, false, false, false);
		panel.addField(Card.CURRENCY, panel.ivjCurrency, false, false, false);
		panel.addField(Card.DATEOFBIRTH_FLAG, panel.ivjDateOfBirthFlag, true, true, false);
		panel.addField(Card.COMPANY, panel.ivjCompany, true, true, false);
		panel.addField(Card.CARD_FEE, panel.ivjCardFee, true, true, false);
		panel.addField(Card.ANNUAL_FEE, panel.ivjAnnualFee, true, true, false);
		panel.addField(Card.IBAN, panel.ivjIBAN, true, false, false);
		panel.addField(Card.BIC, panel.ivjBIC, true, false, false);
		panel.addField(Card.BILLING_BANK_CODE, panel.ivjBillingBankCode, true, false, false);
		panel.addField(Card.ACCOUNT_NUMBER, panel.ivjAccountNumber, true, false, false);
		panel.addField(Card.ACCOUNT_INFORMATION, panel.ivjAccountInfo, true, true, false);
		panel.addField(Card.WARRANTY_CARD, panel.ivjWarranty, true, true, false);
		panel.addField(Card.REFERENCE, panel.ivjReference, true, false, false);
		panel.addField(Card.CIN, panel.ivjCIN, false, false, false);
		panel.addField(Card.PSEUDONYM, panel.ivjPseudonym, true, false, false);
		panel.addField(Card.EMAIL_ADDRESS, panel.ivjEmailAddress, true, false, false);
		panel.addField(Card.TEMPLATE, panel.ivjTemplate, false, false, false);
		panel.addField(Card.ID_TYPE, panel.ivjIdType, true, true, false);
		panel.addField(Card.ID_NUMBER, panel.ivjIdNumber, true, true, false);
		panel.addField(Card.ID_AUTHORITY, panel.ivjIdAuthority, true, true, false);
		panel.addField(Card.ID_ISSUE_DATE, panel.ivjIdIssueDate, true, true, false);
		panel.addField(Card.ID_COUNTRY, panel.ivjIdCountry, true, true, false);
		panel.addField(Card.RA_CODE, panel.ivjRaCode, true, true, false);
		panel.addField(Card.RA_BRANCH, panel.ivjRaBranch, true, true, false);
		panel.addField(Card.CUSTOM, panel.ivjCustom, true, false, false);
		// Listeners are attached only after all fields are registered, so writableKeys is complete
		// when initListeners checks it.
		panel.initListeners();
		return panel;
	}

	/**
	 * The caller passes the state, so one factory serves every activation state. Product and RA
	 * fields are registered with their first flag false, unlike the order factories.
	 */
	public static CardPanel stateActivate( Map sigObj, Map cardObj, int state ) {

		CardPanel panel = new CardPanel(state, sigObj, cardObj, true);
		panel.cccpAction = CccpAction.MODIFY_CARD;
		panel.addField(Card.ENGRAVURE_LINE1, panel.ivjEngravureLine1, false, false, false);
		panel.addField(Card.ENGRAVURE_LINE2, panel.ivjEngravureLine2, false, false, false);
		panel.addField(Card.CSN, panel.ivjCardSeqNr, false, false, false);
		panel.addField(Card.CHIP_VERS, panel.ivjChipVers, false, false, false);
		panel.addField(Card.AUTO_REPLACE_FLAG, panel.ivjAutoReplaceFlag, true, true, false);
		panel.addField(Card.CERTIFICATE_ACCESS, panel.ivjCertificateAccess, true, true, false);
		panel.addField(Card.PRODUCT, panel.ivjProduct, false, true, false);
		panel.addField(Common.CERT_LIFETIME, panel.ivjCertLifetime, true, true, true);
		panel.addField(Card.MONETARY_LIMIT, panel.ivjMonetaryLimit, false, false, false);
		panel.addField(Card.CURRENCY, panel.ivjCurrency, false, false, false);
		panel.addField(Card.DATEOFBIRTH_FLAG, panel.ivjDateOfBirthFlag, true, true, false);
		panel.addField(Card.COMPANY, panel.ivjCompany, true, true, false);
		panel.addField(Card.CARD_FEE, panel.ivjCardFee, true, true, false);
		panel.addField(Card.ANNUAL_FEE, panel.ivjAnnualFee, true, true, false);
		panel.addField(Card.IBAN, panel.ivjIBAN, true, false, false);
		panel.addField(Card.BIC, panel.ivjBIC, true, false, false);
		panel.addField(Card.BILLING_BANK_CODE, panel.ivjBillingBankCode, true, false, false);
		panel.addField(Card.ACCOUNT_NUMBER, panel.ivjAccountNumber, true, false, false);
		panel.addField(Card.ACCOUNT_INFORMATION, panel.ivjAccountInfo, true, true, false);
		panel.addField(Card.WARRANTY_CARD, panel.ivjWarranty, true, true, false);
		panel.addField(Card.REFERENCE, panel.ivjReference, true, false, false);
		panel.addField(Card.CIN, panel.ivjCIN, false, false, false);
		panel.addField(Card.PSEUDONYM, panel.ivjPseudonym, true, false, false);
		panel.addField(Card.EMAIL_ADDRESS, panel.ivjEmailAddress, true, false, false);
		panel.addField(Card.TEMPLATE, panel.ivjTemplate, false, false, false);
		panel.addField(Card.ID_TYPE, panel.ivjIdType, true, true, false);
		panel.addField(Card.ID_NUMBER, panel.ivjIdNumber, true, true, false);
		panel.addField(Card.ID_AUTHORITY, panel.ivjIdAuthority, true, true, false);
		panel.addField(Card.ID_ISSUE_DATE, panel.ivjIdIssueDate, true, true, false);
		panel.addField(Card.ID_COUNTRY, panel.ivjIdCountry, true, true, false);
		panel.addField(Card.RA_CODE, panel.ivjRaCode, false, true, false);
		panel.addField(Card.RA_BRANCH, panel.ivjRaBranch, false, true, false);
		panel.addField(Card.CUSTOM, panel.ivjCustom, true, false, false);
		// Use the local RA
		panel.newKeyValues.put(Card.RA_CODE, CommonData.getInstance().raCode);
		panel.newKeyValues.put(Card.RA_BRANCH, CommonData.getInstance().raBranch);
		panel.initListeners();
		return panel;
	}

	/**
	 * Factory for initial registration. Like stateAddCard it strips CERT_LIFETIME from the
	 * caller's map. Here CSN and CIN get true as their third flag.
	 */
	public static CardPanel stateInitialRegistration( Map sigObj, Map cardObj ) {
		// no common cert
		cardObj.remove(Common.CERT_LIFETIME);
		CardPanel panel = new CardPanel(STATE_INIT_REG, sigObj, cardObj, true);
		panel.cccpAction = CccpAction.INITIAL_REG;
		panel.addField(Card.ENGRAVURE_LINE1, panel.ivjEngravureLine1, true, false, false);
		panel.addField(Card.ENGRAVURE_LINE2, panel.ivjEngravureLine2, true, false, false);
		panel.addField(Card.CSN, panel.ivjCardSeqNr, false, false, true);
		panel.addField(Card.CHIP_VERS, panel.ivjChipVers, false, false, false);
		panel.addField(Card.AUTO_REPLACE_FLAG, panel.ivjAutoReplaceFlag, true, true, false);
		panel.addField(Card.CERTIFICATE_ACCESS, panel.ivjCertificateAccess, true, true, false);
		panel.addField(Card.PRODUCT, panel.ivjProduct, true, true, false);
		panel.addField(Common.CERT_LIFETIME, panel.ivjCertLifetime, true, false, true);
		panel.addField(Card.MONETARY_LIMIT, panel.ivjMonetaryLimit, false, false, false);
		panel.addField(Card.CURRENCY, panel.ivjCurrency, false, false, false);
		panel.addField(Card.DATEOFBIRTH_FLAG, panel.ivjDateOfBirthFlag, true, true, false);
		panel.addField(Card.COMPANY, panel.ivjCompany, true, true, false);
		panel.addField(Card.CARD_FEE, panel.ivjCardFee, true, true, false);
		panel.addField(Card.ANNUAL_FEE, panel.ivjAnnualFee, true, true, false);
		panel.addField(Card.IBAN, panel.ivjIBAN, true, false, false);
		panel.addField(Card.BIC, panel.ivjBIC, true, false, false);
		panel.addField(Card.BILLING_BANK_CODE, panel.ivjBillingBankCode, true, false, false);
		panel.addField(Card.ACCOUNT_NUMBER, panel.ivjAccountNumber, true, false, false);
		panel.addField(Card.ACCOUNT_INFORMATION, panel.ivjAccountInfo, true, true, false);
		panel.addField(Card.WARRANTY_CARD, panel.ivjWarranty, false, true, false);
		panel.addField(Card.REFERENCE, panel.ivjReference, true, false, false);
		panel.addField(Card.CIN, panel.ivjCIN, false, false, true);
		panel.addField(Card.PSEUDONYM, panel.ivjPseudonym, true, false, false);
		panel.addField(Card.EMAIL_ADDRESS, panel.ivjEmailAddress, true, false, false);
		panel.addField(Card.TEMPLATE, panel.ivjTemplate, false, false, false);
		panel.addField(Card.ID_TYPE, panel.ivjIdType, true, true, false);
		panel.addField(Card.ID_NUMBER, panel.ivjIdNumber, true, true, false);
		panel.addField(Card.ID_AUTHORITY, panel.ivjIdAuthority, true, true, false);
		panel.addField(Card.ID_ISSUE_DATE, panel.ivjIdIssueDate, true, true, false);
		panel.addField(Card.ID_COUNTRY, panel.ivjIdCountry, true, true, false);
		panel.addField(Card.ID_COUNTRY, panel.ivjIdCountry, true, true, false);
		panel.addField(Card.RA_CODE, panel.ivjRaCode, true, true, false);
		panel.addField(Card.RA_BRANCH, panel.ivjRaBranch, true, true, false);
		panel.addField(Card.CUSTOM, panel.ivjCustom, true, false, false);
		panel.initListeners();
		return panel;
	}

	/**
	 * Factory for modifying an existing card. It passes validate=false, and several fields are
	 * made writable according to the card's status.
	 */
	public static CardPanel stateModify( Map sigObj, Map cardObj ) {
		CardPanel panel = new CardPanel(STATE_MODIFY, sigObj, cardObj, false);
		panel.cccpAction = CccpAction.MODIFY_CARD;
		String status = (String) cardObj.get(Card.CARD_STATUS);

		// Some card fields depend on the card status
		boolean encard = CardStatus.INITIALIZED == status;
		// Engraved lines and RA fields are writable for initialized or issued cards, but the
		// product only for initialized cards. Both tests compare by reference against CardStatus
		// constants.
		boolean encard2 = encard || CardStatus.ISSUED == status;
		boolean encert = true;
		// The ID fields are writable only while the signatory has no issued card, as derived from
		// Sig.HAS_ISSUED_CARD in the constructor.
		boolean enid = !panel.hasIssuedCard;

		panel.addField(Card.ENGRAVURE_LINE1, panel.ivjEngravureLine1, encard2, false, false);
		panel.addField(Card.ENGRAVURE_LINE2, panel.ivjEngravureLine2, encard2, false, false);
		panel.addField(Card.CSN, panel.ivjCardSeqNr, false, false, false);
		panel.addField(Card.CHIP_VERS, panel.ivjChipVers, false, false, false);
		panel.addField(Card.AUTO_REPLACE_FLAG, panel.ivjAutoReplaceFlag, true, true, false);
		panel.addField(Card.CERTIFICATE_ACCESS, panel.ivjCertificateAccess, encert, true, false);
		panel.addField(Card.PRODUCT, panel.ivjProduct, encard, true, false);
		panel.addField(Common.CERT_LIFETIME, panel.ivjCertLifetime, true, false, true);
		panel.addField(Card.MONETARY_LIMIT, panel.ivjMonetaryLimit, false, false, false);
		panel.addField(Card.CURRENCY, panel.ivjCurrency, false, false, false);
		panel.addField(Card.DATEOFBIRTH_FLAG, panel.ivjDateOfBirthFlag, encert, true, false);
		panel.addField(Card.COMPANY, panel.ivjCompany, true, true, false);
		panel.addField(Card.CARD_FEE, panel.ivjCardFee, true, true, false);
		panel.addField(Card.ANNUAL_FEE, panel.ivjAnnualFee, true, true, false);
		panel.addField(Card.IBAN, panel.ivjIBAN, true, false, false);
		panel.addField(Card.BIC, panel.ivjBIC, true, false, false);
		panel.addField(Card.BILLING_BANK_CODE, panel.ivjBillingBankCode, true, false, false);
		panel.addField(Card.ACCOUNT_NUMBER, panel.ivjAccountNumber, true, false, false);
		panel.addField(Card.ACCOUNT_INFORMATION, panel.ivjAccountInfo, true, true, false);
		panel.addField(Card.WARRANTY_CARD, panel.ivjWarranty, true, true, false);
		panel.addField(Card.REFERENCE, panel.ivjReference, true, false, false);
		panel.addField(Card.CIN, panel.ivjCIN, false, false, false);
		panel.addField(Card.PSEUDONYM, panel.ivjPseudonym, encert, false, false);
		panel.addField(Card.EMAIL_ADDRESS, panel.ivjEmailAddress, true, false, false);
		panel.addField(Card.TEMPLATE, panel.ivjTemplate, false, false, false);
		panel.addField(Card.ID_TYPE, panel.ivjIdType, enid, true, false);
		panel.addField(Card.ID_NUMBER, panel.ivjIdNumber, enid, true, false);
		panel.addField(Card.ID_AUTHORITY, panel.ivjIdAuthority, enid, true, false);
		panel.addField(Card.ID_ISSUE_DATE, panel.ivjIdIssueDate, enid, true, false);
		panel.addField(Card.ID_COUNTRY, panel.ivjIdCountry, enid, true, false);
		panel.addField(Card.RA_CODE, panel.ivjRaCode, encard2, true, false);
		panel.addField(Card.RA_BRANCH, panel.ivjRaBranch, encard2, true, false);
		panel.addField(Card.CUSTOM, panel.ivjCustom, true, false, false);
		panel.initListeners();
		return panel;
	}

	/**
	 * Factory for a replacement card. The replaced card's status is kept in replStat, and
	 * CERT_LIFETIME is removed from the caller's map as in the other order factories.
	 */
	public static CardPanel stateReplaceCard( Map sigObj, Map cardObj ) {
		// no common cert
		cardObj.remove(Common.CERT_LIFETIME);
		CardPanel panel = new CardPanel(STATE_REPLACE_CARD, sigObj, cardObj, true);
		panel.cccpAction = CccpAction.REPLACE_CARD;
		panel.replStat = (String) cardObj.get(Card.CARD_STATUS);
		panel.addField(Card.ENGRAVURE_LINE1, panel.ivjEngravureLine1, true, false, false);
		panel.addField(Card.ENGRAVURE_LINE2, panel.ivjEngravureLine2, true, false, false);
		panel.addField(Card.CSN, panel.ivjCardSeqNr, false, false, false);
		panel.addField(Card.CHIP_VERS, panel.ivjChipVers, false, false, false);
		panel.addField(Card.AUTO_REPLACE_FLAG, panel.ivjAutoReplaceFlag, true, true, false);
		panel.addField(Card.CERTIFICATE_ACCESS, panel.ivjCertificateAccess, true, true, false);
		panel.addField(Card.PRODUCT, panel.ivjProduct, true, true, false);
		panel.addField(Common.CERT_LIFETIME, panel.ivjCertLifetime, true, false, true);
		panel.addField(Card.MONETARY_LIMIT, panel.ivjMonetaryLimit, false, false, false);
		panel.addField(Card.CURRENCY, panel.ivjCurrency, false, false, false);
		panel.addField(Card.DATEOFBIRTH_FLAG, panel.ivjDateOfBirthFlag, true, true, false);
		panel.addField(Card.COMPANY, panel.ivjCompany, true, true, false);
		panel.addField(Card.CARD_FEE, panel.ivjCardFee, true, true, false);
		panel.addField(Card.ANNUAL_FEE, panel.ivjAnnualFee, true, true, false);
		panel.addField(Card.IBAN, panel.ivjIBAN, true, false, false);
		panel.addField(Card.BIC, panel.ivjBIC, true, false, false);
		panel.addField(Card.BILLING_BANK_CODE, panel.ivjBillingBankCode, true, false, false);
		panel.addField(Card.ACCOUNT_NUMBER, panel.ivjAccountNumber, true, false, false);
		panel.addField(Card.ACCOUNT_INFORMATION, panel.ivjAccountInfo, true, true, false);
		panel.addField(Card.WARRANTY_CARD, panel.ivjWarranty, false, true, false);
		panel.addField(Card.REFERENCE, panel.ivjReference, true, false, false);
		panel.addField(Card.CIN, panel.ivjCIN, false, false, false);
		panel.addField(Card.PSEUDONYM, panel.ivjPseudonym, true, false, false);
		panel.addField(Card.EMAIL_ADDRESS, panel.ivjEmailAddress, true, false, false);
		panel.addField(Card.TEMPLATE, panel.ivjTemplate, false, false, false);
		panel.addField(Card.ID_TYPE, panel.ivjIdType, true, true, false);
		panel.addField(Card.ID_NUMBER, panel.ivjIdNumber, true, true, false);
		panel.addField(Card.ID_AUTHORITY, panel.ivjIdAuthority, true, true, false);
		panel.addField(Card.ID_ISSUE_DATE, panel.ivjIdIssueDate, true, true, false);
		panel.addField(Card.ID_COUNTRY, panel.ivjIdCountry, true, true, false);
		panel.addField(Card.RA_CODE, panel.ivjRaCode, true, true, false);
		panel.addField(Card.RA_BRANCH, panel.ivjRaBranch, true, true, false);
		panel.addField(Card.CUSTOM, panel.ivjCustom, true, false, false);
		panel.initListeners();
		return panel;
	}

	/**
	 * Read-only factory: every field is registered with its first two flags false. The action is
	 * null, so no action-specific branch elsewhere applies.
	 */
	public static CardPanel stateView( Map sigObj, Map cardObj ) {
		CardPanel panel = new CardPanel(STATE_VIEW, sigObj, cardObj, false);
		panel.cccpAction = null;
		panel.addField(Card.ENGRAVURE_LINE1, panel.ivjEngravureLine1, false, false, false);
		panel.addField(Card.ENGRAVURE_LINE2, panel.ivjEngravureLine2, false, false, false);
		panel.addField(Card.CSN, panel.ivjCardSeqNr, false, false, false);
		panel.addField(Card.CHIP_VERS, panel.ivjChipVers, false, false, false);
		panel.addField(Card.AUTO_REPLACE_FLAG, panel.ivjAutoReplaceFlag, false, false, false);
		panel.addField(Card.CERTIFICATE_ACCESS, panel.ivjCertificateAccess, false, false, false);
		panel.addField(Card.PRODUCT, panel.ivjProduct, false, false, false);
		panel.addField(Common.CERT_LIFETIME, panel.ivjCertLifetime, false, false, true);
		panel.addField(Card.MONETARY_LIMIT, panel.ivjMonetaryLimit, false, false, false);
		panel.addField(Card.CURRENCY, panel.ivjCurrency, false, false, false);
		panel.addField(Card.DATEOFBIRTH_FLAG, panel.ivjDateOfBirthFlag, false, false, false);
		panel.addField(Card.COMPANY, panel.ivjCompany, false, false, false);
		panel.addField(Card.CARD_FEE, panel.ivjCardFee, false, false, false);
		panel.addField(Card.ANNUAL_FEE, panel.ivjAnnualFee, false, false, false);
		panel.addField(Card.IBAN, panel.ivjIBAN, false, false, false);
		panel.addField(Card.BIC, panel.ivjBIC, false, false, false);
		panel.addField(Card.BILLING_BANK_CODE, panel.ivjBillingBankCode, false, false, false);
		panel.addField(Card.ACCOUNT_NUMBER, panel.ivjAccountNumber, false, false, false);
		panel.addField(Card.ACCOUNT_INFORMATION, panel.ivjAccountInfo, false, false, false);
		panel.addField(Card.WARRANTY_CARD, panel.ivjWarranty, false, false, false);
		panel.addField(Card.REFERENCE, panel.ivjReference, false, false, false);
		// The payment check marker is hidden because nothing can be edited in view mode.
		panel.ivjCheckPayment.setVisible(false);
		panel.addField(Card.CIN, panel.ivjCIN, false, false, false);
		panel.addField(Card.PSEUDONYM, panel.ivjPseudonym, false, false, false);
		panel.addField(Card.EMAIL_ADDRESS, panel.ivjEmailAddress, false, false, false);
		panel.addField(Card.TEMPLATE, panel.ivjTemplate, false, false, false);
		panel.addField(Card.ID_TYPE, panel.ivjIdType, false, false, false);
		panel.addField(Card.ID_NUMBER, panel.ivjIdNumber, false, false, false);
		panel.addField(Card.ID_AUTHORITY, panel.ivjIdAuthority, false, false, false);
		panel.addField(Card.ID_ISSUE_DATE, panel.ivjIdIssueDate, false, false, false);
		panel.addField(Card.ID_COUNTRY, panel.ivjIdCountry, false, false, false);
		panel.addField(Card.RA_CODE, panel.ivjRaCode, false, false, false);
		panel.addField(Card.RA_BRANCH, panel.ivjRaBranch, false, false, false);
		panel.addField(Card.CUSTOM, panel.ivjCustom, false, false, false);
		panel.initListeners();
		return panel;
	}

	class RAListener extends FocusAdapter {
		/**
		 * Temporary focus losses, such as switching to another window, are ignored. A null event
		 * is accepted, which is how initSpecialFields triggers the first product fill.
		 */
		public void focusLost( FocusEvent e ) {
			if(null != e && e.isTemporary())
				return;
			try {
				fillProducts();
			} catch (Throwable t) {
				// A failure to fetch products is reported to the tracer; fillProducts has already
				// marked the RA fields with the message.
				commonData.tracer.handleError(t);
			}
		}
	}

	/**
	 * The company and product listeners are detached before the superclass writes values into the
	 * components, so programmatic selections do not trigger updateBilling or initProductFields.
	 * They are not re-attached here.
	 */
	public void writeFields() throws FieldException {

		// Don't react on company or product changes while writing the fields
		ivjCompany.removeActionListener(companyListener);
		ivjProduct.removeActionListener(productListener);

		super.writeFields();

		// The marker is shown only when a payment field can be edited; otherwise it is explicitly
		// cleared.
		if (writableKeys.contains(Card.IBAN) || writableKeys.contains(Card.ACCOUNT_NUMBER)) {
			ivjCheckPayment.redStar(isIbanOrAccountNrEmpty());
		} else {
			ivjCheckPayment.redStar(false);
		}
		// Runs after the superclass write, so it overwrites whatever was written into the chip
		// version field.
		updateChipVers();
	}

	/**
	 * Update chip version property
	 */
	private void updateChipVers() {
		// The display text is built from the stored chip version and external card type, both
		// taken from oldKeyValues.
		ChipVers v = new ChipVers((String) oldKeyValues.get(Card.CHIP_VERS),
				(String) oldKeyValues.get(Card.EXT_CARD_TYPE));
		ivjChipVers.setText(v.toString());
	}

	/**
	 * Update the DateOfBirth flag of the card. If the signatory is younger
	 * than the configured age or no valid date of birth is known, the flag
	 * is set and cannot be edited; otherwise it stays editable.
	 * 
	 * @return the computed flag
	 **/

	protected boolean updateDateOfBirthFlag() {
		// Starts as true, so a missing birth date, or one whose length is not 8, leaves the flag
		// set and locked.
		boolean dateOfBirthFlag = true;
		// Configured age in years, with CertReq.MIN_AGE_NO_DOB_IN_CERT as the fallback. maxDate is
		// that many years before now.
		int dobAge = commonData.getInt("limits.dateofbirthincert", CertReq.MIN_AGE_NO_DOB_IN_CERT);
		Calendar maxDate = Calendar.getInstance();
		maxDate.add(Calendar.YEAR, -dobAge);
		String yyyymmdd = (String) sigObj.get(Sig.DATE_OF_BIRTH);

		if(null != yyyymmdd && 8 == yyyymmdd.length()) {
			// The date is parsed as yyyymmdd, and the month is reduced by one because Calendar
			// months start at 0. Non-digit text of length 8 throws NumberFormatException to the
			// caller.
			int dd = Integer.parseInt(yyyymmdd.substring(6));
			int mm = Integer.parseInt(yyyymmdd.substring(4, 6)) - 1;
			int yy = Integer.parseInt(yyyymmdd.substring(0, 4));
			Calendar d = Calendar.getInstance();
			d.set(yy, mm, dd, 0, 0, 0);
			// A birth date after maxDate means the signatory is younger than the limit. Example
			// with a limit of 18: someone born 17 years ago gets true, and someone born 30 years
			// ago gets false.
			dateOfBirthFlag = d.after(maxDate);
		}
		// A false result only unlocks the checkbox and leaves its current selection as it was.
		if(dateOfBirthFlag)
			ivjDateOfBirthFlag.setSelected(dateOfBirthFlag);
		ivjDateOfBirthFlag.setEnabled(!dateOfBirthFlag);
		return dateOfBirthFlag;
	}

	private CrsProduct getSelectedProduct() {
		Object o;
		// Returns the CrsProduct wrapped in the selected combo item. A missing selection, or a
		// wrapper whose value is not a product, such as the placeholder, yields null.
		o = (ComboItemInterface) ivjProduct.getSelectedItem();
		if(null != o && o instanceof ComboItemInterface) {
			o = ((ComboItemInterface) ivjProduct.getSelectedItem()).getValue();
			if(null != o && o instanceof CrsProduct)
				return (CrsProduct) o;
			commonData.tracer.trace(Tracer.DEBUG_MORE, "No product selected " + o);
			return null;
		}
		commonData.tracer.trace(Tracer.DEBUG_MORE, "No product selected " + o);
		return null;
	}

	protected void initProductFields( boolean reset ) {
		// Applies the selected product's rules to the dependent fields and stores that product in
		// prod, which checkPseudonym and readSpecialFields also read. Nothing happens without a
		// product. In view mode only display values are set. reset=true skips the product-enabling
		// rule below for actions other than initial registration and adding a card.
		int state = getState();
		boolean view = (STATE_VIEW == state);
		boolean ed;
		boolean defOk;
		prod = getSelectedProduct();
		commonData.tracer.trace(Tracer.DEBUG_MORE, "initProductFields: " + prod);
		if(null == prod)
			return;

		// Transaction limit and currency are copied for display only; their fields are registered
		// read-only in every factory.
		ivjMonetaryLimit.setText(prod.transactionLimit);
		ivjCurrency.setText(prod.transactionCurrency);
		if(prod.custom) {
			getJPanelCustom().setVisible(true);
			getJLabelCustom().setText(prod.customLabel + ":");
			try {
				// The product's custom format becomes the custom field's validation. Outside view
				// mode an empty value is checked against the mandatory rule.
				getCustom().setValidation(prod.customFormat);
				if(!view)
					getCustom().checkEmptyNotAllowed();
				// A stored custom value that fails the new product's format is dropped from the
				// original values.
				if(!getCustom().isOk()) {
					// Invalid value means we have to reset
					oldKeyValues.put(Card.CUSTOM, null);
				}
			} catch (Exception e) {
				// A failure while applying the custom format is traced and hides the custom panel
				// instead of aborting the product setup.
				commonData.tracer.traceError(e);
				getJPanelCustom().setVisible(false);
			}
		}
		else {
			getJPanelCustom().setVisible(false);
			getCustom().setEmptyNotAllowed(false);
		}
		// The signature certificate end date is shown before the view-mode return, so viewing
		// displays it as well.
		ivjCertLifetime.setDate((String) oldKeyValues.get(Card.SIGN_CERT_VALID_TO));

		if(view)
			return;

		// For modification and activation with reset=false, the product stays selectable only if
		// the product allows a change and the key is writable.
		if(!reset && CccpAction.INITIAL_REG != cccpAction && CccpAction.REQ_ADD_CARD != cccpAction)
			ivjProduct.setEnabled(prod.prodChange && writableKeys.contains(Card.PRODUCT));

		/*
		 * On replacement the product stays selectable if it has already
		 * been changed or no warranty is selected.
		 */
		if(CccpAction.REPLACE_CARD == cccpAction)
			ivjProduct.setEnabled(productChanged || !getWarranty().isSelected());

		// publishCerts: 2 forces publishing and locks the box, 1 leaves it as the user's choice,
		// and any other value clears and locks it.
		if(2 == prod.publishCerts) {
			// State 2 --> Always published
			ivjCertificateAccess.setSelected(true);
			ivjCertificateAccess.setEnabled(false);
		}
		else if(1 == prod.publishCerts) {
			// State 1 --> Always publishable
			ivjCertificateAccess.setEnabled(true);
		}
		else {
			// State 0 --> Not publishable (or state mismatch)
			ivjCertificateAccess.setSelected(false);
			ivjCertificateAccess.setEnabled(false);
		}

		// dateOfBirthInCert follows the same pattern: 2 forces the flag, 1 applies the age rule in
		// updateDateOfBirthFlag, and other values clear and lock it.
		if(2 == prod.dateOfBirthInCert) {
			// State 2 --> Always set
			ivjDateOfBirthFlag.setSelected(true);
			ivjDateOfBirthFlag.setEnabled(false);
		}
		else if(1 == prod.dateOfBirthInCert) {
			// State 1 --> Set if possible
			updateDateOfBirthFlag();
		}
		else {
			// State 0 --> Not settable (or state mismatch)
			ivjDateOfBirthFlag.setSelected(false);
			ivjDateOfBirthFlag.setEnabled(false);
		}

		requireId(prod.idRequired);

		// Engraved lines
		if(writableKeys.contains(Card.ENGRAVURE_LINE1)) {
			// The lines are regenerated only when the enabled state actually flips, so changing
			// between products with the same engraving rule keeps the user's text.
			if(ivjEngravureLine1.isEnabled() != prod.engravure1) {
				ivjEngravureLine1.setEnabled(prod.engravure1);
				createEngravureLines(true);// To do or undo the defaults
			}
		}
		if(writableKeys.contains(Card.ENGRAVURE_LINE2)) {
			if(ivjEngravureLine2.isEnabled() != prod.engravure2) {
				ivjEngravureLine2.setEnabled(prod.engravure2);
				createEngravureLines(true);// To do or undo the defaults
			}
		}

		// With the pseudonym allowed, it becomes mandatory only for ptSrv products. When it is not
		// allowed, the text is cleared and the field disabled.
		if(prod.pseudonym) {
			ivjPseudonym.setEnabled(true);
			ivjPseudonym.setEmptyNotAllowed(prod.ptSrv);
		}
		else {
			ivjPseudonym.setEnabled(false);
			ivjPseudonym.setEmptyNotAllowed(false);
			ivjPseudonym.setText("");
		}

		if(writableKeys.contains(Common.CERT_LIFETIME)) {
			// The product's minimum, maximum and default certificate dates are converted to
			// Calendars, as the date field's bounds require.
			Calendar min = Calendar.getInstance();
			min.setTime(prod.certMin);
			Calendar max = Calendar.getInstance();
			max.setTime(prod.certMax);
			Calendar def = Calendar.getInstance();
			def.setTime(prod.certDef);
			ed = false;

			// Since && binds tighter than ||, this is (second activation step with multistep 1) or
			// (replacement of a product with multistep 2 or 4). In those cases the old encryption
			// certificate end date is kept, and the field stays disabled because ed remains false.
			if((STATE_ACTIVATE_STEP2 == state) && (1 == prod.multistep)
					|| (STATE_REPLACE_CARD == state) && ((2 == replacedProductMultistep) || (4 == replacedProductMultistep))) {
				// Keep the old certificate validity (or the default),
				// limited to the product maximum
				Date old = null;
				// The stored date must have the form yyyyMMdd. Any parse failure, including a
				// missing value, falls back to the product default.
				try {
					SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
					old = sf.parse((String) oldKeyValues.get(Card.ENCR_CERT_VALID_TO));
				} catch (Throwable t) {
					old = def.getTime();
				}

				// The kept date is capped at the product maximum. Example: an old end date beyond
				// certMax shows certMax instead.
				if(max.getTime().after(old))
					ivjCertLifetime.setDate(old);
				else
					ivjCertLifetime.setDate(max.getTime());
			}
			else {
				/*
				 * Reset to the default lifetime in states 5, 11 and 12,
				 * when the product is selectable, when the current lifetime
				 * is invalid, or for a non A-Trust card in the issuing states.
				 */
				if((STATE_ACTIVATE == state) || (STATE_ACTIVATE_STEP1 == state) || (STATE_ACTIVATE_STEP2 == state) || ivjProduct.isEnabled()
						|| (!ivjCertLifetime.isOk()) || !prod.ptAtrustCard && (STATE_INIT_REG == state || STATE_ADD_CARD == state || STATE_REPLACE_CARD == state)) {
					// Set to default lifetime
					ivjCertLifetime.setDate(def.getTime());
					// Example: certMin equal to certMax with a default inside that range gives
					// ed=false, so the field is fixed. A default outside the range gives ed=true,
					// so the user can, and must, pick a valid date.
					defOk = !def.after(max) && !def.before(min);
					ed = !prod.certMin.equals(prod.certMax) || !defOk;
				}
				if(ed) {
					// Some freedom, check with current state
					ivjCertLifetime.setMinDate(min);
					ivjCertLifetime.setMaxDate(max);
				}
				else {
					// No freedom, either the product dictates, or another
					// reason to disable lifetime choice
					ivjCertLifetime.setMinDate(null);
					ivjCertLifetime.setMaxDate(null);
				}
			}
			ivjCertLifetime.setEnabled(ed);
			// The displayed lifetime is stored as the original CERT_LIFETIME value.
			oldKeyValues.put(Common.CERT_LIFETIME, ivjCertLifetime.getDate());
		}

		// The company combo is re-enabled on every product change before the product's billing
		// company may lock it again.
		ivjCompany.setEnabled(true);
		// A product naming a billing company that exists and is not read-only forces that company.
		// Only privileged users may change it afterwards, and the bank data is refreshed with
		// erase=true.
		if(null != prod.billCompId && 0 != prod.billCompId.length()) {
			Company cy = commonData.getCompany(prod.billCompId);
			if(null != cy && !cy.isReadOnly()) {
				ivjCompany.selectItem(prod.billCompId);
				ivjCompany.setEnabled(commonData.privileged);
				updateBilling(true);
			}
		}

		// Outside modification, foreign-card products fix the RA to the local code and branch, in
		// both the fields and newKeyValues.
		if(prod.ptForeignCard && STATE_MODIFY != state) {
			// Foreign card: use the local RA
			ivjRaCode.setEnabled(false);
			ivjRaBranch.setEnabled(false);
			ivjRaCode.setText(CommonData.getInstance().raCode);
			ivjRaBranch.setText(CommonData.getInstance().raBranch);
			newKeyValues.put(Card.RA_CODE, CommonData.getInstance().raCode);
			newKeyValues.put(Card.RA_BRANCH, CommonData.getInstance().raBranch);
		}
		else {
			// RA fields editable if writable
			ivjRaCode.setEnabled(writableKeys.contains(Card.RA_CODE));
			ivjRaBranch.setEnabled(writableKeys.contains(Card.RA_BRANCH));
		}
	}

	/**
	 * Sets the defaults that depend on the signatory and the action after the fields have been
	 * written. The order matters: billing before product fields, the listeners only after both,
	 * and the product list fill last.
	 */
	public void initSpecialFields() {

		// The signatory's contact email is copied only in initial registration and only into an
		// empty field.
		if(CccpAction.INITIAL_REG == cccpAction && 0 == ivjEmailAddress.getText().length())
			ivjEmailAddress.setText((String) sigObj.get(Sig.CONTACT_EMAIL));

		// reset=true generates the engraved lines even if fields already hold text.
		createEngravureLines(true);

		setContractName();

		initIssueDate();

		// New cards are billed as originals and start without a warranty.
		boolean nc = (CccpAction.INITIAL_REG == cccpAction) || (CccpAction.REQ_ADD_CARD == cccpAction);
		if(nc) {
			newKeyValues.put(Card.BILLING_FLAG, Common.CTYPE_ORIGINAL);
			// Unselect warranty in add/initialize states
			ivjWarranty.setSelected(false);
		}

		if(CccpAction.REPLACE_CARD == cccpAction) {
			// Replacement card billing
			newKeyValues.put(Card.BILLING_FLAG, Common.CTYPE_REPLACEMENT);

			// The replacement product is determined only once; later calls keep the first result.
			if(null == replacementProduct) {
				/*
				 * If the current product has a defined replacement product,
				 * select the replacement product (restricting the list of
				 * available products) and warn if it cannot be selected.
				 */
				prod = getSelectedProduct();
				// Reading prod here, before initProductFields runs, gives the product loaded from
				// the card data as the original product.
				if(null != prod) {
					replacementProduct = prod.replacementProduct;
					originalProduct = prod.id;
				}
				commonData.tracer.trace(Tracer.DEBUG, "ReplacementProduct is " + replacementProduct);
				if(null != replacementProduct) {
					boolean found = true;
					// Switch to the replacement product only if the warranty is not selected
					if(!getWarranty().isSelected())
						found = ivjProduct.selectItem(replacementProduct);

					replacementProductActive = true;
					// prod is non-null at this point, because replacementProduct is only assigned
					// from a non-null prod.
					replacedProductMultistep = prod.multistep;

					if(!found)
						warn(resSE.getString("msg_ReplacementProductInvalid"));
				}
			}
		}

		// erase=false stores the registered company's bank data as the original values.
		updateBilling(false);
		// Product defaults are reset only for new cards. Replacements, modifications and
		// activations keep their loaded values where the rules allow.
		initProductFields(nc);

		// Set listeners for company and product
		ivjCompany.addActionListener(companyListener);
		ivjProduct.addActionListener(productListener);
		if(STATE_VIEW == getState()) {
			// In view mode no RA listener is needed
			return;
		}

		// The RA listener is created and attached once, so repeated calls do not register it
		// twice.
		if(null == raListener) {
			raListener = new RAListener();
			ivjRaCode.addFocusListener(raListener);
			ivjRaBranch.addFocusListener(raListener);
		}
		// Now fill the items in the product list
		raListener.focusLost(null);
	}

	/**
	 * Restrict the ID issue date to not before the date of birth and not
	 * older than the maximum ID validity.
	 */
	protected void initIssueDate() {
		// Only applies when the ID issue date key is registered with a DateField component.
		Object comp = keyComps.get(Card.ID_ISSUE_DATE);
		if(null != comp && comp instanceof DateField) {
			// Maximum ID validity in years
			int maxIdValidity = commonData.getInt("limits.maxidval", 40);
			Calendar minDate = Calendar.getInstance();
			minDate.add(Calendar.YEAR, -maxIdValidity);
			String yyyymmdd = (String) sigObj.get(Sig.DATE_OF_BIRTH);
			if(null != yyyymmdd && 8 == yyyymmdd.length()) {
				int dd = Integer.parseInt(yyyymmdd.substring(6));
				int mm = Integer.parseInt(yyyymmdd.substring(4, 6)) - 1;
				int yy = Integer.parseInt(yyyymmdd.substring(0, 4));
				Calendar d = Calendar.getInstance();
				d.set(yy, mm, dd, 0, 0, 0);
				if(d.after(minDate))
					minDate = d;
			}
			// Hours, minutes and seconds are cleared so that a same-day issue date is not rejected
			// by the time of day.
			minDate.set(Calendar.HOUR_OF_DAY, 0);
			minDate.set(Calendar.MINUTE, 0);
			minDate.set(Calendar.SECOND, 0);
			((DateField) comp).setMinDate(minDate);
		}
	}

	/**
	 * Read special fields according to the current operation.
	 * 
	 * @param changed whether fields have changed
	 * @return boolean true if the RA has changed and the RA and card
	 * identifiers were added to the update values
	 * @throws FieldException problem
	 */
	protected boolean readSpecialFields( boolean changed ) throws FieldException {
		// Runs the product codepage checks, adopts a matching registered company, detects an RA
		// change in the activation states, requires a usable IBAN, and then fills updKeyValues
		// according to the action.
		boolean result = false;

		// Prevent mixing code pages in engraved lines
		// and custom data fields
		if((null == prod) || prod.ptAtrustCard) {
			// A-Trust card product or no product
			String s = ivjEngravureLine1.getText() + ivjEngravureLine2.getText();
			if(Encoding.check(s)) {
				throw new FieldException(resSE.getString("msg_CodepageConflict")
						+ resSE.getString("msg_CodepageEngravure"));
			}
			// The custom fields CF1 to CF(NUMFIELDS) are appended to the engraved text, so a mix
			// between engraving and custom data is found too. Here the conflict is an error only
			// in modify mode and a warning otherwise.
			for(int i = 0; i < CustomField.NUMFIELDS; i++)
				s = s + newKeyValues.get(CustomField.CF + (i + 1));
			if(Encoding.check(s)) {
				String msg = resSE.getString("msg_CodepageConflict")
						+ resSE.getString("msg_CodepageCustomFields");
				if(STATE_MODIFY == getState()) {
					// In modify mode the conflict is an error
					throw new FieldException(msg);
				}
				warn(msg);
			}
		}

		// Check for registered billing company
		Object o = (ComboItemInterface) ivjCompany.getSelectedItem();
		o = ((ComboItemInterface) o).getValue();
		if(!(o instanceof Company)) {
			Company comp = findBillingCompany();
			if(null != comp) {
				ivjCompany.selectItem(comp.getKey());
				updateBilling(true);
				throw new FieldException(true, MessageFormat.format(resSE.getString("msg_UsingCompanyX"),
						new Object[] { comp }));
			}
		}
		if(((STATE_ACTIVATE == getState()) || (STATE_ACTIVATE_STEP1 == getState()) || (STATE_ACTIVATE_STEP2 == getState()))) {
			// The stored RA values are cast and dereferenced, so both must be present in
			// oldKeyValues in the activation states.
			if(!((String) oldKeyValues.get(Card.RA_CODE)).equals(newKeyValues.get(Card.RA_CODE))
					|| !((String) oldKeyValues.get(Card.RA_BRANCH)).equals(newKeyValues.get(Card.RA_BRANCH))) {
				// RA changed: update RA and card identifiers
				addFieldToUpdateValues(Card.RA_CODE);
				addFieldToUpdateValues(Card.RA_BRANCH);
				addFieldToUpdateValues(Card.CIN);
				addFieldToUpdateValues(Card.CSN);
				result = true;
			}
		}

		// Check IBAN
		if((writableKeys.contains(Card.ACCOUNT_NUMBER) || writableKeys.contains(Card.IBAN)) && isIbanOrAccountNrEmpty()) {
			throw new FieldException(resSE.getString("msg_iban_accountnumber"));
		}

		// For new and replacement cards, newKeyValues itself becomes the update set after
		// certificate keys are removed. Because both names refer to the same map, removing STEP
		// also removes it from newKeyValues.
		if((CccpAction.INITIAL_REG == cccpAction) || (CccpAction.REQ_ADD_CARD == cccpAction)
				|| (CccpAction.REPLACE_CARD == cccpAction)) {
			// Put the full key-value pair table to the update values
			removeFieldsFromUpdateValues(newKeyValues, Cert.class);
			updKeyValues = newKeyValues;
			updKeyValues.remove(Card.STEP);
		} else if(changed) {
			// Modifications send only changed data: CIN and CSN plus all Card keys, without
			// certificate keys, PIN_SET and STEP.
			addFieldToUpdateValues(Card.CIN);
			addFieldToUpdateValues(Card.CSN);
			addFieldsToUpdateValues(Card.class);
			removeFieldsFromUpdateValues(updKeyValues, Cert.class);
			updKeyValues.remove(Card.PIN_SET);
			updKeyValues.remove(Card.STEP);
		}
		return result;
	}

	/**
	 * Pop up a warning dialog.
	 * 
	 * @param msg String
	 */
	protected void warn( final String msg ) {
		// The dialog is deferred with invokeLater, so the caller continues and, in
		// readSpecialFields, can still return or throw before the warning appears.
		Runnable r = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(SwingUtilities.getRoot(CardPanel.this), MessageFormat
						.getTextComponent(msg), DialogText.WARNING_TITLE, JOptionPane.WARNING_MESSAGE);
			}
		};
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Find the Company object matching the entered bank account, if there is one
	 * 
	 * @return Company the corresponding Company object
	 */
	private Company findBillingCompany() {
		// Returns the first company whose account number and bank code match after
		// NumericString.trim and whose IBAN and BIC match exactly. It returns null when the
		// company list is absent or nothing matches.
		if(null == commonData.company)
			return null;
		for(int i = 0; i < commonData.company.length; i++) {
			if(NumericString.trim(ivjAccountNumber.getText()).equals(commonData.company[i].accountNr)
					&& NumericString.trim(ivjBillingBankCode.getText()).equals(commonData.company[i].bankCode)
					&& ivjIBAN.getText().equals(commonData.company[i].iban)
					&& ivjBIC.getText().equals(commonData.company[i].bic))
				return commonData.company[i];
		}
		return null;
	}

	/**
	 * Set order-only product selection.
	 * 
	 * @param b boolean
	 */
	public void setOrderOnly( boolean b ) {
		// Takes effect the next time fillProducts rebuilds the list.
		orderOnly = b;
	}

	/**
	 * Test entry point.
	 * 
	 * @param args java.lang.String[]
	 */
	public static void main( String[] args ) {
		// Standalone harness that builds a one-product add-card panel in a frame and prints the
		// read values when the window closes.
		try {
			Map keyValues = new HashMap();
			keyValues.put(Card.ENGRAVURE_LINE1, "Eng 1");
			keyValues.put(Card.ENGRAVURE_LINE2, "Eng 2");
			keyValues.put(Card.CSN, "0002");
			keyValues.put(Card.AUTO_REPLACE_FLAG, "1");
			keyValues.put(Card.CERTIFICATE_ACCESS, "1");
			keyValues.put(Card.PRODUCT, "10");
			keyValues.put(Card.MONETARY_LIMIT, "");
			keyValues.put(Card.CURRENCY, "EUR");
			keyValues.put(Card.BILLING_BANK_CODE, "12345");
			keyValues.put(Card.CARD_FEE, "1");
			keyValues.put(Card.ANNUAL_FEE, "1");
			keyValues.put(Card.ACCOUNT_NUMBER, "123456789012");
			keyValues.put(Card.ACCOUNT_INFORMATION, "acc info");
			keyValues.put(Card.CIN, "000000000000");
			keyValues.put(Card.RA_CODE, "10301");
			keyValues.put(Card.RA_BRANCH, "1");
			keyValues.put(Card.EMAIL_ADDRESS, "user@mail.example");
			keyValues.put(Card.ID_TYPE, "PERS");
			keyValues.put(Card.ID_NUMBER, "id nr");
			keyValues.put(Card.ID_AUTHORITY, "id auth");
			keyValues.put(Card.ID_COUNTRY, "AT");

			// Crs is initialised and the cached companies, fees and products are replaced with
			// minimal data before any panel is built.
			Crs.getInstance().init(true, false, true);
			CommonData.getInstance().company = new Company[0];
			CommonData.getInstance().cardFee = new Fee[0];
			CommonData.getInstance().annualFee = new Fee[0];

			Map pm = new HashMap();
			pm.put(Product.PROD_ID, "10");
			pm.put(Product.NAME, "Testing");
			pm.put(Product.PRODTYPEMASK, "28");
			pm.put(Product.ID_REQUIRED, "1");
			pm.put(Product.PUBLISH_CERTS, "1");
			pm.put(Product.DATE_OF_BIRTH_IN_CERT, "1");
			pm.put(Product.SIG_PIN, "1");
			pm.put(Product.SIG_PUK, "1");
			pm.put(Product.ENC_PIN, "1");
			pm.put(Product.ENC_PUK, "1");
			pm.put(Product.INF_PIN, "1");
			pm.put(Product.INF_PUK, "1");
			CommonData.getInstance().product = new CrsProduct[] { new CrsProduct(pm) };
			JFrame frame = new javax.swing.JFrame("Card Panel");
			final CardPanel aCardPanel;
			// The same map serves as signatory and card map, so the CERT_LIFETIME removal in
			// stateAddCard affects both.
			aCardPanel = CardPanel.stateAddCard(keyValues, keyValues);
			aCardPanel.writeFields();
			frame.setContentPane(aCardPanel);
			frame.pack();
			frame.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing( java.awt.event.WindowEvent e ) {
					try {
						// Read errors on close are discarded and the process exits either way.
						if(aCardPanel.readFields())
							System.out.println(aCardPanel.getKeyValues());
					} catch (FieldException e1) {
					}
					System.exit(0);
				};
			});
			Insets insets = frame.getInsets();
			frame.setSize(frame.getWidth() + insets.left + insets.right, frame.getHeight() + insets.top + insets.bottom);
			frame.setVisible(true);
		} catch (Throwable exception) {
			System.err.println("Exception occurred in main() of javax.swing.JPanel");
			exception.printStackTrace(System.out);
		}
	}

	/**
	 * Tests if the IBAN is missing or invalid.
	 * If a registered company is selected, this is never the case;
	 * otherwise an empty IBAN or one with an invalid check digit counts.
	 * 
	 * @return true if the IBAN is empty or invalid and no company is selected
	 */
	private boolean isIbanOrAccountNrEmpty() {
		// Only the IBAN field is examined; the account number field does not affect the result.
		// The company combo must have a selected wrapper item.
		Object o = (ComboItemInterface) ivjCompany.getSelectedItem();
		o = ((ComboItemInterface) o).getValue();
		boolean empty = false;
		if (o instanceof Company) {
			empty = false;
		} else { // no company selected
			// A null or empty IBAN counts as missing. A non-empty one counts as missing only when
			// IBAN.isCheckDigitValid rejects it.
			empty = (ivjIBAN.getText()==null || ivjIBAN.getText().length()==0 );
			if (!empty)
				empty = !IBAN.isCheckDigitValid(ivjIBAN.getText());
		}
		return empty;
	}
}
