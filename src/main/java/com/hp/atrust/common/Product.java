package com.hp.atrust.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A product (certificate or card type) as sent in the PRODUCT child of the CCCP cache answer, one
 * map per product. All values are strings; numbers are decimal. A missing key gives the default
 * named below, a bad number gives the default too and is reported through traceError.
 * <p>
 * Keys read:
 * <ul>
 * <li>ProdId: id; Name: name.</li>
 * <li>ProdTypeMask: product type bits (default 0): 0x001 ptVsc (virtual card, PKCS#12 file),
 * 0x002 ptSrv (server certificate), 0x004 ptCard (smart card), 0x008 ptSig (signature
 * certificate), 0x010 ptEnc (encryption certificate), 0x020 ptAtrustCard (own card), 0x040
 * ptForeignCard (external card, see ExtCardType), 0x080 ptSoftCert (no physical card, picked up
 * without one), 0x100 ptNoCardNoCert (shown valid since the application date). Example: 60 is an
 * own smart card with signature and encryption certificate.</li>
 * <li>Flags: option bits (default 0): 0x00001 RA may output subject details (privileged only,
 * read by CrsCertReq), 0x00002 pDisplay, 0x00004 orderable, 0x00008 company (allowed for company
 * signatories), 0x00010 prodChange, 0x00020 fixedRA, 0x00040 pickup, 0x00080 printContract,
 * 0x00100 printPwd, 0x00200 pseudonym, 0x00400 engravure1, 0x00800 engravure2, 0x01000 scanId,
 * 0x02000 scanContract, 0x04000 zmrQuery, 0x08000 zmrOnCard, 0x10000 zmrRequired, 0x20000
 * isMultistep, 0x40000 isMultistepUpgrade.</li>
 * <li>"1" or anything else: IdRequired, SigPin, SigPuk, EncPin, EncPuk, InfPin, InfPuk (PIN and
 * PUK letters the product has).</li>
 * <li>0, 1 or 2 (default 0): PublishCerts (never, optional, always), DateOfBirthInCert (no, if
 * possible, always).</li>
 * <li>Numbers: ExtCardType (constants.ExtCard, default 0), Multistep (kind 1 to 5, default 0 =
 * none), ScanRegImages (number n of registration images IM01..IMnn, default 0), CertMin, CertMax,
 * CertDef (certificate end as months from today, default 0).</li>
 * <li>Text, default null: ScanTarget (needed when ScanRegImages is set), ProcNameUnPub and
 * ProcNamePub (';'-separated CM procedure names, needed to issue), CustomLabel (a label turns the
 * card's Custom field on), CustomFormat, CustomSigUse, CustomEncUse, MonetaryLimit, Currency,
 * Company (billing company id), ReplacementProduct (product id), KeyParam (EC curve OID).</li>
 * </ul>
 * Restricted ("0" = may be ordered) is read by the loaders, not here. Product fields come from
 * the PRODUCTFIELDS child and are added through addCustomField.
 */
public class Product {
	/*
	 * Keys are literals, so they are the interned strings the CCCP maps hold and can be compared
	 * by identity.
	 */
	public static final String PRODUCT = "PRODUCT";
	public static final String RESTRICTED = "Restricted";
	public static final String PROD_ID = "ProdId";
	public static final String NAME = "Name";
	public static final String PRODTYPEMASK = "ProdTypeMask";
	public static final String FLAGS = "Flags";
	public static final String ID_REQUIRED = "IdRequired";
	public static final String PUBLISH_CERTS = "PublishCerts";
	public static final String DATE_OF_BIRTH_IN_CERT = "DateOfBirthInCert";
	public static final String SIG_PIN = "SigPin";
	public static final String SIG_PUK = "SigPuk";
	public static final String ENC_PIN = "EncPin";
	public static final String ENC_PUK = "EncPuk";
	public static final String INF_PIN = "InfPin";
	public static final String INF_PUK = "InfPuk";
	public static final String SCANREGIMAGES = "ScanRegImages";
	public static final String SCANTARGET = "ScanTarget";

	protected static final String EXT_CARD_TYPE = "ExtCardType";
	protected static final String MULTISTEP = "Multistep";
	protected static final String CERT_MIN = "CertMin";
	protected static final String CERT_MAX = "CertMax";
	protected static final String CERT_DEF = "CertDef";
	protected static final String PROC_NAME_UNPUB = "ProcNameUnPub";
	protected static final String PROC_NAME_PUB = "ProcNamePub";
	protected static final String CUSTOM_LABEL = "CustomLabel";
	protected static final String CUSTOM_FORMAT = "CustomFormat";
	protected static final String CUSTOM_SIG_USE = "CustomSigUse";
	protected static final String CUSTOM_ENC_USE = "CustomEncUse";
	protected static final String MONETARY_LIMIT = "MonetaryLimit";
	protected static final String CURRENCY = "Currency";
	protected static final String BILL_COMPANY = "Company";
	protected static final String REPLACEMENT_PRODUCT = "ReplacementProduct";
	protected static final String KEY_PARAM = "KeyParam";

	public final String id;
	public final String name;
	/** Shown and selectable; always true for a privileged RA. */
	public boolean pDisplay;
	public final boolean orderable;
	public final boolean company;
	public final int flags;

	public final boolean ptVsc;
	public final boolean ptSrv;
	public final boolean ptCard;
	public final boolean ptSig;
	public final boolean ptEnc;
	public final boolean ptAtrustCard;
	public final boolean ptForeignCard;
	public final boolean ptSoftCert;
	public final boolean ptNoCardNoCert;

	public final int extCardType;
	public final int multistep;
	public final boolean isMultistep;
	public final boolean isMultistepUpgrade;
	public final String procedureNameUnPub;
	public final String procedureNamePub;
	public final boolean zmrQuery;
	public final boolean zmrOnCard;
	public final boolean zmrRequired;

	public final boolean custom;
	public final String customLabel;
	public final String customFormat;
	public final String customSigUse;
	public final String customEncUse;
	public final String transactionLimit;
	public final String transactionCurrency;

	public final int publishCerts;
	public final int dateOfBirthInCert;
	public final boolean idRequired;
	public final boolean engravure1;
	public final boolean engravure2;
	public final boolean pseudonym;
	/** Certificate end dates at local midnight; never null. */
	public final Date certMin;
	public final Date certMax;
	public final Date certDef;
	public final String billCompId;
	public final boolean prodChange;
	public final String replacementProduct;
	public final boolean fixedRA;
	public final boolean pickup;
	public final boolean printContract;
	public final boolean printPwd;
	public final boolean sigPIN;
	public final boolean sigPUK;
	public final boolean encPIN;
	public final boolean encPUK;
	public final boolean infPIN;
	public final boolean infPUK;

	public final boolean scanId;
	public final boolean scanContract;
	public final String scanTarget;
	public final int scanRegImageCount;
	/** Bit k-1 is set for registration image k. */
	public final int scanRegImageMask;
	public final String keyParam;

	private final int[] scanRegImages;
	private final List<CustomField> customFields = new ArrayList<CustomField>();

	/**
	 * Builds the product from one map of the cache answer. privileged makes it displayable whatever
	 * its flags say.
	 */
	public Product(Map m, boolean privileged) {
		String s = (String) m.get(PROD_ID);
		id = null == s ? "" : s;
		name = (String) m.get(NAME);

		int pt = getInt(m, PRODTYPEMASK, 0);
		ptVsc = 0 != (pt & 0x001);
		ptSrv = 0 != (pt & 0x002);
		ptCard = 0 != (pt & 0x004);
		ptSig = 0 != (pt & 0x008);
		ptEnc = 0 != (pt & 0x010);
		ptAtrustCard = 0 != (pt & 0x020);
		ptForeignCard = 0 != (pt & 0x040);
		ptSoftCert = 0 != (pt & 0x080);
		ptNoCardNoCert = 0 != (pt & 0x100);

		flags = getInt(m, FLAGS, 0);
		pDisplay = 0 != (flags & 0x00002) || privileged;
		orderable = 0 != (flags & 0x00004);
		company = 0 != (flags & 0x00008);
		prodChange = 0 != (flags & 0x00010);
		fixedRA = 0 != (flags & 0x00020);
		pickup = 0 != (flags & 0x00040);
		printContract = 0 != (flags & 0x00080);
		printPwd = 0 != (flags & 0x00100);
		pseudonym = 0 != (flags & 0x00200);
		engravure1 = 0 != (flags & 0x00400);
		engravure2 = 0 != (flags & 0x00800);
		scanId = 0 != (flags & 0x01000);
		scanContract = 0 != (flags & 0x02000);
		zmrQuery = 0 != (flags & 0x04000);
		zmrOnCard = 0 != (flags & 0x08000);
		zmrRequired = 0 != (flags & 0x10000);
		isMultistep = 0 != (flags & 0x20000);
		isMultistepUpgrade = 0 != (flags & 0x40000);

		idRequired = "1".equals(m.get(ID_REQUIRED));
		sigPIN = "1".equals(m.get(SIG_PIN));
		sigPUK = "1".equals(m.get(SIG_PUK));
		encPIN = "1".equals(m.get(ENC_PIN));
		encPUK = "1".equals(m.get(ENC_PUK));
		infPIN = "1".equals(m.get(INF_PIN));
		infPUK = "1".equals(m.get(INF_PUK));
		publishCerts = getInt(m, PUBLISH_CERTS, 0);
		dateOfBirthInCert = getInt(m, DATE_OF_BIRTH_IN_CERT, 0);

		extCardType = getInt(m, EXT_CARD_TYPE, 0);
		multistep = getInt(m, MULTISTEP, 0);
		procedureNameUnPub = (String) m.get(PROC_NAME_UNPUB);
		procedureNamePub = (String) m.get(PROC_NAME_PUB);

		customLabel = (String) m.get(CUSTOM_LABEL);
		custom = null != customLabel && 0 != customLabel.length();
		customFormat = (String) m.get(CUSTOM_FORMAT);
		customSigUse = (String) m.get(CUSTOM_SIG_USE);
		customEncUse = (String) m.get(CUSTOM_ENC_USE);
		transactionLimit = (String) m.get(MONETARY_LIMIT);
		transactionCurrency = (String) m.get(CURRENCY);
		billCompId = (String) m.get(BILL_COMPANY);
		replacementProduct = (String) m.get(REPLACEMENT_PRODUCT);
		keyParam = (String) m.get(KEY_PARAM);

		// All three dates count from the same midnight, so equal month counts give equal dates.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		certMin = addMonths(today, getInt(m, CERT_MIN, 0));
		certMax = addMonths(today, getInt(m, CERT_MAX, 0));
		certDef = addMonths(today, getInt(m, CERT_DEF, 0));

		scanTarget = (String) m.get(SCANTARGET);
		int n = getInt(m, SCANREGIMAGES, 0);
		if (n < 0 || n > 31) {
			traceError(new Exception("Product " + id + ": " + SCANREGIMAGES + " out of range: " + n));
			n = 0;
		}
		scanRegImageCount = n;
		scanRegImageMask = (1 << n) - 1;
		scanRegImages = new int[n];
		for (int i = 0; i < n; i++) scanRegImages[i] = i + 1;
	}

	/**
	 * A missing or empty value (a CCCP table leaves the keys a product lacks empty) gives def
	 * silently; a value that is not a number gives def and is reported.
	 */
	private int getInt(Map m, String key, int def) {
		Object v = m.get(key);
		if (null == v || "".equals(v)) return def;
		try {
			return Integer.parseInt(((String) v).trim());
		} catch (RuntimeException e) {
			traceError(new Exception("Product " + id + ": bad " + key + " \"" + v + "\"", e));
			return def;
		}
	}

	private static Date addMonths(Calendar base, int months) {
		Calendar c = (Calendar) base.clone();
		c.add(Calendar.MONTH, months);
		return c.getTime();
	}

	public int getCustomFieldCount() {
		return customFields.size();
	}

	/**
	 * Returns the product fields in the order added, never null. A field number added twice is
	 * kept twice.
	 */
	public CustomField[] getCustomFields() {
		return customFields.toArray(new CustomField[customFields.size()]);
	}

	public void addCustomField(CustomField cf) {
		customFields.add(cf);
	}

	/**
	 * Returns the numbers of the registration images, scanRegImageCount entries from 1 up.
	 */
	public int[] getScanRegImages() {
		return scanRegImages;
	}

	/**
	 * Reports bad values of the map; subclasses send them to their tracer.
	 */
	protected void traceError(Throwable t) {
		System.err.println(t);
	}
}
