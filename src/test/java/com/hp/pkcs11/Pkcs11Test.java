/*
 * Calls the card layer directly, without the main window. The Pkcs11 instance is restarted before
 * each test, and a script rebuilds the cards before and after the class. The tests list readers
 * and tokens, hear a card put in and taken out, sign with the RO card's key and verify, write a
 * value and read it back after a restart, and check a wrong PIN.
 */
package com.hp.pkcs11;

import static com.hp.atrust.StandIn.cardCommand;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hp.atrust.crs.SSLCertificateProvider;
import com.hp.atrust.crs.VersionInfo;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.SignatoryExplorer;
import com.hp.atrust.tools.Version;
import com.smarttrust.cm.sdk.CertificateProvider;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JLayeredPane;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The card layer through the program's Pkcs11 and Session, over the JNI library HpJPkcs11 and the
 * card stand-in module asignp11 (its state in $ASIGNP11_HOME): reader 0 holds the RO card, reader 1
 * takes the card put in with stubs/bin/card.
 */
public class Pkcs11Test {

	/**
	 * Folder of the card module's state, handed to the script that rebuilds the cards.
	 */
	private static final String HOME = System.getenv("ASIGNP11_HOME");

	/**
	 * Taken from getInstance and restarted before each test, so no state of an earlier test
	 * carries over.
	 */
	private final Pkcs11 p11 = Pkcs11.getInstance();

	/** The cards as made, reader 1 empty, no PIN failure pending. */
	@BeforeClass
	@AfterClass
	public static void restoreCards() throws Exception {
		run("sh", "stubs/pkcs11/make-cards.sh", HOME);
	}

	/** Each test starts from a fresh module that has reported nothing yet. */
	@Before
	public void initialize() throws Exception {
		cardCommand("remove");
		// Listeners are dropped before cFinalize, so none from an earlier test survives into the
		// restarted module.
		p11.removeAllSlotListeners();
		p11.cFinalize();
		p11.initialize(null);
	}

	@Test
	public void listsTheReadersWithTheRoCardOnItsPinPad() throws Exception {
		assertTrue(new Version(p11.getInfo().getLibraryVersion()).compareTo(VersionInfo.MIN_ASIGN_CLIENT_VERSION) >= 0);
		// false lists every slot and true only those with a token: both readers exist, but only
		// reader 0 holds a card.
		assertArrayEquals(new int[] { 0, 1 }, p11.getSlotList(false));
		assertArrayEquals(new int[] { 0 }, p11.getSlotList(true));
		assertTrue(p11.getSlotInfo(1).isHwSlot());
		assertFalse(p11.isTokenPresent(1));
		TokenInfo ro = p11.getTokenInfo(0);
		assertTrue(ro.hasPinPad());
		assertEquals("1000000000004711", ro.serialNumber);
	}

	@Test
	public void reportsACardPutInAndTakenOut() throws Exception {
		BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
		// Each event puts its slot number in the queue. poll waits up to five seconds and returns
		// null on timeout, so a missing event fails the assertion instead of hanging.
		p11.addSlotListener(-1, (p, slot) -> events.add(slot), 20);
		try {
			cardCommand("insert", "starcos");
			assertEquals(Integer.valueOf(1), events.poll(5, TimeUnit.SECONDS));
			assertEquals("a.sign premium s", p11.getTokenInfo(1).label);
			cardCommand("remove");
			assertEquals(Integer.valueOf(1), events.poll(5, TimeUnit.SECONDS));
			assertFalse(p11.isTokenPresent(1));
		} finally {
			p11.removeAllSlotListeners();
		}
	}

	/** As CrsSigner signs a CCCP request: the key with the certificate's CKA_ID, CKM_RSA_PKCS. */
	@Test
	public void roKeySignsADigestItsCertificateVerifies() throws Exception {
		Session s = p11.openSession("SGN", 0, false);
		try {
			ObjectHandle[] certs = s.findObjects(new Attribute[] {
					new Attribute(0, 1), new Attribute(128, 0), new Attribute(3, "C.CH.EKEY") });
			assertEquals(1, certs.length);
			// The first value is the certificate's DER encoding, parsed below. The second is
			// reused unchanged as a search attribute, so the key found is the one linked to this
			// certificate.
			Attribute[] valueAndId = s.getAttributeValue(certs[0], new int[] { 17, 258 });
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(valueAndId[0].getValue()));
			s.login(null, false);
			ObjectHandle[] keys = s.findObjects(new Attribute[] {
					new Attribute(0, 3), new Attribute(256, 0), valueAndId[1] });
			assertEquals(1, keys.length);

			// The key signs the 32 digest bytes as given, so the check uses NONEwithRSA over the
			// same bytes rather than a digesting algorithm over the text.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest("h-CccpAction=50".getBytes(StandardCharsets.UTF_8));
			s.signInit(new Mechanism(1), Key.getInstance(keys[0], 0));
			byte[] sig = s.sign(digest, 0, digest.length);
			Signature verifier = Signature.getInstance("NONEwithRSA");
			verifier.initVerify(cert.getPublicKey());
			verifier.update(digest);
			assertTrue(verifier.verify(sig));
			s.logout();
		} finally {
			s.close();
		}
	}

	/** As CertWriter writes a card: read/write session, login, CKA_VALUE of an object found once. */
	@Test
	public void valueWrittenStaysOnTheCard() throws Exception {
		cardCommand("insert", "starcos");
		// A 700-byte value of one repeated byte, so a read that returns a shorter or different
		// array fails.
		byte[] idLink = new byte[700];
		Arrays.fill(idLink, (byte) 0x30);
		Session s = p11.openSession("WRI", 1, true);
		assertEquals(Session.CKF_RW_SESSION | Session.CKF_SERIAL_SESSION, s.getSessionInfo().flags);
		s.login(null, false);
		s.setAttributeValue(idLink(s), new Attribute[] { new Attribute(17, idLink) });
		p11.closeAllSessions(1);
		assertEquals(0, p11.getTokenInfo(1).sessionCount);

		// The module is restarted, so the value read below must have stayed on the card rather
		// than in the closed sessions.
		p11.cFinalize();
		p11.initialize(null);
		s = p11.openSession("VIE", 1, false);
		try {
			assertArrayEquals(idLink, s.getAttributeValue(idLink(s), new int[] { 17 })[0].getValue());
		} finally {
			s.close();
		}
	}

	@Test
	public void wrongPinOnThePinPadIsBadPin() throws Exception {
		// allocateInstance makes a NoWindow without running any constructor, so no window is
		// built. It is set as the program's explorer because the login below shows its PIN-pad
		// notice in it.
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		CommonData.getInstance().explorer = (SignatoryExplorer) ((sun.misc.Unsafe) f.get(null)).allocateInstance(NoWindow.class);
		SSLCertificateProvider ssl = new SSLCertificateProvider(p11, 0);
		X509Certificate[] certs = ssl.listCertificates();
		assertEquals(1, certs.length);

		// The next login gets a wrong PIN. The second login then succeeds, so the failure applies
		// to a single attempt.
		cardCommand("pin", "wrong");
		assertEquals(CertificateProvider.BAD_PIN, ssl.login(certs[0], null));
		assertTrue(ssl.getLastLoginError().getMessage().contains(ResourceBundle.getBundle("crs").getString("msg_CardLoginInvalidPIN")));
		assertEquals(CertificateProvider.SUCCESS, ssl.login(certs[0], null));
		assertNotNull(ssl.getKey());
		ssl.logout();
	}

	/** The main window, never built: the log-on's PIN-pad notice has no window to show in. */
	private static class NoWindow extends SignatoryExplorer {
		@Override
		public JLayeredPane getLayeredPane() {
			return new JLayeredPane();
		}
	}

	private static ObjectHandle idLink(Session s) throws Pkcs11Exception {
		// Exactly one object with that label must exist; both the write and the read find it this
		// way.
		ObjectHandle[] found = s.findObjects(new Attribute[] { new Attribute(0, 0), new Attribute(3, "PERSONENBINDUNG") });
		assertEquals(1, found.length);
		return found[0];
	}

	private static void run(String... cmd) throws Exception {
		// Output goes to the test's console. The call waits for the process and fails on any exit
		// code but 0.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}
}
