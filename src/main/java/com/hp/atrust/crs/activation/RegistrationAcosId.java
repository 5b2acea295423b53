package com.hp.atrust.crs.activation;

import com.hp.atrust.crs.activation.cccp.AcosIdCccpCommunicator;
import com.hp.atrust.crs.activation.data.CardData;
import com.hp.atrust.crs.smartcard.AcosIdSmartCard;
import com.hp.atrust.dialogs.panels.CertificatePanel;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;

import java.util.ResourceBundle;

/**
 * Encapsulates the task of applying information received from CRS to the ACOS ID smart card.
 *
 */
public class RegistrationAcosId extends RegistrationProcess {

	/** Trace interface. */
	private static Tracer tracer = Tracer.getInstance();

	/** Resource bundle for languages files. */
	private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

    /** Session object. */
    private Session session = null;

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
    public RegistrationAcosId(Session s, String cin, String csn, String raCode, String raBranch)
    	throws Pkcs11Exception {
        // The card must be reachable here: the card data is read before the CCCP communicator
        // exists, because that communicator is built from the card serial.
        session = s;
        slotId = session.getSlotID();
        // The smart card object must exist before getCardData is called on the next line.
        smartCard = new AcosIdSmartCard(session);
		CardData cd = smartCard.getCardData();
        cccpCommunicator = new AcosIdCccpCommunicator(cd.getSerial(), cin, csn, raCode, raBranch);

        // These flags turn on two steps in RegistrationProcess: EID activation after commit, and
        // the EF.ATR exchange at the end of writeMfCardos. Both default to false.
        activateEid = true;
        sendEfAtr = true;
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
	{ // no SIG PUK is set on this card
	}

}
