/*
 * Binds the card-neutral CCCP steps to the AcosID action codes defined in CccpAction. Each public
 * method passes its arguments unchanged to the inherited overload of the same name and adds one
 * fixed code, or two for the encryption personalisation step. All request handling therefore stays
 * in CccpCommunicator, and this class only chooses the code. The constructor fills the inherited
 * identifier fields and the dispatcher reference before any step can run.
 */
package com.hp.atrust.crs.activation.cccp;

import com.hp.atrust.crs.activation.data.CccpPinPukResponse;
import com.hp.atrust.crs.activation.data.CccpSigCertResponse;
import com.hp.atrust.crs.activation.data.Challenge;
import com.hp.atrust.crs.activation.data.EncCertData;
import com.hp.atrust.crs.activation.data.InfoboxResponse;
import com.hp.atrust.crs.activation.data.PersdataEncResponse;
import com.hp.atrust.crs.activation.data.RegisterCardData;
import com.hp.atrust.explorer.CommonData;

/**
 * Communicates with AcosId cards. Implements ICccpCommunicator by mapping each step to its AcosId action code,
 * including genAuthMF, verAuthMF, getSetPinPukMF, genAuthInfobox, verAuthInfobox, getInfobox, genAuthEid,
 * verAuthEid, verDecEid, DecVersionEfAtr and GetVersionEfAtr. <br>
 * The communicator is initiated with some particular configuration parameters; generating the card data
 * passes the EfAtr on to the dispatcher.
 */
public class AcosIdCccpCommunicator extends CccpCommunicator implements ICccpCommunicator 
{
	public AcosIdCccpCommunicator(String idicc, String cin, String csn, String raCode, String raBranch) 
	{
		this.idicc = idicc;
		this.cin = cin;
		this.csn = csn;
		this.raCode = raCode;
		this.raBranch = raBranch;
		// The dispatcher is read from the CommonData singleton only once, here, so this instance
		// keeps that dispatcher even if the shared field is later replaced.
		this.dispatcher = CommonData.getInstance().cccpDisp;
	}
	
	/**
	 * efAtr is forwarded as given, null included, with code 280, while the CardOS communicator
	 * always drops it.
	 */
	public byte[] generateCarddata(String cardVersion, String efAtr)
	{
		return generateCarddata(cardVersion, efAtr, CccpAction.GEN_CARD_ACOSID); 
	}
	
	public String genAuthSig(RegisterCardData rcd)
	{
		return genAuthSig(rcd, CccpAction.GEN_AUTH_SIG_ACOSID);
	}
    
    public String verAuthSig(byte[] authIcc)
	{
		return verAuthSig(authIcc, CccpAction.VER_AUTH_SIG_ACOSID);
	}
    
    public boolean verDecSig(byte[] sMPuKSS)
	{
		return verDecSig(sMPuKSS, CccpAction.VER_DEC_SIG_ACOSID);
	}
    
    public CccpSigCertResponse persDataSig(String c_ch_ds)
    {
    	return persDataSig(c_ch_ds, CccpAction.PERSDATA_SIG_ACOSID);
    }

    public String genAuthEnc(EncCertData ecd)
	{
    	return genAuthEnc(ecd, CccpAction.GEN_AUTH_ENC_ACOSID);
	}

	public boolean verAuthEnc(byte[] authIcc)
	{
		return verAuthEnc(authIcc, CccpAction.VER_AUTH_ENC_ACOSID);
	}
	
	public PersdataEncResponse getPersDataEnc(String encCert)
	{
		// Passes two codes in this parameter order: 288 for the encryption personalisation data
		// and 290 for the RSA import.
		return getPersDataEnc(encCert, CccpAction.PERSDATA_ENC_ACOSID, CccpAction.IMPORT_RSA_ACOSID);
	}
	
	public String genAuthMF(Challenge challenge)
	{
		return genAuthMF(challenge, CccpAction.GEN_AUTH_MF_ACOSID);
	}
	
	public String genAuthInfobox(Challenge challenge, String CcInfb)
	{
		return genAuthInfobox(challenge, CcInfb, CccpAction.GEN_AUTH_INFB_ACOSID);
	}
	
	public String verAuthMF(byte[] authIcc)
	{
		return verAuthMF(authIcc, CccpAction.VER_AUTH_MF_ACOSID);
	}
	
	public boolean verAuthInfobox(byte[] authIcc)
	{
		return verAuthInfobox(authIcc, CccpAction.VER_AUTH_INFB_ACOSID);
	}
	
	public CccpPinPukResponse getSetPinPukMF()
	{
		return getSetPinPukMF(CccpAction.SET_PINPUK_MF_ACOSID);
	}
	
	public InfoboxResponse getInfobox()
	{
		return getInfobox(CccpAction.PERSDATA_INFB_ACOSID);
	}
	
	/**
	 * The three eID steps use codes 299 to 301, which have no CardOS counterpart in CccpAction.
	 */
	public String genAuthEid(Challenge rcd)
	{
		return genAuthEid(rcd, CccpAction.GEN_AUTH_EID_ACOSID);
	}

	public String verAuthEid(byte[] authIcc)
	{
		return verAuthEid(authIcc, CccpAction.VER_AUTH_EID_ACOSID);
	}

	public String verDecEid(byte[] smPubKeyEid)
	{
		return verDecEid(smPubKeyEid, CccpAction.VER_DEC_EID_ACOSID);
	}
	
	public boolean commit()
	{
		return commit(CccpAction.COMMIT_ACOSID);
	}
	
	/**
	 * The EF.ATR version codes 302 and 303 carry no AcosID suffix, yet in these files only this
	 * class sends them; the CardOS communicator returns null and false for the same two steps.
	 */
	public String GetVersionEfAtr()
	{
		return GetVersionEfAtr(CccpAction.GET_VERSION_EF_ATR);
	}
	
	public boolean DecVersionEfAtr(String smVersion)
	{
		return DecVersionEfAtr(smVersion, CccpAction.DEC_VERSION_EF_ATR);
	}
}
