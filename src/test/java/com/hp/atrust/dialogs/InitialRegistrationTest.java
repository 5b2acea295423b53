package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.explorer.CardNode;
import com.hp.atrust.explorer.SignatoryNode;

import java.util.ResourceBundle;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Initial registration (job 24) from a search without match: signatory, contract and
 * registration images scanned with the scanner stand-in, sent to the CCCP stand-in and archived;
 * a change sent before a virtual card is issued.
 */
public class InitialRegistrationTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final ResourceBundle res = ResourceBundle.getBundle("crs");

	@BeforeClass
	public static void start() throws Exception {
		logOn(tmp.getRoot().toPath(), "", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		closeDialogs();
		exit();
	}

	@After
	public void closeWizard() throws Exception {
		closeDialogs();
	}

	@Test(timeout = 120000)
	public void newSignatoryWithScannedImagesIsFoundByALaterSearch() throws Exception {
		startSearch("Zeller");
		answer(res.getString("action_InitReg"));
		InitRegWizard w = window(InitRegWizard.class);
		click(w, DialogText.BUTT_NEXT);
		assertEquals(res.getString("msg_CorrectInvalidFields"), message());
		signatory(w, "Zeller");
		click(w, DialogText.BUTT_NEXT);
		product(w, "12", "Kanzleikonto");
		click(w, res.getString("button_Scan"));
		click(w, DialogText.BUTT_NEXT);
		click(w, DialogText.BUTT_FINISH);
		assertEquals(res.getString("msg_InitRegDone") + ", " + res.getString("msg_ScanRegImagesSent"), message());

		CardNode card = card("Zeller", "0001");
		String cin = value(card, Card.CIN);
		assertEquals("12", value(card, Card.PRODUCT));
		assertEquals(3, onEdt(() -> card.getChildCount()).intValue());
		for (String image : new String[] { "IM01", "IM02", "IM03" })
			assertEquals(image, 1, images(null, cin + "_0001_" + image));
	}

	@Test(timeout = 120000)
	public void changeSentBeforeIssueUpdatesTheSignatoryThisWizardRegistered() throws Exception {
		sendForIssue(registerVirtualCard("Moser"));
		SignatoryNode earlier = (SignatoryNode) selected().getParent();
		closeDialogs();

		InitRegWizard w = registerVirtualCard("Berger");
		sendForIssue(w);
		assertEquals(res.getString("msg_CardModified"), changeBeforeIssue(w));
		assertEquals("Moser", value(earlier, Sig.SURNAME));
		assertEquals("Berger", value((SignatoryNode) selected().getParent(), Sig.SURNAME));
	}

	/** Registers Peter of that surname with a virtual card, which is issued at once, up to the last step. */
	private static InitRegWizard registerVirtualCard(String surname) throws Exception {
		startSearch(surname);
		answer(res.getString("action_InitReg"));
		InitRegWizard w = window(InitRegWizard.class);
		signatory(w, surname);
		click(w, DialogText.BUTT_NEXT);
		product(w, "81", "Privatkonto");
		return w;
	}

	/** Chooses the product, fills in the bank account and goes on. */
	private static void product(InitRegWizard w, String product, String accountInfo) throws Exception {
		set(w, "Product", product);
		set(w, Card.IBAN, "AT483200000012345864");
		set(w, Card.BIC, "RLNWATWW");
		set(w, "AccountInfo", accountInfo);
		click(w, DialogText.BUTT_NEXT);
	}

	/** Fills in Peter of that surname, the surname taken from the search. */
	private static void signatory(InitRegWizard w, String surname) throws Exception {
		set(w, Sig.GIVEN_NAME, "Peter");
		set(w, Sig.PLACE_OF_BIRTH, "Innsbruck");
		set(w, Sig.DATE_OF_BIRTH, "19850512");
		set(w, Sig.SEX_CODE, "0");
		set(w, Sig.PASSWORD, "Geheim7");
		set(w, Sig.MAIL_ADDRESS1, "Peter " + surname);
		set(w, Sig.MAIL_ADDRESS3, "Bahnhofstrasse 7");
		set(w, Sig.MAIL_ZIP, "6020");
		set(w, Sig.MAIL_ADDRESS4, "Innsbruck");
		set(w, "ContactEMail", "peter." + surname.toLowerCase() + "@example.org");
	}
}
