package com.hp.atrust.dialogs;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Print the application form (job 37) of Karl Gruber's card 0002: the form the CCCP stand-in
 * makes is handed to explorer.exe (stubs/bin, which needs to be on the PATH as crs.sh sets it),
 * which keeps it in $CRS_PRINTED (default target/standin/printed).
 */
public class PrintFormTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final File PRINTED = new File(System.getenv().getOrDefault("CRS_PRINTED", "target/standin/printed"));

	@BeforeClass
	public static void start() throws Exception {
		logOn(tmp.getRoot().toPath(), "", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		closeDialogs();
		exit();
	}

	@Test(timeout = 120000)
	public void formOfTheContractIsHandedToExplorer() throws Exception {
		long start = System.currentTimeMillis() - 1000;
		run(card("Gruber", "0002"), tree.printFormAction);
		File pdf = waitFor(() -> {
			File[] f = PRINTED.listFiles((d, n) -> n.startsWith("PRT") && n.endsWith(".pdf") && new File(d, n).lastModified() >= start);
			return null != f && 1 == f.length && f[0].length() > 0 ? f[0] : null;
		});
		String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-"));
		assertTrue(text.contains("000000100004") && text.contains("Gruber"));
	}
}
