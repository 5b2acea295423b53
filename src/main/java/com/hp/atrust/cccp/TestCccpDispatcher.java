/*
 * Answers CCCP requests from .txt files in a local "cccp" directory instead of a server. Each file
 * name, minus .txt, is a whitespace-separated list of tokens. send reloads all files on each call
 * and returns the content of the first file, in listing order, whose tokens all occur in the
 * request with double quotes removed, or a fixed error response when none matches.
 */
package com.hp.atrust.cccp;

import com.hp.atrust.common.StringFormat;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class TestCccpDispatcher extends CccpDispatcher {

	private static ResourceBundle resSignatoryExplorer = ResourceBundle.getBundle("crs");
	protected CommonData commonData = CommonData.getInstance();
	private static String [] [] responses = null;

	/**
	 * Returned when no file's tokens all match the request.
	 */
	private static String DEFAULT_RESPONSE = "<CCCPRESPONSE><RETURNVALUE>-9999999</RETURNVALUE><MESSAGE>OFFLINE TEST MODE found no suitable response</MESSAGE></CCCPRESPONSE>";

	public TestCccpDispatcher() throws Exception {
	}

	/**
	 * Throws CrsException when the directory cannot be listed; each entry pairs the name without
	 * ".txt" (for example "login user1.txt" gives "login user1") with the file text decoded in the
	 * platform default charset.
	 */
	private void initialize() throws Exception {
		File dir = new File("cccp");

		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".txt");
			}
		};

		File[] list = dir.listFiles(filter);
		if (null == list) {
			throw new CrsException("No cccp files found in "+dir.getAbsolutePath());
		}
		responses = new String[list.length][2];
		for (int i=0; i < list.length; i++) {
			String s = list[i].getName();
			s = s.substring(0, s.lastIndexOf(".txt"));
			responses[i][0] = s;

			FileInputStream fis = new FileInputStream(list[i]);
			// The buffer is sized from available() before the single read.
			byte[] bytes = new byte[fis.available()];
			fis.read(bytes);
			responses[i][1] = new String(bytes);
			fis.close();
		}
	}

	public synchronized CccpResponse send(CccpRequest req) {
		commonData.tracer.traceCccpRequest(req, 0);
		// Reloading on every call means edited files take effect without a restart; a load failure
		// returns an error response carrying the exception message.
		try {
			initialize();
		} catch (Exception x) {
			commonData.tracer.handleError(x);
			return createResponse("<CCCPRESPONSE><RETURNVALUE>-9999999</RETURNVALUE><MESSAGE>Exception in OFFLINE TEST MODE: "+x.getMessage()+"</MESSAGE></CCCPRESPONSE>");
		}
		String r = StringFormat.remove(req.getRequestString(),"\"");
		for (int i=0; i < responses.length; i++) {
			boolean matched = true;
			// The default tokenizer splits on whitespace, so a file named just ".txt" has no
			// tokens and matches every request.
			StringTokenizer st = new StringTokenizer(responses[i][0]);
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				if (r.indexOf(s) < 0) {
					matched = false;
					break;
				}
			}
			if (matched) {
				try {
					// Simulates network delay of request plus response length in ms, capped at
					// 2000; 300 plus 500 characters waits 800 ms.
					int x = Math.min(2000, r.length()+responses[i][1].length());
					Thread.sleep(x);
				} catch (Exception e) {
				}
				commonData.tracer.traceCccpResponse(responses[i][1], false);
				return createResponse(responses[i][1]);
			}
		}
		commonData.tracer.trace(Tracer.DEBUG, "TestCccpDispatcher found no match\n"+DEFAULT_RESPONSE);
		return createResponse(DEFAULT_RESPONSE);
	}

}
