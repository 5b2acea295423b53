/*
 * Drives one certificate of a card through suspension, reinstatement and revocation in a single
 * test, checking after each dialog both the message shown and the Status field of the contract
 * looked up by the same two keys. The steps depend on their order: reinstatement expects the
 * password stored by the preceding suspension, and revocation follows reinstatement. The
 * class-level logon and exit bracket the test, with a temporary folder as the working root.
 */
package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;

import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.dialogs.panels.LimitedField;

import java.util.Map;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Suspend, reinstate and revoke in ACA mode (jobs 31-33, CCCP 92, 93, 91 signed with the RO card)
 * of Maria Muster's soft certificate 0002: a suspension without its unsuspend password is refused
 * before anything is sent.
 */
public class AcaRevocationTest {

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

	@Test(timeout = 180000)
	public void suspendReinstateAndRevoke() throws Exception {
		run(card("Muster", "0002"), tree.suspendCertsAction);
		// The action button is pressed with no password filled in, so the message must ask for
		// corrections and the status must stay "4".
		click(window(StateDialog.class), DialogText.BUTT_DO);
		assertEquals(res.getString("msg_CorrectInvalidFields"), message());
		assertEquals("4", contract("100000100001", "0002").get("Status"));

		run(card("Muster", "0002"), tree.suspendCertsAction);
		StateDialog d = window(StateDialog.class);
		set(d, "Password2", "Sperre12");
		click(d, DialogText.BUTT_DO);
		assertEquals(res.getString("msg_StatusChanged"), message());
		Map<String, String> c = contract("100000100001", "0002");
		assertEquals("8", c.get("Status"));
		assertEquals("Sperre12", c.get(Card.UNSUSPENDPWD));

		run(card("Muster", "0002"), tree.reinstateCertsAction);
		StateDialog r = window(StateDialog.class);
		// The field is read on the event dispatch thread, and it must already hold the password
		// set at suspension.
		assertEquals("Sperre12", onEdt(() -> find(r, LimitedField.class, "Password2", x -> true).getText()));
		click(r, DialogText.BUTT_DO);
		assertEquals(res.getString("msg_StatusChanged"), message());
		assertEquals("4", contract("100000100001", "0002").get("Status"));

		run(card("Muster", "0002"), tree.revokeCertsAction);
		d = window(StateDialog.class);
		set(d, "Reason", "1");
		click(d, DialogText.BUTT_DO);
		assertEquals(res.getString("msg_StatusChanged"), message());
		assertEquals("9", contract("100000100001", "0002").get("Status"));
		// Revocation is checked in two places: the contract record and the card's own status
		// value.
		assertEquals("9", value(card("Muster", "0002"), Card.CARD_STATUS));
	}
}
