/*
 * Stand-in for iaik.protocol.https.Handler of IAIK iSaSiLk: the "https" URL handler found through
 * java.protocol.handler.pkgs=iaik.protocol. Its connections hand the HTTP work on to the JDK's own
 * HTTPS connection.
 */
package iaik.protocol.https;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens https: URLs as iaik HttpsURLConnection objects.
 */
public class Handler extends URLStreamHandler {

	protected URLConnection openConnection(URL url) throws IOException {
		return new HttpsURLConnection(url, null);
	}

	protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
		return new HttpsURLConnection(url, proxy);
	}

	protected int getDefaultPort() {
		return 443;
	}
}
