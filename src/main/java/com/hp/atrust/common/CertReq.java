/*
 * Gathers signatory, card and product values into fields when constructed, then turns them into
 * certificate-management SDK request objects. createCRD builds a TokenRequestData with subject
 * name parts, e-mail alternative names, date of birth, monetary limit, serial number and a
 * relative validity in days. updateCRD adds key usage and custom fields for either the signature
 * or the encryption key. setRequestData stores the finished array, and getRequest wraps it with
 * the procedure picked in the constructor. setPkcs10Request replaces several name fields and
 * supplies a public key, which only reach the request if it runs before createCRD.
 */
package com.hp.atrust.common;

import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Common;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.Tracer;
import com.smarttrust.cm.sdk.KeyUsage;
import com.smarttrust.cm.sdk.TokenRequest;
import com.smarttrust.cm.sdk.TokenRequestData;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.PublicKey;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;

/** Trivial data holder for certreq-related data */
public class CertReq {
	private static Tracer tracer = CommonData.getInstance().tracer;
    /** set this to true (a field initialiser or whereever) to dump all trace info to stdout */
    public boolean verbose = false;
    
    /**
     * A key missing from either map reads as null: maxLen turns that into "" for the name fields,
     * while title, monetaryLimit, currency and validTo stay null.
     */
    public CertReq(Map/*Signatory*/ signatory, Map/*Card*/ card, Product prod) {
    	String empty="";

    	cin = (String) card.get(Card.CIN);
    	csn = (String) card.get(Card.CSN);
    	// createCRD later sends only the first 12 characters of this value, while getRequest sends
    	// all of it.
    	serialNumber = cin + StringFormat.padZeroes(csn, 4);
    	
    	// FIXME This should probably better be in Product too
    	rfc822Name = (String) card.get(Card.EMAIL_ADDRESS);
    	if (null==rfc822Name) rfc822Name = empty;
    	
    	String cn;
    	String sn;
    	String gn;
    	String tt;
    	// If the Card has a pseudonym then use it, otherwise the Signatory
        String pseudo = (String) card.get(Card.PSEUDONYM);
        // A pseudonym counts only when non-empty, and it then blanks surname, given name and title
        // so the subject carries the pseudonym only in CN.
        boolean pseudonymFlag =  null != pseudo && pseudo.length()>0; 
        if (pseudonymFlag) {
        	if (!prod.ptSrv) {
        		// Prefix "Pseudonym:" is only added for non-server products
        		pseudo = "Pseudonym: " + pseudo;
        	}
        	cn = pseudo;
        	sn = empty;	
        	gn = empty;
        	tt = empty;
        } else {
        	// The surname and given name are stored raw here and cut to 40 characters below, while
        	// makeCN bounds the CN itself.
        	cn = makeCN((String)signatory.get(Sig.GIVEN_NAME), 
                    	 	(String)signatory.get(Sig.SURNAME));
        	sn = (String)signatory.get(Sig.SURNAME);
        	gn = (String)signatory.get(Sig.GIVEN_NAME);
        	tt = (String)signatory.get(Sig.TITLE);
        }
        
    	countryName = (String) card.get(Card.ID_COUNTRY);
    	// A missing or empty ID_COUNTRY defaults to "AT"; createCRD later rejects any value longer
    	// than 3 characters.
    	if (null==countryName||"".equals(countryName)) countryName="AT";
    	
    	commonName = maxLen(cn, 64); 
    	surName = maxLen(sn, 40); 
    	givenName = maxLen(gn, 40); 
    	title = tt;
    	
    	monetaryLimit = (String) card.get(Card.MONETARY_LIMIT);
    	currency = (String) card.get(Card.CURRENCY);
    	// Must be "yyyyMMdd", because createCRD parses it with that pattern to get the relative
    	// validity.
    	validTo = (String) card.get(Common.CERT_LIFETIME);
    	
    	{
            // The date of birth is included unless the flag is "0";
            // even then it is included if the signatory is younger than MIN_AGE_NO_DOB_IN_CERT
            boolean inclDOB = !("0".equals(card.get(Card.DATEOFBIRTH_FLAG)));
            String dob = (String) signatory.get(Sig.DATE_OF_BIRTH);
            // If the flag is "0", the date is still kept when isYounger finds the holder under
            // MIN_AGE_NO_DOB_IN_CERT; a null or unparsable date makes isYounger false, so it is
            // dropped.
            if (!inclDOB) inclDOB = isYounger(dob, MIN_AGE_NO_DOB_IN_CERT);
        	inclDateOfBirth = inclDOB;
        	final String doboid;
        	if (inclDateOfBirth) {
        		doboid="1.3.6.1.5.5.7.9.1";
        	} else {
        		// Blanking both the value and the OID makes createCRD write empty date entries
        		// instead of the birth date.
        		dob = doboid = empty;
        	}
        	dateOfBirth = dob;
        	dateOfBirthOid = doboid;
    	}

    	String certAccess = (String) card.get(Card.CERTIFICATE_ACCESS);
    	// Only an exact "1" publishes; null or any other value selects the unpublished procedure
    	// list.
    	publish =  "1".equals(certAccess);
    	
    	this.prod = prod;
        this.card = prod.ptCard;
        this.vsc = prod.ptVsc;
        this.srv = prod.ptSrv;
        this.enc = prod.ptEnc;
        this.sig = prod.ptSig;
        
        trace("CertReq: Type = " + (this.card?"Card":"") + (vsc?"VSC":"") + (srv?"SRV":""));
        
        // Multistep Card Production
        this.multistep = prod.isMultistep;

        // Both product values are ";"-separated lists, and only the first entry of the list that
        // matches publish becomes the procedure getRequest sends.
        procedureNameUnPub = StringFormat.split(prod.procedureNameUnPub, ";");
        procedureNamePub = StringFormat.split(prod.procedureNamePub, ";");
        if (publish) {
        	procedure = procedureNamePub[0];
        } else {
        	procedure = procedureNameUnPub[0];
        }
        zmrOnCard = prod.zmrOnCard;
        zmrRequired = prod.zmrRequired;

        // Custom field data
        custom = (String) card.get(Card.CUSTOM);
        customSigUse = prod.customSigUse;
        customEncUse = prod.customEncUse;
        // Kept so updateCRD can read product custom field values from the card under the keys
        // "cf1", "cf2" and so on.
        cardMap = card;
        // All other signatory fields are initialized empty here and may be set later
        emailAddress = ""; 
        telephoneNumber = "";
        organizationUnit = ""; 
        organization = ""; 
        streetAddress = ""; 
        locality = ""; 
        stateOrProvince = "";
        dmdName = "";
        initials = "";
    }

    /**
     * If given name plus surname is over 64 characters, trailing given-name words are dropped one
     * at a time while the surname is kept whole. For example, "Anna Maria Theresia" with a
     * 50-character surname gives 70 characters, and "Anna Maria" plus the surname gives 61, which
     * is returned. If even the first word is too long, the last attempt is cut to 64.
     */
    public static String makeCN(String gn, String sn) {
    	String s = gn+" "+sn;
        if (s.length() <= 64) return s;
        int p = gn.lastIndexOf(' ');
        while (p >= 0) {
            s = gn.substring(0, p) + " " + sn;
            if (s.length() <= 64) return s;
            p = gn.substring(0, p).lastIndexOf(' ');
        }
        // The result is too long, let's cut it.
        return maxLen(s, 64);
    }

    // Raise Exception instead maxLen
    private void checkField(String nam, String val, int max) throws Exception {
    	// A null value passes; an over-long one throws with its label from the "crs" bundle,
    	// colons replaced by spaces. For example, "AUTX" with a maximum of 3 is reported as too
    	// long by 1 character (max. 3).
    	if (null == val) return;
    	if (val.length()>max) {
    		String namStr = ResourceBundle.getBundle("crs").getString(nam);
    		// replace the label's colon for the message
    		String msg = MessageFormat.format(msg_ItemTooLongXXXX, new Object[] {namStr.replace(':', ' '), val, new Integer(val.length()-max), new Integer(max)});
    		throw new Exception(msg);
    	}
    }

	private static String maxLen(String s, int m) {
		// Never returns null, so callers get "" for a missing value.
		if (null==s) return "";
		if (s.length()<=m) return s;
		return s.substring(0, m); 
	} 

    
    /**
     * Creates a TokenRequestData object from the Data stored.
     */
    public TokenRequestData createCRD() throws Exception {
        TokenRequestData cd = new TokenRequestData();

        // Each checkField runs after its setter, so an over-long country, DMD name, organisation
        // or unit throws and the partly filled cd is discarded. The name fields are cut again
        // because setPkcs10Request may have replaced commonName with an unbounded subject value.
        cd.setCountryName(countryName);  checkField("label_Nationality", countryName, 3);          // country code (e.g. AT)
        cd.setSurname(maxLen(surName, 40)); 
        cd.setGivenName(maxLen(givenName, 40)); 
        cd.setTitle(title); 
        cd.setCommonName(maxLen(commonName, 64));
        cd.setInitials(initials);
        
        cd.setDMDName(dmdName);  checkField("label_Subject_DMD", dmdName, 64);

        cd.setStateOrProvince(stateOrProvince);
        cd.setLocality(locality);
        cd.setStreetAddress(streetAddress);
        
        cd.setOrganization(organization); checkField("label_OrgName", organization, 64);
        cd.setOrganizationUnit(organizationUnit); checkField("label_OrgUnit", organizationUnit, 64);
        cd.setTelephoneNumber(telephoneNumber);
        cd.setEmailAddress(emailAddress);
        
        if (null!=rfc822Name&&rfc822Name.length()>0) {
            // Each comma-separated address becomes its own numbered alternative-name entry from 0,
            // so "a@x,b@y" fills attributes 0 and 1.
            String[] arr = StringFormat.split(rfc822Name, ",");
            for (int i = 0; i < arr.length; i++) {
                cd.setData(MessageFormat.format(ID_EMAIL, new Object[] { new Integer(i) }), arr[i]);
            }
        }

        // When the date of birth is excluded, both keys are still written with empty values.
        cd.setData(ID_DOB_VAL, dateOfBirth);
        cd.setData(ID_DOB_OID, dateOfBirthOid);

        cd.setData(ID_AMOUNT, monetaryLimit);
        cd.setData(ID_CURRENCY, currency);
        trace("Monetary Limit: " + monetaryLimit + " " + currency);

        // serialNumber must have at least 12 characters, or substring throws and createCRD fails.
        cd.setData("SerialNumber.Value", serialNumber.substring(0, 12));

        // Calculate the relative validity beginning at midnight and dividing remaining part to days
		long dayDiff = 1;
		try {
	        Calendar cal = Calendar.getInstance();
	        cal.setTime(new Date());
	        cal.set(Calendar.HOUR_OF_DAY,0);
	        cal.set(Calendar.MINUTE,0);
	        cal.set(Calendar.SECOND,0);
	        cal.set(Calendar.MILLISECOND,0);
	        long start = cal.getTime().getTime();
	        
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			long end = sdf.parse(validTo).getTime() - start;
			dayDiff = Math.round(end / 8.64E07);
		} catch (Throwable t) {
			trace("Ignoring unexpected exception during calculation of Relative Validity: " + t.getMessage());
		}
        String days = Long.toString(dayDiff);
        trace(ID_RELVAL + ": " + days);
        cd.setData(ID_RELVAL, days);

        // Only set when setPkcs10Request could read a key from the PKCS#10 request.
        if (null!=publicKey) {
        	cd.setPublicKey(publicKey);
        }
        
        return cd;
    }

    /**
     * Updates a TokenRequestData object with the Data stored for Signature/Encription.
     * 
     * isSig = true for Signature, false for Encription
     */
    
    public void updateCRD(TokenRequestData cd, boolean isSig) {
        // Key usage bits are added only for card products; other products still get an empty
        // KeyUsage set on cd.
        KeyUsage ku = new KeyUsage();
        if (card) {
            if (isSig) {
              ku.setNonRepudiation();
              ku.setDigitalSignature();
            } else {
              ku.setDigitalSignature();
              ku.setKeyEncipherment();
              ku.setDataEncipherment();
            }
        }
        cd.setKeyUsage(ku);
        // Generic strings are numbered from 1 for each request.
        customCount = 0;
        
        // Installation of custom fields
        if (isSig) {
        	setCustom(cd, customSigUse, custom);
        } else {
        	setCustom(cd, customEncUse, custom);
        }
        
        // Product Custom Fields
        if (prod.getCustomFieldCount() > 0) {
        	// pf maps a field number to its array position so values are applied in number order.
        	// This requires field numbers to run from 1 to cf.length and stay at most NUMFIELDS.
        	// For example, numbers 2,1 in the array give pf[1]=1 and pf[2]=0.
        	CustomField[] cf = prod.getCustomFields();
        	// Map field number to array index
        	int[] pf = new int[CustomField.NUMFIELDS+1];
        	for (int i=0; i<cf.length; i++) {
        		pf[cf[i].fieldNr] = i;
        	}
        	for (int i=1; i<cf.length+1; i++) {
        		trace(CustomField.CF + i + " ProdField " + i+": "+cf[pf[i]]);
    	    	if (isSig) {
    	    		setCustom(cd, cf[pf[i]].sigUse, (String) cardMap.get(CustomField.CF + i));
    	    	} else {
    	    		setCustom(cd, cf[pf[i]].encUse, (String) cardMap.get(CustomField.CF + i));
    	    	}
        	}
        }
    }
    private int customCount = 0;
    /**
     * Does nothing if the key or value is null or empty. "OID.1.2.3" adds a numbered genericstring
     * pair with oid "1.2.3"; "CN" maps through RequestDataMap to "CommonName.Value"; an unknown
     * key "Foo" is written as "Foo.Value".
     */
    private void setCustom(TokenRequestData cd, String key, String value) {
    	trace("setCustom(" + key + "," + value + ")");
    	if (null != key && key.length() > 0 && null!=value && value.length()>0) {
    		if (key.startsWith("OID.")) {
    			customCount++;
    			cd.setData("genericstring." + customCount + 
    					".oid", key.substring(4));
    			cd.setData("genericstring." + customCount + 
    					".value", value);
      			trace("Set genericstring." + customCount + " to "+ value);
    		} else {
    			String s = (String)RequestDataMap.get(key); 
    			if (null==s) s = key + ".Value";
    			cd.setData(s, value);
      			trace("Set " + s + " to "+ value);
    		}
    	}
    }
    
    /**
     * Sets a TokenRequest Data Array.
     */

    public void setRequestData(TokenRequestData[] data) {
        // Stored as given; getRequest passes null on if this was never called.
        this.requestData = data;
    }

    /**
     * Creates a TokenRequest object containing the Data stored and the
     * procedure name selected in the constructor. If sn is true the card
     * serial number is set as well.
     */

    public TokenRequest getRequest(boolean sn) {
		// Build the TokenRequest object
		TokenRequest req = new TokenRequest();
		if (sn) {
			// The full serialNumber is used here, unlike the 12-character value in createCRD, and
			// uniqueness is not enforced.
			req.setCardSerialNumber(serialNumber);
			req.setCardSerialNumberMustBeUnique(false);
		}
		req.setProcedure(procedure);
		trace("Procedure set to <" + procedure +">");
		req.setRequestData(requestData);
		return req;
	}

    public void setPkcs10Request(byte[] pkcs10) throws Exception {
    	// Unparsable bytes make this constructor throw out of the method before any field changes.
    	PKCS10CertificationRequest req = new PKCS10CertificationRequest(pkcs10);
    	X509Name subj = req.getCertificationRequestInfo().getSubject();
        trace("pkcs10 subject: "+subj);
        try {
        	publicKey = req.getPublicKey();
        } catch (Exception e) {
			tracer.trace("Error parsing publicKey from PKCS10 Request: " + e.getMessage());
        }
        // Each attribute missing from the subject sets its field to null; surname and given name
        // are final and stay as constructed.
        commonName = extractSubject(subj, X509Name.CN);
        organization = extractSubject(subj, X509Name.O);
        organizationUnit = extractSubject(subj, X509Name.OU);
        countryName = extractSubject(subj, X509Name.C);
        emailAddress = extractSubject(subj, X509Name.E);
    }

	/** return the String value at the position of the given OID, or null if the OID is not present in the name */
    public static String extractSubject(X509Name name, DERObjectIdentifier oid) {
    	Vector oids = name.getOIDs();
    	// getValues is indexed in step with getOIDs, and the first matching OID wins when an
    	// attribute repeats.
    	for (int i=0; i<oids.size(); i++) {
    		if (oids.elementAt(i).equals(oid)) {
    			return (String) name.getValues().elementAt(i);
    		}
    	}
    	return null;
    }
    
    public final String cin;
    public final String csn;
    public final String serialNumber;
    

    public final String monetaryLimit;
    public final String currency;
    public final String validTo;
    public final boolean inclDateOfBirth;
    public final String dateOfBirth; // "yyyyMMdd";
    public final String dateOfBirthOid;


    /**
     * Returns true when the date of birth plus age years is still after now: someone born 17 years
     * ago gives true for 18. A null or unparsable date is caught and gives false.
     */
    private boolean isYounger(String sDob, int age) { 
        boolean ret = false;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            Date dob = df.parse(sDob);
            Calendar cal = Calendar.getInstance();
            Date now = cal.getTime();
            cal.setTime(dob);
            cal.add(Calendar.YEAR, age);
            ret = cal.getTime().after(now);
        } catch (ParseException | NullPointerException e) {
            trace("DOB is invalid: " + sDob);
        }
        return ret;
    }
        
    protected void trace(String s) {
    	// Prints only when verbose is true; the static tracer is used only for the public-key
    	// error in setPkcs10Request.
    	if (verbose) System.out.println(s);
    }

    /** return all non-static fields of this object and their values for debugging output */
    public String dump() {
    	// Reflects over CertReq's own declared fields, private ones included, so fields of
    	// subclasses are not listed. Arrays print as their default identity string.
    	StringBuffer s = new StringBuffer("CertReq field dump:\n");
    	Field[] f = CertReq.class.getDeclaredFields();
    	for (int i=0; i<f.length; i++) {
    		if (!Modifier.isStatic(f[i].getModifiers())) {
    			s.append(f[i].getName());
    			s.append("=\"");
    			try {
					s.append(f[i].get(this));
				} catch (IllegalAccessException e) {
					// The exception message is written in place of the value, so one unreadable
					// field does not stop the dump.
					s.append(e.getMessage());
				}
				s.append("\"\n");
    		}
    	}
    	return s.toString();
    }
    
    /** Product Data */
    public final boolean card;
    public final boolean vsc;
    public final boolean srv;
    public final boolean sig;
    public final boolean enc;
    public final boolean publish;
    public final String[] procedureNameUnPub;
    public final String[] procedureNamePub;

    public final boolean multistep;
    public final boolean zmrOnCard;
    public final boolean zmrRequired;
    
    /** A PublicKey loaded from a pkcs10 certificate request. */
    public PublicKey publicKey;
    
    /** RequestData constants */
	private static final String ID_EMAIL = "extension.subjectaltname.attributes.{0}.rfc822name.value";
	private static final String ID_DOB_VAL = "extension.subjectdirectoryattributes.attributes.0.date.value";
	private static final String ID_DOB_OID = "extension.subjectdirectoryattributes.attributes.0.date.oid";
	private static final String ID_DOB_OID_VAL = "1.3.6.1.5.5.7.9.1";
	private static final String ID_AMOUNT = "amount.value";
	private static final String ID_CURRENCY = "currency.value";
	
	// Below this age the date of birth is always included in the request
	public static final int MIN_AGE_NO_DOB_IN_CERT = 18;
	
	private static final String ID_RELVAL = "AtRelativeValidity.addDays";

	/** Custom fields */
    public final String custom;
    public final String customSigUse;
    public final String customEncUse;
    private final Map cardMap;

	/** Signatory Data */
    public String commonName;
    public final String surName;
    public final String givenName;
    public final String title;
    public String countryName;
    public String initials;
    public String dmdName;
    public String stateOrProvince;
    public String locality;
    public String streetAddress;
    public String organization;
    public String organizationUnit;
    public String telephoneNumber;
    public String rfc822Name;
    public String emailAddress;
	/**
	 * updateCRD reads its custom field list from here.
	 */
	protected final Product prod;

    public String procedure;
    private TokenRequestData[] requestData;
    
    // Maps custom field keys to request data IDs
	public static Map RequestDataMap = new HashMap();
	static {
		RequestDataMap.put("CN", "CommonName.Value");
		RequestDataMap.put("N", "Name.Value");
		RequestDataMap.put("G", "GivenName.Value");
		RequestDataMap.put("SN", "SurName.Value");
		RequestDataMap.put("T", "Title.Value");
		RequestDataMap.put("OU", "OrganisationalUnit.Value");
		RequestDataMap.put("O", "OrganisationName.Value");
		RequestDataMap.put("DMD", "DMDName.Value");
		RequestDataMap.put("SNR", "SerialNumber.Value");
		RequestDataMap.put("UI", "UniqueIdentifier.Value");
		RequestDataMap.put("Street", "StreetAddress.Value");
		RequestDataMap.put("L", "LocalityName.Value");
		RequestDataMap.put("ST", "StateOrProvinceName.Value");
		RequestDataMap.put("PA", "PostalAddress.Value");
		RequestDataMap.put("PC", "PostalCode.Value");
		RequestDataMap.put("PO", "PostOfficeBox.Value");
		RequestDataMap.put("Phone", "TelephoneNumber.Value");
		RequestDataMap.put("I", "Initials.Value");
		RequestDataMap.put("DNQ", "DnQualifier.Value");
		RequestDataMap.put("C", "CountryName.Value");
		RequestDataMap.put("Email", "EmailAddress.Value");
	}

    private static final String msg_ItemTooLongXXXX = "\"{1}\" is too long for field \"{0}\" by {2} characters (max. {3})";

}
