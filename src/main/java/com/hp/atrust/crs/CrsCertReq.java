package com.hp.atrust.crs;

import com.hp.atrust.common.Base64;
import com.hp.atrust.common.CertReq;
import com.hp.atrust.constants.Card;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Requestor;
import com.hp.atrust.tools.Tracer;
import com.smarttrust.cm.sdk.Request;
import com.smarttrust.cm.sdk.TokenRequestData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 *  Container for certificate requests issued by the CRS
 */

public class CrsCertReq extends CertReq implements Requestor
{
    public CrsCertReq( Map signatory, Map card)
    {
        super( signatory, card, CommonData.getInstance().getProduct((String)card.get( Card.PRODUCT)));

        // Set Country from Application.
        countryName = (String )card.get( Card.ID_COUNTRY);
        // A missing or empty country falls back to "AT". The error is reported for every product
        // type except SRV.
        if ( null == countryName || "".equals( countryName))
        {
            // a missing country is reported except for SRV products
            if ( ! prod.ptSrv)
				commonData.tracer.handleError( new Exception( resSE.getString("msg_CountryMissing")));
            
            // default country
            countryName = "AT";
        }

        // RA may request to output user details. Depends on RA Rights.
        subjectDetails = (1 == (prod.flags & 1)) && commonData.privileged;

        // MediaPkcs11 is not supported for SRV Products
		String fn = null;
		// For VSC, the PKCS#12 file goes into pkcs12Folder, named "<serialNumber>.p12" unless
		// pkcs12File is configured.
		if ( prod.ptVsc)
		{
			fn = commonData.pkcs12File;
			if ( null == fn)
				fn = serialNumber + ".p12";
			
			fn = new File( commonData.pkcs12Folder, fn).getAbsolutePath();
		}
		else if ( prod.ptSrv)
		{
			fn = commonData.srvFile;
			// For SRV, the default name is "<commonName>_<serialNumber>_bin.crt".
			if ( null == fn)
				fn = commonName+ "_" +serialNumber + "_bin.crt";
            
            // we need to remove all probably existing slashes from the commonName. They might be part
            // of the file name, even though we do not create any folders structure out of them.
            fn = fn.replace( '\\', '_').replace( '/', '_').replace( ':', '_').replace( '*', '_').replace( '"', '_');
            // For example, common name "a/b:c" with serial 7 becomes "a_b_c_7_bin.crt".
            fn = fn.replace( '<', '_').replace( '>', '_').replace( '|', '_');
			fn = new File( commonData.srvFolder, fn). getAbsolutePath();
		}
		else // MediaPkcs11
			fn = ResourceBundle.getBundle( "crs").getString( "txt_MediaPKCS11"); /* constant description only */
		
		// For PKCS#11 media, outputMedia is only descriptive text, not a path.
		outputMedia = fn;

        // The config defaults are a 4096-bit RSA key.
        keyLen   = commonData.getInt("p12.keylen", 4096);
        keyAlg   = commonData.getString("p12.keyalg", "RSA");
		keyParam = prod.keyParam;
    }

	/**
	 * stores a PKCS#10 request and checks that its common name
	 * matches the current one
	 */
	public void setPkcs10Request( byte[] pkcs10) throws Exception
	{
		// The previous common name is kept so that a missing or different name in the request can
		// be detected.
		String oldCommonName = commonName;
		super.setPkcs10Request( pkcs10);
		
		// the PKCS#10 request must carry a common name
		if ( null == commonName || 0 == commonName.length())
		{
			// The previous name is restored so the object keeps a common name when the request has
			// none.
			commonName = oldCommonName;
			throw new Exception( resSE.getString("msg_CnMissing"));
		}

		if ( ! oldCommonName.equals( commonName))
		{
			// A request for another name is not kept either, so no certificate is issued for it.
			String requested = commonName;
			commonName = oldCommonName;
			throw new Exception( MessageFormat.format( resSE.getString( "msg_CNIncorrectXX"), new Object[] { oldCommonName, requested}));
		}
		pkcs10Req = pkcs10;
	}
        
    /** checks a string against a specified length, throwing an exception when it's too long */
    private void checkField( String nam, String val, int max) throws Exception
    {
        // A null value is always accepted.
        if ( null == val)
            return;

        // The excess is reported as well. For example, 13 characters with max 10 reports 3. nam is
        // a bundle key, and ':' in its text is shown as a space.
        if ( val.length() > max)
        {
        	nam =  ResourceBundle.getBundle("crs").getString( nam);
            String msg = MessageFormat.format( resSE.getString( "msg_ItemTooLongXXXX"), 
                new Object[] { nam.replace(':',' '), val, new Integer( val.length()-max), new Integer( max)});
            throw new Exception( msg);
        }
    }

	public TokenRequestData createCRD() throws Exception
	{
		// The RA version, code and branch are added to the data built by CertReq.
		TokenRequestData cd = super.createCRD();
		
		cd.setData("raversion.value", VersionInfo.getApplVersion().toString());
		cd.setData("racode.value",    commonData.raCode);
		cd.setData("rabranch.value",  commonData.raBranch);

		return cd;
	}

    public void setProcedure( String procedure)
    {
        this.procedure = procedure;
    }
    
	/** overwrite allows selecting the algorithm for introducing the
	 * card serial number, controlled by the config file flag "cardserialnumber" */
	public Request getRequest()
	{
		// The "cardserialnumber" flag defaults to true.
		return super.getRequest( CommonData.getInstance().getBool( "cardserialnumber", true));
	}
	
	/** 
	 * set public signature key - if set and no PKCS#10 request is stored,
	 * it will be provided in the CCCP request data
	 */
	public void setPublicKeySig( byte[] sigkey )
	{
		this.publicKeySig = sigkey;
	}

	/** 
	 * set public encryption key - if set and no PKCS#10 request is stored,
	 * it will be provided in the CCCP request data
	 */
	public void setPublicKeyEnc( byte[] enckey )
	{
		this.publicKeyEnc = enckey;
	}
	


	/**
	 * Returns a Map containing request specific CCCP values:
	 * Cin, Csn, ValidTo and either the PKCS#10 request or the public keys.
	 *
     * @return a Map containing request specific CCCP values
	 */
	 public Map getCccpRequestData()
	 {
		HashMap myMap = new HashMap();
		
		myMap.put( Card.CIN, cin);
		myMap.put( Card.CSN, csn );
		myMap.put( "ValidTo", validTo);

		// A stored PKCS#10 request takes precedence. Otherwise each public key is added only if it
		// was set.
		if ( pkcs10Req != null )
		{
			myMap.put( "Pkcs10", new String(Base64.encode( pkcs10Req )));
		}
		else
		{
			if ( publicKeySig != null )
			{
					myMap.put( "PublicKeySig", new String(Base64.encode(publicKeySig)));
			}
			if ( publicKeyEnc != null )
			{
					myMap.put( "PublicKeyEnc", new String(Base64.encode(publicKeyEnc)));
			}
		}
		return myMap;
	 }
	 
	 /*
	  * return the cccp aciton for the actual request
	  * If we store the pkcs10 perform  a ISSUE_PKCS10 ISSUE otherwise
	  */
	public String getCccpAction()
	{
		// This must match the choice in getCccpRequestData: PKCS#10 data goes with ISSUE_PKCS10,
		// public keys with ISSUE.
		if ( pkcs10Req != null )
		{
			return CccpAction.ISSUE_PKCS10;
		}
		else
		{
			return (com.hp.atrust.crs.activation.cccp.CccpAction.ISSUE);
		}
	}
	 
	protected void trace( String s)
	{
		Tracer.getInstance().trace( Tracer.DEBUG, s);
	}
    
    private static ResourceBundle resSE = ResourceBundle.getBundle( "crs");
    final CommonData commonData = CommonData.getInstance();
    
    /** whether or not to pass Subject Detail Info to CMS */
    public final boolean subjectDetails;

    /** media name to output certificate to */
    public final String outputMedia;
    
    /** key length for keys */
    public final int keyLen;
    
    /** Algorithm identifier for keys */
    public final String keyAlg;
    
	/** key parameter for keys */
	public final String keyParam;
    
	private byte[] publicKeySig;
	private byte[] publicKeyEnc;
	private byte[] pkcs10Req;
}
