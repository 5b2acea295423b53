package com.hp.atrust.tools;

import com.hp.atrust.common.Base64;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.Target;

import iaik.protocol.https.HttpsURLConnection;
import iaik.security.ssl.SSLSocket;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

/**
 * Network utilities.
 *
 */
public class NetUtil {
	private static final String ACA_URL = "https://ca1.sigcenter.example/cms/cccp/aca.txt";

    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

	private static CommonData commonData = CommonData.getInstance();

	private static Tracer tracer = Tracer.getInstance();

	/**
	 * Copies a property from https.* to http.* for iaik.
	 *
	 * @param s name
	 */
	private static void copyProp(String s) {
		// A property is copied only when its https.* value is set; otherwise any http.* value is
		// left as it is.
		if (null != System.getProperty("https." + s))
			System.setProperty("http." + s, System.getProperty("https." + s));
	}

	/**
	 * Copies user+password and host/port from https.* to http.*
	 * for iaik to know the proxy properties.
	 */
	public static void copyHttpsToHttp() {
		copyProp("proxyHost");
		copyProp("proxyPort");
		copyProp("proxyUser");
		copyProp("proxyPassword");
	}

	/**
	 * Sets authentication for proxy.
	 *
	 * @param conn connection
	 */
	public static void setProxyAuth(HttpURLConnection conn) {
		if (null != System.getProperty("https.proxyPassword")) {
			// This sends standard Basic credentials, Base64 of "user:password", in the platform
			// default charset.
			String credentials = System.getProperty("https.proxyUser") + ":" + System.getProperty("https.proxyPassword");
			conn.setRequestProperty("Proxy-Authorization", "Basic " + new String(Base64.encode(credentials.getBytes())));
		}
	}

	/**
	 * Check if a host is accessible via dns.
	 *
	 * @param host name or ip address
	 */
	public static void checkDNS(String host) throws Exception {
		String myHostAddr;
		try {
			// The host is only resolved; no connection is made.
			myHostAddr = InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			String msg = MessageFormat.format(resSE.getString("msg_NoDnsX"), new Object[] {host});
			throw new Exception(msg);
		} catch (Throwable t) {
			throw new Exception(t.toString());
		}

		tracer.trace(Tracer.DEBUG, "IP address for " + host +  " is " + myHostAddr);
	}

	/**
	 * Test if the network is available by test-connecting to the given
	 * targets cms (using their host name)
	 *
	 * @param myHost host
	 * @param myTarget target containing a cms url
	 */
	public static void checkNetwork(String myHost, Target myTarget) throws Exception {
		if (null != myHost) checkDNS(myHost);
		if (null != myTarget) checkDNS(new URL(myTarget.getCms()).getHost());
		URL testUrl = new URL(commonData.getString("networkcheck.url", "http://www.sigcenter.example"));
		checkDNS(testUrl.getHost());
		HttpURLConnection conn = null;
		try {
			// test connect
			conn = (HttpURLConnection)testUrl.openConnection();
			setProxyAuth(conn);
			conn.setUseCaches(false);
			conn.connect();
			// Status 400 or above counts as failure. Any failure, including DNS of the test URL
			// passing but the connect failing, is reported as msg_NoNetworkX.
			tracer.trace(Tracer.INFO, "Test connection to " + testUrl + " responded with status " + conn.getResponseCode() + " (" +
				conn.getResponseMessage() + ") using proxy: " + conn.usingProxy() + " using cache: " + conn.getUseCaches());

			// throw exception on error
			if (conn.getResponseCode() >= 400) throw new Exception("Response code from " + testUrl + " was " + conn.getResponseCode());
		} catch (Exception e) {
			tracer.traceError(e);
			throw new Exception(MessageFormat.format(resSE.getString("msg_NoNetworkX"), new Object[] { testUrl.toString() } ));
		} finally {
			if (null != conn) conn.disconnect();
		}
	}

	/**
	 * Ask the ACA server if ACA is enabled.
	 *
	 * Read back value. Expected values are 1 for true 0 for false
	 *
	 */
	public static boolean useACA() {
		boolean ret = false;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL myUrl = new URL(commonData.getString("aca.url", ACA_URL));
			checkDNS(myUrl.getHost());

			conn = (HttpURLConnection)myUrl.openConnection();
			setProxyAuth(conn);
			conn.setUseCaches(false);
			conn.connect();

			tracer.trace(Tracer.DEBUG, myUrl + " responded with status " + conn.getResponseCode() + " (" +
				conn.getResponseMessage() + ")");

			is = conn.getInputStream();
			if (conn.getResponseCode() >= 400) {
				is.close();
				throw new Exception("Response code from " + myUrl + " was " + conn.getResponseCode());
			}

			byte[] bytes = new byte[128];
			int len = is.read(bytes);

			tracer.trace(Tracer.DEBUG, myUrl + " returned >" + new String(bytes, 0, len) + "<");

			// Only the first byte matters: '1' means true. Anything else, an empty body, or any
			// exception gives false.
			if ((len > 0) && (bytes[0] == '1')) ret = true;
			is.close();

			// make sure connection is properly shuted down
			if ((Object)conn instanceof HttpsURLConnection) {
				// The type test goes through Object so that it compiles whatever the relation
				// between the two connection types.
				SSLSocket so = ((HttpsURLConnection)(Object)conn).getSSLSocket();
				if (null != so) {
					so.shutdown();
				}
			}
			// close connection
			conn.disconnect();
		} catch (Exception e) {
			// Errors are only traced, and the method then returns false.
			tracer.traceError(e);
		} finally {
			try {
				if (null != is) is.close();
			} catch (Exception e2) {
				tracer.traceError(e2);
			}
			if (null != conn) conn.disconnect();
		}

		tracer.trace(Tracer.DEBUG, "ACA(url)=" + ret);
		return ret;
	}

} //end of class
