/*
 * Stand-in for com.smarttrust.cm.sdk.Connector of the SmartTrust certificate manager (CCM) client SDK:
 * the link to the CCM server. The TLS work is handed on to JDK JSSE and java.net.http.
 *
 * Wire format between this SDK stand-in and the stand-in CCM (standin.cccp.Ccm); the same text
 * is at the top of that class:
 * - Every request is an HTTPS POST to https://<CCM host>:<cm.server.port>/ccm over TLS 1.2, with
 *   the officer's card certificate as TLS client certificate. Request and answer bodies are
 *   application/x-www-form-urlencoded (UTF-8), the fields in the order listed here.
 * - "request=logon" opens a CCM session for the TLS client: answer "result=0&session=<id>".
 * - "request=issue|revoke|reinstate&session=<id>&<fields>&signer=<cert>&signature=<sig>":
 *   signer is the officer's signing certificate (Base64 DER; it must come from the CA and have
 *   the subject of the TLS client certificate), signature the Base64 SHA256withRSA signature
 *   over the UTF-8 bytes of the body before "&signature=". The fields:
 *   issue: procedure, cardSerialNumber (if set), count=N, then for each i in 0..N-1:
 *     i.publicKey (Base64 DER SubjectPublicKeyInfo), i.keyUsage (names, comma-separated, of
 *     digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment; empty: the procedure
 *     decides), and i.<key>=<value> for each subject attribute ("CommonName.Value", ...) and
 *     each data key of the TokenRequestData ("AtRelativeValidity.addDays", ...), empty values left out;
 *   revoke: count=N, then i.serial (decimal) and i.reason (CRL reason: 1, 4, 5 revoke; 6 suspend);
 *   reinstate: count=N, then i.serial.
 * - Every answer has result: 0 done; 1 no such session (log on again); 2 refused; with 1 and 2
 *   a message=<text>. After result=0:
 *   issue: count=N, i.certificate (Base64 DER) in request order, chain=M, chain.j (Base64 DER,
 *     the issuing CA first, then up to the root);
 *   revoke, reinstate: count=K, then for each certificate left unchanged i.serial, i.code (901
 *     its state does not allow it, 902 the officer may not, 900 another reason) and i.message.
 */
package com.smarttrust.cm.sdk;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * The link to one CCM server, logged on with the officer's TLS client certificate. The port is
 * the setting cm.server.port (default 443); the path is /ccm.
 */
public class Connector {

	/** The setting naming the CCM server's port. */
	static final String PORT = "cm.server.port";

	static final String PATH = "/ccm";

	/**
	 * Takes RSASSA-PSS out of the handshake: the card key signs PKCS#1 v1.5 only, and JSSE would
	 * pick PSS for the client's CertificateVerify whenever the server lists it first.
	 */
	private static final AlgorithmConstraints NO_PSS = new AlgorithmConstraints() {
		public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
			return !"RSASSA-PSS".equalsIgnoreCase(algorithm);
		}

		public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
			return true;
		}

		public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
			return permits(primitives, algorithm, parameters);
		}
	};

	final Environment env;

	final String host;

	final AbstractSSLSelector selector;

	final AbstractSSLCertificateProvider provider;

	private URI uri = null;

	private HttpClient client = null;

	/** The CCM session of the last log-on; null when not connected. */
	String session = null;

	Connector(Environment env, String host, AbstractSSLSelector selector, AbstractSSLCertificateProvider provider) {
		this.env = env;
		this.host = host;
		this.selector = selector;
		this.provider = provider;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Logs on to the card through the provider (with the first of its certificates the selector
	 * accepts, else its default certificate), opens the TLS link to the CCM with that certificate
	 * and key, and logs on to the CCM.
	 */
	public void connect() throws ConnectException {
		disconnect();
		try {
			InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new ConnectException("Could not find the host " + host);
		}
		X509Certificate[] certs = provider.listCertificates();
		X509Certificate cert = null;
		for (int i = 0; null != certs && i < certs.length && null == cert; i++) {
			if (selector.isSSLCertificate(certs[i])) {
				cert = certs[i];
			}
		}
		if (null == cert) {
			cert = provider.getDefaultCertificate();
		}
		int rc = null == cert ? CertificateProvider.CERTIFICATE_MISSING : provider.login(cert, null);
		if (CertificateProvider.SUCCESS != rc) {
			throw new ConnectException("Could not logg on to the CCM server " + host + " with the officer's card (login result " + rc + ")");
		}
		try {
			uri = new URI("https", null, host, Integer.parseInt(env.getProperty(PORT, "443")), PATH, null, null);
			SSLContext ctx = context();
			SSLParameters p = ctx.getDefaultSSLParameters();
			p.setAlgorithmConstraints(NO_PSS);
			p.setCipherSuites(env.enabledSuites(p.getCipherSuites()));
			client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ctx).sslParameters(p).build();
		} catch (GeneralSecurityException | IOException | URISyntaxException | NumberFormatException e) {
			throw new ConnectException("Trouble connecting to the CCM server " + host + ": " + e);
		}
		env.trace("log-on to " + uri + " as " + provider.getCertificate().getSubjectX500Principal());
		try {
			session = post("request=logon").get("session");
		} catch (RequestException e) {
			throw new ConnectException("Could not logg on to the CCM server " + host + ": " + e.getMessage());
		}
	}

	/**
	 * Forgets the CCM session; the card session stays open.
	 */
	public void disconnect() {
		session = null;
		client = null;
	}

	public boolean isConnected() {
		return null != session;
	}

	/**
	 * @return a TLS context whose client credential is the provider's certificate and key, trusting
	 *         the roots of the environment's root file (or the JDK's, if there is none)
	 */
	private SSLContext context() throws GeneralSecurityException, IOException {
		final X509Certificate[] chain = { provider.getCertificate() };
		final PrivateKey key = provider.getKey();
		KeyManager km = new X509ExtendedKeyManager() {
			public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
				return "officer";
			}

			public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
				return "officer";
			}

			public String[] getClientAliases(String keyType, Principal[] issuers) {
				return new String[] { "officer" };
			}

			public X509Certificate[] getCertificateChain(String alias) {
				return chain.clone();
			}

			public PrivateKey getPrivateKey(String alias) {
				return key;
			}

			public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
				return null;
			}

			public String[] getServerAliases(String keyType, Principal[] issuers) {
				return null;
			}
		};
		TrustManager[] tm = null;
		if (null != env.rootFile) {
			KeyStore roots = KeyStore.getInstance(KeyStore.getDefaultType());
			roots.load(null, null);
			try (InputStream in = new FileInputStream(env.rootFile)) {
				for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
					roots.setCertificateEntry("root" + roots.size(), c);
				}
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(roots);
			tm = tmf.getTrustManagers();
		}
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(new KeyManager[] { km }, tm, null);
		Toolkit.madeContext(ctx);
		return ctx;
	}

	/**
	 * Sends a request body and reads the answer. A failed link or a lost CCM session leaves the
	 * connector not connected.
	 *
	 * @return the answer's fields, when its result is 0
	 */
	Map<String, String> post(String body) throws ConnectException, RequestException {
		if (null == client) {
			throw new ConnectException("Not connected to the CCM server " + host);
		}
		HttpResponse<String> resp;
		try {
			resp = client.send(HttpRequest.newBuilder(uri).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (IOException | InterruptedException e) {
			disconnect();
			throw new ConnectException("Trouble connecting to the CCM server " + uri + ": " + e);
		}
		Map<String, String> answer = parse(resp.body());
		env.trace(body.substring(0, body.indexOf('&') < 0 ? body.length() : body.indexOf('&')) + ": HTTP "
				+ resp.statusCode() + ", result " + answer.get("result") + " " + answer.getOrDefault("message", ""));
		if (200 != resp.statusCode()) {
			disconnect();
			throw new ConnectException("Trouble connecting to the CCM server " + uri + ": HTTP status " + resp.statusCode());
		}
		if ("1".equals(answer.get("result"))) {
			disconnect();
			throw new ConnectException("Not connected to the CCM server " + host + ": " + answer.get("message"));
		}
		if (!"0".equals(answer.get("result"))) {
			throw new RequestException("The CCM server refused the request: " + answer.get("message"));
		}
		return answer;
	}

	/** The fields of a form, in their order. */
	static Map<String, String> parse(String form) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for (String f : form.split("&")) {
			int eq = f.indexOf('=');
			if (eq > 0) {
				ret.put(URLDecoder.decode(f.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(f.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return ret;
	}
}
