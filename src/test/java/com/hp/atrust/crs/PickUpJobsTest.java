package com.hp.atrust.crs;

import static com.hp.atrust.StandIn.card;
import static com.hp.atrust.StandIn.cardCommand;
import static com.hp.atrust.StandIn.click;
import static com.hp.atrust.StandIn.closeDialogs;
import static com.hp.atrust.StandIn.contract;
import static com.hp.atrust.StandIn.find;
import static com.hp.atrust.StandIn.images;
import static com.hp.atrust.StandIn.logOn;
import static com.hp.atrust.StandIn.message;
import static com.hp.atrust.StandIn.onEdt;
import static com.hp.atrust.StandIn.answer;
import static com.hp.atrust.StandIn.run;
import static com.hp.atrust.StandIn.set;
import static com.hp.atrust.StandIn.tree;
import static com.hp.atrust.StandIn.waitFor;
import static com.hp.atrust.StandIn.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.StandIn;
import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.cmsUtil.CmsFetcher;
import com.hp.atrust.common.Base64;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.crs.activation.cccp.CardOsCccpCommunicator;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.crs.activation.data.RegisterCardData;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.dialogs.CrsWizard;
import com.hp.atrust.dialogs.InitRegWizard;
import com.hp.atrust.dialogs.StateDialog;
import com.hp.atrust.dialogs.panels.CardItem;
import com.hp.atrust.dialogs.panels.CertificatePanel;
import com.hp.atrust.dialogs.panels.CustomFieldsPanel;
import com.hp.atrust.dialogs.panels.FinishPanel;
import com.hp.atrust.dialogs.panels.PrintPanel;
import com.hp.atrust.dialogs.panels.StatePanel;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.CrsSigner;
import com.hp.pkcs11.Attribute;
import com.hp.pkcs11.ObjectHandle;
import com.hp.pkcs11.Pkcs11;
import com.hp.pkcs11.Session;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Card pick-up (job 29) and the card jobs around it (42-47), run as a user runs them, with the
 * sample cards of the card stand-in put into reader 1 with stubs/bin/card, each first restored to
 * its state as made. The CCCP stand-in issues with the test PKI's sub CA. Printing and the
 * certificate viewer need stubs/bin on PATH, as crs.sh sets it.
 */
public class PickUpJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String HOME = System.getenv("ASIGNP11_HOME");

	/** Where stubs/bin/explorer.exe and rundll32.exe keep what they are given. */
	private static final Path PRINTED = Path.of(System.getenv().getOrDefault("CRS_PRINTED", "target/standin/printed"));

	/**
	 * Read once in start. Both serve as the expected chain certificates on cards, and subCa also
	 * serves as the expected issuer.
	 */
	private static X509Certificate subCa, rootCa;

	@BeforeClass
	public static void start() throws Exception {
		// make-cards.sh builds each sample card once into made, reaching the test PKI through the
		// symlink. insert copies a card from there before every use, so earlier tests cannot leave
		// traces on it.
		Path made = Files.createDirectories(tmp.getRoot().toPath().resolve("made"));
		Files.createSymbolicLink(made.resolve("pki"), Path.of(HOME, "pki").toAbsolutePath());
		assertEquals(0, new ProcessBuilder("sh", "stubs/pkcs11/make-cards.sh", made.toString()).inheritIO().start().waitFor());
		cardCommand("remove");
		// A soft certificate (product 80) ready for pick-up, beside the seed's virtual card.
		logOn(tmp.getRoot().toPath(), "[CONTRACT]\nCIN=100000100003\nCSN=0072\nProdId=80\nStatus=3\nExtCardType=0\nRACode=12345\n"
				+ "RABranch=1\nApplicationDate=20261201\nEmailAddress=eva.bauer@example.org\nIdType=1\nIdNumber=P2345678\n"
				+ "IdAuthority=BPD Graz\nIdIssueDate=20210303\nIdCountry=AT\nCardFee=1\nAnnualFee=1\nAutoReplaceFlag=0\n"
				+ "CertificateAccess=0\nDateOfBirthFlag=0\nWarrantyFlag=0\nBillingFlag=1\nIBAN=AT113200000000023456\n"
				+ "BIC=RLNWATWW\nAccountInformation=Privatkonto\nPinSet=0\nScanOk=1\n",
				"crs.p12.path=" + tmp.getRoot() + "\n");
		// The crs.p12.path given to logOn above is the temporary folder. The soft-certificate test
		// opens its PKCS#12 files there.
		subCa = pem(HOME + "/pki/sub-ca.crt");
		rootCa = pem(HOME + "/pki/root-ca.crt");
	}

	@AfterClass
	public static void stop() throws Exception {
		closeDialogs();
		StandIn.exit();
	}

	@After
	public void closeDialogsAndTakeTheCardOut() throws Exception {
		closeDialogs();
		cardCommand("remove");
		// Waits until the program itself no longer sees a token, so the next insert starts from an
		// empty reader.
		waitFor(() -> !Token.present());
	}

	@Test(timeout = 180000)
	public void starcosPickUpPrintsScansAndWritesTheCertificatesChainAndIdentityLink() throws Exception {
		// Counted before the job, so the check below needs exactly one new PRT file, whatever the
		// folder already holds.
		long printed = count(PRINTED, "PRT");
		insert("starcos", "1000001000010001");
		waitFor(() -> tree.cardPickUpAction.isEnabled());
		// invokeLater keeps the test thread free while the action runs, so it can go on to drive
		// the wizard the action opens.
		SwingUtilities.invokeLater(() -> tree.cardPickUpAction.actionPerformed(null));
		CrsWizard w = window(CrsWizard.class);
		// The product field Abteilung (SigUse and EncUse OU) goes into both certificates.
		set(advanceTo(w, CustomFieldsPanel.class), "Abteilung", "Vertrieb");
		advance(w);
		assertEquals(printed + 1, count(PRINTED, "PRT"));
		assertIssuedBySubCa(cardCert("C.CH.SIG"), true);
		assertIssuedBySubCa(cardCert("C.CH.EKEY"), false);
		for (String cert : new String[] { "C.CH.SIG", "C.CH.EKEY" })
			assertTrue(cert, cardCert(cert).getSubjectX500Principal().getName().contains("OU=Vertrieb"));
		// Besides its own two certificates, the card must hold the sub CA and root CA exactly as
		// the test PKI made them.
		assertEquals(subCa, cardCert("C.CA.DS"));
		assertEquals(rootCa, cardCert("C.RCA.DS"));
		// The identity link written to the card, rendered by printZMR, must name the signatory.
		assertTrue(CertificatePanel.printZMR(cardValue(0, "PERSONENBINDUNG")).contains("Maria"));
		assertEquals("4", contract("100000100001", "0001").get(Card.CARD_STATUS));
		// The pick-up moves the contract to card status 4, and at least one image must have been
		// stored for this contract and card.
		assertTrue(0 < images(null, "100000100001_0001_IMID"));
	}

	@Test(timeout = 180000)
	public void acosEpaPickUpRegistersTheCardAndSetsTheSignaturePin() throws Exception {
		insert("epa", "1000001000030001");
		List<String> messages = pickUp();
		// The message list is the failure text, so a missing success message shows what was said
		// instead.
		assertTrue(messages.toString(), messages.contains(text("msg_SetSigPIN_Success")));
		// This card's signature key is EC, while the other card types are not checked for their
		// key algorithm.
		assertEquals("EC", cardCert("C.CH.SIG").getPublicKey().getAlgorithm());
		assertIssuedBySubCa(cardCert("C.CH.SIG"), true);
		assertIssuedBySubCa(cardCert("C.CH.EKEY"), false);
		// Setting the signature PIN during pick-up is also recorded on the contract as PinSet 1.
		assertEquals("1", contract("100000100003", "0001").get(Card.PIN_SET));
	}

	@Test(timeout = 180000)
	public void blankCardOfNoContractIsRegisteredForANewSignatoryAndGetsItsCertificates() throws Exception {
		// A card read with serial 0000000000000000 opens the state dialog instead of the pick-up
		// wizard. The test searches for a new signatory there and answers the offered choice with
		// the InitReg action.
		insert("new", "0000000000000000");
		StateDialog d = window(StateDialog.class);
		set(d, Sig.GIVEN_NAME, "Lea");
		set(d, Sig.SURNAME, "Brandl");
		set(d, Sig.DATE_OF_BIRTH, "19920317");
		click(d, DialogText.BUTT_SEARCH);
		answer(text("action_InitReg"));
		InitRegWizard w = window(InitRegWizard.class);
		set(w, Sig.PLACE_OF_BIRTH, "Wels");
		set(w, Sig.SEX_CODE, "1");
		set(w, Sig.PASSWORD, "Geheim8");
		set(w, Sig.MAIL_ADDRESS1, "Lea Brandl");
		set(w, Sig.MAIL_ADDRESS3, "Stadtplatz 8");
		set(w, Sig.MAIL_ZIP, "4600");
		set(w, Sig.MAIL_ADDRESS4, "Wels");
		set(w, "ContactEMail", "lea.brandl@example.org");
		// The first page takes the personal data. Next leads to the product and bank fields, and
		// advance then runs the rest up to the certificates.
		click(w, DialogText.BUTT_NEXT);
		set(w, "Product", "30");
		set(w, Card.IBAN, "AT483200000012345864");
		set(w, Card.BIC, "RLNWATWW");
		set(w, "AccountInfo", "Privatkonto");
		advance(w);
		assertIssuedBySubCa(cardCert("C.CH.SIG"), true);
		assertIssuedBySubCa(cardCert("C.CH.EKEY"), false);
	}

	@Test(timeout = 180000)
	public void cardOsPickUpPersonalisesTheChip() throws Exception {
		insert("cardos", "1000001000040001");
		pickUp();
		assertIssuedBySubCa(cardCert("C.CH.SIG"), true);
		assertIssuedBySubCa(cardCert("C.CH.EKEY"), false);
		assertEquals(subCa, cardCert("C.CA.DS"));
		assertEquals(rootCa, cardCert("C.RCA.DS"));
		assertEquals("4", contract("100000100004", "0001").get(Card.CARD_STATUS));
	}

	@Test(timeout = 180000)
	public void acosIdPickUpPersonalisesTheChipWithItsIdentityLink() throws Exception {
		insert("acosid", "1000001000050001");
		pickUp();
		assertIssuedBySubCa(cardCert("C.CH.SIG"), true);
		assertEquals(rootCa, cardCert("C.RCA.DS"));
		assertTrue(CertificatePanel.printZMR(cardValue(0, "PERSONENBINDUNG")).contains("Anna"));
		assertEquals("4", contract("100000100005", "0001").get(Card.CARD_STATUS));
	}

	@Test(timeout = 180000)
	public void softCertificateIsAPkcs12FileOpeningWithThePasswordShown() throws Exception {
		// The virtual card (product 81) and the soft certificate (80).
		for (String csn : new String[] { "0002", "0072" }) {
			// Each pass picks up one product of the same contract holder. The program must write a
			// PKCS#12 file named CIN plus CSN under crs.p12.path and show its password in the
			// messages.
			run(card("Bauer", csn), tree.cardPickUpAction);
			String shown = String.join(" ", advance(window(CrsWizard.class)));
			// The text before the {0} placeholder of the password message anchors the digits after
			// it. For example, that text followed by 4711 in the shown messages gives group 1 =
			// 4711, used for both the file and the key.
			String before = text("msg_PKCS12PwdX").split("\\{0\\}")[0];
			Matcher m = Pattern.compile(Pattern.quote(before) + "(\\d+)").matcher(shown);
			assertTrue(shown, m.find());
			KeyStore p12 = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(tmp.getRoot() + "/100000100003" + csn + ".p12")) {
				p12.load(in, m.group(1).toCharArray());
			}
			String alias = p12.aliases().nextElement();
			assertNotNull(p12.getKey(alias, m.group(1).toCharArray()));
			assertIssuedBySubCa((X509Certificate) p12.getCertificate(alias), true);
			assertEquals("4", contract("100000100003", csn).get(Card.CARD_STATUS));
			// Closes what this pick-up left open before the next product, because the After method
			// runs only once per test.
			closeDialogs();
		}
	}

	@Test(timeout = 180000)
	public void cardOfAnotherContractIsRefusedBeforeActivation() throws Exception {
		insert("starcos", "1000001000010001");
		waitFor(() -> tree.cardPickUpAction.isEnabled());
		SwingUtilities.invokeLater(() -> tree.cardPickUpAction.actionPerformed(null));
		CrsWizard w = window(CrsWizard.class);
		// Stops on the finish step before activation, so the card is swapped while the wizard
		// still waits on that step.
		FinishPanel finish = advanceTo(w, FinishPanel.class);
		cardCommand("remove");
		waitFor(() -> !Token.present());
		insert("cardos", "1000001000040001");
		String mismatch = text("msg_CardMismatch");
		// The finish step reports the mismatch as soon as it reads the other card. Next then
		// brings the same text as a message, and the wizard must stay on the finish step.
		waitFor(() -> text(finish).contains(mismatch));
		click(w, DialogText.BUTT_NEXT);
		assertEquals(mismatch, message());
		assertTrue(onEdt(finish::isShowing));
	}

	@Test(timeout = 60000)
	public void changeSignaturePinReportsAWrongPinAndThenSucceeds() throws Exception {
		insert("starcos", "1000001000010001");
		cardCommand("pin", "wrong");
		assertTrue(runPinJob(tree.changeSigPINAction).startsWith(text("msg_ChangeSigPIN_Failed")));
		assertEquals(text("msg_ChangeSigPIN_Success"), runPinJob(tree.changeSigPINAction));
	}

	@Test(timeout = 60000)
	public void changeEncryptionPinIsDoneAtThePinPad() throws Exception {
		insert("starcos", "1000001000010001");
		assertEquals(text("msg_ChangeEncPIN_Success"), runPinJob(tree.changeEncPINAction));
	}

	@Test(timeout = 60000)
	public void setAndReinitialiseSignaturePinMarkTheContract() throws Exception {
		insert("starcos", "1000001000010001");
		assertEquals(text("msg_SetSigPIN_Success"), runPinJob(tree.initializeSigPINAction));
		// Polls the contract until PinSet reads 1, instead of reading it once right after the
		// message.
		waitFor(() -> "1".equals(contract("100000100001", "0001").get(Card.PIN_SET)));
		cardCommand("pin", "blocked");
		assertTrue(runPinJob(tree.reInitializeSigPINAction).startsWith(text("msg_ChangeSigPIN_Failed")));
	}

	@Test(timeout = 60000)
	public void showCardHandsTheChosenCertificateToTheViewer() throws Exception {
		insert("starcos", "1000001000010001");
		click(tree, text("action_ShowCard") + " ");
		CertificatePanel p = viewer();
		// Counted before the click, so newest only returns a cert- file written for this click.
		long shown = count(PRINTED, "cert-");
		choose(p, CardItem.CA);
		SwingUtilities.invokeLater(p.getShowButton()::doClick);
		Path text = waitFor(() -> newest(PRINTED, "cert-", shown));
		// The viewer stub keeps a text dump of the certificate it was given. The sub CA's subject
		// in it shows that the CA item, and not another certificate, was handed over.
		waitFor(() -> Files.readString(text).contains("Subject: C = AT, O = Stand-in Trust, CN = Stand-in Sub CA"));
	}

	@Test(timeout = 60000)
	public void idLinkWritesTheIdentityLinkToTheCard() throws Exception {
		insert("starcos", "1000001000010001");
		SwingUtilities.invokeLater(() -> tree.idlinkAction.actionPerformed(null));
		CertificatePanel p = viewer();
		// Once the card is read, its certificates are there to bind.
		choose(p, CardItem.ENC);
		SwingUtilities.invokeLater(p.getIdlinkButton()::doClick);
		// Polls until the identity link object on the card is 700 bytes long, then checks that it
		// names the expected person.
		waitFor(() -> 700 == cardValue(0, "PERSONENBINDUNG").length);
		assertTrue(CertificatePanel.printZMR(cardValue(0, "PERSONENBINDUNG")).contains("000123456701"));
	}

	@Test(timeout = 60000)
	public void identityLinkIsRefusedForNobodyAndForSeveralUntilThePlaceOfBirthTellsThemApart() throws Exception {
		// Without a format value, CIN 100000100003 and 100000100002 each get their own error code.
		// Giving the place of birth for 100000100002 gets 0 and a Base64 identity link naming one
		// person.
		assertEquals(-1071513240, identityLink("100000100003", null).getRetVal());
		assertEquals(-1071513239, identityLink("100000100002", null).getRetVal());
		CccpResponse r = identityLink("100000100002", "PlaceOfBirth:Graz");
		assertEquals(0, r.getRetVal());
		assertTrue(CertificatePanel.printZMR(Base64.decode(r.getValue("data", 1))).contains("000123456703"));
	}

	@Test(timeout = 60000)
	public void chipOfAnotherContractIsNotActivated() throws Exception {
		RegisterCardData rcd = new RegisterCardData();
		rcd.setC_X509_CH_DS("9000");
		rcd.setC_X509_CA_CSDS("9000");
		rcd.setRndicc(new byte[8]);
		rcd.setRND_IFD("12345678");
		// The CardOS communicator gets a card serial together with a contract it does not belong
		// to, plus short fixed card data. genAuthSig must return null instead of a signature.
		assertEquals(null, new CardOsCccpCommunicator("C053000000000002", "100000100004", "0001", "12345", "1").genAuthSig(rcd));
	}

	@Test(timeout = 60000)
	public void issueNeedsTheOfficersSignatureAndAContractReadyForIt() throws Exception {
		CccpRequest req = new CccpRequest(CccpAction.ISSUE, "12345", "1");
		req.addUpdateValue(Card.CIN, "100000100001");
		req.addUpdateValue(Card.CSN, "0002");
		req.addUpdateValue("ValidTo", "20991231");
		req.addUpdateValue("PublicKeySig", subCa.getPublicKey().getEncoded());
		// Unsigned, the ISSUE request gets -1. Signed through CrsSigner over its request bytes, it
		// passes that check and gets -99 for the contract and card it names.
		assertEquals(-1, CommonData.getInstance().cccpDisp.send(req).getRetVal());
		req.addSignature(CrsSigner.sign(req.getRequestBytes()));
		assertEquals(-99, CommonData.getInstance().cccpDisp.send(req).getRetVal());
	}

	@Test(timeout = 60000)
	public void archivedImageMustMatchItsSignature() throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		String pem = Files.readString(Path.of(HOME, "pki/ro-auth.key")).replaceAll("-----[A-Z ]+-----|\\s", "");
		X509Certificate ro = pem(HOME + "/pki/ro-auth.crt");
		// The officer's PKCS#8 key and certificate from the test PKI build a SHA-1 CMS signature,
		// and the officer certificate is placed in the structure.
		g.addSigner(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(pem))),
				ro, CMSSignedDataGenerator.DIGEST_SHA1);
		g.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(List.of(ro))));
		byte[] image = { 1, 2, 3 };
		// false keeps the image out of the CMS structure, so the server needs the image separately
		// to check the signature.
		byte[] pkcs7 = g.generate(new CMSProcessableByteArray(image), false, "BC").getEncoded();
		// A changed last byte must fail the signature check with -99. The original bytes are
		// archived and read back as 3 bytes in jpg format.
		assertEquals(-99, archive(new byte[] { 1, 2, 4 }, pkcs7, ro).getRetVal());
		assertEquals(0, archive(image, pkcs7, ro).getRetVal());
		StringBuffer format = new StringBuffer();
		// getDocument fills format with the stored format while returning the archived bytes.
		assertEquals(3, CmsFetcher.getDocument(CccpAction.GET_IMAGE, "100000100002", "0001", "IM01", format, null).length);
		assertEquals("jpg", format.toString());
	}

	/** Restores the card as made, puts it in and waits until the program has it as CIN + CSN. */
	private static void insert(String name, String cinCsn) throws Exception {
		// Deletes the working copy of the card, including the card folder itself. In reverse
		// order, every path sorts before its parent, because a parent is a prefix of its children,
		// so each folder is empty when deleted.
		Path card = Path.of(HOME, "cards", name);
		try (Stream<Path> s = Files.walk(card)) {
			s.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
		}
		Path made = tmp.getRoot().toPath().resolve("made/cards/" + name);
		// Files.walk yields each folder before its contents, so folders exist before their files
		// are copied. The first path, made itself, relativizes to an empty path and recreates the
		// card folder.
		try (Stream<Path> s = Files.walk(made)) {
			for (Path f : (Iterable<Path>) s::iterator)
				Files.copy(f, card.resolve(made.relativize(f).toString()));
		}
		cardCommand("insert", name);
		// The token serial is CIN followed by CSN. For example, CIN 100000100001 with CSN 0001
		// gives 1000001000010001.
		waitFor(() -> Token.present() && cinCsn.equals(Token.get().getSerial()));
	}

	/** Runs the pick-up of the inserted card to its end; returns the messages. */
	private static List<String> pickUp() throws Exception {
		waitFor(() -> tree.cardPickUpAction.isEnabled());
		SwingUtilities.invokeLater(() -> tree.cardPickUpAction.actionPerformed(null));
		return advance(window(CrsWizard.class));
	}

	/**
	 * Runs the pick-up wizard to its end: Next on each step, Print on the print step, each message
	 * answered with its first button, until the certificate step offers OK, which closes it.
	 * Returns the messages.
	 */
	private static List<String> advance(CrsWizard w) throws Exception {
		// The done check is that a showing certificate step offers a showing OK button. Only then
		// is OK clicked.
		List<String> messages = new ArrayList<>();
		advance(w, () -> {
			CertificatePanel cp = find(w, CertificatePanel.class, null, Component::isShowing);
			return null != cp && cp.getOkButton().isShowing();
		}, messages);
		// The panel is looked up again on the event thread, where the Swing component tree is
		// read.
		SwingUtilities.invokeLater(onEdt(() -> find(w, CertificatePanel.class, null, Component::isShowing)).getOkButton()::doClick);
		return messages;
	}

	private static <T extends StatePanel> T advanceTo(CrsWizard w, Class<T> step) throws Exception {
		// Runs the wizard on until the given step shows, then returns that step, looked up on the
		// event thread.
		advance(w, () -> null != find(w, step, null, Component::isShowing), new ArrayList<>());
		return onEdt(() -> find(w, step, null, Component::isShowing));
	}

	/** Goes on through the wizard until it is done. */
	private static void advance(CrsWizard w, Callable<Boolean> done, List<String> messages) throws Exception {
		// clicked holds the step Next was last pressed on, by identity and shown text. This way a
		// step the wizard is still working on is not clicked again.
		String clicked = null;
		boolean printed = false;
		// Polls every 200 ms for at most 150 seconds, which fits inside the 180-second timeouts of
		// the pick-up tests.
		for (long end = System.currentTimeMillis() + 150000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			// An open message is handled before anything else: it is taken by message(), and the
			// loop starts over before it looks at the step behind it.
			if (null != onEdt(StandIn::messageShowing)) {
				messages.add(message());
				continue;
			}
			if (onEdt(done))
				return;
			StatePanel step = onEdt(() -> find(w, StatePanel.class, null, Component::isShowing));
			// Print is pressed only once per run. After that, the print step is left with Next
			// like any other step.
			if (step instanceof PrintPanel && !printed) {
				click(step, DialogText.BUTT_PRINT);
				printed = true;
				continue;
			}
			// The key changes when another step shows or the same step shows different text, and
			// only then may Next be pressed again.
			String key = null == step ? null : System.identityHashCode(step) + text(step);
			// Next is searched by its text across the whole wizard, since it is not part of the
			// step panel.
			AbstractButton next = onEdt(() -> find(w, AbstractButton.class, null, b -> DialogText.BUTT_NEXT.equals(b.getText())));
			if (null != key && !key.equals(clicked) && onEdt(() -> next.isShowing() && next.isEnabled())) {
				clicked = key;
				SwingUtilities.invokeLater(next::doClick);
			}
		}
		throw new AssertionError("the wizard did not end; messages: " + messages);
	}

	/** Runs a card-menu PIN job of the tree on the inserted card and returns its closing message. */
	private static String runPinJob(javax.swing.Action job) throws Exception {
		SwingUtilities.invokeLater(() -> job.actionPerformed(null));
		return message();
	}

	/** The certificate panel of the Show card dialog. */
	private static CertificatePanel viewer() throws Exception {
		// Looks through all windows for a showing dialog named ShowCard Dialog and returns null
		// until one appears.
		JDialog d = waitFor(() -> {
			for (Window win : Window.getWindows())
				if (win instanceof JDialog && win.isShowing() && "ShowCard Dialog".equals(win.getName()))
					return (JDialog) win;
			return null;
		});
		return onEdt(() -> find(d, CertificatePanel.class, null, x -> true));
	}

	/** Clicks the item of a card viewer until the card is read and the item can be shown. */
	private static void choose(CertificatePanel p, int item) throws Exception {
		waitFor(() -> {
			// Clicks the radio button whose action command is the item number on every poll,
			// because the item stays unshowable until the card is read. The loop is done once Show
			// is enabled.
			find(p, JRadioButton.class, null, b -> String.valueOf(item).equals(b.getActionCommand())).doClick();
			return p.getShowButton().isEnabled();
		});
	}

	private static CccpResponse identityLink(String cin, String format) throws Exception {
		// Each of the four key parts gets the bytes 1, 0, 1. A format value is added only when
		// given.
		CccpRequest req = new CccpRequest(CccpAction.ACTION_ZMR_GET, "12345", "1");
		req.addUpdateValue(Card.CIN, cin);
		req.addUpdateValue(Card.CSN, "0001");
		for (String k : new String[] { "SigModulus", "SigExponent", "EncModulus", "EncExponent" })
			req.addUpdateValue(k, new byte[] { 1, 0, 1 });
		if (null != format)
			req.addUpdateValue("format", format);
		return CommonData.getInstance().cccpDisp.send(req);
	}

	private static CccpResponse archive(byte[] image, byte[] pkcs7, X509Certificate signer) throws Exception {
		CccpRequest req = new CccpRequest(CccpAction.ARCHIVE_DOC, "12345", "1");
		req.addUpdateValue(Card.CIN, "100000100002");
		req.addUpdateValue(Card.CSN, "0001");
		req.addUpdateValue("DocType", "IM01");
		req.addUpdateValue("format", "jpg");
		req.addUpdateValue("data", image);
		req.addUpdateValue("pkcs7", pkcs7);
		req.addUpdateValue("ROCertSerialNr", signer.getSerialNumber().toString());
		req.addUpdateValue("LastDoc", "1");
		return CommonData.getInstance().cccpDisp.send(req);
	}

	private static void assertIssuedBySubCa(X509Certificate c, boolean signature) throws Exception {
		// verify throws unless the sub CA's key made the signature. Key usage bit 1 is
		// nonRepudiation in X.509, expected set on signature certificates and clear on encryption
		// ones.
		c.verify(subCa.getPublicKey());
		assertEquals(subCa.getSubjectX500Principal(), c.getIssuerX500Principal());
		assertEquals(signature, c.getKeyUsage()[1]);
	}

	private static X509Certificate cardCert(String label) throws Exception {
		// Looks up the card object of class 1 with the label and parses its value as an X.509
		// certificate.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(cardValue(1, label)));
	}

	/** CKA_VALUE of the object of a class and label on the inserted card, read through PKCS#11. */
	private static byte[] cardValue(int cls, String label) throws Exception {
		// Opens a session on the slot of the inserted token, and finally closes it even when the
		// lookup fails.
		Session s = Pkcs11.getInstance().openSession("TST", Token.get().getSlot(), false);
		try {
			// The template matches the PKCS#11 class attribute (type 0) and label attribute (type
			// 3). Exactly one object must match, and attribute 17, CKA_VALUE, is read from it.
			ObjectHandle[] h = s.findObjects(new Attribute[] { new Attribute(0, cls), new Attribute(3, label) });
			assertEquals(label, 1, h.length);
			return s.getAttributeValue(h[0], new int[] { 17 })[0].getValue();
		} finally {
			s.close();
		}
	}

	private static X509Certificate pem(String file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	private static long count(Path dir, String prefix) throws Exception {
		// A missing folder counts as zero files, so a run that has printed nothing yet still has a
		// number to compare against.
		if (!Files.isDirectory(dir))
			return 0;
		try (Stream<Path> s = Files.list(dir)) {
			return s.filter(f -> f.getFileName().toString().startsWith(prefix)).count();
		}
	}

	/** The newest file of dir with the prefix, once there are more than before of them. */
	private static Path newest(Path dir, String prefix, long before) throws Exception {
		// Returns null until more prefixed files exist than before. After that, it returns the
		// prefixed file with the latest modification time.
		if (count(dir, prefix) <= before)
			return null;
		try (Stream<Path> s = Files.list(dir)) {
			return s.filter(f -> f.getFileName().toString().startsWith(prefix))
					.max((a, b) -> Long.compare(a.toFile().lastModified(), b.toFile().lastModified())).get();
		}
	}

	private static String text(String key) {
		return ResourceBundle.getBundle("crs").getString(key);
	}

	/** The texts of the labels and text components in c, joined with blanks. */
	private static String text(Container c) {
		// Button texts are left out, so captions like Next or Print never change the step text.
		// Empty texts are dropped before joining.
		List<String> ret = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && null != ((JLabel) child).getText())
				ret.add(((JLabel) child).getText());
			else if (child instanceof JTextComponent)
				ret.add(((JTextComponent) child).getText());
			else if (child instanceof Container && !(child instanceof AbstractButton))
				ret.add(text((Container) child));
		}
		ret.removeIf(String::isEmpty);
		return String.join(" ", ret);
	}
}
