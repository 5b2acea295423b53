/*
 * Picks up a virtual card through the wizard, opens the certificate subject editor at the issue
 * step, and sets the organisation and locality there. It then checks that the PKCS#12 file written
 * after issue holds a certificate whose subject contains both values along with the common name.
 * Log-on turns ACA mode off and points crs.p12.path at the temporary folder, so the file lands
 * there. One waitFor loop drives the wizard, answering messages and pressing Next once per step.
 * The password shown in the later message then opens the keystore.
 */
package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.card;
import static com.hp.atrust.StandIn.click;
import static com.hp.atrust.StandIn.contract;
import static com.hp.atrust.StandIn.find;
import static com.hp.atrust.StandIn.message;
import static com.hp.atrust.StandIn.messageShowing;
import static com.hp.atrust.StandIn.nextUntilMessage;
import static com.hp.atrust.StandIn.run;
import static com.hp.atrust.StandIn.set;
import static com.hp.atrust.StandIn.tree;
import static com.hp.atrust.StandIn.waitFor;
import static com.hp.atrust.StandIn.window;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.StandIn;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.dialogs.panels.StatePanel;
import com.hp.atrust.dialogs.panels.SubjectPanel;

import java.awt.Component;
import java.awt.Window;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Editing the certificate subject before issue (job 52): the virtual card of Eva Bauer (product
 * 81, whose flags let the RA output subject details) picked up through the CCM with ACA mode off.
 */
public class SubjectEditTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final ResourceBundle res = ResourceBundle.getBundle("crs");

	@BeforeClass
	public static void logOn() throws Exception {
		// crs.aca=0 and crs.p12.path are added to the configuration; the keystore opened at the
		// end is read from that path.
		StandIn.logOn(tmp.getRoot().toPath(), "", "crs.aca=0\ncrs.p12.path=" + tmp.getRoot() + "\n");
	}

	@AfterClass
	public static void exit() throws Exception {
		// The calls are qualified because this class declares methods named logOn and exit itself.
		StandIn.closeDialogs();
		StandIn.exit();
	}

	@Test(timeout = 120000)
	public void editedSubjectIsInTheIssuedCertificate() throws Exception {
		run(card("Bauer", "0002"), tree.cardPickUpAction);
		Wizard w = window(Wizard.class);
		// Next through the slides, once a step, acknowledging messages, up to the issue step's
		// Subject button (a second click could pass the issue step before the button shows).
		Component[] clicked = new Component[1];
		AbstractButton subject = waitFor(() -> {
			// An open message is answered by clicking its first button, and the lambda returns
			// null so the loop polls again.
			JDialog m = messageShowing();
			if (null != m) {
				SwingUtilities.invokeLater(find(m, AbstractButton.class, null, b -> true)::doClick);
				return null;
			}
			// Once the button named More is showing, it is returned as the subject button and the
			// wait ends.
			AbstractButton more = find(w, AbstractButton.class, "More", Component::isShowing);
			if (null != more)
				return more;
			AbstractButton next = find(w, AbstractButton.class, null, b -> DialogText.BUTT_NEXT.equals(b.getText()));
			StatePanel step = find(w, StatePanel.class, null, Component::isShowing);
			// Next is pressed only while it is enabled and only once per visible StatePanel,
			// compared by identity, so a slow step does not get a second click that could skip
			// past it.
			if (next.isEnabled() && step != clicked[0]) {
				clicked[0] = step;
				// Posted with invokeLater so that the click runs on the event thread, and the step
				// can change before the next poll.
				SwingUtilities.invokeLater(next::doClick);
			}
			return null;
		});
		SwingUtilities.invokeLater(subject::doClick);
		// The subject editor is recognized as a showing StateDialog that contains a SubjectPanel,
		// which tells it apart from other state dialogs.
		StateDialog d = waitFor(() -> {
			for (Window x : Window.getWindows())
				if (x instanceof StateDialog && x.isShowing() && null != find((StateDialog) x, SubjectPanel.class, null, p -> true))
					return (StateDialog) x;
			return null;
		});
		set(d, "O", "Muster GmbH");
		set(d, "L", "Graz");
		click(d, DialogText.BUTT_UPDATE);
		// Waits until the editor has closed before driving the wizard on.
		waitFor(() -> !d.isShowing());
		// On to the PKCS#12 password.
		String shown = nextUntilMessage(w, t -> t.startsWith(res.getString("msg_PKCS12PwdX").substring(0, 20)));
		// The greedy pattern removes everything up to the last ": ", so a message ending in "...:
		// abc" leaves "abc".
		String password = shown.replaceAll("^.*: ", "");
		message();
		// The file is written, then the certificate reported as issued.
		waitFor(() -> "4".equals(contract("100000100003", "0002").get(Card.CARD_STATUS)));
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// The file name is CIN followed by CSN: 100000100003 and 0002 give 1000001000030002.p12.
		p12.load(new FileInputStream(tmp.getRoot() + "/1000001000030002.p12"), password.toCharArray());
		// Reads the certificate of the first alias in the keystore.
		String dn = ((X509Certificate) p12.getCertificate(p12.aliases().nextElement())).getSubjectX500Principal().getName();
		assertTrue(dn, dn.contains("O=Muster GmbH") && dn.contains("L=Graz") && dn.contains("CN=Eva Bauer"));
	}
}
