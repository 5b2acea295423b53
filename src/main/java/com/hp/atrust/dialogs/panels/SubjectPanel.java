/*
 * Shows the subject attributes of a CrsCertReq in a panel of labelled text fields and copies edits
 * back into that same request object. The constructor builds the widget tree through initialize(),
 * which asks getJPanel1 for the bordered inner panel. That panel pulls each label and field from
 * lazy getters that create and cache a component on first call. writeFields fills all fifteen
 * fields from the request and disables six of them; readFields writes back only the nine that stay
 * enabled, so the disabled values are never overwritten. Label texts come from the static "crs"
 * resource bundle.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.crs.CrsCertReq;
import com.hp.atrust.explorer.CommonData;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;


/**
 * State handling comes from ATrustStatePanel; this subclass supplies the field layout and the
 * copying to and from subject.
 */
public class SubjectPanel extends ATrustStatePanel {

	/**
	 * The request being shown and edited; readFields writes into this same object in place.
	 * writeFields and readFields dereference it directly, so a null request makes them throw
	 * NullPointerException.
	 */
	private CrsCertReq subject;





/**
 * Static entry point equivalent to the constructor; each call returns a new panel bound to subj.
 */
public static SubjectPanel stateActivate(CrsCertReq subj) {
	return new SubjectPanel(subj);
}

/**
 * Builds the widgets but leaves them empty; the request's values appear only once writeFields is
 * called.
 */
public SubjectPanel(CrsCertReq subj) {
	// Enters the modify state with a newly created HashMap, so this panel's map starts empty.
	super(STATE_MODIFY, new HashMap(), "subject");
	// Runs before subject is assigned, which works because initialize and the getters never read
	// subject.
	initialize();
	subject = subj;
}


/**
 * Copies all fifteen request attributes into their fields, then disables CN, G, SN, T, C and
 * RFC822Name. Each getter returns the cached component, so the text lands in the same widgets that
 * initialize placed on the panel.
 */
public void writeFields() throws FieldException {
	get_CN().setText(subject.commonName);
	get_G().setText(subject.givenName);
	get_SN().setText(subject.surName);
	get_T().setText(subject.title);
	get_I().setText(subject.initials);

	get_C().setText(subject.countryName);
	get_S().setText(subject.stateOrProvince);
	get_L().setText(subject.locality);
	get_Street().setText(subject.streetAddress);
	get_Phone().setText(subject.telephoneNumber);

	get_E().setText(subject.emailAddress);
	get_RFC822Name().setText(subject.rfc822Name);

	get_O().setText(subject.organization);
	get_OU().setText(subject.organizationUnit);
	get_DMD().setText(subject.dmdName);

	// Disabling comes after the text is set, so the values stay visible but cannot be edited; this
	// matches readFields, which never reads these six back.
	get_CN().setEnabled(false);
	get_G().setEnabled(false);
	get_SN().setEnabled(false);
	get_T().setEnabled(false);

	get_C().setEnabled(false);

	get_RFC822Name().setEnabled(false);
}

/**
 * Writes the nine editable fields back into subject in place; the six disabled fields are skipped,
 * so those request values stay as loaded. Every path returns false.
 */
public boolean readFields() throws FieldException {
	subject.initials = get_I().getText();
	subject.stateOrProvince = get_S().getText();
	subject.locality = get_L().getText();
	subject.streetAddress = get_Street().getText();
	subject.telephoneNumber = get_Phone().getText();

	subject.emailAddress = get_E().getText();

	subject.organization = get_O().getText();
	subject.organizationUnit = get_OU().getText();
	subject.dmdName = get_DMD().getText();

	return false;
}

/**
 * Lazy getter pattern shared by every label and field below: create the component on first call,
 * name it, cache it in its ivj field, and return the cached one afterwards. A missing bundle key
 * makes getString throw MissingResourceException; that goes to handleException while the label
 * stays cached without text.
 */
private javax.swing.JLabel getJLabel_CN() {
	if (ivjJLabel_CN == null) {
		try {
			ivjJLabel_CN = new javax.swing.JLabel();
			ivjJLabel_CN.setName("JLabel_CN");
			ivjJLabel_CN.setText(
				resSignatoryExplorer.getString("label_Subject_CN"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_CN;
}

private LimitedField get_CN() {
	if (ivj_CN == null) {
		try {
			// InternationalField is stored as a LimitedField, so only LimitedField methods are
			// used on it. If its constructor throws, ivj_CN stays null, this call returns null,
			// and the next call tries again.
			ivj_CN = new InternationalField(256);
			ivj_CN.setName("CN");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_CN;
}

private javax.swing.JLabel getJLabel_G() {
	if (ivjJLabel_G == null) {
		try {
			ivjJLabel_G = new javax.swing.JLabel();
			ivjJLabel_G.setName("JLabel_G");
			ivjJLabel_G.setText(resSignatoryExplorer.getString("label_Subject_G"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_G;
}

private LimitedField get_G() {
	if (ivj_G == null) {
		try {
			ivj_G = new InternationalField(256);
			ivj_G.setName("G");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_G;
}

private javax.swing.JLabel getJLabel_SN() {
	if (ivjJLabel_SN == null) {
		try {
			ivjJLabel_SN = new javax.swing.JLabel();
			ivjJLabel_SN.setName("JLabel_SN");
			ivjJLabel_SN.setText(
				resSignatoryExplorer.getString("label_Subject_SN"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_SN;
}

private LimitedField get_SN() {
	if (ivj_SN == null) {
		try {
			ivj_SN = new InternationalField(256);
			ivj_SN.setName("SN");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_SN;
}

private javax.swing.JLabel getJLabel_T() {
	if (ivjJLabel_T == null) {
		try {
			ivjJLabel_T = new javax.swing.JLabel();
			ivjJLabel_T.setName("JLabel_T");
			ivjJLabel_T.setText(resSignatoryExplorer.getString("label_Subject_T"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_T;
}

private LimitedField get_T() {
	if (ivj_T == null) {
		try {
			ivj_T = new InternationalField(256);
			ivj_T.setName("T");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_T;
}

private javax.swing.JLabel getJLabel_C() {
	if (ivjJLabel_C == null) {
		try {
			ivjJLabel_C = new javax.swing.JLabel();
			ivjJLabel_C.setName("JLabel_C");
			ivjJLabel_C.setText(resSignatoryExplorer.getString("label_Subject_C"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_C;
}

private LimitedField get_C() {
	if (ivj_C == null) {
		try {
			ivj_C = new InternationalField(256);
			ivj_C.setName("C");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_C;
}

private javax.swing.JLabel getJLabel_I() {
	if (ivjJLabel_I == null) {
		try {
			ivjJLabel_I = new javax.swing.JLabel();
			ivjJLabel_I.setName("JLabel_I");
			ivjJLabel_I.setText(resSignatoryExplorer.getString("label_Subject_I"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_I;
}

private LimitedField get_I() {
	if (ivj_I == null) {
		try {
			ivj_I = new InternationalField(256);
			ivj_I.setName("I");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_I;
}

private javax.swing.JLabel getJLabel_DMD() {
	if (ivjJLabel_DMD == null) {
		try {
			ivjJLabel_DMD = new javax.swing.JLabel();
			ivjJLabel_DMD.setName("JLabel_DMD");
			ivjJLabel_DMD.setText
				(resSignatoryExplorer.getString("label_Subject_DMD"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_DMD;
}

private LimitedField get_DMD() {
	if (ivj_DMD == null) {
		try {
			ivj_DMD = new InternationalField(256);
			ivj_DMD.setName("DMD");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_DMD;
}

private javax.swing.JLabel getJLabel_S() {
	if (ivjJLabel_S == null) {
		try {
			ivjJLabel_S = new javax.swing.JLabel();
			ivjJLabel_S.setName("JLabel_S");
			ivjJLabel_S.setText(resSignatoryExplorer.getString("label_Subject_S"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_S;
}

private LimitedField get_S() {
	if (ivj_S == null) {
		try {
			ivj_S = new InternationalField(256);
			ivj_S.setName("S");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_S;
}

private javax.swing.JLabel getJLabel_L() {
	if (ivjJLabel_L == null) {
		try {
			ivjJLabel_L = new javax.swing.JLabel();
			ivjJLabel_L.setName("JLabel_L");
			ivjJLabel_L.setText(resSignatoryExplorer.getString("label_Subject_L"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_L;
}

private LimitedField get_L() {
	if (ivj_L == null) {
		try {
			ivj_L = new InternationalField(256);
			ivj_L.setName("L");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_L;
}

private javax.swing.JLabel getJLabel_Street() {
	if (ivjJLabel_Street == null) {
		try {
			ivjJLabel_Street = new javax.swing.JLabel();
			ivjJLabel_Street.setName("JLabel_Street");
			ivjJLabel_Street.setText(
				resSignatoryExplorer.getString("label_Subject_Street"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_Street;
}

private LimitedField get_Street() {
	if (ivj_Street == null) {
		try {
			ivj_Street = new InternationalField(256);
			ivj_Street.setName("Street");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_Street;
}

private javax.swing.JLabel getJLabel_O() {
	if (ivjJLabel_O == null) {
		try {
			ivjJLabel_O = new javax.swing.JLabel();
			ivjJLabel_O.setName("JLabel_O");
			ivjJLabel_O.setText(resSignatoryExplorer.getString("label_Subject_O"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_O;
}

private LimitedField get_O() {
	if (ivj_O == null) {
		try {
			ivj_O = new InternationalField(256);
			ivj_O.setName("O");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_O;
}

private javax.swing.JLabel getJLabel_OU() {
	if (ivjJLabel_OU == null) {
		try {
			ivjJLabel_OU = new javax.swing.JLabel();
			ivjJLabel_OU.setName("JLabel_OU");
			ivjJLabel_OU.setText(
				resSignatoryExplorer.getString("label_Subject_OU"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_OU;
}

private LimitedField get_OU() {
	if (ivj_OU == null) {
		try {
			ivj_OU = new InternationalField(256);
			ivj_OU.setName("OU");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_OU;
}

private javax.swing.JLabel getJLabel_Phone() {
	if (ivjJLabel_Phone == null) {
		try {
			ivjJLabel_Phone = new javax.swing.JLabel();
			ivjJLabel_Phone.setName("JLabel_Phone");
			ivjJLabel_Phone.setText(
				resSignatoryExplorer.getString("label_Subject_Phone"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_Phone;
}

private LimitedField get_Phone() {
	if (ivj_Phone == null) {
		try {
			ivj_Phone = new InternationalField(256);
			ivj_Phone.setName("Phone");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_Phone;
}

private javax.swing.JLabel getJLabel_E() {
	if (ivjJLabel_E == null) {
		try {
			ivjJLabel_E = new javax.swing.JLabel();
			ivjJLabel_E.setName("JLabel_E");
			ivjJLabel_E.setText(resSignatoryExplorer.getString("label_Subject_E"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_E;
}

private LimitedField get_E() {
	if (ivj_E == null) {
		try {
			ivj_E = new InternationalField(256);
			ivj_E.setName("E");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_E;
}

private javax.swing.JLabel getJLabel_RFC822Name() {
	if (ivjJLabel_RFC822Name == null) {
		try {
			ivjJLabel_RFC822Name = new javax.swing.JLabel();
			ivjJLabel_RFC822Name.setName("JLabel_RFC822Name");
			ivjJLabel_RFC822Name.setText(
				resSignatoryExplorer.getString("label_Subject_RFC822Name"));
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJLabel_RFC822Name;
}

private LimitedField get_RFC822Name() {
	if (ivj_RFC822Name == null) {
		try {
			ivj_RFC822Name = new InternationalField(256);
			ivj_RFC822Name.setName("AE");
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivj_RFC822Name;
}

/**
 * Builds the single inner panel that holds every label and field pair, and returns the cached
 * panel on later calls.
 */
private javax.swing.JPanel getJPanel1() {
	if (null == ivjJPanel1) {
		try {
			ivjJPanel1 = new javax.swing.JPanel();
			ivjJPanel1.setName("Panel1");
			// An etched titled border with an empty title, padded inside by 8 pixels on each side.
			ivjJPanel1.setBorder
				(new javax.swing.border.CompoundBorder
					(new javax.swing.border.TitledBorder
						(new javax.swing.border.EtchedBorder(),""),
					new javax.swing.border.EmptyBorder(8,8,8,8)));
			ivjJPanel1.setLayout(new DialogLayout());

			// Each attribute adds its label immediately before its field, and DialogLayout
			// receives the pairs in this order.
			ivjJPanel1.add(getJLabel_CN());
			ivjJPanel1.add(get_CN());

			ivjJPanel1.add(getJLabel_G());
			ivjJPanel1.add(get_G());

			ivjJPanel1.add(getJLabel_SN());
			ivjJPanel1.add(get_SN());

			ivjJPanel1.add(getJLabel_T());
			ivjJPanel1.add(get_T());

			ivjJPanel1.add(getJLabel_I());
			ivjJPanel1.add(get_I());

			ivjJPanel1.add(getJLabel_C());
			ivjJPanel1.add(get_C());

			ivjJPanel1.add(getJLabel_S());
			ivjJPanel1.add(get_S());

			ivjJPanel1.add(getJLabel_L());
			ivjJPanel1.add(get_L());

			ivjJPanel1.add(getJLabel_Street());
			ivjJPanel1.add(get_Street());

			ivjJPanel1.add(getJLabel_Phone());
			ivjJPanel1.add(get_Phone());

			ivjJPanel1.add(getJLabel_E());
			ivjJPanel1.add(get_E());

			ivjJPanel1.add(getJLabel_O());
			ivjJPanel1.add(get_O());

			ivjJPanel1.add(getJLabel_OU());
			ivjJPanel1.add(get_OU());

			ivjJPanel1.add(getJLabel_DMD());
			ivjJPanel1.add(get_DMD());

			ivjJPanel1.add(getJLabel_RFC822Name());
			ivjJPanel1.add(get_RFC822Name());

			// Measured only after all components are added, so the size reflects every pair. Width
			// is then raised to at least 420 while height is kept: a 350x400 preferred size
			// becomes 420x400, and 500x400 stays as it is. Because the size is set explicitly,
			// later text changes no longer alter what the panel asks for.
			Dimension dim = ivjJPanel1.getPreferredSize();
			int w = (int)dim.getWidth();
			if (420 > w) 
				w = 420;

			ivjJPanel1.setPreferredSize
				(new java.awt.Dimension(w, (int)dim.getHeight()));
		}
		catch (java.lang.Throwable ivjExc) {
			// Any failure while adding or sizing goes to handleException. The panel is already
			// cached, so later calls return it as far as it was built.
			handleException(ivjExc);
		}
	}
	return ivjJPanel1;
}



/**
 * Stacks the inner panel vertically in this panel; it is called once, from the constructor.
 */
private void initialize() {
	setName("SubjectPanel");
	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	add(getJPanel1());
}

	/**
	 * Component caches that the getters fill lazily; null means the component has not been created
	 * yet.
	 */
	private javax.swing.JLabel ivjJLabel_CN = null;
	private LimitedField      ivj_CN = null;
	private javax.swing.JLabel ivjJLabel_G = null;
	private LimitedField      ivj_G = null;
	private javax.swing.JLabel ivjJLabel_SN = null;
	private LimitedField      ivj_SN = null;
	private javax.swing.JLabel ivjJLabel_T = null;
	private LimitedField      ivj_T = null;
	private javax.swing.JLabel ivjJLabel_I = null;
	private LimitedField      ivj_I = null;
	private javax.swing.JLabel ivjJLabel_O = null;
	private LimitedField      ivj_O = null;
	private javax.swing.JLabel ivjJLabel_OU = null;
	private LimitedField      ivj_OU = null;
	private javax.swing.JLabel ivjJLabel_DMD = null;
	private LimitedField      ivj_DMD = null;
	private javax.swing.JLabel ivjJLabel_C = null;
	private LimitedField      ivj_C = null;
	private javax.swing.JLabel ivjJLabel_S = null;
	private LimitedField      ivj_S = null;
	private javax.swing.JLabel ivjJLabel_L = null;
	private LimitedField      ivj_L = null;
	private javax.swing.JLabel ivjJLabel_Street = null;
	private LimitedField      ivj_Street = null;
	private javax.swing.JLabel ivjJLabel_Phone = null;
	private LimitedField      ivj_Phone = null;
	private javax.swing.JLabel ivjJLabel_E = null;
	private LimitedField      ivj_E = null;
	private javax.swing.JLabel ivjJLabel_RFC822Name = null;
	private LimitedField      ivj_RFC822Name = null;
	private javax.swing.JPanel ivjJPanel1 = null;
	private CommonData commonData = CommonData.getInstance();
    /**
     * Loaded once when the class initializes, from base name "crs" for the default locale. If no
     * such bundle exists, getBundle throws MissingResourceException and class initialization
     * fails.
     */
    protected static ResourceBundle resSignatoryExplorer =
        ResourceBundle.getBundle("crs");

}
