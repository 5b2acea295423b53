/*
 * Holds one product custom field: its number, label, format, standard value, edit flag and the
 * request data keys used for the signature and encryption requests. CertReq.updateCRD passes
 * sigUse or encUse to setCustom with the card value stored under "cf" plus the field number.
 * Instances come from the full constructor or from a map keyed by the string constants at the end.
 */
package com.hp.atrust.common;

import java.util.Map;

/**
 * Product Fields
 */
public class CustomField {
	public int fieldNr;
	public String label;
	public String format;
	public String standard;
	public boolean edit;
	public String sigUse;
	public String encUse;
	
	public CustomField(	int nr,
			String label,
			String format,
			String standard,
			boolean edit,
			String sigUse,
			String encUse) {
		this.fieldNr = nr;
		this.label = label;
		this.format = format;
		this.standard = standard;
		this.edit = edit;
		this.sigUse = sigUse;
		this.encUse = encUse;
	}
	public CustomField(Map map) {
		// FieldNr must be a decimal string; missing or non-numeric values throw
		// NumberFormatException.
		fieldNr = Integer.parseInt((String)map.get(FIELD_NR));
		label = (String)map.get(LABEL);
		format = (String)map.get(FORMAT);
		standard = (String)map.get(STANDARD);
		// Only an exact "0" turns editing off; a missing entry counts as editable.
		edit = !"0".equals((String)map.get(EDIT));
		sigUse = (String)map.get(SIG_USE);
		encUse = (String)map.get(ENC_USE);
		// Numbers below 1 throw an Error; CertReq.updateCRD also needs them to be at most
		// NUMFIELDS.
		if (fieldNr<1) throw new Error("Invalid ProductField "+fieldNr);
	}
	public String toString() {
		return "PF" + fieldNr + 
				" Label=" + label +
				" Format=" + format +
				" Standard=" + standard +
				" Edit=" + edit +
				" SigUse=" + sigUse +
				" EncUse=" + encUse;		
	}

	public static final String PRODUCTFIELDS = "PRODUCTFIELDS".intern(); 
	public static final String PROD_ID = "ProdId".intern();
	
        protected static final String FIELD_NR = "FieldNr".intern();
        protected static final String LABEL = "Label".intern();
        protected static final String FORMAT = "Format".intern();
        protected static final String STANDARD = "Standard".intern();
        protected static final String EDIT = "Edit".intern();
        protected static final String SIG_USE = "SigUse".intern();
        protected static final String ENC_USE = "EncUse".intern();
        public static final String CF = "cf".intern();
        public static final int NUMFIELDS = 40;
}
