package com.hp.atrust.server;

import static com.hp.atrust.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The update of the university's Oracle database after an XCCP pick-up (job 3, Wudb): no Oracle
 * database runs here, so the Oracle driver's own connection error is reported.
 */
public class WudbTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final ResourceBundle res = ResourceBundle.getBundle("crs");

	@BeforeClass
	public static void start() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		logOn(tmp.getRoot().toPath(), "", "crs.wudb.url=jdbc:oracle:thin:@localhost:" + closed + ":BP\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		closeDialogs();
		exit();
	}

	@Test(timeout = 120000)
	public void updateReportsTheOracleConnectionError() throws Exception {
		assertEquals(-1, Wudb.update("0123456", "0A1B2C3D4E5F6071", "100000100002", "4096", "4097", "Linz", "2",
				"A1234567", "BH Linz", "20180101", "AT"));
		String m = message();
		assertTrue(m, m.startsWith(res.getString("msg_WudbConnect")) && m.contains("ORA-12541"));
	}
}
