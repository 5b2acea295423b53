/*
 * Stand-in for com.smarttrust.cm.sdk.Environment of the SmartTrust certificate manager (CCM) client SDK:
 * the SDK settings, a Properties object with the program's "cm.*" keys.
 */
package com.smarttrust.cm.sdk;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * SDK settings: the "cm.*" keys of the configuration as properties, plus the values set below.
 */
public class Environment extends Properties {

	/** Trace level that switches SDK tracing off. */
	public static final String NO_TRACE = "0";

	/** File of the root certificates the CCM server's TLS certificate must chain to. */
	String rootFile = null;

	PrintWriter traceWriter = null;

	String traceLevel = NO_TRACE;

	/** Cipher suites for the TLS link to the CCM, in their "SSL_" names. */
	String[] ciphers = null;

	public Environment() {
	}

	/**
	 * @param path file of trusted root certificates (DER or PEM, several may follow each other)
	 */
	public void setRootFile(String path) {
		rootFile = path;
	}

	public void setTraceWriter(PrintWriter writer) {
		traceWriter = writer;
	}

	/**
	 * @param level NO_TRACE for none; any other value traces
	 */
	public void setTraceLevel(String level) {
		traceLevel = level;
	}

	public void setCiphers(String[] names) {
		ciphers = names;
	}

	/**
	 * @param enabled the cipher suites the JDK enables by default
	 * @return those of the set suites (named "SSL_..." or "TLS_...") that are among them; enabled
	 *         itself if none is (today's JDKs disable the DES suites the program names)
	 */
	String[] enabledSuites(String[] enabled) {
		List<String> ret = new ArrayList<String>();
		for (int i = 0; null != ciphers && i < ciphers.length; i++) {
			String name = ciphers[i].replaceFirst("^SSL_", "TLS_");
			if (Arrays.asList(enabled).contains(name)) {
				ret.add(name);
			}
		}
		return ret.isEmpty() ? enabled : ret.toArray(new String[ret.size()]);
	}

	void trace(String line) {
		if (null != traceWriter && !NO_TRACE.equals(traceLevel)) {
			traceWriter.println("CM SDK: " + line);
			traceWriter.flush();
		}
	}
}
