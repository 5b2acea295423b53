/*
 * Exercises the two card-replacement actions against contract data seeded at log-on, where one
 * extra contract, issued recently and valid for years, joins the session's data. The first test
 * checks which replacement action each of two cards enables. It then runs the warranty variant
 * through its wizard and verifies that the replaced card points to a new card flagged as a
 * warranty card. The second test issues a virtual card, then sends a replacement with new bank
 * details before issue, and checks that the earlier card keeps its sequence number. Open dialogs
 * are closed after each test so the next one starts from the tree.
 */
package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.explorer.CardNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Replace a card (job 28): a card of Hans Huber issued a month ago (0071) is replaced under
 * warranty; Karl Gruber's card 0002, issued years ago, only for a fee. A change sent before the
 * replacing soft certificate is issued.
 */
public class ReplaceCardTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final ResourceBundle res = ResourceBundle.getBundle("crs");

	@BeforeClass
	public static void start() throws Exception {
		// Dates are computed relative to today, so the seeded card stays 40 days old by
		// application and 30 days old by certificate validity whenever the test runs.
		LocalDate today = LocalDate.now();
		logOn(tmp.getRoot().toPath(), "[CONTRACT]\nCIN=100000100002\nCSN=0071\nProdId=10\nStatus=4\nExtCardType=0\n"
				+ "RACode=12345\nRABranch=1\nApplicationDate=" + date(today.minusDays(40)) + "\nEmailAddress=hans.huber@example.org\n"
				+ "EngravureLine1=HANS HUBER\nIdType=2\nIdNumber=A7654321\nIdAuthority=Magistrat Linz\nIdIssueDate=20190505\n"
				+ "IdCountry=AT\nCardFee=1\nAnnualFee=1\nIBAN=AT611904300234573201\nBIC=BKAUATWW\nAccountInformation=Privatkonto\n"
				+ "AutoReplaceFlag=0\nCertificateAccess=1\nDateOfBirthFlag=0\nWarrantyFlag=0\nBillingFlag=1\nPinSet=1\nScanOk=1\n"
				+ "SigCertSerialNumber=4390\nEncCertSerialNumber=4391\nSigValidFrom=" + date(today.minusDays(30)) + "\nSigValidTo="
				+ date(today.plusYears(5)) + "\n", "");
	}

	/**
	 * Formats as yyyyMMdd without separators, the form the other seeded date fields use.
	 */
	private static String date(LocalDate d) {
		return d.format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	@AfterClass
	public static void stop() throws Exception {
		closeDialogs();
		exit();
	}

	/**
	 * Closes any wizard a failing test leaves open, so the other test does not find a stale
	 * window.
	 */
	@After
	public void closeWizard() throws Exception {
		closeDialogs();
	}

	@Test(timeout = 120000)
	public void warrantyReplacementMarksTheReplacedCard() throws Exception {
		CardNode old = card("Gruber", "0002");
		// The selection is set on the event thread; the enabled state of the actions checked next
		// follows the selected node.
		onEdt(() -> {
			signTree().setSelectionPath(new javax.swing.tree.TreePath(old.getPath()));
			return null;
		});
		assertTrue(onEdt(() -> tree.replaceCardAction.isEnabled()));
		assertFalse(onEdt(() -> tree.replaceCardActionWarranty.isEnabled()));

		run(card("Huber", "0071"), tree.replaceCardActionWarranty);
		ReplaceCardWizard w = window(ReplaceCardWizard.class);
		click(w, DialogText.BUTT_NEXT);
		click(w, DialogText.BUTT_NEXT);
		click(w, DialogText.BUTT_NEXT);
		click(w, DialogText.BUTT_FINISH);
		assertEquals(res.getString("msg_CardReplaced"), message());

		CardNode replaced = card("Huber", "0071");
		// The old card moves to status 5 and points to 0072, the next sequence number after 0071;
		// that new card carries the warranty flag.
		assertEquals("5", value(replaced, Card.CARD_STATUS));
		assertEquals("0072", value(replaced, Card.REPLACED_BY_CARDSEQNR));
		assertEquals("1", value(card("Huber", "0072"), Card.WARRANTY_CARD));
	}

	@Test(timeout = 120000)
	public void changeSentBeforeIssueUpdatesTheReplacingCardOnly() throws Exception {
		sendForIssue(addVirtualCard());
		// The node selected after sendForIssue is taken as the card just issued, and its CSN is
		// kept for the comparison at the end.
		CardNode earlier = (CardNode) selected();
		String csn = value(earlier, Card.CSN);
		// Closes the dialogs of the first issue so that window() finds the replacement wizard and
		// not an earlier one.
		closeDialogs();

		run(card("Muster", "0002"), tree.replaceCardAction);
		ReplaceCardWizard w = window(ReplaceCardWizard.class);
		click(w, DialogText.BUTT_NEXT);
		set(w, Card.IBAN, "AT483200000012345864");
		set(w, Card.BIC, "RLNWATWW");
		set(w, "AccountInfo", "Privatkonto");
		click(w, DialogText.BUTT_NEXT);
		sendForIssue(w);
		// changeBeforeIssue returns the message shown for the change, which must be the
		// card-modified text.
		assertEquals(res.getString("msg_CardModified"), changeBeforeIssue(w));
		// The earlier node still shows its original CSN, so the change reached the replacing card
		// only.
		assertEquals(csn, value(earlier, Card.CSN));
	}
}
