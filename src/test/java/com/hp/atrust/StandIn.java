package com.hp.atrust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.Crs;
import com.hp.atrust.dialogs.AddCardWizard;
import com.hp.atrust.dialogs.CrsWizard;
import com.hp.atrust.dialogs.panels.ComboField;
import com.hp.atrust.dialogs.panels.DateField;
import com.hp.atrust.dialogs.panels.IssuePanel;
import com.hp.atrust.dialogs.panels.LimitedField;
import com.hp.atrust.explorer.CardNode;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.MapNode;
import com.hp.atrust.explorer.SignatoryExplorer;
import com.hp.atrust.explorer.TreePanel;
import com.id2tech.security.provider.ID2;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import standin.cccp.CccpServer;

/**
 * The program as its users start it (Crs.main with config/crs.conf), logged on with the RO card
 * of the card stand-in (ASIGNP11_HOME) to a CCCP stand-in server of its own, and the steps a test
 * takes in its windows as a user would: search, select a node, run an action, fill in and click.
 */
public class StandIn {

	public static HttpsServer server;

	public static SignatoryExplorer explorer;

	public static TreePanel tree;

	/** The server's records (data.state), the seed's signatories and contracts to start with. */
	public static Path state;

	/**
	 * Starts the server with the seed's signatories and contracts plus the given records, and the
	 * program with config/crs.conf pointed at it plus the given settings; dir takes the records,
	 * settings, trace and certificates. Returns once logged on.
	 */
	public static void logOn(Path dir, String records, String settings) throws Exception {
		String home = System.getenv("ASIGNP11_HOME");
		StringBuilder b = new StringBuilder();
		for (String r : Files.readString(Path.of("stubs/server/cccp-data.txt")).split("\n\\s*\n"))
			if (r.matches("(?s)(#[^\n]*\n)*\\[(SIGNATORY|CONTRACT)\\].*"))
				b.append(r).append("\n\n");
		state = dir.resolve("state.txt");
		Files.writeString(state, b + records);
		Properties p = new Properties();
		p.setProperty("port", "0");
		p.setProperty("tls.keystore", home + "/pki/server.p12");
		p.setProperty("tls.keystore.password", "changeit");
		p.setProperty("pki.cacerts", home + "/pki/root-ca.crt," + home + "/pki/sub-ca.crt");
		p.setProperty("data.seed", "stubs/server/cccp-data.txt");
		p.setProperty("data.state", state.toString());
		// As in Crs.run: ID2 (the card signature) before BouncyCastle.
		Security.removeProvider("ID2");
		Security.removeProvider("BC");
		Security.addProvider(new ID2());
		Security.addProvider(new BouncyCastleProvider());
		server = CccpServer.start(p);
		String conf = Files.readString(Path.of("config/crs.conf"), StandardCharsets.ISO_8859_1)
				.replace("%INSTALLDIR%/target/standin", home)
				.replaceAll("localhost:\\d+", "localhost:" + server.getAddress().getPort())
				.replaceAll("(?m)^cm.server.port=.*$", "cm.server.port=" + server.getAddress().getPort())
				+ "\ncrs.trace.dir=" + dir + "/\ncrs.cert.path=" + dir + "\ncrs.server.port=0\n" + settings;
		Files.writeString(dir.resolve("crs.conf"), conf, StandardCharsets.ISO_8859_1);
		System.setProperty("crs.config.path", dir.toString());
		Crs.main(new String[0]);
		explorer = CommonData.getInstance().explorer;
		tree = explorer.getTreePanel();
		waitFor(() -> null != Crs.getInstance().getSSLCertificate() && explorer.isShowing());
	}

	public static void exit() {
		Crs.disconnect();
		explorer.dispose();
		server.stop(0);
		System.clearProperty("crs.config.path");
	}

	/** Closes the dialogs a test left open. */
	public static void closeDialogs() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof java.awt.Dialog && w.isShowing())
					w.dispose();
			return null;
		});
	}

	/** Searches by surname with the search panel (a search without match ends in its dialog). */
	public static void startSearch(String surname) throws Exception {
		onEdt(() -> {
			tree.clear();
			explorer.getSearchPanel().clearAction.actionPerformed(null);
			explorer.getSearchPanel().putFields(Map.of(Sig.SURNAME, surname));
			SwingUtilities.invokeLater(() -> explorer.getSearchPanel().searchAction.actionPerformed(null));
			return null;
		});
	}

	/** Searches by surname; returns the root of the tree once it shows the signatories found. */
	public static DefaultMutableTreeNode search(String surname) throws Exception {
		startSearch(surname);
		return waitFor(() -> {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) signTree().getModel().getRoot();
			return root.getChildCount() > 0 ? root : null;
		});
	}

	/** Searches, expands the first signatory found, which loads its cards, and returns its card of that CSN. */
	public static CardNode card(String surname, String csn) throws Exception {
		DefaultMutableTreeNode sig = (DefaultMutableTreeNode) search(surname).getFirstChild();
		onEdt(() -> {
			signTree().expandPath(new TreePath(sig.getPath()));
			return null;
		});
		return waitFor(() -> {
			for (int i = 0; i < sig.getChildCount(); i++)
				if (sig.getChildAt(i) instanceof CardNode && csn.equals(((CardNode) sig.getChildAt(i)).getValue(Card.CSN)))
					return (CardNode) sig.getChildAt(i);
			return null;
		});
	}

	/** Selects the node and runs the action as its menu item does (modal dialogs it opens keep running). */
	public static void run(DefaultMutableTreeNode node, Action action) throws Exception {
		assertTrue(String.valueOf(action.getValue(Action.NAME)), onEdt(() -> {
			signTree().setSelectionPath(new TreePath(node.getPath()));
			SwingUtilities.invokeLater(() -> action.actionPerformed(null));
			return action.isEnabled();
		}));
	}

	public static JTree signTree() {
		return find(tree, JTree.class, "signTree", t -> true);
	}

	/** Sets the field of that name as a user would fill it in: text, date (yyyyMMdd), choice (key) or box ("1"). */
	public static void set(Container c, String name, String value) throws Exception {
		onEdt(() -> {
			Component f = find(c, Component.class, name, x -> x.isShowing());
			if (f instanceof LimitedField)
				((LimitedField) f).setText(value);
			else if (f instanceof DateField)
				((DateField) f).setDate(value);
			else if (f instanceof ComboField)
				assertTrue(name + "=" + value, ((ComboField) f).selectItem(value));
			else if (f instanceof JCheckBox)
				((JCheckBox) f).setSelected("1".equals(value));
			else
				throw new IllegalArgumentException(name + ": " + f);
			return null;
		});
	}

	/** Clicks the button with that text once it is enabled. */
	public static void click(Container c, String text) throws Exception {
		AbstractButton b = waitFor(() -> find(c, AbstractButton.class, null,
				x -> x.isShowing() && x.isEnabled() && text.equals(x.getText())));
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The showing window of that type. */
	public static <T extends Window> T window(Class<T> type) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && !(w instanceof JDialog && null != find((JDialog) w, JOptionPane.class, null, x -> true)))
					return type.cast(w);
			return null;
		});
	}

	/** Waits for a message box, closes it with its first button and returns its text. */
	public static String message() throws Exception {
		return answer(null);
	}

	/**
	 * Waits for a message box, closes it with the button of that text (null: the first) and
	 * returns its text, line breaks as blanks.
	 */
	public static String answer(String button) throws Exception {
		JDialog d = waitFor(StandIn::messageShowing);
		String text = onEdt(() -> text(find(d, JOptionPane.class, null, x -> true).getMessage()).replaceAll("\\s+", " "));
		click(d, null != button ? button : find(d, AbstractButton.class, null, x -> true).getText());
		waitFor(() -> !d.isShowing());
		return text;
	}

	/** The message box showing, or null. */
	public static JDialog messageShowing() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && null != find((JDialog) w, JOptionPane.class, null, x -> true))
				return (JDialog) w;
		return null;
	}

	/**
	 * Clicks the wizard's Next while no message box shows and closes each box with its first
	 * button, until one whose text (the first of several parts) is wanted; returns that text and
	 * leaves the box open.
	 */
	public static String nextUntilMessage(Container w, Predicate<String> wanted) throws Exception {
		return waitFor(() -> {
			JDialog m = messageShowing();
			if (null == m) {
				AbstractButton next = find(w, AbstractButton.class, null, b -> DialogText.BUTT_NEXT.equals(b.getText()));
				if (next.isEnabled())
					SwingUtilities.invokeLater(next::doClick);
				return null;
			}
			Object text = find(m, JOptionPane.class, null, p -> true).getMessage();
			text = String.valueOf(text instanceof Object[] ? ((Object[]) text)[0] : text);
			if (wanted.test((String) text))
				return (String) text;
			SwingUtilities.invokeLater(find(m, AbstractButton.class, null, b -> true)::doClick);
			return null;
		});
	}

	private static String text(Object m) {
		if (m instanceof Object[])
			return String.join(" ", Arrays.stream((Object[]) m).map(StandIn::text).toArray(String[]::new));
		if (m instanceof JTextComponent)
			return ((JTextComponent) m).getText();
		if (m instanceof javax.swing.JLabel)
			return ((javax.swing.JLabel) m).getText();
		return String.valueOf(m);
	}

	/** Orders a copy of Eva Bauer's virtual card, which is issued at once, up to its last step. */
	public static CrsWizard addVirtualCard() throws Exception {
		run(card("Bauer", "0002"), tree.addCardAction);
		AddCardWizard w = window(AddCardWizard.class);
		click(w, DialogText.BUTT_NEXT);
		click(w, DialogText.BUTT_NEXT);
		return w;
	}

	/**
	 * Clicks Next at the wizard's last step, which sends the order of a product issued at once,
	 * and waits for the issue step; returns the message shown.
	 */
	public static String sendForIssue(CrsWizard w) throws Exception {
		click(w, DialogText.BUTT_NEXT);
		String sent = message();
		waitFor(() -> find(w, IssuePanel.class, null, Component::isShowing));
		return sent;
	}

	/**
	 * Goes back from the issue step to the card, changes its account information and sends the
	 * change; returns the message shown once the wizard is back at the issue step.
	 */
	public static String changeBeforeIssue(CrsWizard w) throws Exception {
		click(w, DialogText.BUTT_PREV);
		waitFor(() -> find(w, Component.class, "AccountInfo", Component::isShowing));
		set(w, "AccountInfo", "Firmenkonto");
		click(w, DialogText.BUTT_NEXT);
		return sendForIssue(w);
	}

	/** The node selected in the tree. */
	public static DefaultMutableTreeNode selected() throws Exception {
		return onEdt(() -> (DefaultMutableTreeNode) signTree().getSelectionPath().getLastPathComponent());
	}

	/** Runs stubs/bin/card with the given arguments (insert NAME, remove, pin wrong, ...). */
	public static void cardCommand(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("stubs/bin/card"));
		cmd.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	/**
	 * How many images with data of the ArcID stem CIN_CSN_DOCTYPE the folder holds (null: the
	 * stand-in server's archive), each named stem_n.jpg.
	 */
	public static long images(Path folder, String stem) throws Exception {
		try (java.util.stream.Stream<Path> s = Files.list(null == folder ? Path.of(System.getenv("ASIGNP11_HOME"), "cccp-archive") : folder)) {
			return s.filter(f -> f.getFileName().toString().matches(stem + "_\\d+\\.jpg") && 0 < f.toFile().length()).count();
		}
	}

	/** The stand-in server's record of the contract CIN/CSN, as it keeps it in its state file. */
	public static Map<String, String> contract(String cin, String csn) throws Exception {
		for (String r : Files.readString(state).split("\n\\s*\n")) {
			Map<String, String> m = new java.util.HashMap<>();
			for (String line : r.split("\n"))
				if (line.contains("="))
					m.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			if (r.contains("[CONTRACT]") && cin.equals(m.get("CIN")) && csn.equals(m.get("CSN")))
				return m;
		}
		return null;
	}

	/** The value of a field of the node's record, read on the event thread. */
	public static String value(MapNode node, String key) throws Exception {
		return onEdt(() -> node.getValue(key));
	}

	public static <T extends Component> T find(Container c, Class<T> type, String name, Predicate<T> p) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (null == name || name.equals(child.getName())) && p.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type, name, p);
				if (null != t)
					return t;
			}
		}
		return null;
	}

	public static <T> T onEdt(Callable<T> c) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return c.call();
		FutureTask<T> f = new FutureTask<>(c);
		SwingUtilities.invokeLater(f);
		return f.get(30, TimeUnit.SECONDS);
	}

	/** Waits until the value, read on the event thread, is neither null nor false. */
	public static <T> T waitFor(Callable<T> c) throws Exception {
		for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
			T t = onEdt(c);
			if (null != t && !Boolean.FALSE.equals(t))
				return t;
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}
}
