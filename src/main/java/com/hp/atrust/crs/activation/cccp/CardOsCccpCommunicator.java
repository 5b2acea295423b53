/*
 * Binds the card-neutral CCCP steps to the CardOS action codes. Each call is forwarded with its
 * arguments to the inherited overload of the same name, plus one fixed code, or two for the
 * encryption personalisation step. The three eID steps and both EF.ATR version steps make no call
 * at all and return null or false. A caller driving a CardOS card therefore has to read those
 * results as not supported rather than as an answer from the card.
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
 * Communicates with CardOS cards. Implements ICccpCommunicator by mapping each step to its CardOS action code.
 * The eID and EF.ATR version steps are not supported and return null or false. <br>
 * The communicator is initiated with some particular configuration parameters; no EfAtr is passed when
 * generating the card data.
 */
public class CardOsCccpCommunicator extends CccpCommunicator implements ICccpCommunicator 
{
	public CardOsCccpCommunicator(String idicc, String cin, String csn, String raCode, String raBranch) 
	{
		this.idicc = idicc;
		this.cin = cin;
		this.csn = csn;
		this.raCode = raCode;
		this.raBranch = raBranch;
		this.dispatcher = CommonData.getInstance().cccpDisp;
	}
	
	public byte[] generateCarddata(String cardVersion, String efAtr)
	{
		// Always sends null in place of efAtr, so whatever EF.ATR the caller supplies is not
		// passed on with code 180.
		return generateCarddata(cardVersion, null, CccpAction.CARDOS_GEN_CARD);
	}
    
	public String genAuthSig(RegisterCardData rcd)
	{
		return genAuthSig(rcd, CccpAction.CARDOS_GEN_AUTH_SIG);
	}
	
	public String verAuthSig(byte[] authIcc)
	{
		return verAuthSig(authIcc, CccpAction.CARDOS_VER_AUTH_SIG);
	}
    
    public boolean verDecSig(byte[] sMPuKSS)
	{
		return verDecSig(sMPuKSS, CccpAction.CARDOS_VER_DEC_SIG);
	}
    
    public CccpSigCertResponse persDataSig(String c_ch_ds)
    {
    	return persDataSig(c_ch_ds, CccpAction.CARDOS_PERSDATA_SIG);
    }

	public String genAuthEnc(EncCertData ecd)
	{
		return genAuthEnc(ecd, CccpAction.CARDOS_GEN_AUTH_ENC);
	}
	
	public boolean verAuthEnc(byte[] authIcc)
	{
		return verAuthEnc(authIcc, CccpAction.CARDOS_VER_AUTH_ENC);
	}
	
	public PersdataEncResponse getPersDataEnc(String encCert)
	{
		// Passes 188 for the encryption personalisation data and 190 for the RSA import, the
		// CardOS counterparts of the AcosID codes 288 and 290.
		return getPersDataEnc(encCert, CccpAction.CARDOS_PERSDATA_ENC, CccpAction.CARDOS_IMPORT_RSA);
	}
	
	public String genAuthMF(Challenge challenge)
	{
		return genAuthMF(challenge, CccpAction.CARDOS_GEN_AUTH_MF);
	}
	
	public String genAuthInfobox(Challenge challenge, String CcInfb)
	{
		return genAuthInfobox(challenge, CcInfb, CccpAction.CARDOS_GEN_AUTH_INFOBOX);
	}
	
	public String verAuthMF(byte[] authIcc)
	{
		return verAuthMF(authIcc, CccpAction.CARDOS_VER_AUTH_MF);
	}
	
	public boolean verAuthInfobox(byte[] authIcc)
	{
		return verAuthInfobox(authIcc, CccpAction.CARDOS_VER_AUTH_INFOBOX);
	}
	
	public CccpPinPukResponse getSetPinPukMF()
	{
		return getSetPinPukMF(CccpAction.CARDOS_SET_PINPUK_MF);
	}
	
	public InfoboxResponse getInfobox()
	{
		return getInfobox(CccpAction.CARDOS_CA_PERSDATA_INFOBOX);
	}
	
	public String genAuthEid(Challenge rcd)
	{
		// CccpAction defines no CardOS code for the eID steps, so no dispatcher call is made and
		// null is returned; verAuthEid and verDecEid below do the same.
		return null;
	}
	
	public String verAuthEid(byte[] authIcc)
	{
		return null;
	}
	
	public String verDecEid(byte[] smPubKeyEid)
	{
		return null;
	}
	
	public boolean commit()
	{
		return commit(CccpAction.CARDOS_COMMIT);
	}
	
	public String GetVersionEfAtr()
	{
		return null;
	}
	
	public boolean DecVersionEfAtr(String smVersion)
	{
		// Returns false without a dispatcher call, so no version decryption is ever performed for
		// a CardOS card.
		return false;
	}
}
