/*
 * Registers signatories from enrolment request files through the server-registration action.
 * Log-on sets crs.srv.path to the temporary folder, so issued server certificates are written
 * there. register drives the file chooser and the first wizard steps. The tests then go on to the
 * issue step and check either that a certificate file for the requested host appears and parses as
 * X.509, or that a request for a mismatching name issues nothing. Both tests share the folder for
 * the whole class, and open dialogs are closed after each test.
 */
package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.dialogs.panels.IssuePanel;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Initial registration from a web server's enrolment mail (job 26, samples in
 * stubs/server/requests): the server certificate is issued for the request and written to
 * crs.srv.path; a request for another name than the one registered is refused.
 */
public class ServerRequestTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final ResourceBundle res = ResourceBundle.getBundle("crs");

	/**
	 * The temporary folder root, used both as the data folder and as the certificate output
	 * folder.
	 */
	private static Path dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = tmp.getRoot().toPath();
		// The third argument adds configuration lines; here it points crs.srv.path at the folder
		// the test later scans.
		logOn(dir, "", "crs.srv.path=" + dir + "\n");
	}

	@After
	public void close() throws Exception {
		closeDialogs();
	}

	@AfterClass
	public static void stop() throws Exception {
		exit();
	}

	@Test(timeout = 120000)
	public void serverCertificateOfTheRequestIsWrittenToItsFile() throws Exception {
		register("wallner.txt");
		assertEquals(res.getString("msg_InitRegDone"), message());
		// Next still sends the registration until the wizard has gone on to the issue step.
		InitRegWizard w = window(InitRegWizard.class);
		// waitFor retries until the lambda returns non-null; find yields the issue panel only once
		// it is showing.
		waitFor(() -> find(w, IssuePanel.class, null, x -> x.isShowing()));
		click(w, DialogText.BUTT_NEXT);
		// The lambda returns null until exactly one matching file exists and is non-empty, so an
		// empty file is not parsed.
		File crt = waitFor(() -> {
			File[] f = dir.toFile().listFiles((d, n) -> n.startsWith("www.wallner.example.org_") && n.endsWith("_bin.crt"));
			return 1 == f.length && f[0].length() > 0 ? f[0] : null;
		});
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(crt));
		// The subject name doubles as the failure message; its CN must be the requested host.
		assertTrue(cert.getSubjectX500Principal().getName(), cert.getSubjectX500Principal().getName().startsWith("CN=www.wallner.example.org,"));
		// The registered card reaches status 4 once the certificate is issued.
		assertEquals("4", value(card("Wallner", "0001"), Card.CARD_STATUS));
	}

	@Test(timeout = 120000)
	public void requestForAnotherNameIsRefused() throws Exception {
		register("falscher-name.txt");
		assertEquals(res.getString("msg_InitRegDone"), message());
		// Two messages come in turn: first the registration-done text, then one that names the
		// registered host, which this request's name does not match.
		assertTrue(message().contains("www.wallner.example.org"));
		click(window(InitRegWizard.class), DialogText.BUTT_NEXT);
		// The message after Next is acknowledged without checking its text; the one after it must
		// say that no certificates were issued.
		message();
		assertEquals(res.getString("msg_NoCertsIssued"), message());
		// No file may start with the prefix of the refused request's host.
		assertEquals(0, dir.toFile().listFiles((d, n) -> n.startsWith("www.fehler.example.org_")).length);
	}

	/** Registers from the request file up to the certificate step. */
	private static void register(String request) throws Exception {
		// Fired through invokeLater so that onEdt returns while the action's modal file chooser is
		// open.
		onEdt(() -> {
			SwingUtilities.invokeLater(() -> tree.initRegSrvAction.actionPerformed(null));
			return null;
		});
		// Scans every showing dialog for one that holds a JFileChooser. The first find only tests
		// for presence, and the chooser is looked up again for the return.
		JFileChooser fc = waitFor(() -> {
			for (Window d : Window.getWindows())
				if (d.isShowing() && d instanceof JDialog && null != find((JDialog) d, JFileChooser.class, null, x -> true))
					return find((JDialog) d, JFileChooser.class, null, x -> true);
			return null;
		});
		onEdt(() -> {
			// The sample requests are resolved from the working directory, so the tests have to
			// run from the project root.
			fc.setSelectedFile(Path.of("stubs/server/requests", request).toAbsolutePath().toFile());
			fc.approveSelection();
			return null;
		});
		// Acknowledges the message shown after the request file is read, before the wizard is
		// looked up.
		message();
		InitRegWizard w = window(InitRegWizard.class);
		// Bank details are entered on the second page. The two further Next clicks bring the
		// wizard to the step after which both tests expect the registration-done message.
		click(w, DialogText.BUTT_NEXT);
		set(w, Card.IBAN, "AT483200000012345864");
		set(w, Card.BIC, "RLNWATWW");
		click(w, DialogText.BUTT_NEXT);
		click(w, DialogText.BUTT_NEXT);
	}
}
