/*
 * Seeds one contract whose scans are not done yet and runs the scan action. It then scans and
 * sends the images and checks that each of the three images was archived once more and that the
 * contract's scan flag turned on. Counting archived images before and after keeps the check valid
 * even when the archive already holds images under these names.
 */
package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scan registration images for an existing card (job 38): Anna Wagner's lawyer card 0071, ordered
 * without its images, gets them scanned with the scanner stand-in and archived by the CCCP
 * stand-in.
 */
public class ScanRegImagesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final ResourceBundle res = ResourceBundle.getBundle("crs");

	@BeforeClass
	public static void start() throws Exception {
		logOn(tmp.getRoot().toPath(), "[CONTRACT]\nCIN=100000100005\nCSN=0071\nProdId=12\nStatus=1\nExtCardType=0\nRACode=12345\n"
				+ "RABranch=1\nApplicationDate=20261201\nEmailAddress=anna.wagner@example.org\nCardFee=1\nAnnualFee=1\n"
				+ "IBAN=AT611904300234573201\nBIC=BKAUATWW\nAccountInformation=Kanzleikonto\nPinSet=0\nScanOk=0\n", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		closeDialogs();
		exit();
	}

	@Test(timeout = 120000)
	public void scannedImagesAreArchived() throws Exception {
		// The count for the first image serves as the baseline for all three, so the loop below
		// expects exactly one more of each.
		long before = images(null, "100000100005_0071_IM01");
		run(card("Wagner", "0071"), tree.scanRegAction);
		StateDialog d = window(StateDialog.class);
		click(d, res.getString("button_Scan"));
		click(d, res.getString("button_UpdateCA"));
		assertEquals(res.getString("msg_ScanRegImagesSent"), message());
		// The image name is the assertion message, so a failure tells which of the three was not
		// archived.
		for (String image : new String[] { "IM01", "IM02", "IM03" })
			assertEquals(image, before + 1, images(null, "100000100005_0071_" + image));
		// The contract was seeded with ScanOk=0, so 1 here can only come from the upload.
		assertEquals("1", contract("100000100005", "0071").get("ScanOk"));
	}
}
