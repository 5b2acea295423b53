/*
 * Exercises the add-card wizard started from an existing card node, in two tests. One walks every
 * wizard page, sets an engraving line and a custom field, and checks the product and fields of the
 * new card. The other runs the wizard twice with a virtual card and checks that a change sent
 * before issue reaches only the second card, while the first keeps its CSN. The After method
 * closes open dialogs, so each test starts without a leftover wizard.
 */
package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;

import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Billing;
import com.hp.atrust.constants.Card;
import com.hp.atrust.explorer.CardNode;

import java.util.ResourceBundle;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Add a card (job 27) to Maria Muster: a copy of her card 0001 with its custom field as default,
 * found under her as card 0003 afterwards; a change sent before a virtual card is issued.
 */
public class AddCardTest {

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
	public void addedCardIsFoundUnderTheSignatory() throws Exception {
		run(card("Muster", "0001"), tree.addCardAction);
		AddCardWizard w = window(AddCardWizard.class);
		click(w, DialogText.BUTT_NEXT);
		set(w, Card.ENGRAVURE_LINE2, "Vertrieb");
		click(w, DialogText.BUTT_NEXT);
		set(w, "Abteilung", "Vertrieb");
		click(w, DialogText.BUTT_NEXT);
		click(w, DialogText.BUTT_FINISH);
		assertEquals(res.getString("msg_CardAdded"), message());

		CardNode card = card("Muster", "0003");
		assertEquals("10", value(card, Card.PRODUCT));
		assertEquals("Vertrieb", value(card, Card.ENGRAVURE_LINE2));
		assertEquals("Vertrieb", value(card, "cf1"));
	}

	@Test(timeout = 120000)
	public void changeSentBeforeIssueUpdatesTheCardThisWizardAdded() throws Exception {
		sendForIssue(addVirtualCard());
		// The card selected after the first send is remembered with its CSN, so the second run can
		// be checked not to have altered it.
		CardNode earlier = (CardNode) selected();
		String csn = value(earlier, Card.CSN);
		closeDialogs();

		CrsWizard w = addVirtualCard();
		sendForIssue(w);
		// The change goes through the second wizard, so the confirmation message and the account
		// information of the then-selected card show which card it reached.
		assertEquals(res.getString("msg_CardModified"), changeBeforeIssue(w));
		assertEquals(csn, value(earlier, Card.CSN));
		assertEquals("Firmenkonto", value((CardNode) selected(), Billing.ACCOUNT_INFORMATION));
	}
}
