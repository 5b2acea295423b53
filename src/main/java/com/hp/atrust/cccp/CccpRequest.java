/*
 * Builds one CCCP request and serializes it. The header is fixed at construction from action,
 * version, RA code and branch, an optional RO certificate serial and a timestamp. Search and
 * update values go into a sorted map, with search keys prefixed "s-". getRequestBytes writes the
 * header, then each entry as &key="value", then BinData, then any signature; getRequestString
 * decodes this and, for versions other than 5.0, strips the quotes.
 */
package com.hp.atrust.cccp;

import com.hp.atrust.common.StringFormat;
import com.hp.atrust.constants.Common;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.Tracer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
    This class encapsulates a CCCP request.
  */
public class CccpRequest
{
    
    /** space-separated list of the long actions.
      */

    protected static final String longActions = " " +
        CccpAction.GET_DOC + " " +
        CccpAction.ARCHIVE_DOC + " " + 
        CccpAction.GET_IMAGE + " " +
        CccpAction.GET_CACHE + " " +
        CccpAction.ACTION_ZMR_GET + " " +
        CccpAction.GEN_CARD;



    public static final String CccpEncoding = "UTF-8";

    /**
     * TreeMap orders entries by key, so serialization follows character order: the update key
     * "Name" comes before the search key "s-Name".
     */
    protected SortedMap reqMap = new TreeMap();
    /**
     * Stays null until addSearchResponse runs, which keeps the searchresponse entry out of the
     * request.
     */
    private StringBuffer searchResponseString;
    protected final SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyyMMddHHmmss");

    /** Construct a CccpRequest with version 5.0
      */ 
    public CccpRequest(String action, 
    		String raCode, String raBranch) throws Exception 
    { 
    	this(action,raCode,raBranch,"5.0");
    } 

    /** Construct a CccpRequest with a specific version
      */ 
    public CccpRequest(String action, 
    		String raCode, String raBranch, String version) throws Exception 
    { 
        this.action = action;
        this.version = version;
    	// roCertSerial is read only here, so setRoCertSerial affects only requests constructed
    	// afterwards. Each value's closing quote comes from the next segment's leading quote: the
    	// branch is closed before &h-ROCert, or before &h-Timestamp when no serial is set.
    	header = 
 			/* 1. action and version */
        	"h-" + "CccpAction" + "=\"" + action + "\"" + 
        	"&h-" + "CccpV" + "=\"" + version + "\"" +
 			/* 2. RA-Code, RA-Branch, optional RO certificate */
        	"&h-" + "RACode" + "=\"" + raCode + "\"" + 
        	"&h-" + "RABranch" + "=\"" + raBranch + 
        	(null == roCertSerial ? "" : 
        		"\"&h-" + "ROCert" + "=\"" + roCertSerial) + 
			/* 3. time stamp */
        	"\"&h-" + "Timestamp" + "=\"" +
        	dateFormat.format(new java.util.Date()) + "\"";
    }

    /**
     * Builds a comma-separated list of response keys without applying encode; "A" then "B" gives
     * "A,B".
     */
    public void addSearchResponse( String key) {
        if (null == searchResponseString) {
            searchResponseString = new StringBuffer();
        }
        else
            searchResponseString.append(',');
        searchResponseString.append(key);
    }
        
    /** Add search value as string
      */
    public void addSearchValue(String key, String value) {
        reqMap.put("s-" + key, encode(value));
    }

    /** Add update value as string
      */
    public void addUpdateValue(String key, String value) {
        reqMap.put(key, encode(value));
    }

    public void addUpdateValueB64(String key, String value) {
        // Base64 output holds no quotes or outer spaces, so the encode step in addUpdateValue
        // leaves it unchanged.
        byte[] valueEncoded = Base64.getEncoder().encode(value.getBytes(StandardCharsets.UTF_8));
        addUpdateValue(key, new String (valueEncoded));
    }

    public void addUpdateValueB64(String key, byte[] value) {
        byte[] valueEncoded = Base64.getEncoder().encode(value);
        addUpdateValue(key, new String (valueEncoded));
    }

    /** Add update value as binary
      */
    public void addUpdateValue(String key,byte[] binValue) throws Exception {
        try {
            // Unlike the Base64 overloads, this stores the text without encode; an Error raised
            // while encoding is traced and rethrown as a CrsException naming the error class.
            char[] base64Value = com.hp.atrust.common.Base64.encode(binValue);
            String sb64 = new String(base64Value);
            base64Value = null;
            reqMap.put(key,sb64);
        }
        catch ( Error t) {
            Tracer.getInstance().traceError(t);
            throw new CrsException(t.getClass().getName());
        }
    }

    /** returns the request map for issueing the request
      */
    private Map getRequestMap() {
        // Rewritten under the same key on each call, so repeated serialization does not duplicate
        // the list.
        if (null != searchResponseString) {
            reqMap.put("searchresponse",searchResponseString.toString());
        }
        return reqMap;
    }

    /** returns the request as string
      */
    public String getRequestString() {
        String s;
        try {
            s = new String(getRequestBytes(),"UTF-8");
        // Only version 5.0 keeps the quotes; other versions drop every double quote and end with a
        // newline. Any failure is traced and gives null.
        if (!"5.0".equals(version)) {
            s = StringFormat.remove(s,"\"") + '\n';
            }
        }
        catch (Throwable t) {
            Tracer.getInstance().traceError(t);
            return null;
        }
        return s;
    }

    /** returns the request for issueing the request
      */
    public byte[] getRequestBytes() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Map req = getRequestMap();

        os.write(header.getBytes("UTF-8"));

        Iterator it = req.keySet().iterator();
        while(it.hasNext()) {
            String key = (String) it.next();
            // put BinData at the end
            if (Common.BIN_DATA.equals(key))
                continue; 
            
            String value = (String)req.get(key);
            
            os.write('&');
            os.write(key.getBytes("UTF-8"));
            os.write('=');
            os.write('"');
            os.write(value.getBytes("UTF-8"));
            os.write('"');
        }
        if (req.containsKey(Common.BIN_DATA)) {
            // put BinData at the end
            os.write('&');
            os.write(Common.BIN_DATA.getBytes("UTF-8"));
            os.write('=');
            os.write('"');
            os.write(((String)req.get(Common.BIN_DATA)).getBytes("UTF-8"));
            os.write('"');
        }
        // Written only after addSignature: the Base64 signature followed by a fixed algorithm
        // label.
        if (null != signature) {
            os.write('&');
            os.write(Common.SIGNATURE.getBytes("UTF-8"));
            os.write('=');
            os.write('"');
            os.write (new String (com.hp.atrust.common.Base64.encode(signature)).getBytes() );
            os.write('"');
            os.write('&');
            os.write(Common.SIGNATURE_ALG.getBytes("UTF-8"));
            os.write('=');
            os.write('"');
            os.write("sha256rsa".getBytes());
            os.write('"');
        }
        return os.toByteArray();
    }

    public String getAction() {
        return action;
    } 

    private String action = null;

    private String version = null;
    
    private String header = null;

    /**
     * Static, so one serial is shared by every request built after it is set.
     */
    private static String roCertSerial = null;

    private byte[] signature = null;

    public static void setRoCertSerial(String s) {
        roCertSerial = s;
    }

    public void addSignature(byte[] sig) {
        signature = sig;
    }

	/**
	 * Encodes each value separately and joins them with commas under one "s-" key; {"a","b"} gives
	 * a,b, and an empty array stores an empty string.
	 */
	public void addSearchValues(String key, String[] values) {
		StringBuffer vals = new StringBuffer();

		for(int i = 0; i < values.length; i++) {
			if (0 != i) 
				vals.append(',');
			vals.append(encode(values[i]));
		}
        reqMap.put("s-" + key,vals.toString());
	}

    /**
     * Trims the value and replaces double and single quotes with U+00A8 and U+00B4, so ' a"b '
     * becomes a¨b and no value can close its surrounding quotes.
     */
    public static String encode(String s)
    {
        return s.trim().replace('"','\u00a8').replace('\'','\u00b4');
    }
}
