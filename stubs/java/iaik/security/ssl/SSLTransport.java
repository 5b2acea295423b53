/*
 * Stand-in for iaik.security.ssl.SSLTransport of IAIK iSaSiLk: the TLS link a ChainVerifier is
 * asked about. Here every link is made by JDK JSSE.
 */
package iaik.security.ssl;

/**
 * A TLS link, handed to ChainVerifier.verifyChain. Implemented by SSLSocket.
 */
public interface SSLTransport {
}
