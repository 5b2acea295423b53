/*
 * Fetches the server cache with a GET_CACHE request for the current RA code and branch, then fills
 * the shared CommonData singleton from the response's children: CMS parameters, card and annual
 * fees, companies, products, and optional product fields and ID types. load is the only entry
 * point, and its steps run in a fixed order because CMS loading sets the privileged flag that
 * company and product loading read. A positive return code warns and continues, a negative one
 * throws, and a version mismatch either throws or, when configured, only warns.
 */
package com.hp.atrust.crs;

import com.hp.atrust.cache.CmsParam;
import com.hp.atrust.cache.Company;
import com.hp.atrust.cache.CrsProduct;
import com.hp.atrust.cache.Fee;
import com.hp.atrust.cache.IdType;
import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.common.CustomField;
import com.hp.atrust.common.Product;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Billing;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Common;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.NumericString;
import com.hp.atrust.tools.Tracer;

import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Loads Cms parameters and cache from control message
 */
class CacheLoader
{
	private static ResourceBundle resSE = ResourceBundle.getBundle( "crs");
 
	private static CommonData commonData = CommonData.getInstance();
	private static Crs crs = Crs.getInstance();
	
	/** load information from Cms */
	protected static void load( ) throws Exception
	{
		CccpRequest req = new CccpRequest( CccpAction.GET_CACHE, commonData.raCode, commonData.raBranch);

		// add information about our SSL Certificate
		X509Certificate cert = crs.getSSLCertificate();
		// The version and certificate description is sent only when an SSL certificate is
		// available; otherwise the request carries no data value.
		if ( null != cert)
		{
			String s = "CRS:"+VersionInfo.getApplVersion()+";RO Subject:"+cert.getSubjectDN()+";RO Issuer:"+cert.getIssuerDN();
			req.addUpdateValue( "data", s );
		}

		CccpResponse res = commonData.cccpDisp.send( req );

		// Positive codes are warnings: the splash screen is hidden, the warning is shown on the
		// explorer's layered pane, and loading continues with this response.
		if ( 0 < res.getRetVal() )
		{
			// warning
            Splash.hide();
            JOptionPane.showMessageDialog( commonData.explorer.getLayeredPane(), MessageFormat.getTextComponent( res.getMessage()),
										   DialogText.WARNING_TITLE, JOptionPane.WARNING_MESSAGE);
		}
		else if ( 0 > res.getRetVal() )
		{
	  	    String msg = MessageFormat.format( resSE.getString("msg_LoadCacheErrorX"), new Object[] { res.getMessage()});
			// Every negative code except -99 and -9 gets the administrator hint, e.g. -5 gets it
			// and is thrown as a plain Exception, -20 gets it and is thrown as CrsException, -99
			// gets no hint and is thrown as CrsException.
			if ( -99 != res.getRetVal() && -9 != res.getRetVal() )
				msg = MessageFormat.fixNewLine( msg + "\n"+ resSE.getString("msg_PleaseContactSystemAdm"));

			// return codes below -9 are reported as CrsException
			if ( res.getRetVal() < -9)
				throw new CrsException( msg);
			else
				throw new Exception( msg);
		}

        // now process our results
        loadCmsInfo( res.getChild( Common.CMS).getAllValues() );
        // Each fee list also records its chosen default fee id in initRegPreDef under the matching
        // card constant.
        commonData.cardFee =   loadFees( res, Common.CARDFEE, Card.CARD_FEE);
	    commonData.annualFee = loadFees( res, Common.ANNUALFEE, Card.ANNUAL_FEE);
        
        // Companies and products come after loadCmsInfo because both read commonData.privileged,
        // which setRORights sets there.
        loadCompanies( res.getChild( Common.COMPANY).getAllValues() );
        loadProducts( res.getChild( Product.PRODUCT).getAllValues() );

		// Product fields and ID types are optional children; when absent, no fields are added and
		// idTypes keeps its previous value.
		if ( null != res.getChild( CustomField.PRODUCTFIELDS))
			loadProdFields( res.getChild( CustomField.PRODUCTFIELDS).getAllValues() );
					
		if ( null != res.getChild( "IDTYPE"))
			loadIdTypes( res.getChild( "IDTYPE").getAllValues() );
    }
	
	private static void loadCmsInfo( Map[] maps) throws CrsException
	{
        // Only the first CMS map is used; an empty array leaves the previous cms and notice
        // unchanged.
        if ( 0 < maps.length)
        {
            commonData.cms = new CmsParam( maps[ 0]);
            // A null or empty notice becomes the empty string, so commonData.notice is never set
            // to null here.
            if ( null != commonData.cms.notice && commonData.cms.notice.length() > 0)
				 // leading Space for padding bei mehreren Hinweisen
                commonData.notice = " " + commonData.cms.notice;
            else
                commonData.notice = "";
        }

		// The version check runs first, so an incompatible server or client throws before any
		// rights are recomputed.
		checkCmsVersion();
		setRORights();
    }
	
	/** setup recovery agent rights based on server requirements */
	private static void setRORights()
	{
		// roType is read as bit flags: bit 4 grants both rights, bit 1 only raRO, bit 2 only rcRO;
		// e.g. roType 5 gives both true, roType 2 gives only rcRO.
		commonData.raRO      = 0 != (commonData.cms.roType & 4) || 0 != (commonData.cms.roType & 1);
		commonData.rcRO      = 0 != (commonData.cms.roType & 4) || 0 != (commonData.cms.roType & 2);
		// Needs both bit 1 of the server's raFlags and the local "privileged" setting, which
		// defaults to true; a local false disables it even when the server grants it.
		commonData.privileged = 1 == (commonData.cms.raFlags & 1) && commonData.getBool("privileged", true);
	}

	private static void checkCmsVersion() throws CrsException
	{
		boolean cmsOk = false, clientOk = false;
		try
		{
			// cmsOk needs the server version to be at least MIN_CMS_VERSION; clientOk needs this
			// application's version to be at least the server's minClient.
			cmsOk    = 0 <= commonData.cms.version.compareTo( VersionInfo.MIN_CMS_VERSION);
			clientOk = 0 >= commonData.cms.minClient.compareTo( VersionInfo.getApplVersion());
		}
		catch( Exception ex)
		{ 
			// Any exception while comparing leaves both flags false, so it is handled as an
			// incompatible version.
			commonData.tracer.traceError( ex);
		}
		
		// reject incompatible versions, or only warn when configured to ignore them
		if ( !cmsOk || !clientOk)
		{
			 String about = (String )VersionInfo.ABOUT_TEXT[0];
			 for ( int i = 1; i < VersionInfo.ABOUT_TEXT.length; ++i)
			 	about += "\n"+ (String )VersionInfo.ABOUT_TEXT[ i];
			 
			 Object[] args = new Object[] { commonData.cms.version, commonData.cms.machine, VersionInfo.MIN_CMS_VERSION, 
											VersionInfo.getApplVersion(), commonData.cms.minClient, about };
			 // If the client is acceptable, the mismatch must be on the server side, so the CMS
			 // message is chosen; otherwise the CRS message.
			 String msg = MessageFormat.format( resSE.getString(clientOk ? "msg_ImproperCmsVersionXXXXXX" : "msg_ImproperCrsVersionXXXXXX"), args);
			 
			 // Unless ignore.version is set, the CrsException aborts load; with it, only a
			 // non-blocking warning is shown.
			 if ( ! commonData.getBool( "ignore.version", false))
			 	throw new CrsException( msg);
			 
			 warn( msg);
		}
	}

	/** parse fee information */
	private static Fee[] loadFees( CccpResponse res, String cccpFeeType, String cardFeeType)
	{
		// Every fee is returned, but only unrestricted fees can become the default: the first
		// flagged default wins, otherwise the first unrestricted fee.
		Map[] maps = res.getChild( cccpFeeType).getAllValues();
        int len = maps.length;
        Fee[] fees = new Fee[ len];
        boolean def = false;
        String predef = null;
        	    		
		for ( int i = 0; i < len; i++ )
        {
            String id = (String )maps[ i].get( Common.ID);
            String name = (String )maps[ i].get( Common.NAME);
            // Only the exact string "1" counts as set; a missing value counts as false.
            boolean isDefault = "1".equals( maps[ i].get( Common.DEFAULT));
            boolean isRestricted = "1".equals( maps[ i].get( Common.RESTRICTED));

            fees[ i] = new Fee( id, name, isDefault, isRestricted);
            
            // keep information about default
			if ( !isRestricted)
			{
				// E.g. A restricted, B plain, C default, D default: A is skipped, B becomes
				// predef, C replaces it and sets def, D is ignored, so C is stored; with every fee
				// restricted, null is stored.
				if ( !def && null == predef)
					predef = id; // any fee as default
				if ( ! def && isDefault)
					predef = id; // default fee
				
				if ( isDefault)
					def = true;  // ignore further default fees
			}
	    }

        // support definition of default from CMS
        commonData.initRegPreDef.put( cardFeeType, predef);
        return fees;
	}
	
	private static void loadCompanies( Map[] maps)
	{
        int len = maps.length;
        Company[] ret = new Company[ len];

	    for ( int i = 0; i < len; i++ )
	    {
			String id   = (String )maps[ i].get( Common.ID);
		    String name = (String )maps[ i].get( Common.NAME);
			// A company is usable unless CrsUse is exactly "0", and privileged users may use every
			// company; a missing flag counts as usable, as does a missing AUTO_REPLACE_FLAG below.
			boolean useCrs = ! "0".equals( maps[ i].get( "CrsUse")) || commonData.privileged;
			
			Company cp = new Company( id, name, useCrs);
			// Bank code and account number pass through NumericString.trim; the other billing
			// values are stored as received.
			cp.bankCode    = NumericString.trim((String )maps[ i].get( Billing.BILLING_BANK_CODE));
			cp.accountNr   = NumericString.trim((String )maps[ i].get( Billing.ACCOUNT_NUMBER));
			cp.iban        = (String )maps[ i].get( Billing.IBAN);
			cp.bic         = (String )maps[ i].get( Billing.BIC);
			cp.accountInfo = (String )maps[ i].get( Billing.ACCOUNT_INFORMATION);
			cp.autoReplace = !  "0".equals( maps[ i].get( Card.AUTO_REPLACE_FLAG));
			
			ret[ i] = cp;
	    }

        commonData.company = ret;
	}


	private static void loadProducts( Map[] maps)
	{
        int len = maps.length;
		String zeroStr = "0".intern();
		Set productSet = new HashSet();
		String predef = null;

		CrsProduct[] prods = new CrsProduct[ len];

	    for ( int i = 0; i < len; ++i )
	    {
			prods[ i] = new CrsProduct( maps[ i]);

			// Privileged to see the product within rights array and product array
			prods[ i].pDisplay |= commonData.privileged;

			// check if product is restricted
			boolean restricted = (zeroStr != maps[ i].get(Product.RESTRICTED));
			
			if ( !restricted)
			{
				if ( prods[ i].pDisplay && prods[ i].orderable && null == predef)
					predef = prods[ i].id;
					
    	        // Only unrestricted products enter the rights set, while commonData.product holds
    	        // all of them.
    	        productSet.add( prods[ i]);
			}
    	}

        commonData.product = prods;
        
        // Rights are keyed by RA code times 10000 plus branch, e.g. code "12" and branch "34" give
        // 120034; both strings must parse as long, or NumberFormatException ends load.
        Long key = new Long( Long.parseLong( commonData.raCode) * 10000 + Long.parseLong( commonData.raBranch));
        commonData.productRights.put( key, productSet);
	}

	private static void loadProdFields( Map[] maps) throws Exception
	{
		for ( int i = 0; i < maps.length; ++i )
		{
			// Fields naming an unknown product are traced as errors and skipped, and fields
			// numbered above 40 are traced and skipped, so neither stops the load.
			String prodId = (String )maps[ i].get( CustomField.PROD_ID);
		
			CrsProduct prod = commonData.getProduct( prodId);
			if ( null == prod)
			{
				commonData.tracer.trace( Tracer.ERROR, "Productfield references nonexisting Product "+ prodId+". Productfield ignored.");
				continue;
			}
			
			CustomField cf = new CustomField( maps[ i]);
			if ( cf.fieldNr > 40)
			{
				commonData.tracer.trace( Tracer.INFO, "Ignored ProductField "+ prodId+"/"+cf.fieldNr);
				continue;
			}
			
			prod.addCustomField( cf);
		}
	}
		
	private static void loadIdTypes( Map[] maps)
	{
		int len = maps.length;
		IdType[] ret = new IdType[ len];
	
		for ( int i = 0; i < len; ++i )
		{
			// An ID type is active unless Active is exactly "0"; a missing value counts as active.
			ret[ i] = new IdType( (String )maps[ i].get( "Type"), (String )maps[ i].get( "Name"), (String )maps[ i].get( "Country"), 
								  ! "0".equals( maps[ i].get( "Active")));
		}
			
		commonData.idTypes = ret;
	}
    
    private static void warn( final String msg)
    {
		Runnable r = new Runnable()
					{
						public void run()
						{
							JOptionPane.showMessageDialog( null, MessageFormat.getTextComponent( msg), DialogText.WARNING_TITLE,
														   JOptionPane.WARNING_MESSAGE);
						}
					};
		
		// invokeLater queues the dialog on the Swing event thread and returns at once, so loading
		// goes on; the dialog has no parent component.
		SwingUtilities.invokeLater( r);
    }

}
