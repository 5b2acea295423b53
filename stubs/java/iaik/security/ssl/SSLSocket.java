/*
 * Stand-in for iaik.security.ssl.SSLSocket of IAIK iSaSiLk: one TLS link, handed on to a JDK JSSE
 * javax.net.ssl.SSLSocket.
 */
package iaik.security.ssl;

import java.io.IOException;

import javax.net.ssl.SSLSession;

/**
 * A TLS link.
 */
public class SSLSocket implements SSLTransport {

	private final javax.net.ssl.SSLSocket socket;

	SSLSocket(javax.net.ssl.SSLSocket socket) {
		this.socket = socket;
	}

	/**
	 * @return the session of this link; during its handshake the session being negotiated
	 */
	public Session getSession() {
		SSLSession s = socket.getHandshakeSession();
		return new Session(null != s ? s : socket.getSession());
	}

	/**
	 * Closes the link (JSSE sends close_notify first).
	 */
	public void close() throws IOException {
		socket.close();
	}

	/**
	 * Ends the link the way TLS wants it, with close_notify, and closes it.
	 */
	public void shutdown() throws IOException {
		socket.close();
	}

	public String toString() {
		return "SSLSocket[" + socket + "]";
	}
}
