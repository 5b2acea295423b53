package com.hp.atrust.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.atrust.StandIn;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.SearchPanel;
import com.hp.atrust.explorer.SignatoryExplorer;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/**
 * The program as started by its users (Crs.main) with config/crs.conf, joined to a CCCP stand-in
 * server of its own and to the card stand-in with the RO card in reader 0.
 */
public class CrsStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void logsOnAndStaysUpDisconnectedWhenTheServerIsGone() throws Exception {
		ResourceBundle res = ResourceBundle.getBundle("crs");
		Path dir = tmp.getRoot().toPath();
		StandIn.logOn(dir, "", "");
		HttpsServer server = StandIn.server;
		SignatoryExplorer se = CommonData.getInstance().explorer;
		try {
			assertNotNull("logged on", Crs.getInstance().getSSLCertificate());
			// invokeAndWait with an empty task returns only after every event queued before it has
			// run, so the window state checked below is settled.
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(se.isShowing());
			List<String> menus = new ArrayList<>();
			JMenuBar bar = se.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++)
				menus.add(bar.getMenu(i).getText());
			// Menus are matched by their texts from the crs bundle, so the check holds in whatever
			// language the bundle supplies.
			for (String m : new String[] { "menu_File", "menu_Signatories", "menu_Cards", "menu_Help" })
				assertTrue(m, menus.contains(res.getString(m)));
			assertTrue(showing(se, JToolBar.class) >= 2);
			assertEquals(1, showing(se, SearchPanel.class));
			assertEquals(1, showing(se, JTree.class));

			server.stop(0);
			Crs.disconnect();
			try {
				Crs.getInstance().init(false, true, false);
				fail("connected without a server");
			} catch (Exception expected) {
			}
			// Waits again for the event queue, so the menu changes made by the disconnect are
			// visible before they are checked.
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(se.isShowing());
			JMenu file = bar.getMenu(0);
			assertEquals(res.getString("action_Connect"), file.getItem(0).getText());
			assertTrue(file.getItem(0).isEnabled());
			assertFalse(file.getItem(1).isEnabled());
		} finally {
			StandIn.exit();
		}
	}

	/**
	 * Counts showing components of the type anywhere below c, nested matches included, by
	 * recursing into every child container.
	 */
	private static int showing(Container c, Class<?> type) {
		int n = 0;
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && child.isShowing())
				n++;
			if (child instanceof Container)
				n += showing((Container) child, type);
		}
		return n;
	}
}
