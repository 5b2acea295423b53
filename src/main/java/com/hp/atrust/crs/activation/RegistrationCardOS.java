package com.hp.atrust.crs.activation;

import com.hp.atrust.crs.activation.cccp.CardOsCccpCommunicator;
import com.hp.atrust.crs.activation.data.CardData;
import com.hp.atrust.crs.smartcard.CardOsSmartCard;
import com.hp.atrust.dialogs.panels.CardItem;
import com.hp.atrust.dialogs.panels.CertificatePanel;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;

import java.util.ResourceBundle;

/**
 * Encapsulates the task of applying information received from CRS to the CardOS smart card.
 *
 */
public class RegistrationCardOS extends RegistrationProcess {

	/** Trace interface. */
	private static Tracer tracer = Tracer.getInstance();

	/** Resource bundle for languages files. */
	private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

    /**
     * Constructor.
     *
     * @param s object to communicate with the PKCS#11 layer
     * @param cin card identifier
     * @param csn card serial number
     * @param raCode registration authority code
     * @param raBranch registration authority branch id
     *
     * @throws Pkcs11Exception in case of any error
     */
    public RegistrationCardOS(Session s, String cin, String csn, String raCode, String raBranch)
    	throws Pkcs11Exception {
        // Same order as the other card types: the session and slot come first, then the card
        // object, then the CCCP communicator built from the serial read off the card.
        session = s;
        slotId = session.getSlotID();
        smartCard = new CardOsSmartCard(session);
		CardData cd = smartCard.getCardData();
        // activateEid and sendEfAtr keep their false defaults, so this card type skips EID
        // activation and the EF.ATR exchange.
        cccpCommunicator = new CardOsCccpCommunicator(cd.getSerial(), cin, csn, raCode, raBranch);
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
	void setSigPuk(CertificatePanel cp, String sig_puk) throws Pkcs11Exception, CrsException
	{
		// If the card rejects the PUK, the whole registration fails. Progress and item 8 are only
		// ticked on success.
		if(!smartCard.setSigPuk(sig_puk)) traceAndThrowCrsException(resSE.getString("err_cardos_write_sig_puk"));
		setProgress(cp, 5, CardItem.PIN_SIG, "set sig puk success");
	}

}
