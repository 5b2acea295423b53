/*
 * Builds the card search form: a top toolbar, a scrollable grid of search fields and a bottom
 * toolbar with Search and Clear. createFields fills searchFields with entries that pair a key, a
 * localized label and an input component. updateFields lays out the first two entries plus every
 * entry marked visible, and the visible set is loaded from and saved to selFields.conf in the
 * config directory. search gathers the non-empty values from the components on the panel into a
 * map and hands it, with this panel, to CmsSearcher. activate and activateActions switch the
 * actions on and off, and Search also depends on the connected flag.
 */
package com.hp.atrust.explorer;

import com.hp.atrust.cmsUtil.CmsSearcher;
import com.hp.atrust.commonRes.CardIcon;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.commonRes.Icons;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.CardStatus;
import com.hp.atrust.constants.Cert;
import com.hp.atrust.constants.Common;
import com.hp.atrust.constants.SexCode;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.dialogs.panels.ComboField;
import com.hp.atrust.dialogs.panels.ComboItem;
import com.hp.atrust.dialogs.panels.DateField;
import com.hp.atrust.dialogs.panels.HelpingPanel;
import com.hp.atrust.dialogs.panels.LimitedField;
import com.hp.atrust.dialogs.panels.PredefField;
import com.hp.atrust.dialogs.panels.ValidatedField;
import com.hp.atrust.tools.HotKey;
import com.hp.atrust.tools.MessageFormat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Enter search parameters, initiates search and provides button
 * to clear all fields.
 * <p>
 * The possible search parameters (fields) are held in a list,
 * {@link #searchFields} with each item being of class SearchDataEntry.
 * The SearchDataEntry items contain search field objects,
 * keys and localized names for use in the display.
 * <p>
 * The user can select which fields are visible for searching, this is
 * persistent between sessions.
 */
public class SearchPanel extends HelpingPanel {
		/**
		 * Also bound to Esc in initialize; it resets only the components currently placed on the
		 * fields panel.
		 */
		public CrsAction			clearAction = new CrsAction(DialogText.BUTT_CLEAR, Icons.CLEAR) {
									public void actionPerformed(ActionEvent e) {
										clearFields();
									}
								};
		/**
		 * Enabled or disabled only through activate and activateActions, which tie it to the
		 * connected flag.
		 */
		public CrsAction			searchAction = new CrsAction(DialogText.BUTT_SEARCH, Icons.SEARCH) {
									public void actionPerformed(ActionEvent e) {
										search();
									}
								};
		/**
		 * Opens the checkbox dialog that decides which optional entries updateFields lays out.
		 */
		public CrsAction			selectSearchFieldsAction =
									new CrsAction(resSE.getString("button_ChooseSearchFields"), Icons.SELECTSEARCH) {
										public void actionPerformed(ActionEvent e) {
											selectFields();
										}
									};
		/**
		 * Built in createFields rather than here; raCode and raBranch always end up at index 0 and
		 * 1 of searchFields.
		 */
		private LimitedField		raCode;
		private LimitedField		raBranch;
		/**
		 * Kept as fields so that updateLists can refill their choices from commonData on every
		 * activate.
		 */
		private PredefField			mailCountry = new PredefField(3);
		private PredefField			homeCountry = new PredefField(3);
		private ComboField			product = new ComboField();
		private ComboField			company = new ComboField();
		/**
		 * Ordered SearchDataEntry list; its order is the layout order and the order in which keys
		 * are written to selFields.conf, and index 0 and 1 are treated specially by updateFields.
		 */
		protected ArrayList		searchFields = new ArrayList(25);
		/**
		 * Created on the first selectFields call and then reused, so its checkbox entries are
		 * initialised only once.
		 */
		protected CheckBoxSetDlg	fieldsDlg;
		private JPanel				ivjFieldsPanel = null;
		private JScrollPane			ivjJScrollPane1 = null;
		private CrsToolBar			ivjToolBarTop = null;
		private CrsToolBar			ivjToolBarBottom = null;
		/**
		 * Holds the button the bottom toolbar created for searchAction.
		 */
		protected JButton				ivjSearchButton = null;
	public SearchPanel() {
		super();
		initialize();
	}
	/**
	 * Hidden entries are not on the panel, so they keep whatever value they had; getValues also
	 * skips them, so they never reach a search.
	 */
	protected void clearFields() {
		Component [] fields = ivjFieldsPanel.getComponents();
		String	empty = "";
		for (int i = 0; i< fields.length; i++) {
			if (fields[i] instanceof LimitedField) {
				((LimitedField)fields[i]).setText(empty);
			}
			else if (fields[i] instanceof DateField) {
				((DateField)fields[i]).setDate(empty);
			}
			else if (fields[i] instanceof ComboField) {
				ComboField combo = (ComboField)fields[i];
				// For the status combo, index 0 is the blank entry added in createFields.
				combo.setSelectedIndex(0);
			}
			else if (fields[i] instanceof PredefField) {
				PredefField pre = (PredefField)fields[i];
				pre.setValue(empty);
			}
			else if (fields[i] instanceof JCheckBox) {
				((JCheckBox)fields[i]).setSelected(false);
			}
		}
	}
	protected void createFields() {
		// Five-digit numeric field that must have all five digits when filled, yet may be left
		// blank.
		raCode = new LimitedField(5, LimitedField.NUMBER);
		raCode.setMinLen(5);
		raCode.setEmptyNotAllowed(false);
		raBranch = new LimitedField(4, LimitedField.NUMBER);
		LimitedField cin = new LimitedField(12, LimitedField.NUMBER);
		LimitedField given = new LimitedField(64, LimitedField.WILDCARD);
		LimitedField surname = new LimitedField(64, LimitedField.WILDCARD);
		LimitedField place = new LimitedField(128, LimitedField.WILDCARD);
		LimitedField title = new LimitedField(64, LimitedField.WILDCARD);
		LimitedField mail1 = new LimitedField(32, LimitedField.WILDCARD);
		LimitedField mail2 = new LimitedField(32, LimitedField.WILDCARD);
		LimitedField mail3 = new LimitedField(32, LimitedField.WILDCARD);
		LimitedField mail4 = new LimitedField(24, LimitedField.WILDCARD);
		LimitedField mailZIP = new LimitedField(6);
		LimitedField home1 = new LimitedField(32, LimitedField.WILDCARD);
		LimitedField home2 = new LimitedField(32, LimitedField.WILDCARD);
		LimitedField home3 = new LimitedField(32, LimitedField.WILDCARD);
		LimitedField home4 = new LimitedField(24, LimitedField.WILDCARD);
		LimitedField homeZIP = new LimitedField(6);
		LimitedField contactEmail = new LimitedField(128);
		LimitedField custom = new LimitedField(64, LimitedField.WILDCARD);
		LimitedField certSerial = new LimitedField(40, LimitedField.NUMBER);
		// Its text serves as its own label, so updateFields gives it no separate label row.
		JCheckBox extNames = new JCheckBox(resSE.getString("label_sf_ContractNames"));
		ComboField status = new ComboField();
		// Blank item with an empty key; clearFields selects it, and the renderer below draws it
		// without an icon.
		status.addItem(new ComboItem("", ""));
		status.addItem(new ComboItem(CardStatus.INITIALIZED, resSE.getString("status_s_Initialized")));
		status.addItem(new ComboItem(CardStatus.IMAGES_MISSING, resSE.getString("status_s_ImagesMissing")));
		status.addItem(new ComboItem(CardStatus.IN_PRODUCTION, resSE.getString("status_s_InProduction")));
		status.addItem(new ComboItem(CardStatus.PRODUCED, resSE.getString("status_s_Produced")));
		status.addItem(new ComboItem(CardStatus.ISSUED, resSE.getString("status_s_CertsIssued")));
		status.addItem(new ComboItem(CardStatus.NOT_UPLOADED, resSE.getString("status_s_NotUploaded")));
		status.addItem(new ComboItem(CardStatus.PENDING, resSE.getString("status_s_ReplacementPending")));
		status.addItem(new ComboItem(CardStatus.CANCELLED, resSE.getString("status_s_CardCancelled")));
		status.addItem(new ComboItem(CardStatus.CANCELLED_AND_REVOKED, resSE.getString("status_s_CardCancelledAndRevoked")));
		status.addItem(new ComboItem(CardStatus.SUSPENDED, resSE.getString("status_s_CardSuspended")));
		status.addItem(new ComboItem(CardStatus.REVOKED, resSE.getString("status_s_CardRevoked")));
		status.addItem(new ComboItem(CardStatus.UNCONFIRMED, resSE.getString("status_s_Unconfirmed")));
		status.addItem(new ComboItem(CardStatus.INITIALPIN, resSE.getString("status_s_InitialPin")));
		status.addItem(new ComboItem(CardStatus.MULTISTEP1, resSE.getString("status_s_MultiStep1")));
		status.addItem(new ComboItem(CardStatus.UNKNOWN, resSE.getString("status_s_Unknown")));
		// Draws each status item with the icon for its status key next to its text.
		status.setRenderer(new BasicComboBoxRenderer() {
													public Component getListCellRendererComponent(
																						JList list,
																						Object value,
																						int index,
																						boolean isSelected,
																						boolean cellHasFocus) {
														// The base renderer sets the text and colours on
														// itself; the icon is then set on every call, null
														// for the blank item, so a reused renderer never
														// keeps a previous row's icon.
														super.getListCellRendererComponent(
															list, value, index, isSelected, cellHasFocus);
														Icon	icon = null;
														if (value instanceof ComboItem) {
															String	stat = ((ComboItem)value).getKey();
															if (stat.length() > 0) {
																icon = CardIcon.getIconForStatus(stat);
															}
														}
														setIcon(icon);
														return this;
													}
												});
		status.setPreferredSize(new Dimension(150, 22));
		LimitedField pseudonym = new LimitedField(53, LimitedField.WILDCARD);
		DateField date = new DateField();
		// the first two entries are always shown, the others only when visible
		searchFields.add(new SearchDataEntry(Card.RA_CODE, resSE.getString("label_sf_RACode"), raCode));
		searchFields.add(new SearchDataEntry(Card.RA_BRANCH, resSE.getString("label_sf_RABranch"), raBranch));
		// The last argument is the required flag: readSelFields resets visibility to it, so CIN,
		// names, birth date and place, and status stay shown even if the saved file omits them.
		searchFields.add(new SearchDataEntry(Sig.CIN, resSE.getString("label_sf_CIN"), cin, true));
		searchFields.add(new SearchDataEntry(Sig.GIVEN_NAME, resSE.getString("label_sf_GiveName"), given, true));
		searchFields.add(new SearchDataEntry(Sig.SURNAME, resSE.getString("label_sf_Surname"), surname, true));
		// When ticked, getValues adds "1" under its component name; when unticked, it adds
		// nothing.
		searchFields.add(new SearchDataEntry(Common.EXT_NAMES, resSE.getString("label_sf_ContractNames"), extNames, false));
		searchFields.add(new SearchDataEntry(Sig.DATE_OF_BIRTH, resSE.getString("label_sf_DateOfBirth"), date, true));
		searchFields.add(new SearchDataEntry(Sig.PLACE_OF_BIRTH, resSE.getString("label_sf_PlaceOfBirth"), place, true));
		searchFields.add(new SearchDataEntry(Sig.TITLE, resSE.getString("label_sf_Title"), title, false));
		// Sex code choices come from SexCode.SEXCODES with an empty default.
		ComboField	sexCode = new ComboField(SexCode.SEXCODES, false, "");
		searchFields.add(new SearchDataEntry(Sig.SEX_CODE, resSE.getString("label_sf_SexCode"), sexCode, false));
		searchFields.add(new SearchDataEntry(Sig.MAIL_ADDRESS1, resSE.getString("label_sf_MailAddress1"), mail1, false));
		searchFields.add(new SearchDataEntry(Sig.MAIL_ADDRESS2, resSE.getString("label_sf_MailAddress2"), mail2, false));
		searchFields.add(new SearchDataEntry(Sig.MAIL_ADDRESS3, resSE.getString("label_sf_MailAddress3"), mail3, false));
		searchFields.add(new SearchDataEntry(Sig.MAIL_ADDRESS4, resSE.getString("label_sf_MailAddress4"), mail4, false));
		searchFields.add(new SearchDataEntry(Sig.MAIL_COUNTRY, resSE.getString("label_sf_MailCountry"), mailCountry, false));
		searchFields.add(new SearchDataEntry(Sig.MAIL_ZIP, resSE.getString("label_sf_MailZIP"), mailZIP, false));
		searchFields.add(new SearchDataEntry(Sig.HOME_ADDRESS1, resSE.getString("label_sf_HomeAddress1"), home1, false));
		searchFields.add(new SearchDataEntry(Sig.HOME_ADDRESS2, resSE.getString("label_sf_HomeAddress2"), home2, false));
		searchFields.add(new SearchDataEntry(Sig.HOME_ADDRESS3, resSE.getString("label_sf_HomeAddress3"), home3, false));
		searchFields.add(new SearchDataEntry(Sig.HOME_ADDRESS4, resSE.getString("label_sf_HomeAddress4"), home4, false));
		searchFields.add(new SearchDataEntry(Sig.HOME_COUNTRY, resSE.getString("label_sf_HomeCountry"), homeCountry, false));
		searchFields.add(new SearchDataEntry(Sig.HOME_ZIP, resSE.getString("label_sf_HomeZIP"), homeZIP, false));
		searchFields.add(new SearchDataEntry(Sig.CONTACT_EMAIL, resSE.getString("label_sf_ContactEmail"), contactEmail, false));
		// Nationality choices come from commonData; the width is pinned like the status combo's.
		ComboField	nationality = new ComboField(commonData.nationalities, false, "");
		nationality.setPreferredSize(new Dimension(150, 22));
		searchFields.add(new SearchDataEntry(Card.ID_COUNTRY, resSE.getString("label_sf_Nationality"), nationality, false));
		searchFields.add(new SearchDataEntry(Card.PSEUDONYM, resSE.getString("label_sf_Pseudonym"), pseudonym, false));
		searchFields.add(new SearchDataEntry(Card.PRODUCT, resSE.getString("label_sf_Product"), product, false));
		searchFields.add(new SearchDataEntry(Card.CARD_STATUS, resSE.getString("label_sf_Status"), status, true));
		searchFields.add(new SearchDataEntry(Card.COMPANY, resSE.getString("label_sf_Company"), company, false));
		// The custom entry exists only when the "search.custom" setting is true, and the setting
		// defaults to false.
		if (commonData.getBool("search.custom", false)) {
			searchFields.add(new SearchDataEntry(Card.CUSTOM, resSE.getString("label_sf_Custom"), custom, false));
	}
		// The certificate serial entry is added only when commonData.rc is set; saved keys for
		// absent entries simply match nothing in readSelFields.
		if (commonData.rc) {
			searchFields.add(new SearchDataEntry(Cert.SIGN_CERT_SER_NR, resSE.getString("label_sf_CertSerial"), certSerial, false));
		}
		// Fills the choosers before the first layout and clear in initialize.
		updateLists();
	}
	/**
	 * Both country choosers share the mailCountries list; this runs at creation and on every
	 * activate so that changed lists in commonData show up.
	 */
	void updateLists() {
		homeCountry.reset(commonData.mailCountries, "");
		mailCountry.reset(commonData.mailCountries, "");
		product.reset(commonData.product, "");
		company.reset(commonData.company, "");
	}
	/**
	 * Reads the explorer tree panel's initRegAction, so commonData.explorer must already be set;
	 * otherwise the exception is traced and the toolbar holds only the field-selection action.
	 */
	private CrsToolBar getToolBarTop() {
		if (ivjToolBarTop == null) {
			try {
				ivjToolBarTop = new CrsToolBar();
				ivjToolBarTop.add(selectSearchFieldsAction);
				ivjToolBarTop.add(commonData.explorer.getTreePanel().initRegAction);
			}
			catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjToolBarTop;
	}
	private CrsToolBar getToolBarBottom() {
		if (ivjToolBarBottom == null) {
			try {
				ivjToolBarBottom = new CrsToolBar();
				// The toolbar returns the button it created, which is kept for later access.
				ivjSearchButton = ivjToolBarBottom.add(searchAction);
				ivjToolBarBottom.add(clearAction);
			}
			catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjToolBarBottom;
	}
	/**
	 * Starts empty; updateFields fills it with grid-bag rows.
	 */
	private JPanel getFieldsPanel() {
		if (ivjFieldsPanel == null) {
			try {
				ivjFieldsPanel = new JPanel();
				ivjFieldsPanel.setName("FieldsPanel");
				ivjFieldsPanel.setLayout(new GridBagLayout());
				ivjFieldsPanel.setLocation(0, 0);
			}
			catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjFieldsPanel;
	}
	private JScrollPane getJScrollPane1() {
		if (ivjJScrollPane1 == null) {
			try {
				ivjJScrollPane1 = new JScrollPane();
				ivjJScrollPane1.setName("JScrollPane1");
				// This inner call returns the field just assigned, so it does not recurse further.
				getJScrollPane1().setViewportView(getFieldsPanel());
			}
			catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJScrollPane1;
	}
	/**
	 * Passes a user-facing message with the error to the tracer, unlike handleException, which
	 * only traces.
	 */
	private void handle(Throwable t, String msg) {
		commonData.tracer.handleError(t, msg);
	}
	private void handleException(Throwable exception) {
		commonData.tracer.traceError(exception);
	}
	/**
	 * The toolbars are built before createFields, so minWidth can measure them when fields are
	 * sized.
	 */
	private void initialize() {
		try {
			setName("SearchPanel");
			setLayout(new BorderLayout());
			add(getToolBarTop(), "North");
			add(getJScrollPane1(), "Center");
			add(getToolBarBottom(), "South");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
		// createFields must come first because the later steps walk searchFields; clearFields runs
		// last to blank the fields updateFields placed and select the blank combo items.
		createFields();
		watchFields();
		readSelFields();
		updateFields();
		clearFields();
		// The minimum width is that of the wider toolbar.
		setMinimumSize(new Dimension(minWidth(), 300));
		// The saved "search.split" width is used, but never below minWidth; for example, a saved
		// 180 with toolbars of 240 and 210 gives 240.
		int x = Math.max(commonData.getInt("search.split", 0), minWidth());
		Dimension dim = getPreferredSize();
		dim.width = x;
		setPreferredSize(dim);
		// add hotkey <Esc> to clear fields
		HotKey.add(this, KeyEvent.VK_ESCAPE, 0, clearAction);
	}
	/**
	 * Width of the wider toolbar; it is also used to cap field widths in updateFields.
	 */
	private int minWidth()
	{
		int x = Math.max( getToolBarTop().getPreferredSize().width, getToolBarBottom().getPreferredSize().width);
		return x;
	}
	/**
	 * If the file does not exist, the visibility flags are left as they are.
	 */
	protected void readSelFields() {
		BufferedReader	reader = null;
		try {
			File sel = new File(commonData.configDir, "selFields.conf");
			if (sel.exists()) {
				// Resets each entry to its required flag first, so lines in the file can add
				// fields but never hide required ones.
				for (int i = 0; i < searchFields.size(); i++) {
					((SearchDataEntry)searchFields.get(i)).visible =
						((SearchDataEntry)searchFields.get(i)).required;
				}
				reader = new BufferedReader(new FileReader(sel));
				String str = reader.readLine();
				// Each line is compared whole against every key; unknown lines are ignored, and
				// duplicate lines are harmless.
				while (null != str) {
					for (int i = 0; i < searchFields.size(); i++) {
						if (str.equals(((SearchDataEntry) searchFields.get(i)).key)) {
							((SearchDataEntry) searchFields.get(i)).visible = true;
						}
					}
					str = reader.readLine();
				}
				reader.close();
			}
		}
		catch (IOException x) {
			handleException(x);
		}
		finally {
			if (null != reader) {
				try {
					reader.close();
				}
				catch (IOException x) {
					handleException(x);
				}
			}
		}
	}
	/**
	 * Returns null after showing an error dialog at the first component that fails validation;
	 * otherwise it returns a map from component name to entered text, for components on the panel
	 * only.
	 */
	private Map getValues() {
		Map m = new HashMap();
		Component [] fields = ivjFieldsPanel.getComponents();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] instanceof ValidatedField) {
				ValidatedField vf = (ValidatedField)fields[i];
				if (!vf.isOk()) {
					String	msg = resSE.getString("msg_CorrectInvalidFields");
					JOptionPane.showMessageDialog(
						SwingUtilities.getRoot(this), MessageFormat.getTextComponent(msg), DialogText.ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
					return null;
				}
			}
			// A validated component that passes is still read here, provided it is one of these
			// four types.
			if (fields[i] instanceof LimitedField
			|| fields[i] instanceof DateField
			|| fields[i] instanceof ComboField
			|| fields[i] instanceof PredefField) {
				// The component's toString supplies the search value, and blank values are
				// dropped; for example, raCode "12345" and surname "Sm*" give two entries.
				String value = fields[i].toString();
				if (null == value || 0 == value.length()) {
					continue;
				}
				String name = fields[i].getName();
				m.put(name, value);
			}
			if (fields[i] instanceof JCheckBox) {
				if (((JCheckBox)fields[i]).isSelected()) {
					m.put(fields[i].getName(), "1");
				}
			}
		}
		return m;
	}
	/**
	 * A null map means invalid input was already reported, so the method returns without
	 * searching; any exception, including a missing commonData, is reported with a localized
	 * message.
	 */
	protected void search() {
		try {
			if (null == commonData) {
				throw new Exception("CommonData not set in SearchPanel");
			}
			Map m = getValues();
			if (null == m) {
				return;
			}
			CmsSearcher.search(m, this);
		}
		catch (Exception x) {
			handle(x, resSE.getString("msg_ErrorDuringSearch"));
		}
	}
	/**
	 * The dialog's owner is the window root when that root is a Frame.
	 */
	protected void selectFields() {
		if (null == fieldsDlg) {
			Component	root = SwingUtilities.getRoot(this);
			if (root instanceof Frame) {
				fieldsDlg = new CheckBoxSetDlg((Frame) root);
			}
			else {
				fieldsDlg = new CheckBoxSetDlg();
			}
			fieldsDlg.initCheckBoxEntries(searchFields);
		}
		fieldsDlg.setVisible(true);
		// getClickedOk is read as soon as setVisible returns, so the dialog is expected to block
		// until it is closed.
		if (fieldsDlg.getClickedOk()) {
			// The panel is rebuilt at once, while the file is written on a separate thread, away
			// from the event thread.
			updateFields();
			Thread writer = new Thread("SelFieldsWriter") {
				public void run() {
					try { writeSelFields(); }
					catch (Exception x) { commonData.tracer.traceError(x); }
					catch (Error r) { commonData.tracer.traceError(r); throw r; }
				}
			};
			writer.start();
		}
	}
	/**
	 * Registers every entry once at startup, hidden or not, so entries shown later need no extra
	 * registration.
	 */
	private void watchFields() {
		for (int i = 0; i < searchFields.size(); i++) {
			SearchDataEntry entry = (SearchDataEntry)searchFields.get(i);
			watchFocus(entry.comp);
		}
	}
	/**
	 * Rebuild the fields panel from the first two entries and the visible ones.
	 */
	protected void updateFields() {
		JPanel	panel = getFieldsPanel();
		// Rebuilds from scratch each time; the first grid row holds entries 0 and 1 side by side
		// across four columns.
		panel.removeAll();
		SearchDataEntry entry;
		// structure and default fields, always visible
		entry = (SearchDataEntry)searchFields.get(0);
		GridBagConstraints c1 = new GridBagConstraints(0, 0, 1, 1, 0.1, 0, GridBagConstraints.WEST,
																		GridBagConstraints.NONE, new Insets (4, 5, 2, 0), 0, 0);
		GridBagConstraints c2 = new GridBagConstraints(1, 0, 1, 1, 10, 0, GridBagConstraints.WEST,
																		GridBagConstraints.HORIZONTAL, new Insets (4, 2, 2, 5), 0, 0);
		panel.add(new JLabel(entry.name+":"), c1);
		panel.add(entry.comp, c2);
		entry = (SearchDataEntry)searchFields.get(1);
		GridBagConstraints c11 = new GridBagConstraints(2, 0, 1, 1, 0.1, 0, GridBagConstraints.WEST,
																		GridBagConstraints.NONE, new Insets (4, 5, 2, 0), 0, 0);
		GridBagConstraints c21 = new GridBagConstraints(3, 0, 1, 1, 10, 0, GridBagConstraints.WEST,
																		GridBagConstraints.HORIZONTAL, new Insets (4, 2, 2, 5), 0, 0);
		panel.add(new JLabel(entry.name+":"), c11);
		panel.add(entry.comp, c21);
		// required and user selected fields
		int y = 1;
		// Each visible entry gets a label row and a component row, both spanning all four columns;
		// a checkbox gets only the component row, for example CIN label at y=1, CIN field at y=2
		// and the contract-names checkbox at y=3.
		for (int i = 2; i < searchFields.size(); i++) {
			entry = (SearchDataEntry)searchFields.get(i);
			if (entry.visible) {
				if (!(entry.comp instanceof JCheckBox)) {
					GridBagConstraints c12 = new GridBagConstraints(0, y++, 4, 1, 1, 0, GridBagConstraints.NORTHWEST,
																		GridBagConstraints.HORIZONTAL, new Insets (2, 5, 0, 5), 0, 0);
					panel.add(new JLabel(entry.name+":"), c12);
				}
				// Date fields keep their natural width; other components stretch horizontally.
				GridBagConstraints c22 = new GridBagConstraints(0, y++, 4, 1, 1, 0, GridBagConstraints.NORTHWEST,
				(entry.comp instanceof DateField) ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL,
																		new Insets (0, 5, 2, 5), 0, 0);
				Dimension mySize = entry.comp.getPreferredSize();
				// Width is capped at minWidth minus 40 and height is fixed at 22; a field that
				// prefers 300 with toolbars of 240 becomes 200 by 22, and later rebuilds start
				// from that stored size.
				Dimension maxSize = new Dimension(Math.min(minWidth()-40, mySize.width), 22);
				entry.comp.setPreferredSize(maxSize);
				panel.add(entry.comp, c22);
			}
		}
		// finally add "invisible" rest field
		GridBagConstraints c3 = new GridBagConstraints(0, y, 1, 1, 1, 1, GridBagConstraints.CENTER,
																		GridBagConstraints.BOTH, new Insets (0, 0, 0, 0), 0, 0);
		// This filler takes the spare vertical space, so the rows stay packed at the top.
		panel.add(new JPanel(), c3);
		// Needed because components were removed and added on a panel that may already be
		// displayed.
		panel.revalidate();
		Rectangle rect = panel.getVisibleRect();
		panel.repaint(rect);
	}
	/**
	 * Writes the key of each visible entry, one per line ending in CR LF, to selFields.new, then
	 * deletes selFields.conf and renames the new file to take its place.
	 */
	protected void writeSelFields() {
		FileWriter writer = null;
		try {
			File sel = new File(commonData.configDir, "selFields.new");
			writer = new FileWriter(sel);
			for (int i = 0; i < searchFields.size(); i++) {
				if (((SearchDataEntry) searchFields.get(i)).visible) {
					writer.write(((SearchDataEntry) searchFields.get(i)).key);
					writer.write('\r');
					writer.write('\n');
				}
			}
			// Closed before the rename so that the written contents are flushed to the file.
			writer.close();
			File oldSel = new File(commonData.configDir, "selFields.conf");
			oldSel.delete();
			sel.renameTo(oldSel);
		}
		catch (IOException x) {
			handle(x, resSE.getString("msg_ErrorWritingSelectedFields"));
		}
		finally {
			if (null != writer) {
				try {
					writer.close();
				}
				catch (IOException x) {
					handleException(x);
				}
			}
		}
	}
	// localization
	private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
	/**
	 * Update action enablement and visible fields
	 */
	public void activate(boolean act) {
		// Stores the flag for activateActions, then rereads the saved selection, rebuilds the
		// layout, refreshes the lists and blanks all values.
		connected = act;
		// update action enablement
		searchAction.setEnabled(act);
		// update fields visibility
		readSelFields();
		updateFields();
		updateLists();
		clearFields();
		revalidate();
		repaint();
	}
	/**
	 * Update action enablement
	 */
	public void activateActions(boolean act) {
		// Search needs both this flag and an active connection, while Clear and field selection
		// follow only this flag.
		searchAction.setEnabled(act && connected);
		clearAction.setEnabled(act);
		selectSearchFieldsAction.setEnabled(act);
	}
	/**
	 * Set only by activate.
	 */
	private boolean	connected = false;
	protected CommonData commonData = CommonData.getInstance();
	public String getHelpContext(String status)
	{
		// For example, when lastField is "x", the result is "&panel=search&field=x".
		String	s = "&panel=search";
		if (null != lastField)
		{
			s += "&field="+lastField;
		}
		return s;
	}
	/**
	 * Set fieldname and values of a search panel.
	 * 
	 * @param m: Map with key=fieldname and value=field values
	 */
	public void putFields(Map m) {
		// Each map key is matched against the entry keys; keys with no match are ignored, and each
		// value is cast to String.
		Iterator myIt= m.keySet().iterator();
		while (myIt.hasNext())
		{
			String	key= (String) myIt.next();
			String val= (String) m.get(key);
			for ( int i=0; i< searchFields.size(); i++ )
			{
				SearchDataEntry sde= (SearchDataEntry) searchFields.get(i);
				if ( key.equals(sde.key) )
				{
					// Only text and date components are filled; combos, choosers and checkboxes
					// with a matching key are left unchanged.
					if ( sde.comp instanceof LimitedField )
						((LimitedField) sde.comp).setText(val);
					else
						if ( sde.comp instanceof DateField )
							((DateField) sde.comp).setDate(val);
					// Stops the inner loop after the first entry with a matching key.
					i= searchFields.size();
				}
			}
		}
	}
}
