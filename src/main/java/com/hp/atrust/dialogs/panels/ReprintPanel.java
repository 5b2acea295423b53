/*
 * Builds the panel that shows a card's CIN and card sequence number read-only and offers a combo
 * box of reprint options, each tied to a request key. The two static factories create the panel
 * for the PIN or the PUK state and then give the ID panel a titled border. The constructor runs
 * initialize, which lays out lazily created components and fills the combo from the product named
 * in oldKeyValues. writeFields copies CIN and CSN from newKeyValues into the fields, and
 * readFields puts the chosen key plus CIN and CSN from oldKeyValues into a new updKeyValues map.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.cache.CrsProduct;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Common;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.Tracer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

//-----------------------------------------------------------------------------
public class ReprintPanel extends ATrustStatePanel
{
//-----------------------------------------------------------------------------
/**
	Constructor for RePrintPanel
*/

private ReprintPanel(int state, java.util.Map keyValues, String panel) {
	// Java requires super(...) first; initialize then reads the inherited oldKeyValues and
	// getState(), so its option list depends on what the superclass constructor received.
	super(state, keyValues, panel);
	// Any exception from initialize, including the missing-product one, goes to Tracer and is not
	// rethrown. The panel is still returned, possibly with an empty combo box and without
	// cccpAction being set.
	try { initialize(); }
	catch (Exception e) { Tracer.getInstance().handleError(e); }
}

//-----------------------------------------------------------------------------
private JPanel getIdPanel() {
// ivjIdPanel is assigned before the nested getIdPanel() calls below, so those calls return this
// same instance instead of recursing.
if (ivjIdPanel == null) {
	try {
		ivjIdPanel = new javax.swing.JPanel();
		ivjIdPanel.setName("IdPanel");
		ivjIdPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraintsJLabel1 = new GridBagConstraints();
		constraintsJLabel1.gridx = 0; constraintsJLabel1.gridy = 0;
		constraintsJLabel1.anchor = GridBagConstraints.NORTHWEST;
		constraintsJLabel1.insets = new Insets(8, 8, 4, 4);
		getIdPanel().add(getJLabel1(), constraintsJLabel1);

		// Column 1 gets all extra width (weightx 1.0, horizontal fill), and ipadx 100 widens the
		// field's minimum size beyond its preferred width.
		GridBagConstraints constraintsTfCin = new GridBagConstraints();
		constraintsTfCin.gridx = 1; constraintsTfCin.gridy = 0;
		constraintsTfCin.fill = GridBagConstraints.HORIZONTAL;
		constraintsTfCin.anchor = GridBagConstraints.NORTH;
		constraintsTfCin.weightx = 1.0;
		constraintsTfCin.ipadx = 100;
		constraintsTfCin.insets = new Insets(8, 4, 4, 8);
		getIdPanel().add(getTfCin(), constraintsTfCin);

		GridBagConstraints constraintsJLabel2 = new GridBagConstraints();
		constraintsJLabel2.gridx = 0; constraintsJLabel2.gridy = 1;
		constraintsJLabel2.anchor = GridBagConstraints.NORTHWEST;
		constraintsJLabel2.insets = new Insets(4, 8, 8, 4);
		getIdPanel().add(getJLabel2(), constraintsJLabel2);

		GridBagConstraints constraintsTfCardSeqNr = new GridBagConstraints();
		constraintsTfCardSeqNr.gridx = 1; constraintsTfCardSeqNr.gridy = 1;
		constraintsTfCardSeqNr.fill = GridBagConstraints.HORIZONTAL;
		constraintsTfCardSeqNr.anchor = GridBagConstraints.NORTH;
		constraintsTfCardSeqNr.weightx = 1.0;
		constraintsTfCardSeqNr.ipadx = 100;
		constraintsTfCardSeqNr.insets = new Insets(4, 4, 8, 8);
		getIdPanel().add(getTfCardSeqNr(), constraintsTfCardSeqNr);
    }
    catch (Throwable ivjExc) { handleException(ivjExc); }
}
return ivjIdPanel;
}

//-----------------------------------------------------------------------------
private JLabel getJLabel1() {
	if (ivjJLabel1 == null) {
		try {
			ivjJLabel1 = new JLabel();
			ivjJLabel1.setName("JLabel1");
			// A missing bundle key throws MissingResourceException, which the catch hands to
			// handleException, leaving the label without text.
			ivjJLabel1.setText(resSE.getString("label_Cin"));
		} catch (Throwable ivjExc) { handleException(ivjExc); }
	}
	return ivjJLabel1;
}

//-----------------------------------------------------------------------------
private JLabel getJLabel2() {
	if (ivjJLabel2 == null) {
		try {
			ivjJLabel2 = new JLabel();
			ivjJLabel2.setName("JLabel2");
			ivjJLabel2.setText(resSE.getString("label_CardSeqNr"));
		} catch (Throwable ivjExc) { handleException(ivjExc); }
	}
	return ivjJLabel2;
}

//-----------------------------------------------------------------------------
private JLabel getJLabel3() {
	if (ivjJLabel3 == null) {
		try {
			ivjJLabel3 = new JLabel();
			ivjJLabel3.setName("JLabel3");
			ivjJLabel3.setText(resSE.getString("label_ReprintType"));
		} catch (Throwable ivjExc) { handleException(ivjExc); }
	}
	return ivjJLabel3;
}

//-----------------------------------------------------------------------------
private JComboBox getOptionCb() {
	if (ivjOptionCb == null) {
		try {
			// initialize later adds items through the ivjOptionCb field directly, so this getter
			// must already have run via getOptionPanel by then.
			ivjOptionCb = new JComboBox();
			ivjOptionCb.setName("OptionCb");
		} catch (Throwable ivjExc) { handleException(ivjExc); }
	}
	return ivjOptionCb;
}

//-----------------------------------------------------------------------------
private JPanel getOptionPanel() {
	if (ivjOptionPanel == null) {
		try {
			ivjOptionPanel = new javax.swing.JPanel();
			ivjOptionPanel.setName("OptionPanel");
			ivjOptionPanel.setBorder(new CompoundBorder(
				new TitledBorder(new EtchedBorder(), resSE.getString("title_ReprintType")),
				new EmptyBorder(8, 14, 8, 14)
			));
			ivjOptionPanel.setLayout(new DialogLayout());
			ivjOptionPanel.add(getJLabel3());
			ivjOptionPanel.add(getOptionCb());
		} catch (Throwable ivjExc) { handleException(ivjExc); }
	}
	return ivjOptionPanel;
}

//-----------------------------------------------------------------------------
/**
	Return the Field property value.
	@return LimitedField
*/

private LimitedField getTfCardSeqNr() {
	if (ivjTfCardSeqNr == null) {
		try {
			ivjTfCardSeqNr = new LimitedField(4);
			ivjTfCardSeqNr.setName("TfCardSeqNr");
			// The field is display only; writeFields fills it and readFields never reads it.
			ivjTfCardSeqNr.setEnabled(false);
		} catch (Throwable ivjExc) { handleException(ivjExc); }
	}
	return ivjTfCardSeqNr;
}

//-----------------------------------------------------------------------------
/**
	Return the Field property value.
	@return LimitedField
*/

private LimitedField getTfCin() {
	if (ivjTfCin == null) {
		try {
			// Disabled like the sequence number field, so the CIN shown cannot be edited.
			ivjTfCin = new LimitedField(12, LimitedField.NUMBER);
			ivjTfCin.setName("TfCin");
			ivjTfCin.setEnabled(false);
		} catch (Throwable ivjExc) { handleException(ivjExc); }
	}
	return ivjTfCin;
}

//-----------------------------------------------------------------------------
/**
	Initialize the class
*/

private void initialize() throws java.lang.Exception {
	try {
		setName("ReprintPanel");
		setLayout(new GridBagLayout());
		setSize(542, 461);
		// The ID panel sits in row 0 and stretches horizontally; the option panel goes below it in
		// row 1.
		GridBagConstraints constraintsIdPanel = new GridBagConstraints();
		constraintsIdPanel.gridx = 0; constraintsIdPanel.gridy = 0;
		constraintsIdPanel.fill = GridBagConstraints.HORIZONTAL;
		constraintsIdPanel.anchor = GridBagConstraints.NORTHWEST;
		constraintsIdPanel.weightx = 1.0;
		constraintsIdPanel.insets = new Insets(8, 8, 8, 8);
		add(getIdPanel(), constraintsIdPanel);
		
		GridBagConstraints constraintsOptionPanel = new GridBagConstraints();
		constraintsOptionPanel.gridx = 0; constraintsOptionPanel.gridy = 1;
		constraintsOptionPanel.fill = GridBagConstraints.HORIZONTAL;
		constraintsOptionPanel.anchor = GridBagConstraints.NORTHEAST;
		constraintsOptionPanel.insets = new Insets(4, 8, 50, 8);
		add(getOptionPanel(), constraintsOptionPanel);
    } catch (Throwable ivjExc) { handleException(ivjExc); }

	// Add valid reprint options
	
	CommonData commonData = CommonData.getInstance();
	
	// A null chip version gives acos0405 false because "2".equals(null) is false; a non-String
	// value would throw ClassCastException here.
	String chipVers = (String)oldKeyValues.get(Card.CHIP_VERS);
	// chip version "2" means an ACOS 04/05 card
	boolean acos0405 = "2".equals(chipVers);

	String prodStr = (String)oldKeyValues.get(Card.PRODUCT);
	CrsProduct prod = commonData.getProduct(prodStr);
	// Unknown products abort initialize before any option is added; the constructor catches the
	// exception.
	if(null == prod)
		throw new Exception("Product "+prodStr+" not found");

	int extCardType = prod.extCardType;
	// Fill option list depending on state (23 = PIN reprint, 24 = PUK reprint)
	// and on the card type (2 gets combined options only)
	
	if (STATE_REPRINT_PIN == getState())
    {
        if(ExtCard.ACOS == extCardType)
        {
            // ACOS PIN options are exclusive, so at most one item is added, and both carry key
            // "09". With acos0405 true and both infPIN and encPIN set, only label_enc is offered.
            if (false == acos0405 && prod.infPIN && prod.encPIN)
            {
                ivjOptionCb.addItem(new ReprintOption(resSE.getString("label_enc+inf"), "09"));
            }
            else if (prod.encPIN)
            {
                ivjOptionCb.addItem(new ReprintOption(resSE.getString("label_enc"), "09"));
            }
        }
        else
        {
            // Non-ACOS PIN options are independent. With sigPIN and encPIN both true, three items
            // are added in the order 00, 01, 02. The first item added becomes the default
            // selection in a JComboBox.
            if (prod.encPIN && prod.sigPIN)
            {
                ivjOptionCb.addItem(new ReprintOption(resSE.getString("label_sig+enc"), "00"));
            }
    
            if (prod.sigPIN)
            {
                ivjOptionCb.addItem(new ReprintOption(resSE.getString("label_sig"), "01"));
            }
    
            if (prod.encPIN)
            {
                ivjOptionCb.addItem(new ReprintOption(resSE.getString("label_enc"), "02"));
            }
	    }
    }
	else if (STATE_REPRINT_PUK == getState())
    {
        if (ExtCard.ACOS == extCardType)
        {
            // As with PINs, at most one ACOS item is added, both with key "08"; the three-part
            // label requires a non-04/05 chip.
            if (false == acos0405 && prod.sigPUK && prod.encPUK && prod.infPUK)
            {
                ivjOptionCb.addItem(new ReprintOption(resSE.getString("label_sig+enc+inf"), "08"));
            }
            else if (prod.sigPUK && prod.encPUK)
            {
                ivjOptionCb.addItem(new ReprintOption(resSE.getString("label_sig+enc"), "08"));
            }
        }
        else
        {
            if (prod.sigPUK && prod.encPUK && prod.printPwd)
            {
                ivjOptionCb.addItem(new ReprintOption(resSE.getString("label_enc+sig+pw"), "03"));
            }
    
            if (prod.encPUK && prod.printPwd)
            {
                ivjOptionCb.addItem(new ReprintOption(resSE.getString("label_enc+pw"), "07"));
            }
    
            if (prod.sigPUK)
            {
                ivjOptionCb.addItem(new ReprintOption(resSE.getString("label_sig"), "04"));
            }
    
            if (prod.encPUK)
            {
                ivjOptionCb.addItem(new ReprintOption(resSE.getString("label_enc"), "05"));
            }
	    }
        
        // This runs for ACOS and non-ACOS products alike, so the revocation password option
        // depends only on printPwd.
        if (prod.printPwd)
        {
            ivjOptionCb.addItem(new ReprintOption(resSE.getString("title_RevocationPw"), "06"));
        }

	}
    
	// Reached only when initialize completes without throwing.
	cccpAction = CccpAction.REPRINT;
}

//-----------------------------------------------------------------------------
@Override
public boolean readFields() throws FieldException
{
	// The selection is null when the product flags produced no option; the user then gets
	// msg_NothingSelected and updKeyValues is left untouched.
	ReprintOption opt = (ReprintOption)ivjOptionCb.getSelectedItem(); 
	if (null == opt)
	{
		throw new FieldException(resSE.getString("msg_NothingSelected"));
	}
	// A new map on each call replaces any earlier result instead of merging into it.
	updKeyValues = new HashMap();
	updKeyValues.put(Common.PRINT_REQ_TYPE, opt.key);
	// CIN and CSN are taken from the incoming values, not from the disabled text fields.
	updKeyValues.put(Card.CIN, oldKeyValues.get(Card.CIN));
	updKeyValues.put(Card.CSN, oldKeyValues.get(Card.CSN));
	return true;
}

//-----------------------------------------------------------------------------
/** Create the panel for reprinting PINs.
 */

public static ATrustStatePanel stateReprintPIN(java.util.Map keyValues) {
	ReprintPanel p = new ReprintPanel(STATE_REPRINT_PIN, keyValues, "pins");
	// This relies on initialize having created ivjIdPanel during the constructor; the border is
	// added after construction because the title differs per state.
	p.ivjIdPanel.setBorder(
		new CompoundBorder(
			new TitledBorder(
				new EtchedBorder(),
				resSE.getString("title_ReprintPINsFor")
			),
			new EmptyBorder(8, 8, 8, 8)
		)
	);	
	return p;
}

//-----------------------------------------------------------------------------
/** Create the panel for reprinting PUKs and the revocation password.
 */

public static ATrustStatePanel stateReprintPUK(java.util.Map keyValues) {
	ReprintPanel p = new ReprintPanel(STATE_REPRINT_PUK, keyValues, "puks");
	// This is the same construction as stateReprintPIN, but with the PUK state, the "puks" panel
	// name and a title that also covers the revocation password.
	p.ivjIdPanel.setBorder(
		new CompoundBorder(
			new TitledBorder(
				new EtchedBorder(),
				resSE.getString("title_ReprintPUKsAndPwFor")
			),
			new EmptyBorder(8, 8, 8, 8)
		)
	);
	return p;
}

//-----------------------------------------------------------------------------
@Override
public void writeFields() throws FieldException
{
	// Null entries leave the field's current text unchanged, so a partial map does not clear a
	// displayed value.
	String cin = (String)newKeyValues.get(Card.CIN);
	String csn = (String)newKeyValues.get(Card.CSN);
	if(null != cin) ivjTfCin.setText(cin);
	if(null != csn) ivjTfCardSeqNr.setText(csn);
}

//-----------------------------------------------------------------------------
private javax.swing.JPanel ivjIdPanel = null;
private javax.swing.JLabel ivjJLabel1 = null;
private javax.swing.JLabel ivjJLabel2 = null;
private javax.swing.JLabel ivjJLabel3 = null;
private LimitedField ivjTfCardSeqNr = null;
private LimitedField ivjTfCin = null;
private javax.swing.JPanel ivjOptionPanel = null;
/**
 * Holds ReprintOption items, whose toString supplies the label shown; readFields casts the
 * selection back to read its key.
 */
private JComboBox ivjOptionCb = null;

/**
 * The bundle is loaded once when the class is initialized. If the bundle is missing, class
 * initialization fails before any panel is built.
 */
private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
//-----------------------------------------------------------------------------
}
