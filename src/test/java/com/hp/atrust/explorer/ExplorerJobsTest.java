/*
 * Drives the running program through its Swing components from the test thread, as a user would.
 * StandIn.logOn starts the program and logs on once for the whole class, and every test then
 * clicks menus, actions and buttons and waits for the dialogs and tree changes that follow. Every
 * read or write of a component goes through onEdt so that it runs on the event thread. Actions
 * that open modal dialogs are queued with invokeLater instead, which leaves the test thread free
 * to find and answer those dialogs. The helpers build on one another: startSearch fills the search
 * panel, searchFor also waits for the tree, signatory and card find nodes, open runs a tree action
 * on a selected node, and click presses a button.
 */
package com.hp.atrust.explorer;

import static com.hp.atrust.StandIn.onEdt;
import static com.hp.atrust.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.StandIn;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.Crs;
import com.hp.atrust.dialogs.InitRegWizard;
import com.hp.atrust.dialogs.StateDialog;
import com.hp.atrust.dialogs.panels.LimitedField;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/**
 * The jobs of the main window (log on, search, tree, view and modify), run as a user runs them
 * through the program's menus, buttons and dialogs: the program started by Crs.main, logged on
 * with the RO card of the card stand-in to a CCCP stand-in server of its own, seeded from
 * stubs/server/cccp-data.txt.
 */
public class ExplorerJobsTest {

	/**
	 * Passed to StandIn.logOn once for the class; chosenSearchFieldIsShownAndKept later expects
	 * selFields.conf in its root.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Assertions compare labels and messages with texts from the crs bundle rather than with
	 * literals.
	 */
	private static final ResourceBundle res = ResourceBundle.getBundle("crs");

	/** Maria Muster, with her card 0001 (a.sign premium, custom field "Abteilung") and 0002. */
	private static final String MARIA = "100000100001";

	private static HttpsServer server;

	/**
	 * Set once in logOn and shared by every test, so each test must leave the program connected
	 * and without open dialogs.
	 */
	private static SignatoryExplorer se;

	private static TreePanel tree;

	private static SearchPanel search;

	@BeforeClass
	public static void logOn() throws Exception {
		// The properties set the target name the status line shows under CCM, and the RA code and
		// branch that logOnShowsTargetRaAndRoInTheStatusLine expects joined as 12345.1. They also
		// set crs.cms.keepalive=1, which keepAlives counts on.
		StandIn.logOn(tmp.getRoot().toPath(), "",
				"crs.target.name.1=Stand-in\ncrs.ra.code=12345\ncrs.ra.branch=1\ncrs.cms.keepalive=1\n");
		server = StandIn.server;
		se = StandIn.explorer;
		tree = StandIn.tree;
		search = se.getSearchPanel();
	}

	@AfterClass
	public static void exit() {
		StandIn.exit();
	}

	@After
	public void closeDialogs() throws Exception {
		// Closes the windows a test left open, such as a modal dialog after a failed assertion,
		// before the next test looks for its own.
		StandIn.closeDialogs();
	}

	@Test(timeout = 60000)
	public void logOnShowsTargetRaAndRoInTheStatusLine() throws Exception {
		// The RO authentication certificate is read from the pki folder under ASIGNP11_HOME.
		X509Certificate ro = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(System.getenv("ASIGNP11_HOME") + "/pki/ro-auth.crt"));
		assertEquals("Stand-in", label("CCM"));
		assertEquals("12345.1", label("RA"));
		// Wrapping the label in "CN=" and "," makes it match only the whole CN value, not a prefix
		// of it.
		assertTrue(ro.getSubjectX500Principal().getName().contains("CN=" + label("ROCert") + ","));
	}

	@Test(timeout = 60000)
	public void disconnectAndConnectAgainFromTheFileMenu() throws Exception {
		JMenu file = disconnect();
		// While disconnected, the search action is disabled.
		assertFalse(search.searchAction.isEnabled());
		onEdt(() -> {
			file.getItem(0).doClick();
			return null;
		});
		// Reconnecting finishes asynchronously, so the test waits for both the target label and
		// the re-enabled search before it searches again.
		waitFor(() -> "Stand-in".equals(label("CCM")) && search.searchAction.isEnabled());
		assertEquals(Arrays.asList("100000100002"), searchFor(Sig.SURNAME, "Huber"));
	}

	@Test(timeout = 60000)
	public void logOnWithACitizensCardIsRefusedAndStaysDisconnected() throws Exception {
		JMenu file = disconnect();
		// With this card inserted, Connect opens the ConnectDialog to choose a card.
		StandIn.cardCommand("insert", "starcos");
		try {
			onEdt(() -> {
				// The click is queued because it opens the modal ConnectDialog; calling doClick
				// directly would keep onEdt from returning until the dialog closed.
				SwingUtilities.invokeLater(file.getItem(0)::doClick);
				return null;
			});
			ConnectDialog d = dialog(ConnectDialog.class);
			onEdt(() -> {
				// Selects the row whose first column holds the citizen card's number, so the logon
				// is tried with that card.
				JTable cards = find(d, JTable.class, "RoList");
				for (int i = 0; i < cards.getRowCount(); i++)
					if (String.valueOf(cards.getValueAt(i, 0)).contains("1000001000010001"))
						cards.setRowSelectionInterval(i, i);
				return null;
			});
			click(d, DialogText.BUTT_OK);
			// The refusal is any message dialog; null accepts its text unchecked.
			JDialog error = dialog(JDialog.class, null);
			click(error, null);
			waitFor(() -> !error.isShowing());
			// After the refusal the status line still reads not connected and search stays
			// disabled.
			assertEquals(res.getString("msg_NotConnected"), label("CCM"));
			assertFalse(search.searchAction.isEnabled());
		} finally {
			// Removed in finally so that the reconnect below, and later tests, do not meet the
			// card choice dialog.
			StandIn.cardCommand("remove");
		}
		onEdt(() -> {
			// Reconnects so that the tests that follow start connected.
			file.getItem(0).doClick();
			return null;
		});
		waitFor(() -> "Stand-in".equals(label("CCM")) && search.searchAction.isEnabled());
	}

	@Test(timeout = 60000)
	public void exitDisconnectsAndEndsTheProgram() throws Exception {
		// A one-element array, so the anonymous class can record the exit status for the assertion
		// below.
		int[] status = { -1 };
		// This manager permits everything but turns System.exit into an exception and records the
		// status, so the test JVM survives Exit.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException("exit " + s);
			}
		});
		try {
			onEdt(() -> {
				// Item 2 of the File menu is Exit; the SecurityException it raises ends the click.
				se.getJMenuBar().getMenu(0).getItem(2).doClick();
				return null;
			});
		} finally {
			// The manager is removed in finally, so later exits are not intercepted.
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		// Exit disconnects first: both the SSL certificate and the CCCP dispatcher are cleared.
		assertEquals(null, Crs.getInstance().getSSLCertificate());
		assertEquals(null, CommonData.getInstance().cccpDisp);
		// Runs Crs init again, as keepAliveIsSentWhileConnectedOnly does after Crs.disconnect, for
		// the tests that follow.
		Crs.getInstance().init(false, true, false);
	}

	@Test(timeout = 60000)
	public void searchBySurnameDateOfBirthOrCinFindsExactlyTheMatches() throws Exception {
		assertEquals(Arrays.asList(MARIA), searchFor(Sig.SURNAME, "Muster"));
		assertEquals(Arrays.asList("100000100003"), searchFor(Sig.DATE_OF_BIRTH, "19751224"));
		// The CIN as the tree shows it and Ctrl+C copies it passes the search field's number rule.
		assertEquals(Arrays.asList("100000100003"), searchFor(Sig.CIN, "100000100003"));
	}

	@Test(timeout = 60000)
	public void searchWithoutMatchOffersInitialRegistrationWithTheCriteria() throws Exception {
		// startSearch, not searchFor: without a match the tree stays empty, and searchFor would
		// wait for children until the timeout.
		startSearch(Sig.SURNAME, "Niemand");
		JDialog d = dialog(JDialog.class, null);
		// The no-match dialog keeps its OK button beside the initial registration button.
		assertTrue(button(d, DialogText.BUTT_OK).isShowing());
		click(d, res.getString("action_InitReg"));
		InitRegWizard w = dialog(InitRegWizard.class);
		// The wizard opens with the search criterion already filled into its surname field.
		assertEquals("Niemand", onEdt(() -> find(w, LimitedField.class, Sig.SURNAME).getText()));
		click(w, DialogText.BUTT_CANCEL);
		waitFor(() -> !w.isShowing());
	}

	@Test(timeout = 60000)
	public void searchWithAnInvalidFieldSendsNothing() throws Exception {
		// A valid search first, so the tree holds a known result.
		searchFor(Sig.SURNAME, "Muster");
		// "123" fails the RA code field's check.
		startSearch(Card.RA_CODE, "123");
		assertEquals(res.getString("msg_CorrectInvalidFields"), message(dialog(JDialog.class, null)));
		// The tree still shows the earlier result, which shows that the invalid search sent
		// nothing.
		assertEquals(Arrays.asList(MARIA), cins());
	}

	@Test(timeout = 60000)
	public void chosenSearchFieldIsShownAndKept() throws Exception {
		onEdt(() -> {
			// The action opens the modal CheckBoxSetDlg, so it is queued instead of run inside
			// onEdt.
			SwingUtilities.invokeLater(() -> search.selectSearchFieldsAction.actionPerformed(null));
			return null;
		});
		CheckBoxSetDlg d = dialog(CheckBoxSetDlg.class);
		onEdt(() -> {
			((JCheckBox) d.checkBoxes.get(Sig.TITLE)).setSelected(true);
			return null;
		});
		click(d, DialogText.BUTT_OK);
		Path sel = tmp.getRoot().toPath().resolve("selFields.conf");
		// The selection is written to selFields.conf, possibly after the dialog closes, so the
		// file is polled until it exists and lists the title field.
		waitFor(() -> Files.exists(sel) && Files.readAllLines(sel).contains(Sig.TITLE));
		// The search panel now has a showing component named after the title field.
		assertTrue(onEdt(() -> find(search, JComponent.class, Sig.TITLE).isShowing()));
	}

	@Test(timeout = 60000)
	public void clearEmptiesTheSearchFields() throws Exception {
		onEdt(() -> {
			search.putFields(Map.of(Sig.SURNAME, "Muster", Sig.DATE_OF_BIRTH, "19800315"));
			search.clearAction.actionPerformed(null);
			return null;
		});
		assertEquals("", onEdt(() -> find(search, LimitedField.class, Sig.SURNAME).getText()));
		// The date of birth component is checked through toString, which must be empty after
		// clearing.
		assertEquals("", onEdt(() -> find(search, Component.class, Sig.DATE_OF_BIRTH).toString()));
	}

	@Test(timeout = 60000)
	public void treeExpandsCopiesRefreshesAndClears() throws Exception {
		searchFor(Sig.SURNAME, "Muster");
		SignatoryNode maria = signatory(MARIA);
		CardNode card = card(maria, "0001");
		card(maria, "0002");
		// A card's first child is a TextNode, the node the custom field tests edit.
		assertTrue(card.getFirstChild() instanceof TextNode);

		onEdt(() -> {
			tree.setSelected(new TreePath(card.getPath()));
			// The Ctrl+C binding is looked up in the WHEN_IN_FOCUSED_WINDOW map and its action run
			// directly, so no keyboard focus is needed.
			Object key = tree.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
					.get(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
			tree.getActionMap().get(key).actionPerformed(null);
			return null;
		});
		// The copied text is the CIN followed by the CSN: "100000100001" + "0001" gives
		// "1000001000010001".
		assertEquals(MARIA + "0001", se.getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		// Changes only the local node's map; the server keeps its own value.
		maria.getMap().put(Sig.TITLE, "changed in the tree only");
		onEdt(() -> {
			tree.refreshAction.actionPerformed(null);
			return null;
		});
		// A refresh builds new node objects, so the test waits until the node for this CIN is no
		// longer the old instance.
		waitFor(() -> signatory(MARIA) != maria);
		// The refreshed node carries the server's value again, not the local change.
		assertEquals("Mag.", signatory(MARIA).getValue(Sig.TITLE));

		onEdt(() -> {
			tree.clearAction.actionPerformed(null);
			return null;
		});
		// After Clear the root has no signatories left.
		assertEquals(0, cins().size());
	}

	@Test(timeout = 60000)
	public void expandedSignatoryGetsItsCardsOnTheEventThread() throws Exception {
		searchFor(Sig.SURNAME, "Muster");
		SignatoryNode maria = signatory(MARIA);
		onEdt(() -> {
			// Expanding the node queues the start of the card fetcher.
			find(tree, JTree.class, "signTree").expandPath(new TreePath(maria.getPath()));
			return null;
		});
		// The expansion queues the start of the card fetcher; while a later event holds the event
		// thread, the children it sees must stay as they are.
		assertTrue(onEdt(() -> {
			// Holds the event thread for 3 seconds and polls every 50 ms. Any change to the child
			// count or to the placeholder instance during that time returns false, which would
			// mean the fetcher changed the tree from another thread.
			Object placeholder = maria.getFirstChild();
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50))
				if (1 != maria.getChildCount() || placeholder != maria.getFirstChild())
					return false;
			return true;
		}));
		// Once the event thread is free, the cards arrive and card finds them.
		card(maria, "0001");
	}

	@Test(timeout = 60000)
	public void rightButtonPressOpensTheNodePopup() throws Exception {
		searchFor(Sig.SURNAME, "Muster");
		SignatoryNode maria = signatory(MARIA);
		assertTrue(onEdt(() -> {
			JTree t = find(tree, JTree.class, "signTree");
			// The press lands 2 pixels inside the row's bounds, so it hits the signatory node.
			Rectangle r = t.getPathBounds(new TreePath(maria.getPath()));
			// X11 reports the popup trigger with the press (Windows with the release).
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
			// The popup state is read first, then the popup is hidden so it does not stay open
			// into later tests.
			boolean shown = tree.signPopup.isVisible();
			tree.signPopup.setVisible(false);
			return shown;
		}));
	}

	@Test(timeout = 60000)
	public void viewSignatoryShowsItReadOnly() throws Exception {
		searchFor(Sig.SURNAME, "Muster");
		// The view action opens a StateDialog.
		StateDialog d = open(signatory(MARIA), tree.viewSignatoryAction);
		LimitedField surname = onEdt(() -> find(d, LimitedField.class, Sig.SURNAME));
		assertEquals("Muster", surname.getText());
		// In view mode the fields are disabled.
		assertFalse(surname.isEnabled());
		assertTrue(onEdt(() -> find(d, LimitedField.class, Sig.CIN).isOk()));
		// button returns null when nothing matches, so a read-only dialog has no Update button.
		assertEquals(null, onEdt(() -> button(d, DialogText.BUTT_UPDATE)));
	}

	@Test(timeout = 60000)
	public void modifiedSignatoryIsSignedSentAndShownAfterRefresh() throws Exception {
		searchFor(Sig.SURNAME, "Muster");
		StateDialog d = open(signatory(MARIA), tree.modifySignatoryAction);
		setText(d, Sig.PHONE, "+43 1 5550199");
		click(d, DialogText.BUTT_UPDATE);
		// Waits for the message dialog whose text is exactly the modification message.
		JDialog done = dialog(JDialog.class, res.getString("msg_SigModified"));
		click(done, null);
		refresh();
		// The new phone number is read from the refreshed node, so it comes back from the server.
		assertEquals("+43 1 5550199", signatory(MARIA).getValue(Sig.PHONE));
	}

	@Test(timeout = 60000)
	public void signatoryWithAnEmptyMandatoryFieldIsRefused() throws Exception {
		searchFor(Sig.SURNAME, "Muster");
		StateDialog d = open(signatory(MARIA), tree.modifySignatoryAction);
		setText(d, Sig.PLACE_OF_BIRTH, "");
		click(d, DialogText.BUTT_UPDATE);
		// Containment, because the message can join several lines.
		assertTrue(message(dialog(JDialog.class, null)).contains(res.getString("msg_CorrectInvalidFields")));
		refresh();
		// The server still holds the old place of birth, so the refused change was not sent.
		assertEquals("Wien", signatory(MARIA).getValue(Sig.PLACE_OF_BIRTH));
	}

	@Test(timeout = 60000)
	public void viewCardShowsItWithTheCardTools() throws Exception {
		searchFor(Sig.SURNAME, "Muster");
		StateDialog d = open(card(signatory(MARIA), "0001"), tree.viewCardAction);
		// The card dialog's first menu is the card tools menu.
		assertEquals(res.getString("menu_CardTools"), d.getJMenuBar().getMenu(0).getText());
		// The account info field is shown disabled in view mode.
		LimitedField info = onEdt(() -> find(d, LimitedField.class, "AccountInfo"));
		assertEquals("Privatkonto", info.getText());
		assertFalse(info.isEnabled());
	}

	@Test(timeout = 60000)
	public void modifiedCardIsShownAfterRefresh() throws Exception {
		searchFor(Sig.SURNAME, "Muster");
		StateDialog d = open(card(signatory(MARIA), "0001"), tree.modifyCardAction);
		// The field is named "Reference" in the dialog, while the value is checked under
		// Card.REFERENCE.
		setText(d, "Reference", "Auftrag 21");
		click(d, DialogText.BUTT_UPDATE);
		click(dialog(JDialog.class, res.getString("msg_CardModified")), null);
		refresh();
		assertEquals("Auftrag 21", card(signatory(MARIA), "0001").getValue(Card.REFERENCE));
	}

	@Test(timeout = 60000)
	public void modifiedCustomFieldIsShownAfterRefresh() throws Exception {
		searchFor(Sig.SURNAME, "Muster");
		// The card's first child is its custom-field text node, which the modify text action
		// edits.
		StateDialog d = open((DefaultMutableTreeNode) card(signatory(MARIA), "0001").getFirstChild(),
				tree.modifyTextAction);
		setText(d, "Abteilung", "Einkauf");
		click(d, DialogText.BUTT_UPDATE);
		click(dialog(JDialog.class, res.getString("msg_CardModified")), null);
		refresh();
		// The custom field edited as "Abteilung" is stored on the card under the key cf1.
		assertEquals("Einkauf", card(signatory(MARIA), "0001").getValue("cf1"));
	}

	@Test(timeout = 60000)
	public void customFieldsMixingCodePagesAreRefused() throws Exception {
		searchFor(Sig.SURNAME, "Muster");
		StateDialog d = open((DefaultMutableTreeNode) card(signatory(MARIA), "0001").getFirstChild(),
				tree.modifyTextAction);
		// Ł is in ISO 8859-2 only, Ğ in ISO 8859-3 and -9 only: no card code page prints both.
		setText(d, "Abteilung", "\u0141\u011e");
		click(d, DialogText.BUTT_UPDATE);
		// The bundle text is trimmed before the containment check, so blanks around it need not
		// appear in the shown message.
		assertTrue(message(dialog(JDialog.class, null)).contains(res.getString("msg_CodepageConflict").trim()));
	}

	@Test(timeout = 60000)
	public void keepAliveIsSentWhileConnectedOnly() throws Exception {
		// With the keep-alive property set to 1, 3.5 seconds must yield at least 2 requests.
		assertTrue(keepAlives() >= 2);
		Crs.disconnect();
		try {
			// Without a connection, no keep-alive reaches the server.
			assertEquals(0, keepAlives());
		} finally {
			// Reconnects in finally so the following tests start connected.
			Crs.getInstance().init(false, true, false);
		}
	}

	/** The keep-alive requests (crs.cms.keepalive=1) the stand-in server logs in 3.5 seconds. */
	private static int keepAlives() throws Exception {
		// System.out is swapped for a buffer during the wait and restored in finally; console
		// output from that time goes to the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			Thread.sleep(3500);
		} finally {
			System.setOut(out);
		}
		// Splitting with limit -1 keeps trailing empty pieces, so the count is pieces minus one.
		// "x CCCP 99: 0 y CCCP 99: 0" splits into 3 pieces, which gives 2.
		return log.toString().split("CCCP 99: 0", -1).length - 1;
	}

	private static String label(String name) throws Exception {
		// Status line labels are found by component name.
		return onEdt(() -> find(se, JLabel.class, name).getText());
	}

	private static void startSearch(String key, String value) throws Exception {
		onEdt(() -> {
			// Clearing first leaves the given criterion as the only one.
			search.clearAction.actionPerformed(null);
			search.putFields(Map.of(key, value));
			// The search is queued because it can open a modal dialog, such as no match or invalid
			// fields, which would otherwise keep onEdt from returning.
			SwingUtilities.invokeLater(() -> search.searchAction.actionPerformed(null));
			return null;
		});
	}

	/** Searches with the search panel and returns the CINs of the tree once it shows the result. */
	private static List<String> searchFor(String key, String value) throws Exception {
		onEdt(() -> {
			// The tree is emptied first, so the wait below sees the new result and not the
			// previous one.
			tree.clear();
			return null;
		});
		startSearch(key, value);
		waitFor(() -> tree.root.getChildCount() > 0);
		return cins();
	}

	private static List<String> cins() throws Exception {
		return onEdt(() -> {
			List<String> ret = new ArrayList<>();
			for (int i = 0; i < tree.root.getChildCount(); i++)
				ret.add(((SignatoryNode) tree.root.getChildAt(i)).getValue(Sig.CIN));
			return ret;
		});
	}

	private static SignatoryNode signatory(String cin) throws Exception {
		return onEdt(() -> {
			for (int i = 0; i < tree.root.getChildCount(); i++)
				if (cin.equals(((SignatoryNode) tree.root.getChildAt(i)).getValue(Sig.CIN)))
					return (SignatoryNode) tree.root.getChildAt(i);
			// null when no signatory has the CIN; the wait after a refresh relies on this.
			return null;
		});
	}

	/** Expands the signatory, which loads its cards, and returns the card with the given CSN. */
	private static CardNode card(SignatoryNode sig, String csn) throws Exception {
		onEdt(() -> {
			// Expanding the node starts the loading of its cards.
			find(tree, JTree.class, "signTree").expandPath(new TreePath(sig.getPath()));
			return null;
		});
		// The children are read on the event thread, which rebuilds them on a refresh.
		return waitFor(() -> onEdt(() -> {
			for (int i = 0; i < sig.getChildCount(); i++)
				if (sig.getChildAt(i) instanceof CardNode && csn.equals(((CardNode) sig.getChildAt(i)).getValue(Card.CSN)))
					return (CardNode) sig.getChildAt(i);
			return null;
		}));
	}

	/** Refreshes the tree and waits for the signatories read anew. */
	private static void refresh() throws Exception {
		// The current first node is kept so the wait below can tell when the refresh has replaced
		// it.
		DefaultMutableTreeNode first = onEdt(() -> (DefaultMutableTreeNode) tree.root.getFirstChild());
		onEdt(() -> {
			tree.refreshAction.actionPerformed(null);
			return null;
		});
		// Done once the root has children again and the first one is a new instance.
		waitFor(() -> tree.root.getChildCount() > 0 && tree.root.getFirstChild() != first);
	}

	/** Selects the node and runs the tree action, which opens its (modal) dialog. */
	private static StateDialog open(DefaultMutableTreeNode node, javax.swing.Action action) throws Exception {
		assertTrue(onEdt(() -> {
			tree.setSelected(new TreePath(node.getPath()));
			SwingUtilities.invokeLater(() -> action.actionPerformed(null));
			// isEnabled is read right after queuing, so a disabled action fails the test instead
			// of waiting for a dialog that never opens.
			return action.isEnabled();
		}));
		return dialog(StateDialog.class);
	}

	private static void setText(Container c, String field, String text) throws Exception {
		onEdt(() -> {
			find(c, LimitedField.class, field).setText(text);
			return null;
		});
	}

	/** Clicks the button with the given text (the first button if null); modal dialogs it opens keep running. */
	private static void click(Container c, String text) throws Exception {
		AbstractButton b = onEdt(() -> button(c, text));
		// doClick is queued and not awaited, so a modal dialog the click opens does not block the
		// test thread.
		SwingUtilities.invokeLater(b::doClick);
	}

	private static AbstractButton button(Container c, String text) {
		// Check boxes are AbstractButtons too and are excluded; a null text matches the first
		// remaining button.
		return StandIn.find(c, AbstractButton.class, null, b -> !(b instanceof JCheckBox) && (null == text || text.equals(b.getText())));
	}

	private static <T extends Dialog> T dialog(Class<T> type) throws Exception {
		// Polls all windows until one of the type is showing.
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			return null;
		});
	}

	/** The showing message dialog, with the given text if not null. */
	private static JDialog dialog(Class<JDialog> type, String text) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && null != find((Container) w, JOptionPane.class, null)
						&& (null == text || text.equals(message((JDialog) w))))
					return type.cast(w);
			return null;
		});
	}

	/** The text of an option pane's message, its lines joined with blanks. */
	private static String message(JDialog d) throws Exception {
		return onEdt(() -> {
			Object m = find(d, JOptionPane.class, null).getMessage();
			// An array message is joined with blanks: the parts "a" and "b" give "a b".
			return m instanceof Object[] ? String.join(" ", Arrays.stream((Object[]) m).map(String::valueOf).toArray(String[]::new))
					: String.valueOf(m);
		});
	}

	private static <T extends Component> T find(Container c, Class<T> type, String name) {
		// Matches the first component of the type and name, with no further filter.
		return StandIn.find(c, type, name, x -> true);
	}

	/** Disconnects through the File menu; returns that menu. */
	private static JMenu disconnect() throws Exception {
		// Menu 0 is File; its item 1 disconnects and item 0, used by the callers, connects.
		JMenu file = se.getJMenuBar().getMenu(0);
		onEdt(() -> {
			file.getItem(1).doClick();
			return null;
		});
		// Disconnecting is done once the CCM label shows the not connected text.
		waitFor(() -> res.getString("msg_NotConnected").equals(label("CCM")));
		return file;
	}
}
