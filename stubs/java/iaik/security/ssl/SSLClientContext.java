/*
 * Stand-in for iaik.security.ssl.SSLClientContext of IAIK iSaSiLk: the client side settings of
 * TLS links (client credentials, server trust, cipher suites, debug output). The TLS work is handed
 * on to JDK JSSE: an SSLContext for TLSv1.2 whose key manager offers the client credentials and
 * whose trust manager asks the ChainVerifier.
 */
package iaik.security.ssl;

import java.io.PrintStream;
import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Client settings for TLS links. A client key may be one that cannot be exported (a smart card
 * key): JSSE only hands it to java.security.Signature, where a provider that accepts the key
 * signs with it (RSA PKCS#1 v1.5).
 */
public class SSLClientContext {

	/** TLS 1.3 would need RSASSA-PSS from the client key. */
	private static final String PROTOCOL = "TLSv1.2";

	/**
	 * Takes RSASSA-PSS out of the handshake: a card key signs PKCS#1 v1.5 only (CKM_RSA_PKCS), and
	 * JSSE would pick PSS for the client's CertificateVerify whenever the server lists it first.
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

	private ChainVerifier chainVerifier = new ChainVerifier();

	private final List<X509Certificate[]> clientChains = new ArrayList<X509Certificate[]>();

	private final List<PrivateKey> clientKeys = new ArrayList<PrivateKey>();

	private CipherSuite[] cipherSuites = null;

	private PrintStream debug = null;

	private JsseSocketFactory socketFactory = null;

	public SSLClientContext() {
	}

	/**
	 * @param verifier decides from now on which server chains are trusted
	 */
	public void setChainVerifier(ChainVerifier verifier) {
		chainVerifier = verifier;
	}

	/**
	 * Adds a certificate chain and its private key, sent when a server asks for a client
	 * certificate of the key's type.
	 *
	 * @param chain the client's certificate first, then its issuers
	 * @param key the private key of chain[0]
	 */
	public void addClientCredentials(X509Certificate[] chain, PrivateKey key) {
		clientChains.add(chain);
		clientKeys.add(key);
	}

	/**
	 * @param cert a certificate for the chain verifier to trust
	 */
	public void addTrustedCertificate(X509Certificate cert) {
		chainVerifier.addTrustedCertificate(cert);
	}

	/**
	 * Limits the cipher suites of new links to these, as far as this JDK enables them by default.
	 * If it enables none of them, its default suites are used, so the link still works.
	 */
	public void setEnabledCipherSuites(CipherSuite[] suites) {
		cipherSuites = suites;
	}

	/**
	 * @param out receives a line per handshake step (client certificate, server chain, result);
	 *        null for none
	 */
	public void setDebugStream(PrintStream out) {
		debug = out;
	}

	/**
	 * @return the factory for sockets with these settings; the same object every time, so that the
	 *         JDK reuses kept-alive links made with it
	 */
	public synchronized JsseSocketFactory getSocketFactory() throws GeneralSecurityException {
		if (null == socketFactory) {
			SSLContext ctx = SSLContext.getInstance(PROTOCOL);
			ctx.init(new KeyManager[] { new ClientKeyManager() },
					new TrustManager[] { new ServerTrustManager() }, null);
			socketFactory = new JsseSocketFactory(ctx.getSocketFactory(), this);
		}
		return socketFactory;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("SSLClientContext[").append(PROTOCOL);
		sb.append(", cipher suites ").append(null == cipherSuites ? "default" : Arrays.asList(cipherSuites).toString());
		for (int i = 0; i < clientChains.size(); i++) {
			sb.append(", client ").append(clientChains.get(i)[0].getSubjectX500Principal());
		}
		sb.append(", verifier ").append(chainVerifier.getClass().getName()).append(']');
		return sb.toString();
	}

	private void debug(String line) {
		PrintStream out = debug;
		if (null != out) {
			out.println("SSL: " + line);
		}
	}

	/**
	 * Applies the cipher suites and signature rules to a new socket, and traces its handshake.
	 */
	void configure(javax.net.ssl.SSLSocket socket) {
		SSLParameters p = socket.getSSLParameters();
		p.setCipherSuites(enabledSuites(p.getCipherSuites()));
		p.setAlgorithmConstraints(NO_PSS);
		socket.setSSLParameters(p);
		if (null != debug) {
			socket.addHandshakeCompletedListener((HandshakeCompletedEvent e) -> {
				String peer;
				try {
					peer = e.getPeerPrincipal().toString();
				} catch (SSLPeerUnverifiedException x) {
					peer = "unverified";
				}
				debug("handshake done: " + e.getSession().getProtocol() + " " + e.getCipherSuite() + " with " + peer);
			});
		}
	}

	/**
	 * @param enabled the suites a socket has enabled by default
	 * @return those of the set suites found in enabled, or enabled if none is
	 */
	String[] enabledSuites(String[] enabled) {
		if (null == cipherSuites) {
			return enabled;
		}
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < cipherSuites.length; i++) {
			String name = cipherSuites[i].getJsseName();
			if (Arrays.asList(enabled).contains(name)) {
				ret.add(name);
			}
		}
		return ret.isEmpty() ? enabled : ret.toArray(new String[ret.size()]);
	}

	/** Offers the client credential whose key has one of the asked key types. */
	private class ClientKeyManager extends X509ExtendedKeyManager {

		private String alias(String[] keyTypes) {
			for (int i = 0; i < clientKeys.size(); i++) {
				if (Arrays.asList(keyTypes).contains(clientKeys.get(i).getAlgorithm())) {
					debug("client certificate " + clientChains.get(i)[0].getSubjectX500Principal());
					return String.valueOf(i);
				}
			}
			debug("no client credentials for key types " + Arrays.asList(keyTypes));
			return null;
		}

		public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
			return alias(keyTypes);
		}

		public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
			return alias(keyTypes);
		}

		public String[] getClientAliases(String keyType, Principal[] issuers) {
			String a = alias(new String[] { keyType });
			return null == a ? null : new String[] { a };
		}

		public X509Certificate[] getCertificateChain(String alias) {
			return clientChains.get(Integer.parseInt(alias)).clone();
		}

		public PrivateKey getPrivateKey(String alias) {
			return clientKeys.get(Integer.parseInt(alias));
		}

		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			return null;
		}

		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return null;
		}
	}

	/** Lets the chain verifier decide on the server chain. */
	private class ServerTrustManager extends X509ExtendedTrustManager {

		private void check(X509Certificate[] chain, SSLTransport transport) throws CertificateException {
			boolean ok = chainVerifier.verifyChain(chain, transport);
			debug("server certificate " + (null == chain || 0 == chain.length ? "none"
					: chain[0].getSubjectX500Principal().toString()) + (ok ? " trusted" : " NOT trusted"));
			if (!ok) {
				throw new CertificateException("Server certificate chain not trusted by " + chainVerifier.getClass().getName());
			}
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			check(chain, socket instanceof javax.net.ssl.SSLSocket ? new SSLSocket((javax.net.ssl.SSLSocket) socket) : null);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			check(chain, null);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			check(chain, null);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			throw new CertificateException("Client context");
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			throw new CertificateException("Client context");
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("Client context");
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
