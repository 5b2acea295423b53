/*
 * Not an iSaSiLk class: part of the iaik.security.ssl stand-in. Makes the JDK JSSE sockets of the
 * iaik HTTPS connections and remembers them, because the JDK hands out the session of an HTTPS
 * connection but not its socket, which the iaik API does (HttpsURLConnection.getSSLSocket).
 */
package iaik.security.ssl;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * A JSSE socket factory that applies an SSLClientContext's socket settings to each socket it makes
 * and keeps track of the sockets.
 */
public class JsseSocketFactory extends SSLSocketFactory {

	private static JsseSocketFactory defaultFactory = null;

	private final SSLSocketFactory jsse;

	private final SSLClientContext context;

	/** The sockets made, oldest first; dropped once the JDK has let go of them. */
	private final List<WeakReference<javax.net.ssl.SSLSocket>> sockets = new ArrayList<WeakReference<javax.net.ssl.SSLSocket>>();

	/**
	 * @param jsse makes the sockets
	 * @param context whose socket settings to apply; null for none
	 */
	JsseSocketFactory(SSLSocketFactory jsse, SSLClientContext context) {
		this.jsse = jsse;
		this.context = context;
	}

	/**
	 * @return the factory over the JDK's default TLS settings
	 */
	public static synchronized JsseSocketFactory getDefault() {
		if (null == defaultFactory) {
			defaultFactory = new JsseSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory(), null);
		}
		return defaultFactory;
	}

	/**
	 * @param session the session of a link made by this factory
	 * @return the newest socket of this factory with that session, or null if there is none
	 */
	public SSLSocket getSSLSocket(SSLSession session) {
		synchronized (sockets) {
			for (int i = sockets.size() - 1; i >= 0; i--) {
				javax.net.ssl.SSLSocket s = sockets.get(i).get();
				// A socket without application protocol has not got its server's hello yet (so its
				// session is not this one); asking its session would start its handshake.
				if (null != s && null != s.getApplicationProtocol() && session == s.getSession()) {
					return new SSLSocket(s);
				}
			}
		}
		return null;
	}

	private Socket made(Socket s) {
		javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket) s;
		if (null != context) {
			context.configure(ssl);
		}
		synchronized (sockets) {
			for (Iterator<WeakReference<javax.net.ssl.SSLSocket>> it = sockets.iterator(); it.hasNext();) {
				if (null == it.next().get()) {
					it.remove();
				}
			}
			sockets.add(new WeakReference<javax.net.ssl.SSLSocket>(ssl));
		}
		return s;
	}

	public String[] getDefaultCipherSuites() {
		return null == context ? jsse.getDefaultCipherSuites() : context.enabledSuites(jsse.getDefaultCipherSuites());
	}

	public String[] getSupportedCipherSuites() {
		return jsse.getSupportedCipherSuites();
	}

	public Socket createSocket() throws IOException {
		return made(jsse.createSocket());
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return made(jsse.createSocket(s, host, port, autoClose));
	}

	public Socket createSocket(String host, int port) throws IOException {
		return made(jsse.createSocket(host, port));
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return made(jsse.createSocket(host, port, localHost, localPort));
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return made(jsse.createSocket(host, port));
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return made(jsse.createSocket(address, port, localAddress, localPort));
	}
}
