/*
 * Stand-in for the certificate authority's registration back end ("CCCP server", the CMS the
 * program reaches at crs.target.cms.N): HTTPS on localhost with client authentication, answering
 * CCCP requests from its own record store.
 */
package standin.cccp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the stand-in: <code>java standin.cccp.CccpServer stubs/server/server.properties</code>.
 * The settings name the port, the URL paths, the TLS key store, the CA certificates (trusted for
 * client certificates and handed out by GET_CERT), the seed data and the state file; relative
 * paths are taken from the working directory. Every request is answered with status 200 and a CCCP
 * answer, errors included, and logged as one line.
 */
public class CccpServer {

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "stubs/server/server.properties"))) {
			p.load(in);
		}
		HttpsServer server = start(p);
		System.out.println("CCCP stand-in server listening on https://localhost:" + server.getAddress().getPort()
				+ p.getProperty("path.cccp", "/cms/cccp/default.asp"));
	}

	/** Starts the server with the given settings; port 0 takes a free port. */
	public static HttpsServer start(Properties p) throws Exception {
		List<X509Certificate> cas = new ArrayList<>();
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		for (String f : p.getProperty("pki.cacerts").split("\\s*,\\s*"))
			try (InputStream in = Files.newInputStream(Path.of(f))) {
				X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
				trust.setCertificateEntry("ca" + cas.size(), c);
				cas.add(c);
			}
		RecordStore store = new RecordStore(Path.of(p.getProperty("data.seed")), Path.of(p.getProperty("data.state")));
		Cms cms = new Cms(store, cas, Integer.parseInt(p.getProperty("search.max", "100")));

		char[] pw = p.getProperty("tls.keystore.password").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(p.getProperty("tls.keystore")))) {
			keys.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(p.getProperty("port", "8443"))), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			public void configure(HttpsParameters params) {
				SSLParameters sp = ctx.getDefaultSSLParameters();
				sp.setProtocols(new String[] { "TLSv1.2" });
				sp.setNeedClientAuth(true);
				params.setSSLParameters(sp);
			}
		});
		HttpHandler handler = ex -> answer(ex, cms);
		server.createContext(p.getProperty("path.cccp", "/cms/cccp/default.asp"), handler);
		server.createContext(p.getProperty("path.keepalive", "/cms/cccp/keepalive.asp"), handler);
		// The certificate manager (CCM) of the program's SDK, on the same records.
		server.createContext(Ccm.PATH, new Ccm(store, p));
		server.start();
		if (p.containsKey("http.port")) {
			// The CA's public web site, which the program probes (crs.networkcheck.url) to tell a
			// network fault from another one.
			HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
					Integer.parseInt(p.getProperty("http.port"))), 0);
			site.createContext("/", ex -> {
				ex.sendResponseHeaders(200, -1);
				ex.close();
			});
			site.start();
		}
		return server;
	}

	private static void answer(HttpExchange ex, Cms cms) throws IOException {
		Reply reply;
		String action = null;
		try {
			Request req = new Request(ex.getRequestBody().readAllBytes());
			action = req.action();
			X509Certificate client = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
			reply = cms.handle(req, client);
		} catch (Exception e) {
			reply = new Reply(-1, "Fehler im Stand-in-Server: " + e);
		}
		System.out.println("CCCP " + action + ": " + reply.retVal + " " + reply.message);
		byte[] out = reply.toXml().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
