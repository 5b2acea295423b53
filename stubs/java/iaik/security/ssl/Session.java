/*
 * Stand-in for iaik.security.ssl.Session of IAIK iSaSiLk: a TLS session, handed on to the
 * JDK JSSE javax.net.ssl.SSLSession.
 */
package iaik.security.ssl;

import java.math.BigInteger;

import javax.net.ssl.SSLSession;

/**
 * A negotiated TLS session.
 */
public class Session {

	private final SSLSession session;

	Session(SSLSession session) {
		this.session = session;
	}

	/**
	 * Makes the session unusable for resumption, so the next link does a full handshake (and so
	 * signs again with the client key).
	 */
	public void invalidate() {
		session.invalidate();
	}

	public String toString() {
		byte[] id = session.getId();
		return "Session[id=" + (0 == id.length ? "-" : new BigInteger(1, id).toString(16))
				+ ", " + session.getProtocol() + ", " + session.getCipherSuite()
				+ ", peer " + session.getPeerHost() + ":" + session.getPeerPort() + "]";
	}
}
