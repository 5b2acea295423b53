/*
 * Changes or first sets a token's signature or encryption PIN through PKCS#11 and reports the
 * outcome to the user. Every public change and set variant delegates to one private method,
 * differing only in whether a session is passed and whether the PIN is set initially. That method
 * finds the private key by label, shows a card-specific PIN prompt and writes CKA_SECONDARY_AUTH
 * on the key. It then shows a success or error dialog and returns the caught exception, or null on
 * success. getMessage and reset both depend on the ro.cert.label setting.
 */
package com.hp.atrust.crs;

import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Attribute;
import com.hp.pkcs11.ObjectHandle;
import com.hp.pkcs11.Pkcs11;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Generic PIN handling stuff
 */
public class Pin 
{
	private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
	private static CommonData commonData = CommonData.getInstance();
	private static Tracer tracer = Tracer.getInstance();
    
    public static Exception change( int slot, boolean sig, JComponent comp, int extCardType) 
    {
		return change( slot, null, sig, false, comp, extCardType);
	}
    
	public static Exception change( Session s, int slot, boolean sig, JComponent comp, int extCardType) 
	{
		return change( slot, s, sig, false, comp, extCardType);
	} 
    
	/**
	 * Slot 0 is used only if s is null.
	 */
	public static Exception set( Session s, boolean sig, JComponent comp, int extCardType) 
	{
		return change( 0, s, sig, true, comp, extCardType);
	}

    
	public static Exception set( Session s, int slot, boolean sig, JComponent comp, int extCardType) 
	{
		return change( slot, s, sig, true, comp, extCardType);
	}
	
	public static Exception set( int slot, boolean sig, JComponent comp, int extCardType) 
	{
		return change( slot, null, sig, true, comp, extCardType);
	}
	
	/**
	 * Precondition: a session or a non-negative slot; neither one yields a CrsException that is
	 * shown and returned.
	 */
	private static Exception change( int slot, Session s, boolean sig, boolean initial, JComponent comp, int extCardType) 
	{
		Exception ret = null;
		// Only the signature PIN has its own "set" text; an initial encryption PIN still reports
		// the change text.
		String msg = resSE.getString("msg_ChangeSigPIN_Success");
		if ( !sig)
			msg = resSE.getString("msg_ChangeEncPIN_Success");
        
		if ( initial && sig)
			msg = resSE.getString("msg_SetSigPIN_Success");
		
		String title = resSE.getString("title_Information");
		
		try
		{
            if ( slot < 0 && null == s)
                throw new CrsException( "Invalid slot id and no session in Pin.change()");
            
			String lbl = sig ? "SK.CH.SIG" : "SK.CH.EKEY";
			// Records whether this method opens the session itself, which decides closing in the
			// finally block.
			boolean opened = null == s;
			try
			{
				if ( null == s)
					s = Pkcs11.getInstance().openSession( "PIN", slot, true);
				
				ObjectHandle[] oh = s.findObjects( new Attribute[] { new Attribute( Attribute.CKA_CLASS, Attribute.CKO_PRIVATE_KEY), 
																	 new Attribute( Attribute.CKA_LABEL, lbl)} );
				// Exactly one matching private key is required; none or several end with
				// CrsException.
				if ( null == oh || 1 != oh.length)
					throw new CrsException( MessageFormat.format( resSE.getString("msg_ObjNotFound"), new Object[] {
																Attribute.classToString( Attribute.CKO_PRIVATE_KEY), lbl}));
               
				String msgid = "msg_PinDefault";
                try
                {
                    if ( !sig)
                        msgid = "msg_ChangeEncPIN";
                    
                    if ( initial && sig)
                    {
                        msgid = "msg_SetSigPIN_Starcos";
                        // An unknown card type is resolved from the current token; any Throwable
                        // in this block keeps the message id chosen so far, such as
                        // msg_PinDefault.
                        if ( ExtCard.UNKNOWN == extCardType)
                            extCardType = Token.get().getType();
                        
                        // ACOS, CARDOS and ACOS_ID share the ACOS text, WU has its own, and every
                        // other type keeps the Starcos text.
                        if ( ExtCard.ACOS == extCardType ||
                             ExtCard.CARDOS == extCardType ||
                             ExtCard.ACOS_ID == extCardType )
                            msgid = "msg_SetSigPIN_ACOS";
                        else if ( ExtCard.WU == extCardType)
                            msgid = "msg_SetSigPIN_WU";
                    }
                    
                    if ( !initial && sig)
                    {
                        msgid = "msg_ChangeSigPIN_Starcos";
                        if ( ExtCard.UNKNOWN == extCardType)
                            extCardType = Token.get().getType();
                        
                        if ( ExtCard.ACOS == extCardType ||
                             ExtCard.CARDOS == extCardType ||
							 ExtCard.ACOS_ID == extCardType )
                            msgid = "msg_ChangeSigPIN_ACOS";
                        else if ( ExtCard.WU == extCardType)
                            msgid = "msg_ChangeSigPIN_WU";
                    }
                }
                catch( Throwable th){}
	   	        
                Splash.showPinMessage( SwingUtilities.getRootPane( comp).getLayeredPane(), MessageFormat.fixNewLine( resSE.getString( msgid)));
				if ( sig)
					Splash.setTitle( resSE.getString( initial ? "title_SetSigPin" : "title_ChangeSigPin"));
				
				// The attribute is true only when setting a PIN on an ACOS card; every other case
				// writes false.
				s.setAttributeValue( oh[ 0], new Attribute[] { new Attribute( Attribute.CKA_SECONDARY_AUTH, initial && ExtCard.ACOS == extCardType)});
			}
			finally
			{
				// ACOS dies, when we logout too early
				if ( null != s && ( opened || ( extCardType != ExtCard.CARDOS && extCardType != ExtCard.ACOS_ID )))
					s.close();
				Splash.hide();
			}
		}
		catch( Pkcs11Exception px)
		{ 
			tracer.traceError( px);
			title = resSE.getString("title_Error");
			
			String msgid = null;
			// The failure text depends on the operation, and the exception builds the user message
			// from that key.
			if (initial && sig)
				msgid = "msg_SetSigPIN_Failed";
			else if (sig)
				msgid = "msg_ChangeSigPIN_Failed";
			else
				msgid = "msg_ChangeEncPIN_Failed";
                
			msg = px.getUserMessage( msgid);
			ret = px;
		}
		catch( Exception e)
		{
			tracer.traceError( e);
			title = resSE.getString("title_Error");
			msg = e.getMessage();
			ret = e;
		}
		finally
		{
			Splash.hide();
		}
		
		// A dialog is shown on both outcomes, with the error title on failure; the exception is
		// returned, not thrown.
		JOptionPane.showMessageDialog( comp, MessageFormat.getTextComponent( msg), title, JOptionPane.INFORMATION_MESSAGE);
		return ret;
	}
   
    
	/** returns a string where RO PIN information is added */
	public static String getMessage( String msg)
	{
		// ro.cert.label defaults to C.CH.EKEY; only C.CH.SIG selects the signature-PIN wording,
		// passed as the single argument to the given message key.
		String certName = commonData.getString( "ro.cert.label", "C.CH.EKEY");
		String pin = resSE.getString( certName.equals( "C.CH.SIG") ? "msg_RoPinSig" : "msg_RoPinEnc");
		return MessageFormat.format( resSE.getString( msg), new Object[] { pin});
	}
    
    /** logs out and logs in again, unless the RO certificate is the signature certificate */
    public static void reset( Session s) throws Pkcs11Exception
    {
		String certName = commonData.getString( "ro.cert.label", "C.CH.EKEY");
        // When the RO certificate is C.CH.SIG, the session is left as it is.
        if ( certName.equals( "C.CH.SIG"))
            return;
        
        try
        {
            // A failed logout is only traced, so the login below still runs.
            s.logout();
        }
        catch( Exception e)  // ACOS does not allow logouts ??
        {
            tracer.trace( Tracer.PKCS11, "Pin.reset logout returns "+e);
        }
        
        s.login( null, false);  // as ro
    }
}
