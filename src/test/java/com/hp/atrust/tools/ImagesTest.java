package com.hp.atrust.tools;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.dialogs.ScanWizard;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scanned images signed with the RO card and archived (CCCP 30, 31) but kept in the local image
 * archive (crs.image.upload=0, H2 with config/image.sql): images for a revocation (job 39), the
 * rescan of pick-up images (40), their upload (41) and the archive's command line (9).
 */
public class ImagesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final ResourceBundle res = ResourceBundle.getBundle("crs");

	private static Path dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = tmp.getRoot().toPath();
		// An issued card whose pick-up images are missing, for the rescan.
		logOn(dir, "[CONTRACT]\nCIN=100000100003\nCSN=0008\nProdId=10\nStatus=4\nExtCardType=0\nScanOk=0\n",
				"crs.image.upload=0\ncrs.image.path=" + dir + "\ncrs.image.db=jdbc:h2:" + dir
						+ "/images;INIT=RUNSCRIPT FROM 'config/image.sql'\n");
		// The SQL Server driver class the archive loads is not served, which it reports once.
		new Thread(() -> {
			try {
				Class.forName(ImageStore.class.getName());
			} catch (ClassNotFoundException x) {
				throw new IllegalStateException(x);
			}
		}).start();
		message();
	}

	@After
	public void close() throws Exception {
		closeDialogs();
	}

	@AfterClass
	public static void stop() throws Exception {
		exit();
	}

	/** Runs the menu item of that text (without the blank the program's actions add). */
	private static void menu(String text) throws Exception {
		JMenuItem item = onEdt(() -> {
			JMenuBar bar = explorer.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				JMenu m = bar.getMenu(i);
				for (int j = 0; j < m.getItemCount(); j++)
					if (null != m.getItem(j) && text.equals(m.getItem(j).getText().trim()))
						return m.getItem(j);
			}
			return null;
		});
		SwingUtilities.invokeLater(item::doClick);
	}

	@Test(timeout = 240000)
	public void revocationImagesAreKeptUploadedAndListed() throws Exception {
		// A second scan of the same contract is kept and uploaded beside the first.
		long archived = images(null, "100000100001_0002_IMRV");
		for (int scan = 0; scan < 2; scan++) {
			run(card("Muster", "0002"), tree.imageRevocationAction);
			ScanWizard w = window(ScanWizard.class);
			click(w, DialogText.BUTT_NEXT);
			click(w, DialogText.BUTT_FINISH);
			assertEquals(res.getString("msg_ImagesSignedAndSent"), message());
			assertTrue(waitFor(() -> 1 == images(dir, "100000100001_0002_IMRV")));
			// The revocation document has its names: no text looked up for it was missing.
			try (Stream<Path> traces = Files.list(dir)) {
				for (Path t : (Iterable<Path>) traces.filter(f -> f.getFileName().toString().startsWith("trace_"))::iterator)
					assertFalse(t.toString(), new String(Files.readAllBytes(t), StandardCharsets.ISO_8859_1).contains("key title_Image"));
			}

			menu(res.getString("action_Upload"));
			assertEquals(MessageFormat.format(res.getString("msg_DocumentsSentXX"), 1, 1), message());
			menu(res.getString("action_Upload"));
			assertEquals(res.getString("msg_NoDocumentToSend"), message());
		}
		assertEquals(archived + 2, images(null, "100000100001_0002_IMRV"));

		Path list = dir.resolve("list.txt");
		ImageStore.main(new String[] { dir + "/images", "list", list.toString() });
		String rows = Files.readString(list);
		assertTrue(rows, rows.contains("100000100001_0002_IMRV") && rows.contains("2 rows"));
	}

	@Test(timeout = 180000)
	public void pickUpImagesAreRescanned() throws Exception {
		run(card("Bauer", "0008"), tree.rescanImageAction);
		ScanWizard w = window(ScanWizard.class);
		click(w, DialogText.BUTT_NEXT);
		answer("OK");
		click(w, DialogText.BUTT_FINISH);
		waitFor(() -> "1".equals(contract("100000100003", "0008").get("ScanOk")));
	}
}
