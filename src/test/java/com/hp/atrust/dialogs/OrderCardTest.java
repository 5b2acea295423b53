/*
 * Drives the card-order action end to end through the GUI. The action is fired on the event
 * thread, the confirmation is accepted, and the registration wizard is filled with a new
 * signatory's details. A product and a company are then chosen and the wizard is finished. The
 * test then looks up the new card in the explorer tree and checks the product, status and company
 * stored with it. All state lives in the application that logOn starts once before the test and
 * that the after-class method closes.
 */
package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.dialogs.panels.ComboField;
import com.hp.atrust.explorer.CardNode;

import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Order a card (job 25): after the confirmation, the registration wizard offers the own cards
 * only, and the order is found with its new signatory by a later search.
 */
public class OrderCardTest {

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

	@Test(timeout = 120000)
	public void confirmedOrderOfAnOwnCardIsFoundByALaterSearch() throws Exception {
		onEdt(() -> {
			// invokeLater lets the onEdt block return at once. Calling the action directly inside
			// it would keep the event thread and the waiting caller busy while the modal
			// confirmation is open, so window(...) below could not get to it.
			javax.swing.SwingUtilities.invokeLater(() -> tree.orderCardAction.actionPerformed(null));
			return null;
		});
		click(window(ConfirmOrderDialog.class), DialogText.BUTT_OK);
		InitRegWizard w = window(InitRegWizard.class);
		set(w, Sig.GIVEN_NAME, "Lisa");
		set(w, Sig.SURNAME, "Berger");
		set(w, Sig.PLACE_OF_BIRTH, "Graz");
		set(w, Sig.DATE_OF_BIRTH, "19920803");
		set(w, Sig.SEX_CODE, "1");
		set(w, Sig.PASSWORD, "Geheim8");
		set(w, Sig.MAIL_ADDRESS1, "Lisa Berger");
		set(w, Sig.MAIL_ADDRESS3, "Annenstrasse 8");
		set(w, Sig.MAIL_ZIP, "8010");
		set(w, Sig.MAIL_ADDRESS4, "Graz");
		set(w, "ContactEMail", "lisa.berger@example.org");
		click(w, DialogText.BUTT_NEXT);
		// The soft certificate is no own card and cannot be ordered.
		assertFalse(onEdt(() -> find(w, ComboField.class, "Product", x -> true).selectItem("80")));
		set(w, "Product", "11");
		set(w, Card.COMPANY, "1");
		click(w, DialogText.BUTT_NEXT);
		click(w, DialogText.BUTT_FINISH);
		// The expected text comes from the crs bundle, so the check follows the localized wording
		// rather than a fixed string.
		assertEquals(res.getString("msg_InitRegDone"), message());

		// The card is found by surname and card sequence number. The values checked below show
		// that the product and company chosen in the wizard were stored with the new order.
		CardNode card = card("Berger", "0001");
		assertEquals("11", value(card, Card.PRODUCT));
		assertEquals("1", value(card, Card.CARD_STATUS));
		assertEquals("1", value(card, Card.COMPANY));
	}
}
