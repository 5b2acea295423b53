/*
 * Application-wide singleton that extends Environment to hold loaded configuration plus public
 * fields of session, UI and server state. load clears everything and reads a properties file. It
 * then replaces the install-dir token, trims values and copies the crs node into this object. It
 * also builds cmsdk from the cm node and pushes the whole file into the JVM system properties.
 * clear resets the public fields to their defaults, so each load starts without values left from
 * an earlier one.
 */
package com.hp.atrust.explorer;

import com.hp.atrust.cache.CmsParam;
import com.hp.atrust.cache.Company;
import com.hp.atrust.cache.CrsProduct;
import com.hp.atrust.cache.Fee;
import com.hp.atrust.cache.IdType;
import com.hp.atrust.cccp.CccpDispatcher;
import com.hp.atrust.dialogs.panels.ComboItem;
import com.hp.atrust.tools.Environment;
import com.hp.atrust.tools.Tracer;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

final public class CommonData extends Environment {

// auxiliary services
	public String configDir;
	public String raCode;
	public String raBranch;
	public CccpDispatcher cccpDisp;

	/**
	 * Replaces only the first occurrence of INSTALL_TOKEN; e.g. with installDir "/opt/app",
	 * "%INSTALLDIR%/Certs/Rootfile" becomes "/opt/app/Certs/Rootfile". Depends on installDir
	 * having been set by the Environment overload.
	 */
	public String replaceInstallDir(String s) {
		int pos;
		if (null == s)
			return null;
		if ((pos = s.indexOf(INSTALL_TOKEN)) >= 0)
			return s.substring(0, pos) + installDir + s.substring(pos + INSTALL_TOKEN.length());
		return s;
	}

	public Environment replaceInstallDir(Environment e) {
		int pos;
		String propkey = null;
		
		// Takes crs.installdir, falling back to the working directory; any failure is swallowed
		// and the previous installDir kept.
		try {
			installDir = e.getString("crs.installdir", System.getProperty("user.dir"));
		} catch (Throwable e1) {
		}
		
		System.out.println("InstallDir=" + installDir);
		for (Enumeration props = e.propertyNames(); props.hasMoreElements(); ) {
			propkey = (String)props.nextElement();
			// Per property only the first token is replaced, and the change is written into the
			// passed environment itself.
			if ((pos = e.getString(propkey, null).indexOf(INSTALL_TOKEN)) >= 0)
				e.setProperty(propkey, e.getString(propkey, null).substring(0, pos) + installDir + e.getString(propkey, null).substring(pos + INSTALL_TOKEN.length()));
				
		}
		return e;
	}
	
	Environment trimSpaces(Environment e) {
		for (Enumeration props = e.propertyNames(); props.hasMoreElements(); ) {
			String propkey = (String)props.nextElement();
			// Runs after token replacement, so padding around substituted paths is removed too.
			e.setProperty(propkey, e.getString(propkey, null).trim());
		}
		return e;
	}

    /**
     * Load the properties file, replacing %INSTALLDIR% by the full path name
     */

    public void load(String file) throws IOException {
		// Set before loading so URL protocol handlers are looked up in the iaik.protocol package.
		System.setProperty("java.protocol.handler.pkgs", "iaik.protocol");

		// Drops earlier configuration and resets fields so a reload leaves no stale values.
		clear();
		
		Environment e = new Environment();
		e.load(file);
		e = replaceInstallDir(e);
		e = trimSpaces(e);
		Environment e2 = e.getNode("crs", true);
		putAll(e2);
		Environment cm = e.getNode("cm", "cm", true);
		cmsdk = new com.smarttrust.cm.sdk.Environment();
		// The default root file is set before putAll so a matching key in the cm node overrides
		// it.
		cmsdk.setProperty("cm.ssl.rootfile", replaceInstallDir("%INSTALLDIR%/Certs/Rootfile"));
		cmsdk.putAll(cm);
		Properties p = System.getProperties();
		// The whole loaded environment, not just the crs node, becomes system properties.
		p.putAll(e);
		System.setProperties(p);
	}
	public void clear()
	{
		// raRO, rcRO, explorer, tracer and installDir are not reset here.
		super.clear();

		configDir = null;
		raCode = null;
		raBranch = null;
		cccpDisp = null;
		initRegPreDef = new HashMap();
		helpUrl = null;
		staticHelpContext = null;
		helpLocal = false;
		certDir = null;
		cmdScanAppl = null;
		cmdPrintAppl = null;
		annualFee = null;
		cardFee = null;
		company = null;
		product = null;
		productRights = new HashMap();
		roCertSerialNr = null;
		signTime = null;
		zmrOk = false;
		cms = null;
		imagePath = null;
		imageScan = true;
		imageUpload = 1;
		imageResend = 0;
		webServerRequestFile = null;
		webServerMailRequestDir = null;
		ra = false;
		rc = false;
		err = false;
		pkcs12Folder = null;
		pkcs12File = null;
		pkcs12Pwd = null;
		pkcs12Alias = null;
		srvFolder = null;
		srvFile = null;
		idTypes = null;
		mailCountries = null;
		nationalities = null;
		cmsdk = null;
		errProc = null;
		web = false;
		gui = 0;
		targets = null;
		serverPort = 0;
		lastNewCin = null;
		lastNewCsn = null;
		lastNewSigCert = null;
		lastNewEncCert = null;
		logonROCertSerialNr = "0";
		privileged = false;
		notice = "";
		ACA = false;
	}
	
// initial Registration
	public Map initRegPreDef = new HashMap();

// gui
	public SignatoryExplorer explorer;

	public URL helpUrl;
	public String staticHelpContext;
	public boolean helpLocal;

// remote CMD
	public String certDir;
	public String cmdScanAppl;
	public String cmdPrintAppl;
	
// company and products
	public Fee[] annualFee, cardFee;
	public Company[] company;
	public CrsProduct[] product;
	/**
	 * Created eagerly at class load; the private constructor keeps it the only instance.
	 */
	private static CommonData instance = new CommonData();

	private CommonData() {
		;// must be a singleton
	}
	
	// returns the singleton instance of CommonData (Environment) class
	public static CommonData getInstance() {
		return instance;
	}
	
	/**
	 * Linear search by id; returns null when no products are loaded or none matches.
	 */
	public CrsProduct getProduct(String prodId) {
		if (null != product)
			for (int i=0; i<product.length; i++)
				if (product[i].id.equals(prodId))
					return product[i];
		return null;
	}
	
	/**
	 * Same lookup for companies, matched on getKey().
	 */
	public Company getCompany(String compId) {
		if (null != company)
			for (int i = 0; i < company.length; i++) {
				if(company[i].getKey().equals(compId))
					return company[i];
			}
		return null;
	}
	
	public Map productRights = new HashMap();
	
// tracing
	public Tracer tracer = Tracer.getInstance();

// online status
	public String roCertSerialNr;
	public String signTime;

// zmr
	public boolean zmrOk;
	
// Credential Management
	public CmsParam cms;

// Image
	public String imagePath;
	public boolean imageScan = true;
	public int imageUpload = 1;
	public int imageResend = 0;
	
// web server mail
	public String webServerRequestFile 		= null;
	public String webServerMailRequestDir 	= null;
	
// group membership
	public boolean ra 			= false;
	public boolean rc 			= false;
	public boolean raRO 		= true;
	public boolean rcRO 		= true;
	public boolean privileged 	= false;

// ID store (pkcs12)  
	public String pkcs12Folder 	= null;
	public String pkcs12File 	= null;
	public String pkcs12Pwd 	= null;
	public String pkcs12Alias 	= null;

// ID store (https)	
	public String srvFolder 	= null;
	public String srvFile 		= null;

// Lookup Table
	public IdType[] idTypes;
	public ComboItem[] mailCountries;
	public ComboItem[] nationalities;

// Credential Management modules
	public com.smarttrust.cm.sdk.Environment cmsdk;

// error handling
	public boolean err = false;
	public String errProc = null;

// remote server
	public boolean web = false;
	public int gui = 0;
	public Target[] targets;

// install dir
	public static final String INSTALL_TOKEN = "%INSTALLDIR%";
	/**
	 * Placeholder until replaceInstallDir(Environment) sets it during load.
	 */
	public String installDir = "<uninitialized>";

// server port
	public int serverPort = 0;

// last new identity values
	public String lastNewCin 		= null;
	public String lastNewCsn 		= null;
	public String lastNewSigCert 	= null;
	public String lastNewEncCert 	= null;

// ro cert serial number
	public String logonROCertSerialNr = "0";

// server notice
	public String notice = "";

// ACA
	public boolean ACA = false;
}
