/*
 * Copies a sample JPEG into the archive folder under ASIGNP11_HOME, under the name of a contract's
 * second registration image, and seeds that contract. It then runs the view-image action on the
 * card's image node and waits for a new line in the viewer's log. That line must carry the
 * sample's size in bytes, which ties the viewed image to the file copied in.
 */
package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.explorer.ImageNode;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * View a stored image (job 23): registration image 2 of Anna Wagner's lawyer card 0073, archived
 * at the CCCP stand-in, is fetched and handed to the viewer of crs.scan.view.cmd (stubs/bin/view.sh).
 */
public class ViewImageTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The log the viewer appends to; its folder comes from CRS_VIEWED or a default under target.
	 */
	private static final Path VIEWED = Path.of(System.getenv().getOrDefault("CRS_VIEWED", "target/standin/viewed"), "viewed.log");

	@BeforeClass
	public static void start() throws Exception {
		// ASIGNP11_HOME has to be set, since Path.of throws when its first part is null.
		Path archive = Path.of(System.getenv("ASIGNP11_HOME"), "cccp-archive");
		Files.createDirectories(archive);
		// REPLACE_EXISTING lets the copy succeed when the archive already holds this file.
		Files.copy(Path.of("stubs/bin/sample.jpg"), archive.resolve("100000100005_0073_IM02.jpg"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		logOn(tmp.getRoot().toPath(), "[CONTRACT]\nCIN=100000100005\nCSN=0073\nProdId=12\nStatus=1\nExtCardType=0\nRACode=12345\n"
				+ "RABranch=1\nApplicationDate=20261201\nEmailAddress=anna.wagner@example.org\nCardFee=1\nAnnualFee=1\n"
				+ "IBAN=AT611904300234573201\nBIC=BKAUATWW\nAccountInformation=Kanzleikonto\nPinSet=0\nScanOk=1\n", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		closeDialogs();
		exit();
	}

	@Test(timeout = 120000)
	public void archivedImageIsShownByTheViewer() throws Exception {
		// Lines already in the log are counted, so the wait below reads only the line this run
		// adds; with no log, the count is 0.
		long before = Files.exists(VIEWED) ? Files.readAllLines(VIEWED).size() : 0;
		// Child index 1 is the card node's second child, checked to be an ImageNode before use.
		DefaultMutableTreeNode image = (DefaultMutableTreeNode) card("Wagner", "0073").getChildAt(1);
		assertTrue(image instanceof ImageNode);
		run(image, tree.viewImageAction);
		String line = waitFor(() -> Files.exists(VIEWED) && Files.readAllLines(VIEWED).size() > before
				? Files.readAllLines(VIEWED).get((int) before) : null);
		assertTrue(line, line.contains("(" + Files.size(Path.of("stubs/bin/sample.jpg")) + " bytes"));
	}
}
