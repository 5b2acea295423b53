package com.hp.atrust.cccp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.cmsUtil.CmsSearcher;
import com.hp.atrust.common.Product;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.SignatoryExplorer;
import com.hp.atrust.explorer.Target;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.cccp.CccpServer;

/**
 * CCCP requests sent by HttpCccpDispatcher over TLS with the registration officer's client
 * certificate to the stand-in CCCP server, with a test PKI made for this run.
 */
public class HttpCccpDispatcherTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static HttpsServer server;

	private static HttpCccpDispatcher disp;

	private static PrivateKey roKey;

	private static X509Certificate roCert;

	@BeforeClass
	public static void connect() throws Exception {
		Path dir = tmp.getRoot().toPath();
		// The script writes the whole PKI into the temporary folder, and a nonzero exit fails the
		// class before any server starts.
		assertEquals(0, new ProcessBuilder("sh", "stubs/pki/make-pki.sh", dir.toString()).inheritIO().start().waitFor());
		Properties p = new Properties();
		// Port 0 lets the system choose a free port. The URL below reads the port actually bound
		// from the server's address.
		p.setProperty("port", "0");
		p.setProperty("tls.keystore", dir + "/server.p12");
		p.setProperty("tls.keystore.password", "changeit");
		p.setProperty("pki.cacerts", dir + "/root-ca.crt," + dir + "/sub-ca.crt");
		p.setProperty("data.seed", "stubs/server/cccp-data.txt");
		p.setProperty("data.state", dir + "/state.txt");
		server = CccpServer.start(p);

		// Makes java.net.URL search for protocol handlers under the iaik.protocol package prefix,
		// so https URLs opened afterwards can use those handlers.
		System.setProperty("java.protocol.handler.pkgs", "iaik.protocol");
		CommonData cd = CommonData.getInstance();
		cd.raCode = "12345";
		cd.raBranch = "0001";
		cd.setProperty("cms.keepalive", "3600");
		// send() only marks the status bar, so an explorer without its window will do.
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		// allocateInstance creates a SignatoryExplorer without running any constructor, so all its
		// fields keep their default values.
		cd.explorer = (SignatoryExplorer) ((sun.misc.Unsafe) f.get(null)).allocateInstance(SignatoryExplorer.class);

		// Removes the PEM armour lines and all whitespace, which leaves only the Base64 body of
		// the PKCS#8 key.
		String pem = Files.readString(dir.resolve("ro-auth.key")).replaceAll("-----[A-Z ]+-----|\\s", "");
		roKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		roCert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(dir + "/ro-auth.crt"));
		// As Crs.connect does once the officer is logged on.
		CccpRequest.setRoCertSerial(roCert.getSerialNumber().toString());
		String url = "https://localhost:" + server.getAddress().getPort() + "/cms/cccp/default.asp";
		// The server certificate handed to the Target is the file make-pki.sh wrote beside the
		// keystore the server presents.
		disp = new HttpCccpDispatcher(new Target("stand-in", url, null, dir + "/server.cer", null), roCert, roKey);
	}

	@AfterClass
	public static void disconnect() {
		disp.disconnect();
		server.stop(0);
	}

	@Test
	public void cacheComesOverClientAuthenticatedTls() throws Exception {
		CccpResponse res = disp.send(new CccpRequest(CccpAction.GET_CACHE, "12345", "0001"));
		// The server's message is used as the assertion text, so a refusal shows its reason.
		assertEquals(res.getMessage(), 0, res.getRetVal());
		assertEquals("0", res.getChild(Product.PRODUCT).getValue(Product.RESTRICTED, 1));
	}

	@Test
	public void searchMatchesGivenNameAsPrefix() throws Exception {
		Map m = new HashMap();
		m.put(Sig.GIVEN_NAME, "Mar");
		m.put(Sig.SURNAME, "Muster");
		CccpResponse res = disp.send(CmsSearcher.buildRequest(m));
		// Mar is only the start of a given name, so this checks prefix matching: exactly one
		// seeded signatory must come back, with this CIN.
		assertEquals(1, res.getNoOfHits());
		assertEquals("100000100001", res.getValue(Sig.CIN, 1));
	}

	@Test
	public void signatureMustCoverTheWholeRequest() throws Exception {
		CccpRequest req = new CccpRequest(CccpAction.MODIFY_SIGN, "12345", "0001");
		req.addUpdateValue(Sig.CIN, "100000100002");
		req.addUpdateValue(Sig.PHONE, "+43 1 555");
		// As CrsSigner has the card sign it: the bare SHA-256 digest, PKCS#1 padded.
		Signature s = Signature.getInstance("NONEwithRSA");
		s.initSign(roKey);
		s.update(MessageDigest.getInstance("SHA-256").digest(req.getRequestBytes()));
		req.addSignature(s.sign());
		assertEquals(0, disp.send(req).getRetVal());
		// Adding a value after signing changes the request bytes. The old signature then no longer
		// matches, and the server answers -1.
		req.addUpdateValue(Sig.TITLE, "Dr.");
		assertEquals(-1, disp.send(req).getRetVal());
	}

	@Test
	public void keepAliveGoesToItsOwnUrl() throws Exception {
		assertEquals(0, disp.send(new CccpRequest(CccpAction.KEEP_ALIVE, "12345", "0001")).getRetVal());
	}

	@Test
	public void serverOutOfReachAsksToCheckTheNetwork() throws Exception {
		int port;
		// Binds a free port and closes it at once, which leaves a port where nothing listens.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String cert = tmp.getRoot() + "/server.cer";
		HttpCccpDispatcher gone = new HttpCccpDispatcher(
				new Target("gone", "https://localhost:" + port + "/cms/cccp/default.asp", null, cert, null), roCert, roKey);
		CccpResponse res = gone.send(new CccpRequest(CccpAction.GET_CACHE, "12345", "0001"));
		assertEquals(-9, res.getRetVal());
		// startsWith lets the message carry more text after the network hint from the crs bundle.
		assertTrue(res.getMessage().startsWith(ResourceBundle.getBundle("crs").getString("msg_PleaseCheckNetwork")));
	}
}
