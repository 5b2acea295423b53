/*
 * Talks to the program's local TCP server over plain sockets, after StandIn.logOn has started the
 * program with crs.server.port set and one extra contract seeded. ask connects, retrying while the
 * server is not listening, sends the XML and decodes the framed answer. initialRegistration runs
 * ask on another thread, because its answer only comes once the test has stepped through the
 * wizard and dialogs the request opens. Tests check the answers and the stored contracts, and
 * after each test the dialogs are closed and any inserted card is removed.
 */
package com.hp.atrust.server;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.dialogs.CrsWizard;
import com.hp.atrust.dialogs.InitRegWizard;
import com.hp.atrust.dialogs.panels.LimitedField;
import com.hp.atrust.explorer.CommonData;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's local TCP server (crs.server.port) driven by a plain socket client: supervision
 * (job 58), card registration (59, CCCP 70), XCCP initial registration (60), and the registration
 * check of an inserted WU card (57), and by the program's own test client XccpTest (job 2).
 */
public class LocalServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final ResourceBundle res = ResourceBundle.getBundle("crs");

	/** The port XccpTest sends to. */
	private static final int port = 4567;

	@BeforeClass
	public static void start() throws Exception {
		// A second WU card, produced, for the card registration requests.
		logOn(tmp.getRoot().toPath(), "[CONTRACT]\nCIN=100000100004\nCSN=0007\nProdId=20\nStatus=3\nExtCardType=1\n"
				+ "ExtCardNr=0A1B2C3D4E5F0007\n", "crs.server.port=" + port + "\n");
	}

	@After
	public void close() throws Exception {
		closeDialogs();
		// Removes any card a test inserted, so the next test starts without one.
		cardCommand("remove");
	}

	@AfterClass
	public static void stop() throws Exception {
		exit();
	}

	/**
	 * Sends the request and returns the framed answer: byte 0xff, the body's length in bytes as 4
	 * digits, then the XML in UTF-8.
	 */
	private static String ask(String request) throws Exception {
		// One client at a time: the server listens again once the previous client has gone.
		Socket c = null;
		// A refused connection is retried every 100 ms; the 51st refusal fails the assertion,
		// about 5 seconds in.
		for (int i = 0; null == c; i++)
			try {
				c = new Socket("localhost", port);
			} catch (ConnectException x) {
				assertTrue(i < 50);
				Thread.sleep(100);
			}
		// Try-with-resources closes the socket, which lets the server take the next client.
		try (Socket s = c) {
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			DataInputStream is = new DataInputStream(s.getInputStream());
			byte[] head = new byte[5];
			is.readFully(head);
			assertEquals((byte) 0xff, head[0]);
			// Bytes 1 to 4 are the length as ASCII digits: "0123" means a body of 123 bytes.
			byte[] body = new byte[Integer.parseInt(new String(head, 1, 4, StandardCharsets.US_ASCII))];
			is.readFully(body);
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Sends an XCCP Initial-Registration with the given data elements; the answer comes once the
	 * program is done with it.
	 */
	private static CompletableFuture<String> initialRegistration(String data) {
		// Checked exceptions are wrapped, so the future completes exceptionally and get rethrows
		// the failure.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return ask("<A-Trust-CRS><Supervision Value=\"7\"/><XCCP-Request><Initial-Registration>" + data
						+ "</Initial-Registration></XCCP-Request></A-Trust-CRS>");
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
		});
	}

	@Test(timeout = 60000)
	public void supervisionIsAnsweredAndAnUnknownRequestTypeRefused() throws Exception {
		// (?s) lets the dot span lines; the answer must end with a Supervision element carrying
		// any number, then the closing root tag.
		assertTrue(ask("<A-Trust-CRS><Supervision Value=\"3\"/></A-Trust-CRS>").matches("(?s).*<Supervision Value=\"\\d+\"/>\\s*</A-Trust-CRS>"));
		String r = ask("<A-Trust-CRS><Supervision Value=\"3\"/><XCCP-Request><RA-Search/></XCCP-Request></A-Trust-CRS>");
		// RA-Search is refused as an unknown request type, with status NOK and code 101; r is the
		// failure message.
		assertTrue(r, r.contains("Status=\"NOK\"") && r.contains("(101)"));
	}

	@Test(timeout = 60000)
	public void xccpTestClientIsAnswered() throws Exception {
		XccpTest t = onEdt(XccpTest::new);
		onEdt(() -> {
			t.req.setText("<A-Trust-CRS><Supervision Value=\"9\"/></A-Trust-CRS>");
			t.server.setText("localhost");
			// Runs the send button's first listener directly instead of clicking it.
			t.sendButton.getActionListeners()[0].actionPerformed(null);
			return null;
		});
		try {
			assertTrue(waitFor(() -> t.resp.getText().contains("<Supervision Value=")));
		} finally {
			// The client keeps its connection, which the one-client server waits on: close it.
			Field sock = XccpTest.class.getDeclaredField("sock");
			sock.setAccessible(true);
			((Socket) sock.get(t)).close();
			onEdt(() -> {
				t.f.dispose();
				return null;
			});
		}
	}

	@Test(timeout = 60000)
	public void cardIdentityIsRegisteredOnce() throws Exception {
		String req = "<A-Trust-CRS><Supervision Value=\"5\"/><Card-Identity CardNr=\"0A1B2C3D4E5F0007\" PubKeyB=\"c0ffee\" PubKeyE=\"010001\"/></A-Trust-CRS>";
		// The first request registers the public key on the seeded card and answers OK.
		assertTrue(ask(req).contains("<Card Status=\"OK\""));
		// The sent PubKeyB value is stored on the contract as CardPubKeyB.
		assertEquals("c0ffee", contract("100000100004", "0007").get("CardPubKeyB"));
		// Sending the same request again is answered with the already-registered message.
		assertTrue(ask(req).contains("Message=\"" + res.getString("msg_CardRegAlready") + "\""));
	}

	@Test(timeout = 120000)
	public void xccpRegistrationOfAnUnknownCardRegistersItAndAsksForTheCard() throws Exception {
		CompletableFuture<String> answer = initialRegistration(
				"<Signatory-Data GivenName=\"Lena\" SurName=\"Novak\" DateOfBirth=\"20010512\"/>"
						+ "<Contract-Data ExtCardNr=\"0A1B2C3D4E5F9999\" ExtCardType=\"1\" ProdId=\"20\"/>");
		InitRegWizard w = window(InitRegWizard.class);
		// Only the showing SurName field is read, so a field of that name on a hidden wizard page
		// is skipped.
		assertEquals("Novak", onEdt(() -> find(w, LimitedField.class, "SurName", x -> x.isShowing()).getText()));
		set(w, Sig.PLACE_OF_BIRTH, "Wien");
		set(w, Sig.SEX_CODE, "1");
		set(w, Sig.PASSWORD, "Geheim9");
		set(w, Sig.MAIL_ADDRESS1, "Lena Novak");
		set(w, Sig.MAIL_ADDRESS3, "Welthandelsplatz 1");
		set(w, Sig.MAIL_ZIP, "1020");
		set(w, Sig.MAIL_ADDRESS4, "Wien");
		set(w, "ContactEMail", "lena.novak@example.org");
		click(w, DialogText.BUTT_NEXT);
		set(w, Card.IBAN, "AT483200000012345864");
		set(w, Card.BIC, "RLNWATWW");
		set(w, "AccountInfo", "Privatkonto");
		click(w, DialogText.BUTT_NEXT);
		click(w, DialogText.BUTT_FINISH);
		// The registration ends before the card is inserted; without a card the request is cancelled.
		assertEquals(res.getString("msg_InitRegDoneInsertCard"), message());
		// The card prompt, answered with Cancel, carries the no-card text.
		assertEquals(res.getString("msg_NoCard"), answer(DialogText.BUTT_CANCEL));
		// lastNewCin is the CIN the registration just created; its first card is contract 0001
		// with the ExtCardType that was sent.
		String cin = CommonData.getInstance().lastNewCin;
		assertEquals("1", contract(cin, "0001").get("ExtCardType"));
		// The XCCP answer names the new CIN and reports the card as NOK with the no-card message.
		assertTrue(answer.get(), answer.get().contains("<CertData CIN=\"" + cin + "\"")
				&& answer.get().contains("<Card Status=\"NOK\" Message=\"" + res.getString("msg_NoCard") + "\"/>"));
	}

	@Test(timeout = 120000)
	public void xccpRequestForAProducedAcosEpaCardOpensItsPickUp() throws Exception {
		cardCommand("insert", "epa");
		// Waits until the tree panel reports the inserted card's number, so the request below
		// finds the card already inserted.
		waitFor(() -> "1122334455667701".equals(CommonData.getInstance().explorer.getTreePanel().getInsertedExtCardNr()));
		CompletableFuture<String> answer = initialRegistration(
				"<Signatory-Data GivenName=\"Eva\" SurName=\"Bauer\"/>"
						+ "<Contract-Data ExtCardNr=\"1122334455667701\" ExtCardType=\"2\" ProdId=\"30\"/>");
		// The message names the card as CIN plus CSN: "100000100003" + "0001" gives
		// "1000001000030001".
		assertEquals(MessageFormat.format(res.getString("msg_CardRegDoneInsertCardX"), "1000001000030001"), message());
		click(window(CrsWizard.class), DialogText.BUTT_CANCEL);
		// Even after Cancel, the answer carries the certificate data of the existing CIN.
		assertTrue(answer.get(), answer.get().contains("<CertData CIN=\"100000100003\""));
	}

	@Test(timeout = 60000)
	public void insertedWuCardIsRegisteredWithItsSignatureKey() throws Exception {
		cardCommand("insert", "wu");
		// Inserting the card alone triggers registration; the test waits until the contract's
		// Status becomes "4".
		waitFor(() -> "4".equals(contract("100000100002", "0001").get("Status")));
		String pem = Files.readString(Path.of(System.getenv("ASIGNP11_HOME"), "cards", "wu", "sig.pub"));
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
				Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
		// CardPubKeyB holds the signature key's modulus as upper-case hexadecimal.
		assertEquals(key.getModulus().toString(16).toUpperCase(), contract("100000100002", "0001").get("CardPubKeyB"));
	}
}
