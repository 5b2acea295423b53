/*
 * Sends CCCP requests as HTTP POSTs to a configured server URL, optionally over TLS with a client
 * certificate chain and trusted server certificates, and turns the reply text into a CccpResponse.
 * send picks a short or long timeout per action, may repeat the call, and maps each failure kind
 * to an empty response with a message and a negative return value. Each attempt runs on its own
 * worker thread in runWithTimeout, which shares result buffers and done/abort flags with the
 * calling thread. When cms.keepalive is non-zero, a Swing timer sends periodic KEEP_ALIVE requests
 * through send; the timer is first started when a send finishes, and send pauses it while a
 * request runs.
 */
package com.hp.atrust.cccp;

import com.hp.atrust.crs.activation.cccp.CardOsCccpCommunicator;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.Target;
import com.hp.atrust.tools.Tracer;
import com.id2tech.security.x509.X509CertificateImpl;

import iaik.protocol.https.HttpsURLConnection;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Session;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.Timer;

import org.w3c.www.protocol.http.HttpException;

public class HttpCccpDispatcher extends CccpDispatcher implements ActionListener {

	/**
	 * Charset used to decode the response bytes into the returned text.
	 */
	final static String CccpEncoding = "UTF-8";

	/**
	 * Charset named in the Accept-Charset and content type request properties.
	 */
	final static String IisEncoding = "utf-8";

	/**
	 * Supplies every user-facing message text, looked up by key.
	 */
	private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

	protected final URL url;

	/**
	 * Milliseconds, read as seconds from cms.timeout.short and cms.timeout.long; the defaults give
	 * 90 * 1000 = 90000 and 600000.
	 */
	protected final long timeoutShort, timeoutLong;

	protected final CommonData commonData = CommonData.getInstance();

	private final Tracer tracer = Tracer.getInstance();

	/**
	 * Built only by the Target constructor and cleared by disconnect; the URL constructors leave
	 * it null.
	 */
	private SSLClientContext sslContext = null;

	/**
	 * Captured from the first HTTPS reply and used by disconnect to close and invalidate the
	 * connection.
	 */
	private Session sslSession = null;

	private SSLSocket sslSocket = null;

	/**
	 * Shared by all instances and used only to give each worker thread a distinct name.
	 */
	private static int requestCount = 0;

	// variables for the second "keep alive" http connection
	// is needed only if "cms.keepalive" is set to a value different than 0
	//
	private Timer keepAliveTimer = null;
	private CccpRequest keepAliveRequest = null;
	private URL keepAliveUrl = null;

	/**
	 * Indexes into the status array: the worker sets DONE after an HTTP 200, and the caller sets
	 * ABORT after a timeout to stop the read loop.
	 */
	private static final int DONE = 0;
	private static final int ABORT = 1;

	/**
	 * send maps this to return value -10 with a "check network" message.
	 */
	class TimedOutException extends Exception {
		public TimedOutException() {
			super(resSE.getString("msg_TimedOutWhileAccessingCms"));
		}
	}

	/**
	 * Timer callback on the Swing event thread; the request runs on a new thread so that thread
	 * never blocks, and send being synchronized makes it wait for any active request.
	 */
	public void actionPerformed(ActionEvent e) {
		Thread kaThread = new Thread("KeepAlive") {
			public void run() {
				send(keepAliveRequest);
			}
		};
		kaThread.start();
	}

	/**
	 * cms.keepalive is in seconds; for example 30 gives a 30000 ms timer, while the default 0
	 * creates no timer, request or keep-alive URL.
	 */
	private HttpCccpDispatcher(URL url) throws Exception {
		this.url = url;
		timeoutShort = commonData.getInt("cms.timeout.short", 90) * 1000L;
		timeoutLong = commonData.getInt("cms.timeout.long", 600) * 1000L;

		// timer for keep-alive second http connection
		// default is no second connection
		//
		int keepAliveInterval=commonData.getInt("cms.keepalive", 0)*1000;
		if (0!=keepAliveInterval) {
			keepAliveTimer=new Timer(keepAliveInterval, this);

			keepAliveRequest=new CccpRequest(CccpAction.KEEP_ALIVE, commonData.raCode, commonData.raBranch);

			String keepAliveUrlPart=commonData.getString("cms.keepalive.url", "keepalive.asp");
			// Resolved against the main URL, so "keepalive.asp" with a main URL ending in
			// /cms/cccp.asp gives the same directory's /cms/keepalive.asp.
			keepAliveUrl = new URL(url, keepAliveUrlPart);
			tracer.trace(Tracer.INFO, "Will send keep-alive requests to " + keepAliveUrl + " every " + keepAliveInterval + " ms.");
		}
	}

	public HttpCccpDispatcher(String url) throws Exception {
		this(new URL(url));
	}

	public HttpCccpDispatcher(Target target, X509Certificate clientCert,
			PrivateKey clientKey) throws Exception {
		// The two-stage construction needs this order, because runWithTimeout reads sslContext
		// only when a connection is HTTPS.
		this(target.getCms());

		sslContext = new SSLClientContext();
		sslContext.setChainVerifier(new CccpChainVerifier());

		// Client authentication is offered only when both certificate and key are given.
		if (null != clientCert && null != clientKey) {
			X509Certificate[] chain = getChain(clientCert);
			for (int i = 0; i < chain.length; i++) {
				tracer.trace(Tracer.DEBUG_MORE, "Client cert chain entry " + i
						+ " : " + chain[i]);
			}
			sslContext.addClientCredentials(chain, clientKey);
		}

		// Adds the target's certificates from the last index down to index 0; the traced numbers
		// count from 1.
		for (int i = target.numCerts(); i > 0; i--) {
			sslContext.addTrustedCertificate(target.getCert(i - 1));
			tracer.trace(Tracer.DEBUG_MORE, "Added trusted server cert " + i
					+ " : " + target.getCert(i - 1));
		}

		// Limits the handshake to these two AES-256 suites.
		sslContext.setEnabledCipherSuites(new CipherSuite[] {
				CipherSuite.SSL_RSA_WITH_AES_256_CBC_SHA,
				CipherSuite.SSL_DH_DSS_WITH_AES_256_CBC_SHA });

		// SSL debug output goes to the trace file in file mode, otherwise to standard output.
		if (commonData.getBool("cms.ssl.debug", false)
				|| tracer.getTraceLevel() >= Tracer.SSL) {
			if (tracer.getTraceMode() == Tracer.MODE_FILE) {
				sslContext.setDebugStream(tracer.getPrintStream());
			} else {
				sslContext.setDebugStream(System.out);
			}
			tracer.trace(Tracer.INFO, "SSL context: " + sslContext);
		}
	}

	/**
	 * Puts the client certificate first, then one certificate per entry of the "ro" list's "chain"
	 * column, loaded from the file named there; two entries give an array of length 3, and no list
	 * gives length 1.
	 */
	private X509Certificate[] getChain(X509Certificate c) throws Exception {
		String[][] s = commonData.getList("ro", new String[] { "chain" }, (String[][]) null);
		X509Certificate[] ret = new X509Certificate[1 + (null == s ? 0 : s.length)];
		ret[0] = c;
		for (int i = 1; i < ret.length; i++) {
			ret[i] = fromFile(s[i - 1][0]);
		}
		return ret;
	}

	/**
	 * Reads the file into a buffer sized to its length and parses the bytes as an X.509
	 * certificate.
	 */
	private static X509Certificate fromFile(String fn) throws Exception {
		File f = new File(fn);
		byte[] bin = new byte[(int) f.length()];
		FileInputStream fis = new FileInputStream(f);
		fis.read(bin);
		fis.close();
		X509Certificate cert = new X509CertificateImpl(bin);
		return cert;
	}

	// send the given request or die. Also acts as a killer Thread. If first
	// thread runs into a timeout, will try to interrupt it
	protected String runWithTimeout(final CccpRequest req, long timeout)
			throws TimedOutException, Exception {
		final StringBuffer stringbuffer = new StringBuffer();
		final ByteArrayOutputStream bytebuffer = new ByteArrayOutputStream(1024);
		final byte[] bytes = new byte[4096];
		// Written by the worker and read by the caller after join; ABORT is the only flag the
		// caller writes.
		final boolean[] status = new boolean[2];
		// Carries a worker failure back to the caller, which throws it.
		final Exception[] exception = new Exception[1];
		Thread timeoutThread = new Thread("CccpRequest-" + requestCount++) {
			public void run() {
				OutputStream os = null;
				InputStream is = null;
				int httpStatus = 0;
				HttpURLConnection conn = null;
				try {
					// Keep-alive requests go to the separate keep-alive URL; every other action
					// goes to the main URL.
					if (CccpAction.KEEP_ALIVE.equals(req.getAction())) {
						conn = (HttpURLConnection) keepAliveUrl.openConnection();
					} else {
						conn = (HttpURLConnection) url.openConnection();
					}
					if ((Object) conn instanceof HttpsURLConnection) {
						((HttpsURLConnection) (Object) conn).setSSLContext(sslContext);
						tracer.trace(Tracer.SSL, "Set SSL context: "
								+ sslContext);
					}

					conn.setRequestMethod("POST");
					HttpURLConnection.setDefaultRequestProperty(
							"Accept-Charset", IisEncoding);
					HttpURLConnection.setDefaultRequestProperty("ContentType",
							"text/plain; Charset=" + IisEncoding);

					conn.setDoInput(true);
					conn.setDoOutput(true);

					os = conn.getOutputStream();

					tracer.trace(Tracer.DEBUG_MORE, "sending request");
					os.write(req.getRequestBytes());
					tracer.trace(Tracer.DEBUG_MORE, "request sent");

					is = conn.getInputStream();
					tracer.trace(Tracer.DEBUG_MORE, "got input stream");

					// Keeps reading until end of stream arrives with a status of 200 or more; a
					// read of 0 or -1 under a lower status sleeps one second and retries, and each
					// pass checks ABORT so a timed-out caller can end the loop.
					while (status[ABORT] == false) {
						int len = is.read(bytes);
						httpStatus = conn.getResponseCode();

						tracer.trace(Tracer.DEBUG_MORE, "received " + len
								+ " bytes, stat=" + httpStatus);
						if (len < 0 && httpStatus >= 200)
							break;
						if (len <= 0)
							Thread.sleep(1000);
						if (len > 0)
							bytebuffer.write(bytes, 0, len);
					}
					// An aborted worker leaves the result buffer empty and DONE unset.
					if (status[ABORT] == true) {
						tracer.trace(Tracer.ERROR, "Aborting CCCP Reading");
						return;
					}

					stringbuffer.append(bytebuffer.toString(CccpEncoding));

					try {
						tracer.trace(Tracer.INFO, "received "
								+ bytebuffer.size() + " bytes ("
								+ stringbuffer.length() + " characters). "
								+ httpStatus + " " + conn.getContentType());
					} catch (Throwable t) {

					}
					bytebuffer.close();

					// Only the first HTTPS reply stores the socket and session, so disconnect has
					// a connection to close.
					if ((Object) conn instanceof HttpsURLConnection && null == sslSession) {
						sslSocket = ((HttpsURLConnection) (Object) conn).getSSLSocket();
						sslSession = sslSocket.getSession();
						tracer.trace(Tracer.SSL, "SSL Session: " + sslSession);
					}

					// Only status 200 counts as success; any other code, such as 500, becomes an
					// exception built from the status and the server's message.
					if (200 == httpStatus) {
						status[DONE] = true;
						return;
					} else {
						tracer.trace(Tracer.ERROR, stringbuffer.toString());
						String msg = conn.getResponseMessage();
						exception[0] = new Exception(
								resSE.getString("msg_ServerRespondedWith")
										+ httpStatus
										+ (null != msg ? " " + msg : ""));
						return;
					}
				} catch (Exception x) {
					exception[0] = x;
					tracer.traceError(x);
				} catch (Error e) {
					tracer.traceError(e);
					throw e;
				} finally {
					// Close failures are traced and swallowed so that they do not replace the
					// stored result or exception.
					if (null != is) {
						try {
							is.close();
						} catch (Throwable t) {
							tracer.traceError(t);
						}
					}
					if (null != os) {
						try {
							os.close();
						} catch (Throwable t) {
							tracer.traceError(t);
						}
					}
				}
			}
		}; // timeoutThread

		timeoutThread.start();
		// Waits at most timeout ms and returns early once the worker ends.
		timeoutThread.join(timeout);

		// A stored worker exception is thrown before the timeout check, so it wins over a timeout.
		if (null != exception[0])
			throw exception[0]; // re-throw Exception on main thread

		// On timeout the worker is told to abort and interrupted, and the TLS session is torn
		// down; sslContext is saved around disconnect because disconnect clears it, and later
		// requests need it for HTTPS.
		if (!status[DONE]) {
			status[ABORT] = true;
			timeoutThread.interrupt();
			tracer.trace(Tracer.ERROR, "CCCP Timeout expired");
			SSLClientContext ctx = sslContext;
			disconnect();
			sslContext = ctx;
			// Gives the worker 15 seconds to finish on its own before it is stopped.
			Thread.sleep(15000);
			timeoutThread.stop();
			throw new TimedOutException();
		}

		return stringbuffer.toString();
	}

	/**
	 * Synchronized, so regular and keep-alive requests never overlap on one dispatcher.
	 */
	public synchronized CccpResponse send(CccpRequest req) {
		try {
			// request keep alive has to be
			// stopped while a CccpRequest is active
			//
			if(null!=keepAliveTimer)
				keepAliveTimer.stop();

			commonData.explorer.setCommStatus(true);
			int repeat = 1;
			int delay = 0;
			String repeatactions = commonData.getString("cms.repeat.actions", "");
			String action = req.getAction();
			// Actions absent from longActions get the short timeout; the others get the long one.
			long timeout = -1 == CccpRequest.longActions.indexOf(action) ? timeoutShort
					: timeoutLong;

			// A listed action is sent cms.repeat.count times (default 100), sleeping
			// cms.repeat.delay seconds (default 3) after each send, and only the last reply is
			// kept; 100 sends at 3 seconds adds 300 seconds of waiting.
			if (repeatactions.indexOf(action) >= 0) {
				repeat = commonData.getInt("cms.repeat.count", 100);
				delay = commonData.getInt("cms.repeat.delay", 3);
			}

			tracer.traceCccpRequest(req, timeout);
			String res = null;
			for (int i = 0; i < repeat; i++) {
				res = runWithTimeout(req, timeout);
				// For actions where logging is not allowed, the reply body stays out of the trace
				// and only its arrival is logged.
				if (CardOsCccpCommunicator.isLoggingAllowedForAction(action)) {
					tracer.traceCccpResponse(res, CccpAction.GET_CACHE.equals(action));
				}
				else {
					tracer.trace(Tracer.ERROR, "Received CCCP response");
				}
				if (0 != delay) {
					Thread.sleep(delay * 1000);
				}
			}
			CccpResponse response = createResponse(res);
			return response;
		} catch (TimedOutException x) {
			tracer.traceError(x);
			CccpResponse resp = createEmptyResponse();
			resp.setMessage(resSE.getString("msg_PleaseCheckNetwork")
					+ "\n\u00a0\n" + tracer.getMessage(x, false));
			resp.setRetVal(-10);
			return resp;
		} catch (SocketException x) {
			tracer.traceError(x);
			CccpResponse resp = createEmptyResponse();
			resp.setMessage(resSE.getString("msg_PleaseCheckNetwork")
					+ "\n\u00a0\n" + tracer.getMessage(x, false));
			resp.setRetVal(-9);
			return resp;
		} catch (HttpException x) {
			tracer.traceError(x);
			if (null != x.getException()) {
				tracer.traceError(x.getException());
			}
			CccpResponse resp = createEmptyResponse();
			resp.setMessage(resSE.getString("msg_PleaseCheckNetwork")
					+ "\n\u00a0\n" + tracer.getMessage(x, false));
			resp.setRetVal(-9);
			return resp;
		} catch (CccpException x) {
			tracer.traceError(x);
			CccpResponse resp = createEmptyResponse();
			// The exception's message text is used as a resource key, so it has to match an entry
			// in the bundle.
			resp.setMessage(resSE.getString(tracer.getMessage(x, false)));
			resp.setRetVal(-10);
			return resp;
		} catch (Throwable x) {
			tracer.traceError(x);
			CccpResponse resp = createEmptyResponse();
			resp.setMessage(tracer.getMessage(x, true));
			resp.setRetVal(-1);
			return resp;
		} finally {
			// Runs on success and on failure, so the busy indicator is always cleared and
			// keep-alives resume.
			commonData.explorer.setCommStatus(false);

			// start again keep alive request
			//
			if(null!=keepAliveTimer)
				keepAliveTimer.start();
		}
	}

	/**
	 * Stops keep-alives, closes the stored socket ignoring errors, invalidates the session and
	 * drops sslContext; callers that still need TLS restore the context themselves, as
	 * runWithTimeout does.
	 */
	public void disconnect() {
		if(null!=keepAliveTimer)
			keepAliveTimer.stop();

		tracer.trace(Tracer.ERROR, "Clear CCCP Session");
		if (null != sslSocket) {
			try {
				sslSocket.close();
			} catch (Exception x) {
			}
		}
		if (null != sslSession) {
			sslSession.invalidate();
			sslSession = null;
		}
		sslContext = null;
	}
}
