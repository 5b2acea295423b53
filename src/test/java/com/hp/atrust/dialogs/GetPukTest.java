package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Get the PUK (job 36) of Karl Gruber's card 0002: the signed request is answered with the PUK the
 * stand-in holds for the card, which the program shows decoded.
 */
public class GetPukTest {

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
	public void pukIsShownAsTheStandInHoldsIt() throws Exception {
		run(card("Gruber", "0002"), tree.getPukAction);
		click(window(StateDialog.class), res.getString("button_Request"));
		// The stand-in's PUK of a card: SHA-256 of "PUK|" + CIN + CSN, modulo 10^12, 12 digits.
		byte[] md = MessageDigest.getInstance("SHA-256").digest("PUK|1000001000040002".getBytes(StandardCharsets.US_ASCII));
		assertEquals(String.format("%012d", new BigInteger(1, md).mod(BigInteger.TEN.pow(12))), message());
	}
}
