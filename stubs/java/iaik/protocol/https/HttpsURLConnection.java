/*
 * Stand-in for iaik.protocol.https.HttpsURLConnection of IAIK iSaSiLk: an HTTPS connection whose
 * TLS settings come from an iaik SSLClientContext. Every HTTP method is handed on to a JDK
 * javax.net.ssl.HttpsURLConnection; the TLS link is made by a JsseSocketFactory, the context's or
 * one over the JDK's default TLS settings.
 * The JDK connection is made with the JDK's own https handler, which needs
 * --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED at run time.
 */
package iaik.protocol.https;

import iaik.security.ssl.JsseSocketFactory;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSession;

/**
 * An HTTP connection over TLS. Without setSSLContext the JDK's default TLS settings apply.
 */
public class HttpsURLConnection extends HttpURLConnection {

	private static URLStreamHandler jdkHandler = null;

	private final javax.net.ssl.HttpsURLConnection jdk;

	private JsseSocketFactory factory = JsseSocketFactory.getDefault();

	/** The link, found once connected: the JDK forgets its session when the response is read. */
	private SSLSocket socket = null;

	HttpsURLConnection(URL url, Proxy proxy) throws IOException {
		super(url);
		URL jdkUrl = new URL(null, url.toExternalForm(), getJdkHandler());
		jdk = (javax.net.ssl.HttpsURLConnection) (null == proxy ? jdkUrl.openConnection() : jdkUrl.openConnection(proxy));
		jdk.setSSLSocketFactory(factory);
	}

	private static synchronized URLStreamHandler getJdkHandler() throws IOException {
		if (null == jdkHandler) {
			try {
				jdkHandler = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
						.getConstructor().newInstance();
			} catch (ReflectiveOperationException x) {
				throw new IOException("JDK https handler not reachable (run with --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED)", x);
			}
		}
		return jdkHandler;
	}

	/**
	 * Sets client credentials, server trust and cipher suites of the link; call before connecting.
	 *
	 * @param context the TLS settings, or null for the JDK's defaults
	 */
	public void setSSLContext(SSLClientContext context) throws IOException {
		if (null != context) {
			try {
				factory = context.getSocketFactory();
			} catch (GeneralSecurityException x) {
				throw new IOException(x);
			}
			jdk.setSSLSocketFactory(factory);
		}
	}

	/**
	 * @return the TLS link of this connection; null before connecting
	 */
	public SSLSocket getSSLSocket() {
		return socket;
	}

	private void connected() {
		connected = true;
		try {
			SSLSession session = jdk.getSSLSession().orElse(null);
			SSLSocket s = null == session ? null : factory.getSSLSocket(session);
			if (null != s) {
				socket = s;
			}
		} catch (IllegalStateException x) {
			// The response was read and the JDK let go of the link; the link found before stays.
		}
	}

	public void connect() throws IOException {
		jdk.connect();
		connected();
	}

	public void disconnect() {
		jdk.disconnect();
	}

	public boolean usingProxy() {
		return jdk.usingProxy();
	}

	public void setRequestMethod(String method) throws ProtocolException {
		jdk.setRequestMethod(method);
	}

	public String getRequestMethod() {
		return jdk.getRequestMethod();
	}

	public void setDoInput(boolean doInput) {
		jdk.setDoInput(doInput);
	}

	public boolean getDoInput() {
		return jdk.getDoInput();
	}

	public void setDoOutput(boolean doOutput) {
		jdk.setDoOutput(doOutput);
	}

	public boolean getDoOutput() {
		return jdk.getDoOutput();
	}

	public void setUseCaches(boolean useCaches) {
		jdk.setUseCaches(useCaches);
	}

	public boolean getUseCaches() {
		return jdk.getUseCaches();
	}

	public void setConnectTimeout(int timeout) {
		jdk.setConnectTimeout(timeout);
	}

	public int getConnectTimeout() {
		return jdk.getConnectTimeout();
	}

	public void setReadTimeout(int timeout) {
		jdk.setReadTimeout(timeout);
	}

	public int getReadTimeout() {
		return jdk.getReadTimeout();
	}

	public void setInstanceFollowRedirects(boolean followRedirects) {
		jdk.setInstanceFollowRedirects(followRedirects);
	}

	public boolean getInstanceFollowRedirects() {
		return jdk.getInstanceFollowRedirects();
	}

	public void setRequestProperty(String key, String value) {
		jdk.setRequestProperty(key, value);
	}

	public void addRequestProperty(String key, String value) {
		jdk.addRequestProperty(key, value);
	}

	public String getRequestProperty(String key) {
		return jdk.getRequestProperty(key);
	}

	public Map<String, List<String>> getRequestProperties() {
		return jdk.getRequestProperties();
	}

	public OutputStream getOutputStream() throws IOException {
		OutputStream os = jdk.getOutputStream();
		connected();
		return os;
	}

	public InputStream getInputStream() throws IOException {
		InputStream is = jdk.getInputStream();
		connected();
		return is;
	}

	public InputStream getErrorStream() {
		return jdk.getErrorStream();
	}

	public int getResponseCode() throws IOException {
		int code = jdk.getResponseCode();
		connected();
		return code;
	}

	public String getResponseMessage() throws IOException {
		return jdk.getResponseMessage();
	}

	public String getHeaderField(String name) {
		return jdk.getHeaderField(name);
	}

	public String getHeaderField(int n) {
		return jdk.getHeaderField(n);
	}

	public String getHeaderFieldKey(int n) {
		return jdk.getHeaderFieldKey(n);
	}

	public Map<String, List<String>> getHeaderFields() {
		return jdk.getHeaderFields();
	}
}
