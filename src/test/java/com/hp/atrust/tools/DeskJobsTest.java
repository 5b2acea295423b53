/*
 * Drives the running program's main window from the test thread: each test picks menu items, tree
 * actions or card commands and then waits on what they produce, such as printed files, dialog
 * messages, trace files or the tree selection. The program logs on once for the class with a
 * custom tool and a help cache folder, and exits once at the end. After each test, open dialogs
 * are closed and any card is taken out, so each test starts with neither.
 */
package com.hp.atrust.tools;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.Crs;
import com.hp.atrust.dialogs.InternationalDialog;
import com.hp.atrust.dialogs.StateDialog;
import com.hp.atrust.dialogs.panels.InternationalField;
import com.hp.atrust.explorer.Browser;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs at the desk of the main window: custom tools (49), help and About (50), international
 * characters (51), the diagnostic hotkeys (53) and the card events (54-56).
 */
public class DeskJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final ResourceBundle res = ResourceBundle.getBundle("crs");

	/**
	 * Folder of the card module's state. cardEvents writes its reader0 file to take the RO card
	 * out and to put it back. Path.of throws if the variable is unset, which fails the whole
	 * class.
	 */
	private static final Path home = Path.of(System.getenv("ASIGNP11_HOME"));

	@BeforeClass
	public static void start() throws Exception {
		// The settings add custom tool 3, named Fehlt, and point crs.help.cache at a docs folder.
		// createDirectories makes that folder first and returns its path, which is written into
		// the setting.
		logOn(tmp.getRoot().toPath(), "", "crs.custom.name.3=Fehlt\ncrs.custom.command.3=stubs/bin/fehlt.sh\ncrs.help.cache="
				+ Files.createDirectories(tmp.getRoot().toPath().resolve("docs")) + "\n");
	}

	@After
	public void close() throws Exception {
		closeDialogs();
		cardCommand("remove");
	}

	@AfterClass
	public static void stop() throws Exception {
		exit();
	}

	/** Runs the menu item of that text (without the blank the program's actions add). */
	private static void menu(String text) throws Exception {
		// Polls until an enabled item with that trimmed text exists, so a menu whose action is
		// still disabled is waited for rather than clicked.
		JMenuItem item = waitFor(() -> {
			JMenuBar bar = explorer.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				JMenu m = bar.getMenu(i);
				for (int j = 0; j < m.getItemCount(); j++)
					if (null != m.getItem(j) && m.getItem(j).isEnabled() && text.equals(m.getItem(j).getText().trim()))
						return m.getItem(j);
			}
			return null;
		});
		// The click runs later on the event thread, so the test thread goes on at once and can
		// deal with any dialog or message the action opens.
		SwingUtilities.invokeLater(item::doClick);
	}

	@Test(timeout = 60000)
	public void customToolsRunTheirCommand() throws Exception {
		Path shown = Path.of("target/standin/printed/index.html");
		// Deleted first so that the wait below only passes on a file written by this run.
		Files.deleteIfExists(shown);
		menu("Handbuch");
		waitFor(() -> Files.exists(shown));
		menu("Fehlt");
		assertTrue(message().contains("stubs/bin/fehlt.sh"));
	}

	@Test(timeout = 60000)
	public void helpPageAndAbout() throws Exception {
		menu(res.getString("action_ViewContents"));
		// The manual linked from the help page is kept in crs.help.cache and opened with crs.help.pdf.cmd.
		Path shown = Path.of("target/standin/printed/handbuch.pdf");
		Files.deleteIfExists(shown);
		Browser help = window(Browser.class);
		// Retries until the help page has loaded an anchor whose href ends in .pdf. It then
		// activates that link as a click would, with the href resolved against the document's base
		// URL.
		waitFor(() -> {
			JEditorPane page = find(help, JEditorPane.class, null, x -> true);
			HTMLDocument doc = (HTMLDocument) page.getDocument();
			for (HTMLDocument.Iterator a = doc.getIterator(HTML.Tag.A); a.isValid(); a.next()) {
				Object href = a.getAttributes().getAttribute(HTML.Attribute.HREF);
				if (String.valueOf(href).endsWith(".pdf")) {
					page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, new URL(doc.getBase(), (String) href)));
					return true;
				}
			}
			return false;
		});
		// Read as ISO-8859-1 so that any byte decodes; the file must exist and start with the PDF
		// header.
		waitFor(() -> Files.exists(shown) && Files.readString(shown, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
		help.dispose();
		menu(res.getString("action_ViewAbout"));
		assertTrue(message().contains("CMS: 5.2.0 / STANDIN"));
	}

	@Test(timeout = 120000)
	public void internationalCharacterIsInserted() throws Exception {
		run((DefaultMutableTreeNode) search("Huber").getFirstChild(), tree.modifySignatoryAction);
		StateDialog d = window(StateDialog.class);
		InternationalField surname = waitFor(() -> find(d, InternationalField.class, Sig.SURNAME, x -> x.isShowing()));
		click(surname, res.getString("label_InternationalButton"));
		InternationalDialog i = window(InternationalDialog.class);
		click(i, "\u0142");
		click(i, res.getString("button_InternationalInsert"));
		// At the caret.
		String name = waitFor(() -> i.isShowing() ? null : surname.getText());
		// Taking every ł out must leave Huber, so the character was added and nothing else
		// changed, wherever the caret stood.
		assertEquals("Huber", name.replace("\u0142", ""));
		click(d, DialogText.BUTT_UPDATE);
		assertEquals(res.getString("msg_SigModified"), message());
		assertTrue(Files.readString(state).contains("SurName=" + name + "\n"));
	}

	@Test(timeout = 60000)
	public void hotkeysCollectGarbageAndListTheProperties() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so that the property listing can be read. The finally
		// block puts the old stream back even if an action throws.
		System.setOut(new PrintStream(b, true));
		try {
			onEdt(() -> {
				// The hotkeys are reached through the tree's action map by their key names and run
				// on the event thread. P's output is checked by its listing header; G is checked
				// through the trace files.
				tree.getActionMap().get("KeyEvent." + KeyEvent.VK_P).actionPerformed(null);
				tree.getActionMap().get("KeyEvent." + KeyEvent.VK_G).actionPerformed(null);
				return null;
			});
		} finally {
			System.setOut(out);
		}
		assertTrue(b.toString().contains("-- listing properties --"));
		StringBuilder traces = new StringBuilder();
		// Every trace_ file in the working folder is joined, so the check does not depend on which
		// file got the line.
		for (Path p : Files.list(tmp.getRoot().toPath()).toArray(Path[]::new))
			if (p.getFileName().toString().startsWith("trace_"))
				traces.append(Files.readString(p, StandardCharsets.ISO_8859_1));
		assertTrue(traces.toString().contains("Manual Garbage collection"));
	}

	@Test(timeout = 120000)
	public void cardEvents() throws Exception {
		// A citizen card inserted shows its signatory with the card selected; taken out, the
		// search is open again.
		cardCommand("insert", "starcos");
		waitFor(() -> {
			return !explorer.getSearchPanel().searchAction.isEnabled() && null != signTree().getSelectionPath()
					&& signTree().getSelectionPath().toString().endsWith("100000100001, 1000001000010001]");
		});
		cardCommand("remove");
		waitFor(() -> explorer.getSearchPanel().searchAction.isEnabled());

		// A blank card of no contract asks for the holder, whose signatory is then searched.
		cardCommand("insert", "new");
		StateDialog d = window(StateDialog.class);
		set(d, "GivenName", "Eva");
		set(d, "SurName", "Bauer");
		set(d, "DateOfBirth", "19751224");
		click(d, DialogText.BUTT_SEARCH);
		waitFor(() -> signTree().getModel().getChildCount(signTree().getModel().getRoot()) > 0
				&& signTree().getModel().getChild(signTree().getModel().getRoot(), 0).toString().contains("100000100003"));
		cardCommand("remove");
		waitFor(() -> explorer.getSearchPanel().searchAction.isEnabled());

		// The RO card taken out ends the session.
		Files.writeString(home.resolve("reader0"), "");
		try {
			assertEquals(res.getString("msg_ROCardRemoved"), message());
			// With the session ended, no SSL certificate is held until Connect below logs on
			// again.
			assertTrue(null == Crs.getInstance().getSSLCertificate());
		} finally {
			Files.writeString(home.resolve("reader0"), "ro\n");
		}
		menu(res.getString("action_Connect"));
		waitFor(() -> null != Crs.getInstance().getSSLCertificate());
		// Logged on again once the cache is loaded and the search is offered.
		waitFor(() -> explorer.getSearchPanel().searchAction.isEnabled());
	}
}
