package com.hp.atrust.dialogs.panels;

import com.hp.atrust.common.Product;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.SexCode;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.CrsCertReq;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Tracer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 *  Panel showing and editing the signatory data in the different states.
 *  The state specific setup is done by the static state methods.
 */
public class SignatoryPanel extends ATrustStatePanel {
	/**
	 * regenerates the mail address lines when a name field loses the focus
	 */
	class PersonListener extends FocusAdapter {
		/**
		 * Runs when the title, given name or surname field loses focus; initialize registers it on
		 * those three fields. createMailAddrLines returns at once outside the initial registration
		 * state, so in every other state this listener has no effect.
		 */
		public void focusLost(java.awt.event.FocusEvent focusEvent) {
			createMailAddrLines();
		}
	}

	/**
	 * Read once from the CommonData singleton when the class loads, and shared by all panels. The
	 * state methods OR it with the issued-card check, so when it is true the name fields get the
	 * changeable flag whatever HAS_ISSUED_CARD holds.
	 */
	private static boolean priv = CommonData.getInstance().privileged;
	private javax.swing.JLabel ivjJLabel1 = null;
	private javax.swing.JLabel ivjJLabel10 = null;
	private javax.swing.JLabel ivjJLabel11 = null;
	private javax.swing.JLabel ivjJLabel12 = null;
	private javax.swing.JLabel ivjJLabel13 = null;
	private javax.swing.JLabel ivjJLabel14 = null;
	private javax.swing.JLabel ivjJLabel15 = null;
	private javax.swing.JLabel ivjJLabel16 = null;
	private javax.swing.JLabel ivjJLabel17 = null;
	private javax.swing.JLabel ivjJLabel2 = null;
	private javax.swing.JLabel ivjJLabel3 = null;
	private javax.swing.JLabel ivjJLabel6 = null;
	private javax.swing.JLabel ivjJLabel7 = null;
	private javax.swing.JLabel ivjJLabel8 = null;
	private javax.swing.JLabel ivjJLabel9 = null;
	private javax.swing.JLabel ivjJLabel19 = null;
	private javax.swing.JLabel ivjJLabel20 = null;
	private javax.swing.JLabel ivjJLabel21 = null;
	private javax.swing.JLabel ivjJLabel22 = null;

	/**
	 * Second text line under the reuse check box. It is not passed to addField, so each state
	 * method sets its enabled state directly, and initSpecialFields disables it when the replaced
	 * product fixes the check box.
	 */
	private TextLabel LabelReuse2 = null;

	/**
	 * Assigned at the start of initialize, before any getter runs, because getDateOfBirth,
	 * getSexCode and the country reset all read from it.
	 */
	private CommonData commonData = null;
	/**
	 * Like every component getter in this class, this creates the component on the first call and
	 * returns the same instance on later calls. A Throwable during creation goes to
	 * handleException instead of propagating.
	 */
	private javax.swing.JLabel getJLabel1() {
		if (ivjJLabel1 == null) {
			try {
				ivjJLabel1 = new javax.swing.JLabel();
				ivjJLabel1.setName("JLabel1");
				ivjJLabel1.setText(resSE.getString("label_GivenName"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel1;
	}
	private javax.swing.JLabel getJLabel10() {
		if (ivjJLabel10 == null) {
			try {
				ivjJLabel10 = new javax.swing.JLabel();
				ivjJLabel10.setName("JLabel10");
				ivjJLabel10.setText(resSE.getString("label_Line1"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel10;
	}
	private javax.swing.JLabel getJLabel11() {
		if (ivjJLabel11 == null) {
			try {
				ivjJLabel11 = new javax.swing.JLabel();
				ivjJLabel11.setName("JLabel11");
				ivjJLabel11.setText(resSE.getString("label_Line2"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel11;
	}
	private javax.swing.JLabel getJLabel12() {
		if (ivjJLabel12 == null) {
			try {
				ivjJLabel12 = new javax.swing.JLabel();
				ivjJLabel12.setName("JLabel12");
				ivjJLabel12.setText(resSE.getString("label_Line3"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel12;
	}
	private javax.swing.JLabel getJLabel13() {
		if (ivjJLabel13 == null) {
			try {
				ivjJLabel13 = new javax.swing.JLabel();
				ivjJLabel13.setName("JLabel13");
				ivjJLabel13.setText(resSE.getString("label_Line4"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel13;
	}
	private javax.swing.JLabel getJLabel14() {
		if (ivjJLabel14 == null) {
			try {
				ivjJLabel14 = new javax.swing.JLabel();
				ivjJLabel14.setName("JLabel14");
				// The home address labels use the same resource keys as the mail labels but are
				// separate instances, because a Swing component can sit in only one parent
				// container.
				ivjJLabel14.setText(resSE.getString("label_Line1"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel14;
	}
	private javax.swing.JLabel getJLabel15() {
		if (ivjJLabel15 == null) {
			try {
				ivjJLabel15 = new javax.swing.JLabel();
				ivjJLabel15.setName("JLabel15");
				ivjJLabel15.setText(resSE.getString("label_Line2"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel15;
	}
	private javax.swing.JLabel getJLabel16() {
		if (ivjJLabel16 == null) {
			try {
				ivjJLabel16 = new javax.swing.JLabel();
				ivjJLabel16.setName("JLabel16");
				ivjJLabel16.setText(resSE.getString("label_Line3"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel16;
	}
	private javax.swing.JLabel getJLabel17() {
		if (ivjJLabel17 == null) {
			try {
				ivjJLabel17 = new javax.swing.JLabel();
				ivjJLabel17.setName("JLabel17");
				ivjJLabel17.setText(resSE.getString("label_Line4"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel17;
	}
	private javax.swing.JLabel getJLabel2() {
		if (ivjJLabel2 == null) {
			try {
				ivjJLabel2 = new javax.swing.JLabel();
				ivjJLabel2.setName("JLabel2");
				ivjJLabel2.setText(resSE.getString("label_Surname"));
				ivjJLabel2.setFont(ivjJLabel2.getFont().deriveFont(Font.BOLD));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel2;
	}
	private javax.swing.JLabel getJLabel3() {
		if (ivjJLabel3 == null) {
			try {
				ivjJLabel3 = new javax.swing.JLabel();
				ivjJLabel3.setName("JLabel3");
				ivjJLabel3.setText(resSE.getString("label_Title"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel3;
	}
	/**
	 * Returns the JLabel6 property value.
	 *
	 * @return javax.swing.JLabel
	 */
	private javax.swing.JLabel getJLabel6() {
		if (ivjJLabel6 == null) {
			try {
				ivjJLabel6 = new javax.swing.JLabel();
				ivjJLabel6.setName("JLabel6");
				ivjJLabel6.setText(resSE.getString("label_PlaceOfBirth"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel6;
	}
	/**
	 * Returns the JLabel7 property value.
	 *
	 * @return javax.swing.JLabel
	 */
	private javax.swing.JLabel getJLabel7() {
		if (ivjJLabel7 == null) {
			try {
				ivjJLabel7 = new javax.swing.JLabel();
				ivjJLabel7.setName("JLabel7");
				ivjJLabel7.setText(resSE.getString("label_DateOfBirth"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel7;
	}
	/**
	 * Returns the JLabel8 property value.
	 *
	 * @return javax.swing.JLabel
	 */
	private javax.swing.JLabel getJLabel8() {
		if (ivjJLabel8 == null) {
			try {
				ivjJLabel8 = new javax.swing.JLabel();
				ivjJLabel8.setName("JLabel8");
				ivjJLabel8.setText(resSE.getString("label_Sexcode"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel8;
	}
	/**
	 * Returns the JLabel9 property value.
	 *
	 * @return javax.swing.JLabel
	 */
	private javax.swing.JLabel getJLabel9() {
		if (ivjJLabel9 == null) {
			try {
				ivjJLabel9 = new javax.swing.JLabel();
				ivjJLabel9.setName("JLabel9");
				ivjJLabel9.setText(resSE.getString("label_Cin"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel9;
	}
	/**
	 * Runs from the constructor once the superclass constructor has finished. Adding the two
	 * columns calls every panel and field getter, so afterwards all component fields are non-null.
	 * The listener registration below and the static state methods rely on this when they read the
	 * ivj fields directly instead of calling the getters.
	 */
	private void initialize() {
		try {
			// Must come first: the date field reads the age limits, and the sex code combo reads
			// the web flag, from this object while the columns are built below.
			commonData = CommonData.getInstance();
			setName("SignatoryPanel");
			setLayout(new GridBagLayout());
			setSize(592, 378);
			GridBagConstraints constraintsCol1 = new GridBagConstraints();
			constraintsCol1.fill = GridBagConstraints.HORIZONTAL;
			constraintsCol1.anchor = GridBagConstraints.NORTH;
			// Column 1 has no right inset and column 2 has 8 pixels on both sides, so the gap
			// between the columns is 8 pixels, the same as the outer margins. With weightx 0.5 for
			// each column, extra width is split evenly. weighty 1.0 together with anchor NORTH
			// keeps both columns at the top when the panel is taller than they need.
			constraintsCol1.insets = new Insets(8, 8, 8, 0);
			constraintsCol1.weightx = 0.5D;
			constraintsCol1.weighty = 1.0D;
			// This call builds the whole left column, including the person fields used by the
			// listener registration below.
			add(getCol1(), constraintsCol1);
			GridBagConstraints constraintsCol2 = new GridBagConstraints();
			constraintsCol2.fill = GridBagConstraints.HORIZONTAL;
			constraintsCol2.anchor = GridBagConstraints.NORTH;
			constraintsCol2.insets = new Insets(8, 8, 8, 8);
			constraintsCol2.weightx = 0.5D;
			constraintsCol2.weighty = 1.0D;
			add(getCol2(), constraintsCol2);
			// A single listener instance serves all three name fields because it holds no state of
			// its own. Any of them losing focus regenerates both mail lines.
			PersonListener listener = new PersonListener();
			ivjTitle.addFocusListener(listener);
			ivjGivenName.addFocusListener(listener);
			ivjSurName.addFocusListener(listener);
			// both country fields offer the mailing countries
			ivjMailCountry.reset(commonData.mailCountries, null);
			ivjHomeCountry.reset(commonData.mailCountries, null);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	private javax.swing.JLabel ivjJLabel18 = null;
	/**
	 * Returns the JLabel18 property value.
	 *
	 * @return javax.swing.JLabel
	 */
	private javax.swing.JLabel getJLabel18() {
		if (ivjJLabel18 == null) {
			try {
				ivjJLabel18 = new javax.swing.JLabel();
				ivjJLabel18.setName("JLabel18");
				ivjJLabel18.setText(resSE.getString("label_pw"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel18;
	}
	/**
	 * Input fields created by their getters during initialize. The static state methods pass them
	 * to addField under the matching Sig keys, and title, given name and surname also feed
	 * createMailAddrLines.
	 */
	private LimitedField ivjCIN = null;
	private DateField ivjDateOfBirth = null;
	private LimitedField ivjGivenName = null;
	private LimitedField ivjHomeAddress1 = null;
	private LimitedField ivjHomeAddress2 = null;
	private LimitedField ivjHomeAddress3 = null;
	private LimitedField ivjHomeAddress4 = null;
	private LimitedField ivjMailAddress1 = null;
	private LimitedField ivjMailAddress2 = null;
	private LimitedField ivjMailAddress3 = null;
	private LimitedField ivjMailAddress4 = null;
	private LimitedField ivjPassword = null;
	private LimitedField ivjPlaceOfBirth = null;
	private ComboField ivjSexCode = null;
	private LimitedField ivjSurName = null;
	private LimitedField ivjTitle = null;
	private PredefField ivjMailCountry = null;
	private LimitedField ivjMailZIP = null;
	private PredefField ivjHomeCountry = null;
	private LimitedField ivjHomeZIP = null;
	/**
	 * Returns the ReuseEncKey property value.
	 *
	 * @return javax.swing.JCheckBox
	 */
	private javax.swing.JCheckBox getReuseEncKey() {
		// Created as MyCheckBox with argument 0. It is registered under REUSE_ENC_KEY, and
		// initSpecialFields may disable it and force its selection.
		if (ivjReuseEncKey == null) {
			try {
				ivjReuseEncKey = new MyCheckBox(0);
				ivjReuseEncKey.setName("Reuse");
				ivjReuseEncKey.setText(resSE.getString("label_ReuseOldEncKey"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjReuseEncKey;
	}
	/**
	 * Returns the LabelReuse property value.
	 *
	 * @return com.hp.atrust.dialogs.panels.TextLabel
	 */
	private TextLabel getLabelReuse2() {
		if (LabelReuse2 == null) {
			try {
				LabelReuse2 = new TextLabel();
				LabelReuse2.setName("LabelReuse2");
				LabelReuse2.setText(resSE.getString("label_ReuseOldEncKey2"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return LabelReuse2;
	}
	private Box col1 = null;
	private Box col2 = null;
	private String currentMailLine1;
	private String currentMailLine2;
	/**
	 * Set to true once a user edit of the matching mail line is detected and never reset, so from
	 * then on createMailAddrLines never overwrites that line.
	 */
	private boolean mailLine1ManuallyModified;
	private boolean mailLine2ManuallyModified;
	private javax.swing.JPanel ivjPanelCerInfo = null;
	private javax.swing.JPanel ivjPanelHome = null;
	private javax.swing.JPanel ivjPanelMail = null;
	private javax.swing.JPanel ivjPanelPassword = null;
	private javax.swing.JPanel ivjPanelPerson = null;
	private javax.swing.JPanel ivjPanelContact = null;
	private Box ivjBoxMailCity = null;
	private Box ivjBoxHomeCity = null;
	/**
	 * Creates the panel for the given state.
	 *
	 * @param stateIn int
	 * @param keyValues java.util.Map
	 * @param okCancel boolean
	 */
	protected SignatoryPanel(int stateIn, Map keyValues, boolean okCancel) {
		// The superclass receives the state, the initial value map, the key "signatory" and the
		// okCancel flag; initialize then builds and lays out the components.
		super(stateIn, keyValues, "signatory", okCancel);
		initialize();
	}
	/**
	 *  Derives the mail address lines from title, given name and surname during
	 *  the initial registration, as long as the user did not edit them.
	 */
	protected void createMailAddrLines() {
		// only in the initial registration state
		if (STATE_INIT_REG != getState()) {
			return;
		}
		// Nothing is derived while the sex code combo has no selection.
		Object o = ((ComboItemInterface) (ivjSexCode.getSelectedItem()));
		if (null == o) {
			return;
		}
		o = ((ComboItemInterface) ivjSexCode.getSelectedItem()).getKey();
		if (SexCode.COMPANY.equals(o)) {
			// no names of a person for a company
			return;
		}
		// All texts are read before any field is changed, so the edit check below compares what
		// the user currently sees with what this method recorded last time.
		String strTitle = ivjTitle.getText();
		String strGivenName = ivjGivenName.getText();
		String strSurName = ivjSurName.getText();
		String strMailLine1 = ivjMailAddress1.getText();
		String strMailLine2 = ivjMailAddress2.getText();
		if (null != currentMailLine1) {
			// don't reset the "Modified" if the user really didn't modify
			boolean same = strMailLine1.equals(currentMailLine1);
			if (!same) {
				mailLine1ManuallyModified = true;
			}
		}
		if (null != currentMailLine2) {
			boolean same = strMailLine2.equals(currentMailLine2);
			if (!same) {
				mailLine2ManuallyModified = true;
			}
		}
		if ((!mailLine1ManuallyModified) && (writableKeys.contains(Sig.MAIL_ADDRESS1)) &&
			!initialEmptyKeys.contains(Sig.MAIL_ADDRESS1)) {
			// Title and given name each get a trailing space when non-empty, and trim removes the
			// last one. Title "Dr" with given name "Anna" gives "Dr Anna"; an empty title with
			// "Anna" gives "Anna"; both empty give an empty line.
			StringBuffer mailLine1 = new StringBuffer();
			if (0 != strTitle.length()) {
				mailLine1.append(strTitle);
				mailLine1.append(' ');
			}
			if (0 != strGivenName.length()) {
				mailLine1.append(strGivenName);
				mailLine1.append(' ');
			}
			// strMailLine1 is replaced by the generated text so that the text recorded at the end
			// matches what the field now shows.
			strMailLine1 = mailLine1.toString().trim();
			ivjMailAddress1.setText(strMailLine1);
		}
		if ((!mailLine2ManuallyModified) && (writableKeys.contains(Sig.MAIL_ADDRESS2)) &&
			!initialEmptyKeys.contains(Sig.MAIL_ADDRESS2)) {
			StringBuffer mailLine2 = new StringBuffer();
			if (0 != strSurName.length()) {
				mailLine2.append(strSurName);
				mailLine2.append(' ');
			}
			strMailLine2 = mailLine2.toString().trim();
			ivjMailAddress2.setText(strMailLine2);
		}
		// Records what the fields hold now: the generated text when a line was rewritten,
		// otherwise the text the field already showed. The next call therefore flags only changes
		// made after this point.
		currentMailLine1 = strMailLine1;
		currentMailLine2 = strMailLine2;
	}
	private LimitedField getCIN() {
		if (ivjCIN == null) {
			try {
				// Constructed with 12 and LimitedField.NUMBER. Every state method passes it to
				// addField with false for the first two flags.
				ivjCIN = new LimitedField(12, LimitedField.NUMBER);
				ivjCIN.setName("CIN");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjCIN;
	}
	private Box getCol1() {
		if (col1 == null) {
			try {
				// Left column: the personal data, certificate information and password panels,
				// stacked top to bottom with 8-pixel vertical struts between them.
				col1 = new javax.swing.Box(javax.swing.BoxLayout.Y_AXIS);
				col1.setName("Col1");
				col1.add(getPanelPerson());
				col1.add(Box.createVerticalStrut(8));
				col1.add(getPanelCertInfo());
				col1.add(Box.createVerticalStrut(8));
				col1.add(getPanelPassword());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return col1;
	}
	private Box getCol2() {
		if (col2 == null) {
			try {
				// Right column: the mail address, contact data and home address panels, also
				// separated by 8-pixel struts.
				col2 = new javax.swing.Box(javax.swing.BoxLayout.Y_AXIS);
				col2.setName("Col2");
				col2.add(getPanelMail());
				col2.add(Box.createVerticalStrut(8));
				col2.add(getPanelContact());
				col2.add(Box.createVerticalStrut(8));
				col2.add(getPanelHome());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return col2;
	}
	/**
	 * Returns the DateOfBirth property value.
	 *
	 * @return com.hp.atrust.dialogs.panels.DateField
	 */
	private DateField getDateOfBirth() {
		if (ivjDateOfBirth == null) {
			try {
				// minimum age from the properties
				int minAge = commonData.getInt("limits.age.min", 14);
				// The latest allowed birth date is today minus the minimum age, moved to 23:59:59.
				// With the default of 14, someone who turns exactly 14 today is still inside the
				// range.
				Calendar maxDate = Calendar.getInstance();
				maxDate.set(Calendar.HOUR_OF_DAY, 23);
				maxDate.set(Calendar.MINUTE, 59);
				maxDate.set(Calendar.SECOND, 59);
				maxDate.add(Calendar.YEAR, -minAge);
				// maximum age from the properties
				int maxAge = commonData.getInt("limits.age.max", 200);
				// The earliest allowed birth date is today minus the maximum age, at 00:00:00.
				// With the default of 200, a birth date exactly 200 years ago is still accepted.
				Calendar minDate = Calendar.getInstance();
				minDate.set(Calendar.HOUR_OF_DAY, 0);
				minDate.set(Calendar.MINUTE, 0);
				minDate.set(Calendar.SECOND, 0);
				minDate.add(Calendar.YEAR, -maxAge);
				// DateField receives the earliest bound first and the latest bound second. Both
				// bounds are computed once, when the field is created, and are not moved later.
				ivjDateOfBirth = new DateField(minDate, maxDate);
				ivjDateOfBirth.setName("DateOfBirth");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjDateOfBirth;
	}
	/**
	 * Returns the ivjGivenName property value.
	 *
	 * @return LimitedField
	 */
	private LimitedField getGivenName() {
		if (ivjGivenName == null) {
			try {
				// Given name, surname and title are InternationalField instances built with 64.
				// readSpecialFields warns when a given name or surname is longer than 40
				// characters, and when the two together with one separating space are longer than
				// 64.
				ivjGivenName = new InternationalField(64);
				ivjGivenName.setName("GivenName");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjGivenName;
	}
	private LimitedField getHomeAddress1() {
		if (ivjHomeAddress1 == null) {
			try {
				ivjHomeAddress1 = new InternationalField(32);
				ivjHomeAddress1.setName("HomeAddress1");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHomeAddress1;
	}
	private LimitedField getHomeAddress2() {
		if (ivjHomeAddress2 == null) {
			try {
				ivjHomeAddress2 = new InternationalField(32);
				ivjHomeAddress2.setName("HomeAddress2");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHomeAddress2;
	}
	private LimitedField getHomeAddress3() {
		if (ivjHomeAddress3 == null) {
			try {
				ivjHomeAddress3 = new InternationalField(32);
				ivjHomeAddress3.setName("HomeAddress3");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHomeAddress3;
	}
	private LimitedField getHomeAddress4() {
		if (ivjHomeAddress4 == null) {
			try {
				ivjHomeAddress4 = new InternationalField(24);
				ivjHomeAddress4.setName("HomeAddress4");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHomeAddress4;
	}
	private LimitedField getMailAddress1() {
		if (ivjMailAddress1 == null) {
			try {
				ivjMailAddress1 = new InternationalField(32);
				ivjMailAddress1.setName("MailAddress1");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjMailAddress1;
	}
	private LimitedField getMailAddress2() {
		if (ivjMailAddress2 == null) {
			try {
				ivjMailAddress2 = new InternationalField(32);
				ivjMailAddress2.setName("MailAddress2");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjMailAddress2;
	}
	private LimitedField getMailAddress3() {
		if (ivjMailAddress3 == null) {
			try {
				ivjMailAddress3 = new InternationalField(32);
				ivjMailAddress3.setName("MailAddress3");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjMailAddress3;
	}
	private LimitedField getMailAddress4() {
		if (ivjMailAddress4 == null) {
			try {
				ivjMailAddress4 = new InternationalField(24);
				ivjMailAddress4.setName("MailAddress4");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjMailAddress4;
	}
	/**
	 * @return panel with the info on the certificate
	 */
	private JPanel getPanelCertInfo() {
		// Holds the reuse check box and its second text line. The ivjJPanel4 field is declared
		// further down in the class.
		if (ivjJPanel4 == null) {
			try {
				ivjJPanel4 = new JPanel();
				ivjJPanel4.setName("JPanel4");
				ivjJPanel4.setLayout(new DialogLayout());
				// Every section panel gets the same compound border: an etched, titled outer
				// border plus an 8-pixel empty inner margin.
				ivjJPanel4.setBorder(new javax.swing.border.CompoundBorder(new javax.swing.border.TitledBorder(
					new javax.swing.border.EtchedBorder(),
					resSE.getString("title_CertificateInformation")),
					new javax.swing.border.EmptyBorder(8, 8, 8, 8)));
				ivjJPanel4.add(getReuseEncKey());
				ivjJPanel4.add(getLabelReuse2());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJPanel4;
	}
	/**
	 * Returns the PanelHome property value.
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanelHome() {
		if (ivjPanelHome == null) {
			try {
				ivjPanelHome = new JPanel();
				ivjPanelHome.setName("PanelHome");
				ivjPanelHome.setLayout(new DialogLayout());
				ivjPanelHome.setBorder(new javax.swing.border.CompoundBorder(new javax.swing.border.TitledBorder(
					new javax.swing.border.EtchedBorder(), resSE.getString("title_HomeAddress")),
					new javax.swing.border.EmptyBorder(8, 8, 8, 8)));
				ivjPanelHome.add(getJLabel14());
				ivjPanelHome.add(getHomeAddress1());
				ivjPanelHome.add(getJLabel15());
				ivjPanelHome.add(getHomeAddress2());
				ivjPanelHome.add(getJLabel16());
				ivjPanelHome.add(getHomeAddress3());
				ivjPanelHome.add(getJLabel17());
				ivjPanelHome.add(getBoxHomeCity());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPanelHome;
	}
	/**
	 * Returns the PanelMail property value.
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanelMail() {
		if (ivjPanelMail == null) {
			try {
				ivjPanelMail = new JPanel();
				ivjPanelMail.setName("PanelMail");
				ivjPanelMail.setLayout(new DialogLayout());
				ivjPanelMail.setBorder(new javax.swing.border.CompoundBorder(new javax.swing.border.TitledBorder(
					new javax.swing.border.EtchedBorder(), resSE.getString("title_MailAddress")),
					new javax.swing.border.EmptyBorder(8, 8, 8, 8)));
				ivjPanelMail.add(getJLabel10());
				ivjPanelMail.add(getMailAddress1());
				ivjPanelMail.add(getJLabel11());
				ivjPanelMail.add(getMailAddress2());
				ivjPanelMail.add(getJLabel12());
				ivjPanelMail.add(getMailAddress3());
				ivjPanelMail.add(getJLabel13());
				ivjPanelMail.add(getBoxMailCity());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPanelMail;
	}
	/**
	 * Returns the JPanel3 property value.
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanelPassword() {
		if (ivjPanelPassword == null) {
			try {
				ivjPanelPassword = new JPanel();
				ivjPanelPassword.setName("JPanel3");
				ivjPanelPassword.setLayout(new DialogLayout());
				ivjPanelPassword.setBorder(new javax.swing.border.CompoundBorder(new javax.swing.border.TitledBorder(
					new javax.swing.border.EtchedBorder(), resSE.getString("title_RevocationPw")),
					new javax.swing.border.EmptyBorder(8, 8, 8, 8)));
				// A single label and field pair; the field's length rules are set in getPassword.
				ivjPanelPassword.add(getJLabel18());
				ivjPanelPassword.add(getPassword());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPanelPassword;
	}
	/**
	 * Returns the JPanel1 property value.
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanelPerson() {
		if (ivjPanelPerson == null) {
			try {
				ivjPanelPerson = new JPanel();
				ivjPanelPerson.setName("JPanel1");
				ivjPanelPerson.setLayout(new DialogLayout());
				ivjPanelPerson.setBorder(new javax.swing.border.CompoundBorder(new javax.swing.border.TitledBorder(
					new javax.swing.border.EtchedBorder(),
					resSE.getString("title_PersonalInformation")), new javax.swing.border.EmptyBorder(8, 8, 8, 8)));
				// Adds six label and field pairs. The field getters run here, so this call creates
				// the person fields, including the sex code combo whose list depends on
				// commonData.web.
				ivjPanelPerson.add(getJLabel1());
				ivjPanelPerson.add(getGivenName());
				ivjPanelPerson.add(getJLabel2());
				ivjPanelPerson.add(getSurName());
				ivjPanelPerson.add(getJLabel3());
				ivjPanelPerson.add(getSigTitle());
				ivjPanelPerson.add(getJLabel6());
				ivjPanelPerson.add(getPlaceOfBirth());
				ivjPanelPerson.add(getJLabel7());
				ivjPanelPerson.add(getDateOfBirth());
				ivjPanelPerson.add(getJLabel8());
				ivjPanelPerson.add(getSexCode());
				ivjPanelPerson.add(getJLabel9());
				ivjPanelPerson.add(getCIN());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPanelPerson;
	}
	private LimitedField getPassword() {
		if (ivjPassword == null) {
			try {
				// Constructed with 10 and given a minimum length of 4 through setMinLen. Every
				// state except view passes it to addField with true for both of the first two
				// flags.
				ivjPassword = new LimitedField(10);
				ivjPassword.setName("Password");
				ivjPassword.setMinLen(4);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPassword;
	}
	/**
	 * Returns the PlaceOfBirth property value.
	 *
	 * @return com.hp.atrust.dialogs.panels.LimitedField
	 */
	private LimitedField getPlaceOfBirth() {
		if (ivjPlaceOfBirth == null) {
			try {
				ivjPlaceOfBirth = new InternationalField(128);
				ivjPlaceOfBirth.setName("PlaceOfBirth");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPlaceOfBirth;
	}
	/**
	 * Returns the SexCode property value.
	 *
	 * @return com.hp.atrust.dialogs.panels.ComboField
	 */
	private ComboField getSexCode() {
		if (ivjSexCode == null) {
			try {
				// The web flag of CommonData chooses which list of sex codes the combo offers. The
				// list is fixed when the combo is created.
				ivjSexCode = new ComboField(commonData.web ? SexCode.SEXCODES : SexCode.SEXCODES_NOWEB);
				ivjSexCode.setName("SexCode");
				// Each action on the combo calls updateCompany, which adjusts whether date and
				// place of birth may stay empty.
				ivjSexCode.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						updateCompany();
					}
				});
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjSexCode;
	}
	/**
	 * Returns the SurName property value.
	 *
	 * @return com.hp.atrust.dialogs.panels.LimitedField
	 */
	private LimitedField getSurName() {
		if (ivjSurName == null) {
			try {
				ivjSurName = new InternationalField(64);
				ivjSurName.setName("SurName");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjSurName;
	}
	/**
	 * Returns the Title property value.
	 *
	 * @return com.hp.atrust.dialogs.panels.LimitedField
	 */
	private LimitedField getSigTitle() {
		if (ivjTitle == null) {
			try {
				ivjTitle = new InternationalField(64);
				ivjTitle.setName("Title");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjTitle;
	}
	/**
	 * @param sigObj map with the signatory data
	 */
	public static SignatoryPanel stateAddCard(Map sigObj) {
		// Add-card state. The names get the changeable value for both of their first two flags.
		// Place and date of birth, sex code and CIN get false for all three flags, and cccpAction
		// is MODIFY_SIGN.
		SignatoryPanel panel = new SignatoryPanel(STATE_ADD_CARD, sigObj, true);
		panel.cccpAction = CccpAction.MODIFY_SIGN;
		String value = (String) sigObj.get(Sig.HAS_ISSUED_CARD);
		// A missing value counts like any value other than "0", because "0".equals(null) is false;
		// in that case only priv can make the names changeable. Reading priv through the instance
		// still reads the static field.
		boolean changeable = "0".equals(value) || panel.priv;
		panel.addField(Sig.GIVEN_NAME, panel.ivjGivenName, changeable, changeable, false);
		panel.addField(Sig.SURNAME, panel.ivjSurName, changeable, changeable, false);
		panel.addField(Sig.TITLE, panel.ivjTitle, true, false, false);
		panel.addField(Sig.PLACE_OF_BIRTH, panel.ivjPlaceOfBirth, false, false, false);
		panel.addField(Sig.DATE_OF_BIRTH, panel.ivjDateOfBirth, false, false, false);
		panel.addField(Sig.SEX_CODE, panel.ivjSexCode, false, false, false);
		panel.addField(Sig.CIN, panel.ivjCIN, false, false, false);
		panel.addField(Sig.MAIL_ADDRESS1, panel.ivjMailAddress1, true, true, false);
		panel.addField(Sig.MAIL_ADDRESS2, panel.ivjMailAddress2, true, false, false);
		panel.addField(Sig.MAIL_ADDRESS3, panel.ivjMailAddress3, true, true, false);
		panel.addField(Sig.MAIL_ADDRESS4, panel.ivjMailAddress4, true, true, false);
		panel.addField(Sig.MAIL_COUNTRY, panel.ivjMailCountry, true, true, false);
		panel.addField(Sig.MAIL_ZIP, panel.ivjMailZIP, true, true, false);
		// the home address is not mandatory
		panel.addField(Sig.HOME_ADDRESS1, panel.ivjHomeAddress1, false, false, false);
		panel.addField(Sig.HOME_ADDRESS2, panel.ivjHomeAddress2, false, false, false);
		panel.addField(Sig.HOME_ADDRESS3, panel.ivjHomeAddress3, false, false, false);
		panel.addField(Sig.HOME_ADDRESS4, panel.ivjHomeAddress4, false, false, false);
		panel.addField(Sig.HOME_COUNTRY, panel.ivjHomeCountry, false, false, false);
		panel.addField(Sig.HOME_ZIP, panel.ivjHomeZIP, false, false, false);
		panel.addField(Sig.PASSWORD, panel.ivjPassword, true, true, false);
		panel.addField(Sig.REUSE_ENC_KEY, panel.ivjReuseEncKey, true, true, false);
		// The label is enabled explicitly because it is not registered through addField like the
		// check box above.
		panel.LabelReuse2.setEnabled(true);
		// E-mail and phone get true and false. Whether at least one of them must be filled is
		// decided by readSpecialFields and shown by the star label, not by these flags.
		panel.addField(Sig.CONTACT_EMAIL, panel.ivjEMail, true, false, false);
		panel.addField(Sig.PHONE, panel.ivjPhone, true, false, false);
		// register the contact field listeners
		panel.initListeners();
		return panel;
	}
	/**
	 * @param sigObj map with the signatory data
	 * @param stateIn state of the panel
	 */
	public static SignatoryPanel stateActivate(Map sigObj, int stateIn) {
		// Activation, for whatever state is passed in. Unlike add-card and replace-card, date and
		// place of birth and sex code also follow the changeable value. REUSE_ENC_KEY gets true
		// and false for its first two flags instead of true and true.
		SignatoryPanel panel = new SignatoryPanel(stateIn, sigObj, true);
		panel.cccpAction = CccpAction.MODIFY_SIGN;
		String value = (String) sigObj.get(Sig.HAS_ISSUED_CARD);
		boolean changeable = "0".equals(value) || panel.priv;
		panel.addField(Sig.CIN, panel.ivjCIN, false, false, false);
		panel.addField(Sig.GIVEN_NAME, panel.ivjGivenName, changeable, changeable, false);
		panel.addField(Sig.SURNAME, panel.ivjSurName, changeable, changeable, false);
		panel.addField(Sig.DATE_OF_BIRTH, panel.ivjDateOfBirth, changeable, changeable, false);
		panel.addField(Sig.PLACE_OF_BIRTH, panel.ivjPlaceOfBirth, changeable, changeable, false);
		panel.addField(Sig.TITLE, panel.ivjTitle, true, false, false);
		panel.addField(Sig.SEX_CODE, panel.ivjSexCode, changeable, changeable, false);
		panel.addField(Sig.MAIL_ADDRESS1, panel.ivjMailAddress1, true, true, false);
		panel.addField(Sig.MAIL_ADDRESS2, panel.ivjMailAddress2, true, false, false);
		panel.addField(Sig.MAIL_ADDRESS3, panel.ivjMailAddress3, true, true, false);
		panel.addField(Sig.MAIL_ADDRESS4, panel.ivjMailAddress4, true, true, false);
		panel.addField(Sig.MAIL_COUNTRY, panel.ivjMailCountry, true, true, false);
		panel.addField(Sig.MAIL_ZIP, panel.ivjMailZIP, true, true, false);
		// the home address is not mandatory
		panel.addField(Sig.HOME_ADDRESS1, panel.ivjHomeAddress1, false, false, false);
		panel.addField(Sig.HOME_ADDRESS2, panel.ivjHomeAddress2, false, false, false);
		panel.addField(Sig.HOME_ADDRESS3, panel.ivjHomeAddress3, false, false, false);
		panel.addField(Sig.HOME_ADDRESS4, panel.ivjHomeAddress4, false, false, false);
		panel.addField(Sig.HOME_COUNTRY, panel.ivjHomeCountry, false, false, false);
		panel.addField(Sig.HOME_ZIP, panel.ivjHomeZIP, false, false, false);
		panel.addField(Sig.PASSWORD, panel.ivjPassword, true, true, false);
		panel.addField(Sig.REUSE_ENC_KEY, panel.ivjReuseEncKey, true, false, false);
		panel.LabelReuse2.setEnabled(true);
		panel.addField(Sig.CONTACT_EMAIL, panel.ivjEMail, true, false, false);
		panel.addField(Sig.PHONE, panel.ivjPhone, true, false, false);
		// register the contact field listeners
		panel.initListeners();
		return panel;
	}
	/**
	 * @param sigObj map with the signatory data
	 */
	public static SignatoryPanel stateInitialRegistration(Map sigObj) {
		// Initial registration. Every person field except CIN gets true as its first flag, and
		// cccpAction is INITIAL_REG, which makes readSpecialFields hand on all new values as the
		// update. This is the only state that passes true as the third flag, and only for CIN.
		SignatoryPanel panel = new SignatoryPanel(STATE_INIT_REG, sigObj, true);
		panel.cccpAction = CccpAction.INITIAL_REG;
		panel.addField(Sig.CIN, panel.ivjCIN, false, false, true);
		panel.addField(Sig.GIVEN_NAME, panel.ivjGivenName, true, true, false);
		panel.addField(Sig.SURNAME, panel.ivjSurName, true, true, false);
		panel.addField(Sig.DATE_OF_BIRTH, panel.ivjDateOfBirth, true, true, false);
		panel.addField(Sig.PLACE_OF_BIRTH, panel.ivjPlaceOfBirth, true, true, false);
		panel.addField(Sig.TITLE, panel.ivjTitle, true, false, false);
		panel.addField(Sig.SEX_CODE, panel.ivjSexCode, true, true, false);
		panel.addField(Sig.MAIL_ADDRESS1, panel.ivjMailAddress1, true, true, false);
		panel.addField(Sig.MAIL_ADDRESS2, panel.ivjMailAddress2, true, false, false);
		panel.addField(Sig.MAIL_ADDRESS3, panel.ivjMailAddress3, true, true, false);
		panel.addField(Sig.MAIL_ADDRESS4, panel.ivjMailAddress4, true, true, false);
		panel.addField(Sig.MAIL_COUNTRY, panel.ivjMailCountry, true, true, false);
		panel.addField(Sig.MAIL_ZIP, panel.ivjMailZIP, true, true, false);
		// the home address is not mandatory
		panel.addField(Sig.HOME_ADDRESS1, panel.ivjHomeAddress1, false, false, false);
		panel.addField(Sig.HOME_ADDRESS2, panel.ivjHomeAddress2, false, false, false);
		panel.addField(Sig.HOME_ADDRESS3, panel.ivjHomeAddress3, false, false, false);
		panel.addField(Sig.HOME_ADDRESS4, panel.ivjHomeAddress4, false, false, false);
		panel.addField(Sig.HOME_COUNTRY, panel.ivjHomeCountry, false, false, false);
		panel.addField(Sig.HOME_ZIP, panel.ivjHomeZIP, false, false, false);
		panel.addField(Sig.PASSWORD, panel.ivjPassword, true, true, false);
		panel.LabelReuse2.setEnabled(true);
		panel.addField(Sig.REUSE_ENC_KEY, panel.ivjReuseEncKey, true, true, false);
		panel.addField(Sig.CONTACT_EMAIL, panel.ivjEMail, true, false, false);
		panel.addField(Sig.PHONE, panel.ivjPhone, true, false, false);
		// register the contact field listeners
		panel.initListeners();
		return panel;
	}
	/**
	 * @param sigObj map with the signatory data
	 */
	public static SignatoryPanel stateModify(Map sigObj) {
		// Modify state. The flags are the same as in activation except REUSE_ENC_KEY, which gets
		// true for both of its first two flags. The panel is built with okCancel false.
		SignatoryPanel panel = new SignatoryPanel(STATE_MODIFY, sigObj, false);
		panel.cccpAction = CccpAction.MODIFY_SIGN;
		String value = (String) sigObj.get(Sig.HAS_ISSUED_CARD);
		boolean changeable = "0".equals(value) || panel.priv;
		panel.addField(Sig.CIN, panel.ivjCIN, false, false, false);
		panel.addField(Sig.GIVEN_NAME, panel.ivjGivenName, changeable, changeable, false);
		panel.addField(Sig.SURNAME, panel.ivjSurName, changeable, changeable, false);
		panel.addField(Sig.DATE_OF_BIRTH, panel.ivjDateOfBirth, changeable, changeable, false);
		panel.addField(Sig.PLACE_OF_BIRTH, panel.ivjPlaceOfBirth, changeable, changeable, false);
		panel.addField(Sig.TITLE, panel.ivjTitle, true, false, false);
		panel.addField(Sig.SEX_CODE, panel.ivjSexCode, changeable, changeable, false);
		panel.addField(Sig.MAIL_ADDRESS1, panel.ivjMailAddress1, true, true, false);
		panel.addField(Sig.MAIL_ADDRESS2, panel.ivjMailAddress2, true, false, false);
		panel.addField(Sig.MAIL_ADDRESS3, panel.ivjMailAddress3, true, true, false);
		panel.addField(Sig.MAIL_ADDRESS4, panel.ivjMailAddress4, true, true, false);
		panel.addField(Sig.MAIL_COUNTRY, panel.ivjMailCountry, true, true, false);
		panel.addField(Sig.MAIL_ZIP, panel.ivjMailZIP, true, true, false);
		// the home address is not mandatory
		panel.addField(Sig.HOME_ADDRESS1, panel.ivjHomeAddress1, false, false, false);
		panel.addField(Sig.HOME_ADDRESS2, panel.ivjHomeAddress2, false, false, false);
		panel.addField(Sig.HOME_ADDRESS3, panel.ivjHomeAddress3, false, false, false);
		panel.addField(Sig.HOME_ADDRESS4, panel.ivjHomeAddress4, false, false, false);
		panel.addField(Sig.HOME_COUNTRY, panel.ivjHomeCountry, false, false, false);
		panel.addField(Sig.HOME_ZIP, panel.ivjHomeZIP, false, false, false);
		panel.addField(Sig.PASSWORD, panel.ivjPassword, true, true, false);
		panel.LabelReuse2.setEnabled(true);
		panel.addField(Sig.REUSE_ENC_KEY, panel.ivjReuseEncKey, true, true, false);
		panel.addField(Sig.CONTACT_EMAIL, panel.ivjEMail, true, false, false);
		panel.addField(Sig.PHONE, panel.ivjPhone, true, false, false);
		// register the contact field listeners
		panel.initListeners();
		return panel;
	}
	/**
	 * @param sigObj map with the signatory data
	 * @param cardObj map with the data of the replaced card
	 */
	public static SignatoryPanel stateReplaceCard(Map sigObj, Map cardObj) {
		// Replace-card state. The fields get the same flags as in add-card. After the listeners
		// are set up, the product of the replaced card is looked up, so that initSpecialFields can
		// later lock the reuse check box.
		SignatoryPanel panel = new SignatoryPanel(STATE_REPLACE_CARD, sigObj, true);
		panel.cccpAction = CccpAction.MODIFY_SIGN;
		String value = (String) sigObj.get(Sig.HAS_ISSUED_CARD);
		boolean changeable = "0".equals(value) || panel.priv;
		panel.addField(Sig.GIVEN_NAME, panel.ivjGivenName, changeable, changeable, false);
		panel.addField(Sig.SURNAME, panel.ivjSurName, changeable, changeable, false);
		panel.addField(Sig.TITLE, panel.ivjTitle, true, false, false);
		panel.addField(Sig.PLACE_OF_BIRTH, panel.ivjPlaceOfBirth, false, false, false);
		panel.addField(Sig.DATE_OF_BIRTH, panel.ivjDateOfBirth, false, false, false);
		panel.addField(Sig.SEX_CODE, panel.ivjSexCode, false, false, false);
		panel.addField(Sig.CIN, panel.ivjCIN, false, false, false);
		panel.addField(Sig.MAIL_ADDRESS1, panel.ivjMailAddress1, true, true, false);
		panel.addField(Sig.MAIL_ADDRESS2, panel.ivjMailAddress2, true, false, false);
		panel.addField(Sig.MAIL_ADDRESS3, panel.ivjMailAddress3, true, true, false);
		panel.addField(Sig.MAIL_ADDRESS4, panel.ivjMailAddress4, true, true, false);
		panel.addField(Sig.MAIL_COUNTRY, panel.ivjMailCountry, true, true, false);
		panel.addField(Sig.MAIL_ZIP, panel.ivjMailZIP, true, true, false);
		// the home address is not mandatory
		panel.addField(Sig.HOME_ADDRESS1, panel.ivjHomeAddress1, false, false, false);
		panel.addField(Sig.HOME_ADDRESS2, panel.ivjHomeAddress2, false, false, false);
		panel.addField(Sig.HOME_ADDRESS3, panel.ivjHomeAddress3, false, false, false);
		panel.addField(Sig.HOME_ADDRESS4, panel.ivjHomeAddress4, false, false, false);
		panel.addField(Sig.HOME_COUNTRY, panel.ivjHomeCountry, false, false, false);
		panel.addField(Sig.HOME_ZIP, panel.ivjHomeZIP, false, false, false);
		panel.addField(Sig.PASSWORD, panel.ivjPassword, true, true, false);
		panel.addField(Sig.REUSE_ENC_KEY, panel.ivjReuseEncKey, true, true, false);
		panel.LabelReuse2.setEnabled(true);
		panel.addField(Sig.CONTACT_EMAIL, panel.ivjEMail, true, false, false);
		panel.addField(Sig.PHONE, panel.ivjPhone, true, false, false);
		// register the contact field listeners
		panel.initListeners();
		// prepare for customized initialization
		panel.getMultistep(cardObj);
		return panel;
	}
	/**
	 * @param sigObj map with the signatory data
	 */
	public static SignatoryPanel stateView(Map sigObj) {
		// View state. Every field is passed with all three flags false and the second reuse line
		// is disabled. cccpAction is not assigned here.
		SignatoryPanel panel = new SignatoryPanel(STATE_VIEW, sigObj, false);
		panel.addField(Sig.CIN, panel.ivjCIN, false, false, false);
		panel.addField(Sig.GIVEN_NAME, panel.ivjGivenName, false, false, false);
		panel.addField(Sig.SURNAME, panel.ivjSurName, false, false, false);
		panel.addField(Sig.DATE_OF_BIRTH, panel.ivjDateOfBirth, false, false, false);
		panel.addField(Sig.PLACE_OF_BIRTH, panel.ivjPlaceOfBirth, false, false, false);
		panel.addField(Sig.TITLE, panel.ivjTitle, false, false, false);
		panel.addField(Sig.SEX_CODE, panel.ivjSexCode, false, false, false);
		panel.addField(Sig.MAIL_ADDRESS1, panel.ivjMailAddress1, false, false, false);
		panel.addField(Sig.MAIL_ADDRESS2, panel.ivjMailAddress2, false, false, false);
		panel.addField(Sig.MAIL_ADDRESS3, panel.ivjMailAddress3, false, false, false);
		panel.addField(Sig.MAIL_ADDRESS4, panel.ivjMailAddress4, false, false, false);
		panel.addField(Sig.MAIL_COUNTRY, panel.ivjMailCountry, false, false, false);
		panel.addField(Sig.MAIL_ZIP, panel.ivjMailZIP, false, false, false);
		panel.addField(Sig.HOME_ADDRESS1, panel.ivjHomeAddress1, false, false, false);
		panel.addField(Sig.HOME_ADDRESS2, panel.ivjHomeAddress2, false, false, false);
		panel.addField(Sig.HOME_ADDRESS3, panel.ivjHomeAddress3, false, false, false);
		panel.addField(Sig.HOME_ADDRESS4, panel.ivjHomeAddress4, false, false, false);
		panel.addField(Sig.HOME_COUNTRY, panel.ivjHomeCountry, false, false, false);
		panel.addField(Sig.HOME_ZIP, panel.ivjHomeZIP, false, false, false);
		panel.addField(Sig.PASSWORD, panel.ivjPassword, false, false, false);
		panel.addField(Sig.REUSE_ENC_KEY, panel.ivjReuseEncKey, false, false, false);
		panel.LabelReuse2.setEnabled(false);
		panel.addField(Sig.CONTACT_EMAIL, panel.ivjEMail, false, false, false);
		panel.addField(Sig.PHONE, panel.ivjPhone, false, false, false);
		// register the contact field listeners
		panel.initListeners();
		return panel;
	}
	/**
	 * Warns about names that will be truncated, requires an e-mail address or a
	 * phone number and collects the values to update.
	 *
	 * @param readOK true, if the fields were changed
	 * @return boolean always false
	 * @exception FieldException if neither e-mail address nor phone number is given
	 */
	protected boolean readSpecialFields(boolean readOK) throws FieldException {
		// Each check returns an empty string when nothing is wrong, so the joined message is
		// non-empty only if at least one warning applies. Given name and surname are checked
		// against 40 and 64, then their combined length is checked.
		String msg = checkNameLength(getGivenName(), "label_sf_GiveName", 40, 64) //$NON-NLS-1$
			+ checkNameLength(getSurName(), "label_sf_Surname", 40, 64) //$NON-NLS-1$
			+ checkCN();
		// The warning is only shown; reading continues afterwards, and the long name is not
		// refused here.
		if ((null != msg) && (msg.length() > 0)) {
			warn(msg);
		}
		// Contact data is required only if the e-mail or the phone key is writable in this state.
		// If both fields are then empty, a FieldException carrying the msg_EmailOrPhone text ends
		// the read.
		if ((writableKeys.contains(Sig.CONTACT_EMAIL)) || (writableKeys.contains(Sig.PHONE))) {
			if (isContactEmpty()) {
				throw new FieldException(resSE.getString("msg_EmailOrPhone"));
			}
		}
		/* write back modifications only for non-CREATE states */
		if (CccpAction.INITIAL_REG == cccpAction) {
			// this means an "update" of all fields in the dialog
			updKeyValues = newKeyValues;
			// Returns before the readOK check, so in initial registration the full new value map
			// becomes the update whether or not any field changed.
			return false;
		}
		// In the other states, values are collected only when readOK is true: the CIN from
		// newKeyValues under the Card.CIN key, plus whatever addFieldsToUpdateValues gathers for
		// the Sig class.
		if (readOK) {
			updKeyValues.put(Card.CIN, newKeyValues.get(Card.CIN));
			addFieldsToUpdateValues(Sig.class);
		}
		return false;
	}
	/**
	 * Returns the JLabel19 property value.
	 *
	 * @return javax.swing.JLabel
	 */
	private javax.swing.JLabel getJLabel19() {
		if (ivjJLabel19 == null) {
			try {
				ivjJLabel19 = new JLabel();
				ivjJLabel19.setName("JLabel19");
				ivjJLabel19.setText(resSE.getString("label_Country"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel19;
	}
	/**
	 * Returns the MailCountry property value.
	 *
	 * @return com.hp.atrust.dialogs.panels.PredefField
	 */
	private PredefField getMailCountry() {
		if (ivjMailCountry == null) {
			try {
				// Constructed with 3, then pinned to a width of 64 pixels for its preferred,
				// minimum and maximum size, with the preferred height kept. The horizontal city
				// row therefore neither stretches nor shrinks it.
				ivjMailCountry = new PredefField(3);
				ivjMailCountry.setName("MailCountry");
				Dimension size = ivjMailCountry.getPreferredSize();
				size.width = 64;
				ivjMailCountry.setPreferredSize(size);
				ivjMailCountry.setMaximumSize(size);
				ivjMailCountry.setMinimumSize(size);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjMailCountry;
	}
	/**
	 * Returns the JLabel20 property value.
	 *
	 * @return javax.swing.JLabel
	 */
	private javax.swing.JLabel getJLabel20() {
		if (ivjJLabel20 == null) {
			try {
				ivjJLabel20 = new JLabel();
				ivjJLabel20.setName("JLabel20");
				ivjJLabel20.setText(resSE.getString("label_ZIP"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel20;
	}
	/**
	 * Returns the MailZIPCode property value.
	 *
	 * @return com.hp.atrust.dialogs.panels.LimitedField
	 */
	private LimitedField getMailZIP() {
		if (ivjMailZIP == null) {
			try {
				ivjMailZIP = new ZIPField();
				ivjMailZIP.setName("MailZIP");
				Dimension size = ivjMailZIP.getPreferredSize();
				// The minimum and maximum sizes are set to the preferred size, so the ZIP field
				// keeps its width when the city row is resized.
				ivjMailZIP.setMaximumSize(size);
				ivjMailZIP.setMinimumSize(size);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjMailZIP;
	}
	/**
	 * Returns the JLabel21 property value.
	 *
	 * @return javax.swing.JLabel
	 */
	private javax.swing.JLabel getJLabel21() {
		if (ivjJLabel21 == null) {
			try {
				ivjJLabel21 = new JLabel();
				ivjJLabel21.setName("JLabel21");
				ivjJLabel21.setText(resSE.getString("label_Country"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel21;
	}
	/**
	 * Returns the HomeCountry property value.
	 *
	 * @return com.hp.atrust.dialogs.panels.PredefField
	 */
	private PredefField getHomeCountry() {
		if (ivjHomeCountry == null) {
			try {
				ivjHomeCountry = new PredefField(3);
				ivjHomeCountry.setName("HomeCountry");
				// Sized the same way as the mail country field, so both address rows line up
				// alike.
				Dimension size = ivjHomeCountry.getPreferredSize();
				size.width = 64;
				ivjHomeCountry.setPreferredSize(size);
				ivjHomeCountry.setMaximumSize(size);
				ivjHomeCountry.setMinimumSize(size);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHomeCountry;
	}
	/**
	 * Returns the JLabel22 property value.
	 *
	 * @return javax.swing.JLabel
	 */
	private javax.swing.JLabel getJLabel22() {
		if (ivjJLabel22 == null) {
			try {
				ivjJLabel22 = new JLabel();
				ivjJLabel22.setName("JLabel22");
				ivjJLabel22.setText(resSE.getString("label_ZIP"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel22;
	}
	/**
	 * Returns the HomeZIPCode property value.
	 *
	 * @return com.hp.atrust.dialogs.panels.LimitedField
	 */
	private LimitedField getHomeZIP() {
		if (ivjHomeZIP == null) {
			try {
				ivjHomeZIP = new ZIPField();
				ivjHomeZIP.setName("HomeZIP");
				Dimension size = ivjHomeZIP.getPreferredSize();
				ivjHomeZIP.setMaximumSize(size);
				ivjHomeZIP.setMinimumSize(size);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHomeZIP;
	}
	/**
	 * Return the PanelMailCity property value.
	 *
	 * @return javax.swing.Box
	 */
	private Box getBoxMailCity() {
		if (ivjBoxMailCity == null) {
			try {
				ivjBoxMailCity = Box.createHorizontalBox();
				ivjBoxMailCity.setName("PanelMailCity");
				ivjBoxMailCity.add(getMailCountry());
				ivjBoxMailCity.add(Box.createHorizontalStrut(4));
				ivjBoxMailCity.add(getMailZIP());
				ivjBoxMailCity.add(Box.createHorizontalStrut(4));
				ivjBoxMailCity.add(getMailAddress4());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjBoxMailCity;
	}
	/**
	 * Return the PanelHomeCity property value.
	 *
	 * @return javax.swing.Box
	 */
	private Box getBoxHomeCity() {
		if (ivjBoxHomeCity == null) {
			try {
				ivjBoxHomeCity = Box.createHorizontalBox();
				ivjBoxHomeCity.setName("PanelHomeCity");
				ivjBoxHomeCity.add(getHomeCountry());
				ivjBoxHomeCity.add(Box.createHorizontalStrut(4));
				ivjBoxHomeCity.add(getHomeZIP());
				ivjBoxHomeCity.add(Box.createHorizontalStrut(4));
				ivjBoxHomeCity.add(getHomeAddress4());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjBoxHomeCity;
	}
	/**
	 * Returns a truncation warning if the text is longer than limit but not
	 * longer than halfLimit, otherwise an empty string.
	 */
	protected String checkNameLength(LimitedField tc, String field, int limit, int halfLimit) {
		// The warning applies only to lengths above limit and up to halfLimit. With 40 and 64, a
		// 50-character name yields the message with its first 40 characters, while a 30- or a
		// 70-character name yields an empty string.
		if ((tc.getText().length() > limit) && (tc.getText().length() <= halfLimit)) {
			return com.hp.atrust.tools.MessageFormat.format(resSE.getString("msg_TruncatingXXX"), new Object[]{
				resSE.getString(field), new Integer(limit), tc.getText().substring(0, limit)});
		} else {
			return ""; // //$NON-NLS-1$
		}
	}
	/**
	 * Returns a warning if the common name built from given name and surname
	 * gets longer than 64 characters, otherwise an empty string.
	 */
	protected String checkCN() {
		// The 1 counts the space between the parts. A 30-character given name and a 40-character
		// surname give 30 + 1 + 40 = 71, which exceeds 64, so the message is built with the name
		// returned by CrsCertReq.makeCN.
		if (getGivenName().getText().length() + 1 + getSurName().getText().length() > 64) {
			return com.hp.atrust.tools.MessageFormat.format(resSE.getString("msg_CNLengthX"), new Object[]{
				CrsCertReq.makeCN(getGivenName().getText(), getSurName().getText())});
		} else {
			return ""; // //$NON-NLS-1$
		}
	}
	/**
	 * Shows a warning dialog on the event dispatch thread.
	 *
	 * @param msg the warning text
	 */
	protected void warn(final String msg) {
		// The dialog's parent is the root of this panel's component tree, and the text is passed
		// through MessageFormat.getTextComponent.
		Runnable r = new Runnable() {
			public void run() {
				JOptionPane
					.showMessageDialog(SwingUtilities.getRoot(SignatoryPanel.this),
						com.hp.atrust.tools.MessageFormat.getTextComponent(msg),
						com.hp.atrust.commonRes.DialogText.WARNING_TITLE, JOptionPane.WARNING_MESSAGE);
			}
		};
		// Swing components must be used on the event dispatch thread. If called there, the dialog
		// runs directly; otherwise invokeAndWait blocks the caller until the modal dialog is
		// closed.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				// a warning only, failing to show it is ignored
			}
		}
	}
	private JPanel ivjJPanel4 = null;
	private JCheckBox ivjReuseEncKey = null;
	/**
	 * Loaded once, when the class is initialised. Every label, title and message in this panel
	 * comes from this bundle. A missing key makes getString throw MissingResourceException, which
	 * the component getters pass to handleException.
	 */
	private static ResourceBundle resSE = ResourceBundle.getBundle("crs"); // $NON-NLS-1$
	private LimitedField ivjEMail = null;
	private javax.swing.JLabel ivjJLabelEMail = null;
	private LimitedField ivjPhone = null;
	private javax.swing.JLabel ivjJLabelPhone = null;

	/**
	 * Returns the Panel for contact data.
	 *
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getPanelContact() {
		if (ivjPanelContact == null) {
			try {
				ivjPanelContact = new JPanel();
				ivjPanelContact.setName("ContactPanel");
				ivjPanelContact.setLayout(new DialogLayout());
				ivjPanelContact.setBorder(new javax.swing.border.CompoundBorder(new javax.swing.border.TitledBorder(
					new javax.swing.border.EtchedBorder(), resSE.getString("title_ContactData")),
					new javax.swing.border.EmptyBorder(8, 8, 8, 8)));
				ivjPanelContact.add(getJLabelEMail());
				ivjPanelContact.add(getEMail());
				ivjPanelContact.add(getJLabelPhone());
				ivjPanelContact.add(getPhone());
				// The last component of the contact panel is the star label that marks the
				// e-mail-or-phone requirement.
				ivjPanelContact.add(getCheckContact());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPanelContact;
	}
	/**
	 * Returns the JLabelEMail property value.
	 *
	 * @return javax.swing.JLabel
	 */
	private javax.swing.JLabel getJLabelEMail() {
		if (ivjJLabelEMail == null) {
			try {
				ivjJLabelEMail = new JLabel();
				ivjJLabelEMail.setName("JLabelEMail");
				ivjJLabelEMail.setText(resSE.getString("label_ContactEMail"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelEMail;
	}
	/**
	 * Returns the EMail property value.
	 *
	 * @return LimitedField
	 */
	private LimitedField getEMail() {
		if (ivjEMail == null) {
			try {
				// Constructed with 128, LimitedField.TEXT and LimitedField.EMAIL.
				ivjEMail = new LimitedField(128, LimitedField.TEXT, LimitedField.EMAIL);
				ivjEMail.setName("ContactEMail");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjEMail;
	}
	/**
	 * Returns the JLabelPhone property value.
	 *
	 * @return javax.swing.JLabel
	 */
	private javax.swing.JLabel getJLabelPhone() {
		if (ivjJLabelPhone == null) {
			try {
				ivjJLabelPhone = new JLabel();
				ivjJLabelPhone.setName("JLabelPhone");
				ivjJLabelPhone.setText(resSE.getString("label_Phone"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelPhone;
	}
	/**
	 * Returns the Phone property value.
	 *
	 * @return LimitedField
	 */
	private LimitedField getPhone() {
		if (ivjPhone == null) {
			try {
				ivjPhone = new LimitedField(24);
				ivjPhone.setName("Phone");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPhone;
	}

	/**
	 * Makes date and place of birth mandatory unless the sex code denotes a company.
	 */
	protected void updateCompany() {
		try {
			// Runs from the combo action listener. A missing selection leaves both birth fields as
			// they are.
			Object item = ((ComboItemInterface) (ivjSexCode.getSelectedItem()));
			if (null == item) {
				return;
			}
			item = ((ComboItemInterface) ivjSexCode.getSelectedItem()).getKey();
			boolean isCompany = SexCode.COMPANY.equals(item);
			// Acts only when date of birth is writable. In that case both birth fields may stay
			// empty for a company and must be filled for any other sex code.
			if (writableKeys.contains(Sig.DATE_OF_BIRTH)) {
				getDateOfBirth().setEmptyNotAllowed(!isCompany);
				getPlaceOfBirth().setEmptyNotAllowed(!isCompany);
			}
		} catch (Throwable th) {
			// Errors here are reported through the Tracer instead of handleException, and the
			// combo keeps working.
			Tracer.getInstance().handleError(th);
		}
	}
	private LabeledStar ivjCheckContact = null;
	/**
	 * Returns the label that marks that an e-mail address or a phone number is required.
	 *
	 * @return LabeledStar
	 */
	private LabeledStar getCheckContact() {
		if (ivjCheckContact == null) {
			try {
				ivjCheckContact = new LabeledStar(resSE.getString("label_EmailOrPhone"));
				ivjCheckContact.setName("CheckContact");
				// Starts red; writeFields and the contact listener set the actual state later.
				ivjCheckContact.redStar(true);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjCheckContact;
	}
	/**
	 * @throws FieldException
	 */
	public void writeFields() throws FieldException {
		// After the superclass writes the values, the star reflects the contact data as loaded. It
		// is red only if a contact key is writable and both e-mail and phone are empty.
		super.writeFields();
		if ((writableKeys.contains(Sig.CONTACT_EMAIL)) || (writableKeys.contains(Sig.PHONE))) {
			ivjCheckContact.redStar(isContactEmpty());
		}
		else {
			// With neither contact key writable, as in the view state, the requirement cannot be
			// met by editing, so the star is cleared.
			ivjCheckContact.redStar(false);
		}
	}
	/**
	 * Initialize the listeners.
	 */
	private void initListeners() {
		try {
			// A single listener is shared by both fields; writableKeys decides which contact
			// fields get it. The state methods call this method after all of their addField calls.
			FocusListener cfl = new ContactFieldListener();
			if (writableKeys.contains(Sig.CONTACT_EMAIL)) {
				ivjEMail.addFocusListener(cfl);
			}
			if (writableKeys.contains(Sig.PHONE)) {
				ivjPhone.addFocusListener(cfl);
			}
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	/**
	 * Updates the red star when the e-mail or phone field loses the focus.
	 */
	class ContactFieldListener extends FocusAdapter {
		public void focusLost(java.awt.event.FocusEvent focusEvent) {
			// Refreshes the star on each focus loss, so the star turns off as soon as either field
			// holds text.
			ivjCheckContact.redStar(isContactEmpty());
		}
	}
	/**
	 * @return boolean true, if neither e-mail address nor phone number is given
	 */
	private boolean isContactEmpty() {
		// Null and zero length both count as empty, and both fields must be empty for true. E-mail
		// "" with phone "123" gives false; both "" gives true; a field holding only spaces counts
		// as filled.
		return ((null == ivjEMail.getText()) || (0 == ivjEMail.getText().length()))
			&& ((null == ivjPhone.getText()) || (0 == ivjPhone.getText().length()));
	}
	/**
	 * Multistep value of the replaced card's product, or -1 while unknown. Only stateReplaceCard
	 * sets it, through getMultistep.
	 */
	private int replacedProductMultistep = -1;
	/**
	 * @param cardObj
	 */
	private void getMultistep(Map cardObj) {
		Product prod = null;
		// Looks up the product named under Card.PRODUCT in the card map, then traces the product
		// together with its multistep value.
		prod = commonData.getProduct((String) cardObj.get(Card.PRODUCT));
		Tracer.getInstance().trace(Tracer.DEBUG,
			"Replaced product=" + prod + " Multistep=" + ((null == prod) ? "null" : String.valueOf(prod.multistep))); //$NON-NLS-1$
		// If no product is found, the value stays -1 and initSpecialFields leaves the reuse check
		// box as it is.
		if (null != prod) {
			replacedProductMultistep = prod.multistep;
		}
	}
	/**
	 * Locks the reuse check box according to the replaced product's multistep: 2 or 3 select it, 4
	 * or 5 clear it, and in both cases the box and its second line are disabled. Any other value,
	 * including -1, changes nothing.
	 */
	public void initSpecialFields() {
		// the multistep of the replaced product fixes whether the old encryption key is reused
		if ((2 == replacedProductMultistep) || (3 == replacedProductMultistep)) {
			LabelReuse2.setEnabled(false);
			getReuseEncKey().setEnabled(false);
			getReuseEncKey().setSelected(true);
		}
		if ((4 == replacedProductMultistep) || (5 == replacedProductMultistep)) {
			LabelReuse2.setEnabled(false);
			getReuseEncKey().setEnabled(false);
			getReuseEncKey().setSelected(false);
		}
	}
	/**
	 * Shows the panel in the initial registration state with test data.
	 *
	 * @param args java.lang.String[]
	 */
	public static void main(java.lang.String[] args) {
		// Standalone check: fills a map with sample values, builds the initial registration panel
		// and shows it in a frame at 200, 100 that exits the JVM when closed.
		System.out.println("testing");
		try {
			java.util.Map keyValues = new HashMap();
			keyValues.put(Sig.GIVEN_NAME, "given name");
			keyValues.put(Sig.SURNAME, "surname");
			keyValues.put(Sig.TITLE, "title");
			keyValues.put(Sig.PLACE_OF_BIRTH, "place of birth");
			keyValues.put(Sig.DATE_OF_BIRTH, "001124");
			keyValues.put(Sig.SEX_CODE, "0");
			keyValues.put(Sig.CIN, "cin");
			keyValues.put(Sig.MAIL_ADDRESS1, "mailaddress1");
			keyValues.put(Sig.MAIL_ADDRESS2, "mailaddress2");
			keyValues.put(Sig.MAIL_ADDRESS3, "mailaddress3");
			keyValues.put(Sig.MAIL_ADDRESS4, "mailaddress4");
			keyValues.put(Sig.HOME_ADDRESS1, "homeaddress1");
			keyValues.put(Sig.HOME_ADDRESS2, "homeaddress2");
			keyValues.put(Sig.HOME_ADDRESS3, "homeaddress3");
			keyValues.put(Sig.HOME_ADDRESS4, "homeaddress4");
			keyValues.put(Sig.REUSE_ENC_KEY, "1");
			keyValues.put(Sig.PASSWORD, "password");
			javax.swing.JFrame frame = new javax.swing.JFrame();
			SignatoryPanel p = SignatoryPanel.stateInitialRegistration(keyValues);
			// getMultistep was never called here, so replacedProductMultistep is still -1 and this
			// call leaves the reuse check box untouched.
			p.initSpecialFields();
			frame.setContentPane(p);
			frame.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent e) {
					// Closing the test frame ends the whole process, since nothing else keeps it
					// alive.
					System.exit(0);
				}
			});
			frame.setLocation(200, 100);
			frame.pack();
			frame.show();
		} catch (java.lang.Throwable exception) {
			System.err.println("Exception occurred in main() of com.hp.atrust.dialogs.ATrustStatePanel");
			exception.printStackTrace(System.out);
		}
	}
}
