package com.hp.atrust.crs.activation;

import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.crs.CrsCertReq;
import com.hp.atrust.crs.Pin;
import com.hp.atrust.crs.activation.cccp.ICccpCommunicator;
import com.hp.atrust.crs.activation.data.CardData;
import com.hp.atrust.crs.activation.data.CccpCertificateResponse;
import com.hp.atrust.crs.activation.data.CccpPinPukResponse;
import com.hp.atrust.crs.activation.data.CccpSigCertResponse;
import com.hp.atrust.crs.activation.data.Challenge;
import com.hp.atrust.crs.activation.data.EncCertData;
import com.hp.atrust.crs.activation.data.InfoboxResponse;
import com.hp.atrust.crs.activation.data.PersdataEncResponse;
import com.hp.atrust.crs.activation.data.RegisterCardData;
import com.hp.atrust.crs.smartcard.ISmartCard;
import com.hp.atrust.dialogs.CrsWizard;
import com.hp.atrust.dialogs.Step2ActivateWizard;
import com.hp.atrust.dialogs.panels.CardItem;
import com.hp.atrust.dialogs.panels.CertificatePanel;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;

import java.util.ResourceBundle;

/**
 * Encapsulates the task of applying information received from CRS to the smart card.
 *
 */
public abstract class RegistrationProcess 
{
	/** Trace interface. */
	private static Tracer tracer = Tracer.getInstance();

	/** Resource bundle for languages files. */
	private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

    /** Session object. */
    protected Session session = null;

    /** Token slot id. */
    protected int slotId = -1;

    /** Smart card communication object. */
    protected ISmartCard smartCard;
    
    /** CCCP communication object. */
    protected ICccpCommunicator cccpCommunicator;

    /** Whether EID shall be activated on smart card. */
    protected boolean activateEid = false;

    /** Whether EF.ATR shall be sent to CRS. */
    protected boolean sendEfAtr = false;

    /**
     * Executes the registration process (except CRS login). 
     * 
     * @param cp progress panel
     * @param crq certificate issuance information received from CRS
     * @param wiz wizard object
     * @param issueFlag <code>true</code> if certificates were issued
     * @throws Exception in case of any error
     */
	public void register(CertificatePanel cp, CrsCertReq crq, CrsWizard wiz, boolean[] issueFlag) throws Exception 
	{
		// A Step2ActivateWizard makes this method do nothing. A multistep request from any other
		// wizard runs only step 1, and everything else runs the complete process.
		boolean step2 = (wiz instanceof Step2ActivateWizard);
		boolean step1 = crq.multistep && !step2;  
		if (step1) doStep1(cp, wiz, issueFlag);
		else if (!step2) doComplete(cp, wiz, issueFlag);
	}

    /**
     * Executes the registration process.
     *
     * @param cp progress panel
     * @param wiz the surrounding CRS wizard
     * @param issueFlag <code>true</code> if certificates were issued
     *
	 * @throws Pkcs11Exception in case of any smart card error
	 * @throws CrsException if one of the tasks fails
	 */
    private void doComplete(CertificatePanel cp, CrsWizard wiz, boolean[] issueFlag) throws Pkcs11Exception, CrsException
	{
    	cp.tick(0);

    	// If doDebug gets no card data from the server, it only prints an error and registration
    	// goes on. A Pkcs11Exception from it does stop registration.
    	doDebug();
    	
		// Card authentication with the server must succeed before any certificate is requested.
		if (!readPubKey()) traceAndThrowCrsException(resSE.getString("err_cardos_init"));
		// Worked total with both certificates: 20+10+20+10+10+10, plus 15 at the end, gives a bar
		// advance of 95.
		setProgress(cp, 20, "cardosReadPubKey success");

		CccpCertificateResponse r = cccpCommunicator.issueCertificates(wiz.getLayeredPane());
		if (r == null) traceAndThrowCrsException(resSE.getString("err_cardos_issue"));
        // This is set right after issuance and before any card write, so the caller sees the flag
        // even if a later step throws. The caller must pass an array of length 1 or more.
        issueFlag[0] = true;	// indicate that certificates have been issued in order to disable back button

        setProgress(cp, 10, CardItem.CCM, "issueCertificates success");

        // Items 3 and 4 are the signature and encryption certificate rows. Either certificate may
        // be missing from the response.
        if (r.getSigCert() != null) cp.updateItem(CardItem.SIG, CardItem.BUSY, r.getSigCert());
        if (r.getEncCert() != null) cp.updateItem(CardItem.ENC, CardItem.BUSY, r.getEncCert());

		String sig_puk = null;
        if (r.getSigCert() != null)
        {
			// The PUK returned here is held until after the PIN is set, and then passed to
			// setSigPuk. A null PUK means the write failed.
			sig_puk = writeSigCardos(r.getSigCert());
			if (sig_puk == null) traceAndThrowCrsException(resSE.getString("err_cardos_write_sig"));
			setProgress(cp, 20, CardItem.SIG, "writeSigCardos success");
        }

        if (r.getEncCert() != null)
        {
			if (!writeEncCardos(r.getEncCert())) traceAndThrowCrsException(resSE.getString("err_cardos_write_enc"));
			setProgress(cp, 10, CardItem.ENC, "writeEncCardos success");
        }

		if (!writeInfoboxCardos()) traceAndThrowCrsException(resSE.getString("err_cardos_write_info"));
		setProgress(cp, 10, "writeInfoboxCardos success");
		
		if (!writeMfCardos()) traceAndThrowCrsException(resSE.getString("err_cardos_write_mf"));
		setProgress(cp, 10, "writeMfCardos success");
		
		// Commit happens only after every card write has succeeded. Certificates are reported to
		// CRS only after the commit.
		if (!cccpCommunicator.commit()) traceAndThrowCrsException(resSE.getString("err_cardos_register"));

		if (!cccpCommunicator.addCertificatesToCrs(r)) traceAndThrowCrsException(resSE.getString("err_cardos_cms_cert"));

		// EID activation runs after commit, and only when a subclass set activateEid.
		if (activateEid && !doEid()) traceAndThrowCrsException(resSE.getString("err_cardos_eid"));

        if (r.getSigCert() != null)
        {
    		tracer.trace(Tracer.INFO, "handle sig cert");
    		// The signature application is selected first so that the PIN set next applies to it.
    		// Pin.set reports failure by returning an exception rather than throwing it.
    		smartCard.selectSigApp();
		    Exception t = Pin.set(session, slotId, true, cp, ExtCard.CARDOS);
	        if (t != null) traceAndThrowCrsException(t.getMessage());
	        setProgress(cp, 5, CardItem.PIN_SIG, "set sig pin success");
	        // Subclasses decide what this does: CardOS writes the PUK, ACOS ID does nothing.
	        setSigPuk(cp, sig_puk);
			// CCCP is told the PIN is set only after both the PIN and setSigPuk have succeeded.
			if (!cccpCommunicator.setPinSet()) traceAndThrowCrsException(resSE.getString("err_cardos_cms_modify"));
			setProgress(cp, 10, CardItem.CMS, "register finished");
        }
        else
        {
    		tracer.trace(Tracer.INFO, "no sig cert");
			setProgress(cp, 15, "sig not required");
        }
	}

	
	/**
     * Executes the step 1 registration process. 
     *
     * @param cp progress panel
     * @param wiz the surrounding CRS wizard
     * @param issueFlag <code>true</code> if certificates were issued
     *
     * @throws Pkcs11Exception in case of any smart card error
     * @throws CrsException if one of the tasks fails
     */
	private void doStep1(CertificatePanel cp, CrsWizard wiz, boolean[] issueFlag) throws CrsException, Pkcs11Exception {
	    // obtain an encryption certificate from CRS.
		CccpCertificateResponse r = cccpCommunicator.issueCertificates(wiz.getLayeredPane());
		// Worked total: five ticks of 20 advance the bar by 100.
		if (r == null) traceAndThrowCrsException(resSE.getString("err_cardos_issue"));
		issueFlag[0] = true;	// indicate that certificates have been issued in order to disable back button
	
	    setProgress(cp, 20, CardItem.CCM, "issueCertificates success");
	    // Step 1 uses the encryption certificate without a null check; the signature certificate
	    // is not used.
	    cp.updateItem(CardItem.ENC, CardItem.BUSY, r.getEncCert());
	
	    if (!writeEncCardos(r.getEncCert())) traceAndThrowCrsException(resSE.getString("err_cardos_write_enc"));
	    setProgress(cp, 20, CardItem.ENC, "writeEncCardos success");

		if (!writeInfoboxCardos()) traceAndThrowCrsException(resSE.getString("err_cardos_write_info"));
		setProgress(cp, 20, "writeInfoboxCardos success");

		if (!writeMfCardos()) traceAndThrowCrsException(resSE.getString("err_cardos_write_mf"));
		setProgress(cp, 20, "writeMfCardos success");

		if (!cccpCommunicator.commit()) traceAndThrowCrsException(resSE.getString("err_cardos_register"));
		if (!cccpCommunicator.addCertificatesToCrs(r)) traceAndThrowCrsException(resSE.getString("err_cardos_cms_cert"));

		setProgress(cp, 20, CardItem.CMS1, "register finished");
	}

	/**
	 * Read public keys.
	 * @throws Pkcs11Exception in case of any smart card error
	 * @return <code>true</code> in case of success
	 */
	private boolean readPubKey() throws Pkcs11Exception
	{
		// This is a challenge-response chain where each result feeds the next call, so the order
		// is fixed. The first null or failed check ends it with false.
		RegisterCardData rcd = smartCard.getSigChallenge();
		String authifd = cccpCommunicator.genAuthSig(rcd);
		if (authifd == null) { tracer.trace(Tracer.ERROR, "error authifd = null"); return false; }
		
		String authifdApdu = smartCard.getExternalAuthenticateCommand(authifd);
		if (authifdApdu == null) { tracer.trace(Tracer.ERROR, "error getAuthIccAPDU failed"); return false; }
		
		byte[] authIcc = smartCard.getApduResponse(authifdApdu);
		if (authIcc == null) { tracer.trace(Tracer.ERROR, "error authIcc = null"); return false; }
        
		String MacRequest = cccpCommunicator.verAuthSig(authIcc);
		if (MacRequest == null) { tracer.trace(Tracer.ERROR, "error getting MAC request from server"); return false; }
        
		// The server's MAC-protected command goes to the card, and the card's reply goes back for
		// verDecSig.
		byte[] SMPuKSS = smartCard.getApduResponse(MacRequest);
		if (SMPuKSS == null) { tracer.trace(Tracer.ERROR, "error getSMPuKSS"); return false; }
       
		if (!cccpCommunicator.verDecSig(SMPuKSS)) { tracer.trace(Tracer.ERROR, "error verDecSig failed"); return false; }
		
		return true;
	}


    /**
	 * Writes the signature certificate into the smart card.
	 * @param sigCert relevant certificate issued by CRS
	 * @return SIG PUK received from CCCP, or <code>null</code> on failure
     * @throws Pkcs11Exception in case of any smart card error
	 */
    private String writeSigCardos(String sigCert) throws Pkcs11Exception
    {
		CccpSigCertResponse sigCertResponse = cccpCommunicator.persDataSig(sigCert);
        if (sigCertResponse == null) { tracer.trace(Tracer.ERROR, "error cardos30 call server"); return null; }

        // The server supplies the command block together with the expected responses to check it
        // against.
        if (!smartCard.executeApduBlock(sigCertResponse.getSigCert_apdu(), sigCertResponse.getSigCert_resp()))
        {
            tracer.trace(Tracer.ERROR, "error write sig cert");
            return null;
        }

        // The PUK is returned only after both the certificate block and the TPIN command have
        // succeeded.
        if (!smartCard.isApduSuccessfull(sigCertResponse.getSigSetTpinApdu(), "error write sig tpin")) return null;

        return sigCertResponse.getSigPuk();
    }


    /**
     * Writes the encryption certificate into the smart card.
     * @param encCert relevant certificate issued by CRS
     * @return <code>true</code> in case of success
     * @throws Pkcs11Exception in case of any smart card error
     */
    private boolean writeEncCardos(String encCert) throws Pkcs11Exception
    {
		// The card must be authenticated for encryption before the personalisation data is fetched
		// from the server.
		EncCertData ecd = smartCard.getEncChallenge();
        if (ecd == null) { tracer.trace(Tracer.ERROR, "error cardos4 call card"); return false; }

        String authIfd = cccpCommunicator.genAuthEnc(ecd);
        if (authIfd == null) { tracer.trace(Tracer.ERROR, "error acos 40 call server"); return false; }

        String authIfdApdu = smartCard.getExternalAuthenticateCommand(authIfd);
        if (authIfdApdu == null) { tracer.trace(Tracer.ERROR, "error getAuthIccAPDU"); return false; }

        byte[] authIcc = smartCard.getApduResponse(authIfdApdu);
        if (authIcc == null) { tracer.trace(Tracer.ERROR, "error cardos5 call card"); return false; }

        if (!cccpCommunicator.verAuthEnc(authIcc)) { tracer.trace(Tracer.ERROR, "error acos 50 call server"); return false; }

		PersdataEncResponse apduResponse = cccpCommunicator.getPersDataEnc(encCert);
        if (apduResponse == null) { tracer.trace(Tracer.ERROR, "error getPersDataEnc"); return false; }

        // The certificate is written before the key; if the certificate fails, the key is never
        // written.
        if (!smartCard.executeApduBlock(apduResponse.getCertApdu(), apduResponse.getCertResp()))
        {
            tracer.trace(Tracer.ERROR, "error write enc cert"); 
            return false;
        }

        if (!smartCard.executeApduBlock(apduResponse.getKeyApdu(), apduResponse.getKeyResp()))
        {
        	tracer.trace(Tracer.ERROR, "error write enc key");
            return false;
        }

        return true;
    }

   /**
     * Writes card serial number and card identifier to the smart card.
     * @return <code>true</code> in case of success
     * @throws Pkcs11Exception in case of any smart card error
     */
    private boolean writeMfCardos() throws Pkcs11Exception
    {
    	Challenge mfChallenge = smartCard.getMfChallenge();
    	if (mfChallenge == null) { tracer.trace(Tracer.ERROR, "error getMfChallenge"); return false; }

    	String authIfd = cccpCommunicator.genAuthMF(mfChallenge);
    	if (authIfd == null) { tracer.trace(Tracer.ERROR, "error cardos 70 call server"); return false; }

    	String authIfdApdu = smartCard.getExternalAuthenticateCommand(authIfd);
    	if (authIfdApdu == null) { tracer.trace(Tracer.ERROR, "error getAuthIfdApdu"); return false; }

    	byte[] authIcc = smartCard.getApduResponse(authIfdApdu);
    	if (authIcc == null) { tracer.trace(Tracer.ERROR, "error get authIcc"); return false; }

    	// The server's reply is the command that writes CIN and CSN to the card.
    	String macRequest = cccpCommunicator.verAuthMF(authIcc);
        if (macRequest == null) { tracer.trace(Tracer.ERROR, "error cardos 80 call server"); return false; }

        if (!smartCard.isApduSuccessfull(macRequest, "error WriteCinCsn call card")) return false;
    	
		CccpPinPukResponse ppRes = cccpCommunicator.getSetPinPukMF();
		if (ppRes == null) { tracer.trace(Tracer.ERROR, "error cardos 90 call server"); return false; }
		
		// The PIN is set before the PUK, and a failed PIN stops before the PUK is touched.
		if (!smartCard.isApduSuccessfull(ppRes.getSetPinApdu(), "Error setting PIN")) return false;
		if (!smartCard.isApduSuccessfull(ppRes.getSetPukApdu(), "Error setting PUK")) return false;
		
		// Only cards that set sendEfAtr send EF.ATR; the read command itself comes from the
		// server.
		if (sendEfAtr)
		{
			String readEfAtrCommand = cccpCommunicator.GetVersionEfAtr();
			if (readEfAtrCommand == null) { tracer.trace(Tracer.ERROR, "error GetVersionEfAtr call server"); return false; }
			
			String efAtr = smartCard.readEfAtr(readEfAtrCommand);
			if (efAtr == null) { tracer.trace(Tracer.ERROR, "error reading efAtr"); return false; }
	    	
			if (!cccpCommunicator.DecVersionEfAtr(efAtr)) { tracer.trace(Tracer.ERROR, "error DecVersionEfAtr call server"); return false; }
		}

    	return true;
    }

    /**
     * Writes the infobox into the smart card.
     * @return <code>true</code> in case of success
     * @throws Pkcs11Exception in case of any smart card error
     */
    private boolean writeInfoboxCardos() throws Pkcs11Exception
    {
    	// The infobox status is read before the challenge, and both go into genAuthInfobox.
    	String CcInfb = smartCard.getInfoboxStatus();
		if (CcInfb == null) { tracer.trace(Tracer.ERROR, "error getInfoboxStatus"); return false; }
		
		Challenge challenge = smartCard.getInfoboxChallenge();
		if (challenge == null) { tracer.trace(Tracer.ERROR, "error getInfoboxChallenge"); return false; }
		
		String authIfd = cccpCommunicator.genAuthInfobox(challenge, CcInfb);
		if (authIfd == null) { tracer.trace(Tracer.ERROR, "error genAuthInfobox"); return false; }
		
		String authIfdApdu = smartCard.getExternalAuthenticateCommand(authIfd);
		if (authIfdApdu == null) { tracer.trace(Tracer.ERROR, "error getAuthIfdApdu"); return false; }
		
		byte[] authIcc = smartCard.getApduResponse(authIfdApdu);
		if (authIcc == null) { tracer.trace(Tracer.ERROR, "error get authIcc"); return false; }
		
		if (!cccpCommunicator.verAuthInfobox(authIcc)) { tracer.trace(Tracer.ERROR, "error verAuthInfobox"); return false; }
		
		InfoboxResponse infobox = cccpCommunicator.getInfobox();
		if (infobox==null) { tracer.trace(Tracer.ERROR, "error getInfobox"); return false; }
		
		// The infobox is written only after the server has verified the card's response.
		if (!smartCard.executeApduBlock(infobox.getApduCommand(), infobox.getApduResponse()))
		{
			tracer.trace(Tracer.ERROR, "error write infobox"); 
		    return false;
		}

		return true;
    }

	
	/**
	 * Reads card data and EF.ATR and asks the server to generate card data. Only a null result is
	 * checked, and it is reported on stderr.
	 */
	public void doDebug() throws Pkcs11Exception {
		//get Card Data and EF.ATR
		CardData cd = smartCard.getCardData();
		String efAtr = smartCard.readEfAtr();
		
		//generate PIN and PUK for display on CRS letter
		byte[] pinPukLetter = cccpCommunicator.generateCarddata(cd.getCardVersion(), efAtr);
		if (pinPukLetter == null) { System.err.println("GenerateCarddataCardOs failed"); return; }		
	}
	
	
	/**
     * Traces the message and throws a CrsException with it.
	 * @param message the error message
	 * @throws CrsException always
	 */
	protected void traceAndThrowCrsException(String message) throws CrsException
	{
		// The message is traced at ERROR before the throw, so it reaches the trace even if a
		// caller catches the exception.
		tracer.trace(Tracer.ERROR, message);
		throw new CrsException(message);
	}


	/**
	 * Increments progress bar and displays a message.
	 * 
	 * @param cp relevant UI element
	 * 
	 * @param tick progress bar value to be added
	 * @param item item in the message panel that shall be ticked
	 * @param message text message to be displayed
	 */
	protected void setProgress(CertificatePanel cp, int tick, int item, String message)
	{
        // The message-panel item is updated with 1 before the bar advances.
        cp.updateItem(item, CardItem.OK);
        setProgress(cp, tick, message);
	}

    /**
	 * Increments progress bar and traces a message.
	 * 
	 * @param cp relevant UI element
	 * 
	 * @param tick progress bar value to be added
	 * @param message text message to be traced
	 */
	private void setProgress(CertificatePanel cp, int tick, String message)
	{
		// The tick value is added to the bar. The message goes only to the DEBUG trace.
		cp.tick(tick);
		tracer.trace(Tracer.DEBUG, message);
	}


	/**
	 * Communicates with CCCP and CRS in order to activate the EID function.
     *
     * @throws Pkcs11Exception in case of any smart card error
	 * @return <code>true</code> if everything was ok, otherwise <code>false</code>
	 */
	private boolean doEid() throws Pkcs11Exception
	{
		// Same chain as readPubKey, but the final step returns the EID public key. Only a null
		// result is checked.
		Challenge c = smartCard.getEidChallenge();

        String authifd = cccpCommunicator.genAuthEid(c);
        if (authifd == null) { tracer.trace(Tracer.ERROR, "error authifd = null"); return false; }
        
		String authifdApdu = smartCard.getExternalAuthenticateCommand(authifd);
		if (authifdApdu == null) { tracer.trace(Tracer.ERROR, "error getAuthIccAPDU failed"); return false; }
		
		byte[] authIcc = smartCard.getApduResponse(authifdApdu);
		if (authIcc == null) { tracer.trace(Tracer.ERROR, "error authIcc = null"); return false; }
        
		String MacRequest = cccpCommunicator.verAuthEid(authIcc);
		if (MacRequest == null) { tracer.trace(Tracer.ERROR, "error getting MAC request from server"); return false; }
        
		byte[] smPubKeyEid = smartCard.getApduResponse(MacRequest);
		if (smPubKeyEid == null) { tracer.trace(Tracer.ERROR, "error smPubKeyEid"); return false; }
       
		String pubKeyEid = cccpCommunicator.verDecEid(smPubKeyEid);
		if (pubKeyEid == null) { tracer.trace(Tracer.ERROR, "error verDecEid failed"); return false; }
		
		return true;
	}


	/**
	 * Sets the SIG PUK on the smart card.
	 *
	 * @throws Pkcs11Exception in case of any smart card error
	 * @throws CrsException if an error occurs
	 * 
	 * @param cp progress panel
	 * @param sig_puk PUK to be set
	 */
	abstract void setSigPuk(CertificatePanel cp, String sig_puk) throws Pkcs11Exception, CrsException;

}
