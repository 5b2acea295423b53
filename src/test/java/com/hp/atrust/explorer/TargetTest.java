/*
 * Checks that a target built from a PEM certificate file yields a trust anchor that
 * CccpChainVerifier accepts for the same certificate decoded from DER bytes, as TLS delivers it.
 * serverCert makes a new RSA key pair and self-signed certificate on each call.
 */
package com.hp.atrust.explorer;

import static org.junit.Assert.assertTrue;

import com.hp.atrust.cccp.CccpChainVerifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TargetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Issuer and subject are the same name, so the certificate signs itself; it is valid from one
	 * minute ago until 86400000 ms, one day, ahead.
	 */
	private static X509Certificate serverCert() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.ONE);
		g.setIssuerDN(new X500Principal("CN=cms.test"));
		g.setSubjectDN(new X500Principal("CN=cms.test"));
		g.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		g.setPublicKey(kp.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		return g.generate(kp.getPrivate());
	}

	/** The PEM certificate file of a target trusts the CMS server as JSSE presents it. */
	@Test
	public void certFileOfTargetTrustsServerCertificateFromTls() throws Exception {
		byte[] der = serverCert().getEncoded();
		File pem = tmp.newFile("cms-ssl.cer");
		// The MIME encoder breaks the Base64 text into lines with CRLF, and the armour lines also
		// end in CRLF.
		Files.write(pem.toPath(), ("-----BEGIN CERTIFICATE-----\r\n" + Base64.getMimeEncoder().encodeToString(der)
				+ "\r\n-----END CERTIFICATE-----\r\n").getBytes(StandardCharsets.US_ASCII));
		// The fourth argument is the path of the PEM file the target reads its certificate from.
		Target target = new Target("Test", "cms", "ccm", pem.getPath(), null);
		X509Certificate fromTls = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));

		CccpChainVerifier verifier = new CccpChainVerifier();
		verifier.addTrustedCertificate(target.getCert(0));
		// The chain is only the server's own certificate, which must verify against the target's
		// certificate.
		assertTrue(verifier.verifyChain(new X509Certificate[] { fromTls }, null));
	}
}
