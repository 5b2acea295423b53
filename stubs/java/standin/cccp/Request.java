/*
 * Stand-in for the certificate authority's registration back end ("CCCP server"): one CCCP request
 * as com.hp.atrust.cccp.CccpRequest writes it, read back on the server side.
 */
package standin.cccp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A CCCP request body: <code>h-CccpAction="NN"&amp;h-CccpV="5.0"&amp;...&amp;key="value"...</code>,
 * optionally closed by <code>&amp;Sig="..."&amp;SigAlg="sha256rsa"</code>. Values never contain a
 * quote, so each one runs to the next quote. The client sends '"' as U+00A8 and '\'' as U+00B4;
 * they are turned back here.
 */
class Request {

	/** Header values, keyed without the "h-" prefix (CccpAction, CccpV, RACode, ...). */
	final Map<String, String> header = new LinkedHashMap<>();

	/** Search values, keyed without the "s-" prefix. */
	final Map<String, String> search = new LinkedHashMap<>();

	/** Update values. */
	final Map<String, String> values = new LinkedHashMap<>();

	/** The fields asked for by "searchresponse", in request order. */
	final List<String> searchResponse = new ArrayList<>();

	private byte[] signedPart;

	private String sig, sigAlg;

	Request(byte[] body) {
		String s = new String(body, StandardCharsets.UTF_8);
		int end = s.lastIndexOf("&Sig=\"");
		if (end >= 0)
			signedPart = s.substring(0, end).getBytes(StandardCharsets.UTF_8);
		int pos = 0;
		while (pos < s.length()) {
			int eq = s.indexOf("=\"", pos);
			int close = eq < 0 ? -1 : s.indexOf('"', eq + 2);
			if (close < 0)
				throw new IllegalArgumentException("Anfrage fehlerhaft ab Position " + pos);
			String key = s.substring(pos, eq);
			String value = s.substring(eq + 2, close).replace('\u00a8', '"').replace('\u00b4', '\'');
			if (key.startsWith("h-"))
				header.put(key.substring(2), value);
			else if (key.startsWith("s-"))
				search.put(key.substring(2), value);
			else if ("searchresponse".equals(key))
				searchResponse.addAll(Arrays.asList(value.split(",")));
			else if ("Sig".equals(key))
				sig = value;
			else if ("SigAlg".equals(key))
				sigAlg = value;
			else
				values.put(key, value);
			pos = close + 1;
			if (pos < s.length() && s.charAt(pos++) != '&')
				throw new IllegalArgumentException("'&' erwartet an Position " + (pos - 1));
		}
	}

	String action() {
		return header.get("CccpAction");
	}

	boolean isSigned() {
		return null != sig;
	}

	/**
	 * Checks the signature the RO card made: PKCS#1 v1.5 type-1 padding around the bare SHA-256
	 * digest of everything before "&amp;Sig=", without a DigestInfo.
	 */
	boolean signatureMatches(X509Certificate signer) throws Exception {
		if (!"sha256rsa".equals(sigAlg) || null == signer)
			return false;
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(signedPart);
		Signature v = Signature.getInstance("NONEwithRSA");
		v.initVerify(signer.getPublicKey());
		v.update(digest);
		return v.verify(Base64.getMimeDecoder().decode(sig));
	}
}
