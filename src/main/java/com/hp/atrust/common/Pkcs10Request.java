/*
 * Holds a Base64 PKCS#10 request, keeping only the text between dash-delimited header and footer
 * lines when present, and decodes it to bytes.
 */
package com.hp.atrust.common;

public class Pkcs10Request {
	String req;
	
	public Pkcs10Request(String s) {
		this.req = strip(s);
	}


	private String strip(String s) {
		if (s.indexOf('-')<0||s.length()<=100) return s;
		int start = s.substring(0, 100).lastIndexOf('-'); // begin cert
		int end = s.substring(100).indexOf('-');
		if (start<0||end<0) return s;
		return s.substring(start+1,end+100);
	}


	public byte[] getBytes() {
		return com.hp.atrust.common.Base64.decode(req.toCharArray());
	}

}
