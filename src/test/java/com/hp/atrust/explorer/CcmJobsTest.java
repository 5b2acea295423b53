/*
 * Runs the certificate-manager jobs through the explorer's actions and menus, with five extra
 * contracts of one signatory seeded from a template. Log-on output on System.out is captured once
 * and kept for the first test. Most job tests open a card's action, confirm in the dialog and
 * check the message text. They then ask the server for the contract status with an external
 * search, so the check reads the stored state rather than the tree. One test restarts the server
 * with the same port and state to check that a request after the dropped session reconnects.
 * Dialogs are closed after each test.
 */
package com.hp.atrust.explorer;

import static com.hp.atrust.StandIn.card;
import static com.hp.atrust.StandIn.click;
import static com.hp.atrust.StandIn.explorer;
import static com.hp.atrust.StandIn.find;
import static com.hp.atrust.StandIn.message;
import static com.hp.atrust.StandIn.nextUntilMessage;
import static com.hp.atrust.StandIn.onEdt;
import static com.hp.atrust.StandIn.run;
import static com.hp.atrust.StandIn.set;
import static com.hp.atrust.StandIn.tree;
import static com.hp.atrust.StandIn.waitFor;
import static com.hp.atrust.StandIn.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.StandIn;
import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.crs.Crs;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.StateDialog;
import com.hp.atrust.dialogs.Wizard;
import com.hp.atrust.dialogs.panels.RevocationPanel;
import com.smarttrust.cm.sdk.RevocationError;
import com.smarttrust.cm.sdk.RevocationResponse;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.cccp.CccpServer;

/**
 * The certificate manager (CCM) jobs with ACA mode off, run through the program's menus and
 * dialogs (StandIn). Maria Muster has test contracts of her own here: issued ones to revoke
 * (0021) and suspend (0022), a suspended one (0023), a virtual card ready for pick-up (0024) and
 * a revoked one (0025).
 */
public class CcmJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final ResourceBundle res = ResourceBundle.getBundle("crs");

	/**
	 * The CIN that all seeded contracts belong to; status() searches under it.
	 */
	private static final String MARIA = "100000100001";

	/**
	 * A template with four %s slots: CSN, product, status and extra lines. For example, 0021, 80,
	 * 4 and two serial-number lines give one contract record followed by a blank line.
	 */
	private static final String CONTRACT = "[CONTRACT]\nCIN=" + MARIA + "\nCSN=%s\nProdId=%s\nStatus=%s\nRACode=12345\n"
			+ "RABranch=1\nApplicationDate=20240105\nEmailAddress=maria.muster@example.org\nIdType=1\nIdNumber=P1234567\n"
			+ "IdAuthority=BPD Wien\nIdIssueDate=20200101\nIdCountry=AT\nCardFee=1\nAnnualFee=1\nAutoReplaceFlag=1\n"
			+ "CertificateAccess=0\nDateOfBirthFlag=0\nWarrantyFlag=0\nBillingFlag=1\nIBAN=AT611904300234573201\nBIC=BKAUATWW\n"
			+ "AccountInformation=Privatkonto\nPinSet=1\nScanOk=1\n%s\n\n";

	/** What the stand-in server logged while the program logged on. */
	private static String logOn;

	@BeforeClass
	public static void logOn() throws Exception {
		// The seeded statuses are 4, 8 and 9, the values the tests check for issued, suspended and
		// revoked. The virtual card gets a certificate lifetime two years ahead instead of serial
		// numbers.
		String records = String.format(CONTRACT, "0021", "80", "4", "SigCertSerialNumber=2101\nEncCertSerialNumber=2102")
				+ String.format(CONTRACT, "0022", "80", "4", "SigCertSerialNumber=2201\nEncCertSerialNumber=2202")
				+ String.format(CONTRACT, "0023", "80", "8", "SigCertSerialNumber=2301\nEncCertSerialNumber=2302")
				+ String.format(CONTRACT, "0024", "81", "3",
						"CertLifetime=" + LocalDate.now().plusYears(2).format(DateTimeFormatter.BASIC_ISO_DATE))
				+ String.format(CONTRACT, "0025", "80", "9", "SigCertSerialNumber=2501\nEncCertSerialNumber=2502");
		// System.out is swapped for a buffer during log-on so that the logged lines can be checked
		// later; finally restores it even if log-on fails.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			// The temporary folder given as crs.p12.path is also where docu() reads Docu.cer.
			StandIn.logOn(tmp.getRoot().toPath(), records, "crs.aca=0\ncrs.p12.path=" + tmp.getRoot()
					+ "\ncrs.mode.err=true\ncrs.err.procid=ErrDocu\n");
		} finally {
			System.setOut(out);
		}
		// The captured text is kept in the static field for the log-on test.
		logOn = log.toString();
	}

	@AfterClass
	public static void exit() {
		StandIn.exit();
	}

	/**
	 * Runs after every test, so a dialog left open by one test is not found by window() in the
	 * next.
	 */
	@After
	public void closeDialogs() throws Exception {
		StandIn.closeDialogs();
	}

	@Test(timeout = 60000)
	public void logOnOpensACcmSessionWithTheRoCard() throws Exception {
		// The captured output must contain the CCM logon line with 0, and the output doubles as
		// the failure message.
		assertTrue(logOn, logOn.contains("CCM logon: 0"));
		X509Certificate ro = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(System.getenv("ASIGNP11_HOME") + "/pki/ro-auth.crt"));
		// The program's SSL certificate must equal the RO authentication certificate loaded from
		// ASIGNP11_HOME.
		assertEquals(ro, Crs.getInstance().getSSLCertificate());
	}

	@Test(timeout = 60000)
	public void pickUpOfAVirtualCardIssuesItsCertificateThroughTheCcm() throws Exception {
		run(card("Muster", "0024"), tree.cardPickUpAction);
		Wizard w = window(Wizard.class);
		// Next through the slides, acknowledging the contract data sent on the way, until the
		// PKCS#12 password is shown.
		String shown = nextUntilMessage(w, t -> !t.equals(res.getString("msg_CardModified")));
		// The first message other than the contract-modified one must be the password text,
		// compared on its first 20 characters.
		assertTrue(shown, shown.startsWith(res.getString("msg_PKCS12PwdX").substring(0, 20)));
		// The greedy pattern keeps only what follows the last ": ".
		String password = shown.replaceAll("^.*: ", "");
		message();
		// The file is written, then the certificate reported as issued.
		waitFor(() -> "4".equals(status("0024")));
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// The file name is CIN followed by CSN, so MARIA and 0024 give 1000001000010024.p12.
		p12.load(new FileInputStream(tmp.getRoot() + "/" + MARIA + "0024.p12"), password.toCharArray());
		String alias = p12.aliases().nextElement();
		// Expects a chain of three certificates, with the signatory's name in the subject of the
		// certificate under the alias.
		assertEquals(3, p12.getCertificateChain(alias).length);
		assertTrue(((X509Certificate) p12.getCertificate(alias)).getSubjectX500Principal().getName().contains("CN=Maria Muster"));
	}

	@Test(timeout = 60000)
	public void revokeMakesTheContractRevoked() throws Exception {
		run(card("Muster", "0021"), tree.revokeCertsAction);
		click(window(StateDialog.class), DialogText.BUTT_DO);
		assertEquals(res.getString("msg_StatusChanged"), message());
		// The status is read back from the server and reads 9 after the revoke.
		assertEquals("9", status("0021"));
	}

	@Test(timeout = 60000)
	public void suspendIsRefusedWithoutItsPasswordAndDoneWithIt() throws Exception {
		run(card("Muster", "0022"), tree.suspendCertsAction);
		StateDialog d = window(StateDialog.class);
		click(d, DialogText.BUTT_DO);
		// With the password field empty the dialog refuses the request, and the status stays 4.
		assertEquals(res.getString("msg_CorrectInvalidFields"), message());
		assertEquals("4", status("0022"));
		set(d, "Password2", "Halt1234");
		click(d, DialogText.BUTT_DO);
		assertEquals(res.getString("msg_StatusChanged"), message());
		// After the suspend the status reads 8, the value the suspended contract in the reinstate
		// test is seeded with.
		assertEquals("8", status("0022"));
	}

	@Test(timeout = 60000)
	public void reinstateMakesASuspendedContractIssuedAgain() throws Exception {
		run(card("Muster", "0023"), tree.reinstateCertsAction);
		click(window(StateDialog.class), DialogText.BUTT_DO);
		assertEquals(res.getString("msg_StatusChanged"), message());
		assertEquals("4", status("0023"));
	}

	@Test(timeout = 60000)
	public void revokeOfARevokedCertificateIsRefusedForItsState() throws Exception {
		// The panel is built and its fields written on the event thread, then sent directly with
		// Crs.send instead of through a dialog, so the raw response can be inspected.
		RevocationPanel p = onEdt(() -> {
			// The maps are copied into HashMaps, which can be changed, unlike the ones Map.of
			// returns.
			RevocationPanel r = RevocationPanel.stateRevoke(new HashMap<>(Map.of(Card.CIN, MARIA, Card.CSN, "0025",
					Card.SIGN_CERT_SER_NR, "2501", Card.ENCR_CERT_SER_NR, "2502")), new HashMap<>());
			r.writeFields();
			return r;
		});
		RevocationError[] errors = ((RevocationResponse) Crs.getInstance().send(explorer.getLayeredPane(), p)).getErrors();
		// Two errors come back; the first carries code 901 and names signature serial 2501.
		assertEquals(2, errors.length);
		assertEquals(901, errors[0].getErrorCode());
		assertEquals("2501", errors[0].getCertificateId().getSerial());
		// The contract stays at status 9.
		assertEquals("9", status("0025"));
	}

	@Test(timeout = 60000)
	public void errorDocumentationNeedsATextAndWritesItsCertificate() throws Exception {
		StateDialog d = errorDocumentation();
		// Update stays disabled while the error text is empty.
		assertFalse(onEdt(() -> find(d, AbstractButton.class, null, b -> DialogText.BUTT_UPDATE.equals(b.getText())).isEnabled()));
		errorText(d, "Karte nicht lesbar");
		click(d, DialogText.BUTT_UPDATE);
		assertEquals(res.getString("msg_DocuDone"), message());
		// The written Docu.cer carries the entered text as its CN.
		assertTrue(docu().getSubjectX500Principal().getName().contains("CN=Karte nicht lesbar"));
	}

	@Test(timeout = 60000)
	public void requestAfterTheCcmDroppedTheSessionLogsOnAgain() throws Exception {
		Properties p = new Properties();
		String home = System.getenv("ASIGNP11_HOME");
		// The new server reuses the old port, keystore, CA files and state file, so the program's
		// connection target stays valid while its session is gone.
		p.setProperty("port", String.valueOf(StandIn.server.getAddress().getPort()));
		p.setProperty("tls.keystore", home + "/pki/server.p12");
		p.setProperty("tls.keystore.password", "changeit");
		p.setProperty("pki.cacerts", home + "/pki/root-ca.crt," + home + "/pki/sub-ca.crt");
		p.setProperty("data.seed", "stubs/server/cccp-data.txt");
		p.setProperty("data.state", StandIn.state.toString());
		// stop(0) ends the old server at once; the new one is stored back in StandIn.server.
		StandIn.server.stop(0);
		StandIn.server = CccpServer.start(p);
		StateDialog d = errorDocumentation();
		errorText(d, "nach Neustart");
		click(d, DialogText.BUTT_UPDATE);
		// Retry, then the warning that the card is logged on again.
		assertTrue(message().startsWith(res.getString("msg_NotConnectedError")));
		assertTrue(message().startsWith(res.getString("msg_ReconnectX").substring(0, 20)));
		// After the reconnect the job completes with the usual message.
		assertEquals(res.getString("msg_DocuDone"), message());
		assertTrue(docu().getSubjectX500Principal().getName().contains("CN=nach Neustart"));
	}

	/** Opens error documentation from the Tools menu. */
	private static StateDialog errorDocumentation() throws Exception {
		// Walks every item of every menu and returns the first whose trimmed text equals the
		// bundle label. getItem returns null for entries that are not menu items, such as
		// separators, hence the null check.
		JMenuItem item = onEdt(() -> {
			for (int i = 0; i < explorer.getJMenuBar().getMenuCount(); i++)
				for (int j = 0; j < explorer.getJMenuBar().getMenu(i).getItemCount(); j++) {
					JMenuItem it = explorer.getJMenuBar().getMenu(i).getItem(j);
					if (null != it && res.getString("action_ErrorMessage").equals(it.getText().trim()))
						return it;
				}
			return null;
		});
		// Clicked later on the event thread so the call does not wait while the modal dialog is
		// open.
		SwingUtilities.invokeLater(item::doClick);
		return window(StateDialog.class);
	}

	private static void errorText(StateDialog d, String text) throws Exception {
		onEdt(() -> {
			// The first editable, empty text component is taken as the error text field, so this
			// has to run before any such field is filled.
			find(d, JTextComponent.class, null, c -> c.isEditable() && c.getText().isEmpty()).setText(text);
			return null;
		});
	}

	/**
	 * Reads the certificate that the error documentation wrote to the temporary folder.
	 */
	private static X509Certificate docu() throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(tmp.getRoot() + "/Docu.cer"));
	}

	/** The contract's status as the CCCP side reports it. */
	private static String status(String csn) throws Exception {
		// Builds an external database search for RA code 12345, branch 1, matched by CIN and CSN
		// and asking for the card status. The status is then read at index 1 of the response.
		CccpRequest req = new CccpRequest(CccpAction.EXT_DB_SEARCH, "12345", "1");
		req.addSearchValue(Card.CIN, MARIA);
		req.addSearchValue(Card.CSN, csn);
		req.addSearchResponse(Card.CARD_STATUS);
		return CommonData.getInstance().cccpDisp.send(req).getValue(Card.CARD_STATUS, 1);
	}
}
