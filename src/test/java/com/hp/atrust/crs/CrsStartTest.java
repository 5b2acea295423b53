package com.hp.atrust.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.SearchPanel;
import com.hp.atrust.explorer.SignatoryExplorer;
import com.id2tech.security.provider.ID2;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.cccp.CccpServer;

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
		String home = System.getenv("ASIGNP11_HOME");
		Properties p = new Properties();
		p.setProperty("port", "0");
		p.setProperty("tls.keystore", home + "/pki/server.p12");
		p.setProperty("tls.keystore.password", "changeit");
		p.setProperty("pki.cacerts", home + "/pki/root-ca.crt," + home + "/pki/sub-ca.crt");
		p.setProperty("data.seed", "stubs/server/cccp-data.txt");
		p.setProperty("data.state", dir + "/state.txt");
		// The program signs with the card key through ID2, which Crs.run puts before BouncyCastle;
		// the stand-in server in this JVM registers BouncyCastle too, so the order is set first.
		Security.removeProvider("ID2");
		Security.removeProvider("BC");
		Security.addProvider(new ID2());
		Security.addProvider(new BouncyCastleProvider());
		HttpsServer server = CccpServer.start(p);
		String conf = Files.readString(Path.of("config/crs.conf"), StandardCharsets.ISO_8859_1)
				.replace("%INSTALLDIR%/target/standin", home)
				.replaceAll("localhost:\\d+", "localhost:" + server.getAddress().getPort())
				+ "\ncrs.trace.dir=" + dir + "/\ncrs.cert.path=" + dir + "\ncrs.server.port=0\n";
		Files.writeString(dir.resolve("crs.conf"), conf, StandardCharsets.ISO_8859_1);
		System.setProperty("crs.config.path", dir.toString());

		Crs.main(new String[0]);
		SignatoryExplorer se = CommonData.getInstance().explorer;
		try {
			assertNotNull("logged on", Crs.getInstance().getSSLCertificate());
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(se.isShowing());
			List<String> menus = new ArrayList<>();
			JMenuBar bar = se.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++)
				menus.add(bar.getMenu(i).getText());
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
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(se.isShowing());
			JMenu file = bar.getMenu(0);
			assertEquals(res.getString("action_Connect"), file.getItem(0).getText());
			assertTrue(file.getItem(0).isEnabled());
			assertFalse(file.getItem(1).isEnabled());
		} finally {
			server.stop(0);
			Crs.disconnect();
			se.dispose();
			System.clearProperty("crs.config.path");
		}
	}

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
