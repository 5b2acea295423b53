/*
 * Stand-in for iaik.security.ssl.CipherSuite of IAIK iSaSiLk. JDK JSSE does the TLS work, so a
 * suite here is its iSaSiLk name plus the JSSE name it maps to.
 */
package iaik.security.ssl;

/**
 * A TLS cipher suite. iSaSiLk names start with "SSL_"; JSSE names the same suites "TLS_". A suite
 * JSSE does not implement (the DH_DSS ones) is skipped when the suites are applied to a socket.
 */
public class CipherSuite {

	public static final CipherSuite SSL_RSA_WITH_AES_256_CBC_SHA =
		new CipherSuite("SSL_RSA_WITH_AES_256_CBC_SHA");

	public static final CipherSuite SSL_DH_DSS_WITH_AES_256_CBC_SHA =
		new CipherSuite("SSL_DH_DSS_WITH_AES_256_CBC_SHA");

	private final String name;

	private CipherSuite(String name) {
		this.name = name;
	}

	/**
	 * @return the iSaSiLk name, e.g. "SSL_RSA_WITH_AES_256_CBC_SHA"
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the JSSE name of the same suite, e.g. "TLS_RSA_WITH_AES_256_CBC_SHA"
	 */
	String getJsseName() {
		return "TLS_" + name.substring(4);
	}

	public String toString() {
		return name;
	}
}
