package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Print the application form (job 37) of Karl Gruber's card 0002: the form the CCCP stand-in
 * makes is handed to explorer.exe (stubs/bin, which needs to be on the PATH as crs.sh sets it),
 * which keeps it in $CRS_PRINTED (default target/standin/printed). The form of a signatory
 * registered with a mail address only shows that address.
 */
public class PrintFormTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final File PRINTED = new File(System.getenv().getOrDefault("CRS_PRINTED", "target/standin/printed"));

	@BeforeClass
	public static void start() throws Exception {
		// Registered with a mail address only, as a new registration is.
		logOn(tmp.getRoot().toPath(), "[SIGNATORY]\nCIN=100000100007\nGivenName=Peter\nSurName=Zeller\nSexCode=0\n"
				+ "MailAddress1=Peter Zeller\nMailAddress3=Bahnhofstrasse 7\nMailAddress4=Innsbruck\nMailZIP=6020\n"
				+ "DateOfBirth=19850512\nPlaceOfBirth=Innsbruck\n\n[CONTRACT]\nCIN=100000100007\nCSN=0001\nProdId=10\n"
				+ "Status=1\nExtCardType=0\nRACode=12345\nRABranch=1\nApplicationDate=20261201\nPinSet=0\nScanOk=1\n", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		closeDialogs();
		exit();
	}

	@Test(timeout = 120000)
	public void formOfTheContractIsHandedToExplorer() throws Exception {
		String text = form("Gruber", "0002");
		assertTrue(text.startsWith("%PDF-"));
		assertTrue(text.contains("100000100004") && text.contains("Gruber") && text.contains("4020 Linz"));
		assertTrue(form("Zeller", "0001").contains("Bahnhofstrasse 7, 6020 Innsbruck"));
	}

	/** Prints the form of the contract and returns the PDF handed to explorer.exe. */
	private static String form(String surname, String csn) throws Exception {
		File[] before = PRINTED.listFiles();
		List<File> old = null == before ? List.of() : Arrays.asList(before);
		run(card(surname, csn), tree.printFormAction);
		File pdf = waitFor(() -> {
			File[] f = PRINTED.listFiles((d, n) -> n.startsWith("PRT") && n.endsWith(".pdf") && !old.contains(new File(d, n)));
			return null != f && 1 == f.length && f[0].length() > 0 ? f[0] : null;
		});
		return new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
	}
}
