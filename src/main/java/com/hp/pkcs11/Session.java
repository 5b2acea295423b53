/*
 * Wraps one open token session, identified by a slot ID and a native session handle, and forwards
 * each operation to the Pkcs11Impl taken from the owning Pkcs11 at construction. Most calls turn a
 * nonzero return code into a Pkcs11Exception. The crypto calls keep the init-then-operate order:
 * an xxxInit call must precede the single-part or update/final calls of that operation on the same
 * session. Calls that produce output pass their length as a one-element int array that goes in as
 * capacity and comes out as a byte count, and they let CKR_BUFFER_TOO_SMALL through so that a size
 * can be queried with a null buffer; the byte[]-returning overloads rely on this. Trace flags, the
 * timing fields and the closed flag are per-session state, while the last sign status is one
 * static value shared by every session.
 */
package com.hp.pkcs11;

import com.hp.atrust.common.ByteArray;
import com.hp.atrust.tools.Tracer;

import java.util.Vector;

import javax.smartcardio.ResponseAPDU;

/**
 * PKCS11 Session.
 */
public class Session {
    /**
     * Captured once in the constructor and used by every call, so the session keeps using this
     * implementation even if Pkcs11 later hands out another one; finalize compares the two.
     */
    private final Pkcs11Impl pkcs11Impl;
    
    private final int slotID;
    /**
     * Native session handle, passed as the first argument of every Pkcs11Impl call.
     */
    private final int handle;
    /**
     * Label that only appears in trace output and toString.
     */
    private final String usage;
    
    /**
     * These flags are derived from the tracer level once in the constructor, so changing the level
     * later does not affect sessions that already exist.
     */
    private Tracer tracer = null;
    private boolean trace = false;
    private boolean traceAll = false;
    private boolean traceTime = false;
    
    /**
     * Static, so it is shared by all sessions; each single-part sign call writes it and
     * getLastSignStatus reads and clears it.
     */
    private static int lastSignStatus = 0;

    /**
     * Set at each IN trace when timing is on; OUT traces measure from the most recent IN, so
     * nested calls restart the clock.
     */
    private long start = 0;
    /**
     * Counts IN traces while timing is on and appears in each trace line, so one call's entry and
     * exit messages can be matched.
     */
    private long seq = 0;
    
    /**
     * Set by close and finalize as soon as closeSession returns, whatever its code.
     */
    private boolean closed = false;
    
    public static final int CKF_RW_SESSION = 0x00000002;
    public static final int CKF_SERIAL_SESSION = 0x00000004;
	
	/**
	 * User types handed to login; so == true selects CKU_SO.
	 */
	public static final int  CKU_SO =      0;
	public static final int  CKU_USER =    1;

    /**
     * Trace modes: IN restarts the timer and logs when trace is on, OUT logs only with timing on
     * and adds the duration, INF logs when trace is on, ALL logs only under traceAll.
     */
    private static final int IN = 0;
    private static final int OUT = 1;
    private static final int INF = 2;
    private static final int ALL = 3;
        
    protected Session(String usage, Pkcs11 pkcs11, int slotID, int handle) throws Pkcs11Exception {
        this.usage = usage;
        this.pkcs11Impl = pkcs11.getImpl();
        this.slotID = slotID;
        this.handle = handle;
        tracer = Tracer.getInstance();
        traceAll = tracer.getTraceLevel() >= Tracer.PKCS11_ALL;
        traceTime = tracer.getTraceLevel() >= Tracer.PKCS11_TIME;
        // traceAll forces tracing for every slot; otherwise basic tracing covers only slot IDs
        // below 1000. Example: at level PKCS11, slot 1005 gets trace == false, so its IN and INF
        // messages are dropped.
        trace = traceAll || (slotID < 1000 && tracer.getTraceLevel() >= Tracer.PKCS11);
        trace("created, opened", INF);
    }
    
    private Pkcs11Impl getImpl() throws Pkcs11Exception {
    	return pkcs11Impl;
    }

    public int getSlotID(){
    	return slotID;
    }
    
    /**
     * A null oldPin is passed as null with length 0. A null newPin raises NullPointerException
     * inside the try; the catch absorbs it, so newPin is also passed as null and 0.
     */
    public void setPin(String oldPin, String newPin) throws Pkcs11Exception {
        trace("setPin", IN);
        byte[] o = null;
        int ol = 0;
        if (null != oldPin) {
	        try {
	            o = oldPin.getBytes("UTF-8");
	            ol = o.length;
	        }
	        catch (Exception e) { }
        }
        byte[] n = null;
        int nl = 0;
        try {
            n = newPin.getBytes("UTF-8");
            nl = n.length;
        }
        catch (Exception e) { }
        int ret = getImpl().setPIN(handle, o, ol, n, nl);
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        trace("setPin", OUT);
    }
	
	/**
	 * A null pin reaches the implementation as a null array with length 0.
	 */
	public void login(String pin, boolean so) throws Pkcs11Exception {
		trace("login", IN);
		byte[] pn = null;
		int pnLen = 0;
		if (null != pin) {
			try {
				pn = pin.getBytes("UTF-8");
				pnLen = pn.length;
			}
			catch (Exception e) { }
		}
		
		// so chooses between the two user types, and the PIN goes as its UTF-8 bytes.
		int ret = getImpl().login(handle, so ? CKU_SO : CKU_USER, pn, pnLen);
		if (0 != ret && Pkcs11Exception.CKR_USER_ALREADY_LOGGED_IN != ret) { throw new Pkcs11Exception(ret); }  // ignore ALREADY_LOGGED_IN
		trace("login", OUT);
	}

	public void logout() throws Pkcs11Exception {
		trace("logout", IN);
		// With tracing on, a fresh Exception is logged only to record the stack of the caller of
		// logout; nothing is thrown.
		if (trace)	tracer.traceError(new Exception("C_Logout on slot " + slotID));
		int ret = getImpl().logout(handle);
		if (0 != ret && Pkcs11Exception.CKR_USER_NOT_LOGGED_IN != ret) { throw new Pkcs11Exception(ret); } // ignore NOT_LOGGED_IN
		trace("logout", OUT);
	}
    
	
	/**
	 * Closes this session.  If the session is already closed, this method does
	 * nothing.
	 */
    public void close() {
    	// Safe to call repeatedly: a second call only traces and skips closeSession.
    	trace("close" + (closed ? "(was already closed !" : ""), IN);
    	if (!closed) {
	        try {
	            int ret = getImpl().closeSession(handle);
	    		// closed is set before the code is checked, so a failed close is never attempted
	    		// again; the exception thrown below is caught at once and only traced, so close
	    		// never throws.
	    		closed = true;
	            if (0 != ret) {
	                throw new Pkcs11Exception(ret);
	            }
	        } catch (Throwable t) {
	        	tracer.traceError(t);
	        }
    	}
        trace("close", OUT);
    }

    @Override
    public void finalize() {
        trace("finalize", IN);
        // Only runs for sessions the caller never closed.
        if (! closed) {
        	try {
        		tracer.trace(Tracer.DEBUG, "Finalizing unclosed session " + handle + " on slot " + slotID);
        		// The handle belongs to the implementation this session captured; it is closed
        		// only while that is still the current one, otherwise it is left alone.
        		if (getImpl() == Pkcs11.getInstance().getImpl()) {   	// only if the current pkcs11 instance is still the same as the one of the session
    				trace("closing now", INF);
		            int ret = getImpl().closeSession(handle);
		    		closed = true;
		            if (0 != ret) {
		                traceErr(ret, "Error during close in finalize");
		            }
        		}
        		else {
        			trace("pkcs11 changed, not closing now.", INF);
        		}
        	}
        	catch (Pkcs11Exception pe) {
        		// Also catches a Pkcs11Exception thrown by Pkcs11.getInstance(), so finalize never
        		// propagates it.
        		trace("Error during finalize " + pe, INF);
        	}
        }
        trace("finalize", OUT);
    }

    public SessionInfo getSessionInfo() throws Pkcs11Exception {
        trace("getSessionInfo", IN);
        // The implementation fills four ints, which SessionInfo decodes.
        int[] info = new int[4];
        int ret = getImpl().getSessionInfo(handle, info);
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        trace("getSessionInfo", OUT);
        return new SessionInfo(info);
    }

    public ObjectHandle createObject(Attribute[] attrs) throws Pkcs11Exception {
        trace("createObject", IN);
        // The template is two parallel arrays, templ[0] with the int types and templ[1] with the
        // values, plus the count passed separately.
        int[] types = new int[attrs.length];
        Object[] values = new Object[attrs.length];
        int clazz = -1;
        for (int i = 0; i < attrs.length; i++) {
            trace("  Attr: " + attrs[i], ALL);
            types[i] = attrs[i].getType();
            values[i] = attrs[i].getValue();
            // clazz keeps the value of the last CKA_CLASS attribute, or -1 if there is none, and
            // is stored on the returned ObjectHandle.
            if (Attribute.CKA_CLASS ==  types[i]) {
                clazz = Attribute.toInt(attrs[i].getValue());
            }
        }
        Object[] templ = new Object[2];
        templ[0] = types;
        templ[1] = values;
        // One-element out array that receives the new object's handle.
        int[] obj = new int[1];
        trace("  Params: handle=" + handle + " templ=" + templ + " cnt=" + attrs.length + " obj=" + obj, ALL);
        int ret = getImpl().createObject(handle, templ, attrs.length, obj);
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        ObjectHandle oh = new ObjectHandle(this, obj[0], clazz);
        trace("  New Object: " + oh, ALL);
        trace("createObject", OUT);
        return oh;
    }
    
    public void destroyObject(ObjectHandle obj) throws Pkcs11Exception {
        trace("destroyObject", IN);
        int ret = getImpl().destroyObject(handle, obj.getHandle());
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        trace("destroyObject", OUT);
    }
    
    public int getObjectSize(ObjectHandle obj) throws Pkcs11Exception {
        trace("getObjectSize", IN);
        int[] size = new int[1];
        int ret = getImpl().getObjectSize(handle, obj.getHandle(), size);
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        trace("getObjectSize", OUT);
        return size[0];
    }

    public Attribute[] getAttributeValue(ObjectHandle obj, int[] attrs) throws Pkcs11Exception {
        trace("getAttributeValue", IN);
        if (traceAll) {
	        trace("  Object: " + obj, ALL);
			for (int ii=0; ii < attrs.length; ii++) {
				trace("  AttrType: " + Attribute.typeToString(attrs[ii]), ALL);
			}
        }
        
        // Two passes: the first has templ[1] null, so the implementation only fills lens; the
        // second passes byte arrays sized from those lengths.
        Object[] templ = new Object[3];
        templ[0] = attrs;
        templ[1] = null;
        int[] lens = new int[attrs.length];
        templ[2] = lens;
        int ret = getImpl().getAttributeValue(handle, obj.getHandle(), templ, attrs.length);
        if (0 != ret) { 
            traceErr(ret, "getAttributeValue 1 ");
            throw new Pkcs11Exception(ret); 
        }
        Object[] values = new Object[attrs.length];
        templ[1] = values;
        for (int i = 0; i < attrs.length; i++) {
            // An attribute with length zero or less gets no buffer and its length is reset to 0,
            // so the second pass returns nothing for it.
            if (0 < lens[i]) {
                values[i] = new byte[lens[i]];
            }
            else { lens[i] = 0; }
        }
        ret = getImpl().getAttributeValue(handle, obj.getHandle(), templ, attrs.length);
        if (0 != ret) { 
            traceErr(ret, "getAttributeValue 2 ");
            throw new Pkcs11Exception(ret); 
        }
        Attribute[] at = new Attribute[attrs.length];
        // The result has one slot per requested type; entries with length 0 stay null. Example:
        // types {A, B} with lens {20, 0} give {Attribute(A, 20 bytes), null}.
        for (int i = 0; i < attrs.length; i++) {
            if (0 < lens[i]) {
                at[i] = new Attribute(attrs[i], (byte[])values[i], lens[i]);
                trace("  Attr: " + at[i], ALL);
            }
        }
        trace("getAttributeValue", OUT);
        return at;
    }
    
    public void setAttributeValue(ObjectHandle obj, Attribute[] attrs) throws Pkcs11Exception {
        trace("setAttributeValue", IN);
        if (traceAll) {
	        trace("  Object: " + obj, ALL);
			for (int ii=0; ii < attrs.length; ii++) {
				trace("  Attribute: " + attrs[ii], ALL);
			}
        }
        
        // Same two-array template as createObject, without class tracking.
        int[] types = new int[attrs.length];
        Object[] values = new Object[attrs.length];
        for (int i = 0; i < attrs.length; i++) {
            types[i] = attrs[i].getType();
            values[i] = attrs[i].getValue();
        }
        Object[] templ = new Object[2];
        templ[0] = types;
        templ[1] = values;
        
        int ret = getImpl().setAttributeValue(handle, obj.getHandle(), templ, attrs.length);
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        trace("setAttributeValue", OUT);
    }
    
    public ObjectHandle[] findObjects(Attribute[] attrs) throws Pkcs11Exception {
        trace("findObjects", IN);
    	int ret = 0;
    	Object[] s = null;
    	int len = 0, clazz = -1;
    	// A null attrs array leaves the template null with count 0, passed to findObjectsInit.
    	if (null != attrs) {
	    	len = attrs.length;
	        int[] types = new int[len];
	        Object[] values = new Object[len];
	        for (int i = 0; i < len; i++) {
	            if (traceAll) trace("  Attr: " + attrs[i], ALL);
	            types[i] = attrs[i].getType();
	            values[i] = attrs[i].getValue();
	            if (Attribute.CKA_CLASS ==  types[i]) {
	                clazz = Attribute.toInt(attrs[i].getValue());
	            }
	        }
	        s = new Object[2];
	        s[0] = types;
	        s[1] = values;
    	}

        // Starts the search whose results the loop below reads in batches, ending in
        // findObjectsFinal.
        ret = getImpl().findObjectsInit(handle, s, len);
        if (0 != ret) {
            traceErr(ret, "findObjectsInit");
            throw new Pkcs11Exception(ret); 
        }
        Vector objects = new Vector();
        try {
	        // Results are read 32 at a time and the loop goes on while a batch comes back full.
	        // Example: 70 matches give batches of 32, 32 and 6; exactly 32 matches give 32 then 0,
	        // which needs one extra call.
	        int[] obj = new int[32];
	        int[] cnt = new int[1];
	        do {
	            cnt[0] = 0;
	            ret = getImpl().findObjects(handle, obj, obj.length, cnt);
	            if (0 != ret) { 
	                traceErr(ret, "findObjects");
	                throw new Pkcs11Exception(ret); 
	            }
	            for (int i = 0; i < cnt[0]; i++) {
	                // Every handle found gets the class taken from the search template, or -1 if
	                // there was none.
	                objects.add(new ObjectHandle(this, obj[i], clazz));
	            }
	        } while (obj.length == cnt[0]);
        } finally {
            ret = getImpl().findObjectsFinal(handle);
            if (0 != ret) { 
                traceErr(ret, "findObjectsFinal");
                throw new Pkcs11Exception(ret); 
            }
        }
        
        // Returns null, not an empty array, when nothing matched.
        ObjectHandle[] oh = null;
        int sz = objects.size(); 
        if (0 != sz) {
            oh = new ObjectHandle[sz];
            for (int i = 0; i < sz; i++) {
                oh[i] = (ObjectHandle)objects.get(i);
                if (traceAll) trace("  Object: " + oh[i], ALL);
            }
        }
        trace("findObjects", OUT);
        return oh;
    }
    
    public void encryptInit(Mechanism mech, Key key) throws Pkcs11Exception {
        trace("encryptInit", IN);
        trace("  Mech: " + mech + " Key: " + key, ALL);
        // A mechanism without parameters is passed as null with length 0; the other init calls do
        // the same.
        byte[] p = mech.getParam();
        int ret = getImpl().encryptInit(handle, mech.getType(), p, null == p ? 0 : p.length, key.getHandle());
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        trace("encryptInit", OUT);
    }
    
    public int encrypt(
        byte[] data, int dataOffs, int dataLen,
        byte[] encr, int encrOffs, int encrLen)
    throws Pkcs11Exception {
        trace("encrypt", IN);
        // len goes in as the output capacity and comes back as the number of bytes written or
        // needed.
        int[] len = new int[1];
        len[0] = encrLen;
        int ret = getImpl().encrypt(handle, data, dataOffs, dataLen, encr, encrOffs, len);
        if (traceAll) trace("encrypt indata=" + data.length + " " + dataOffs   + " " + dataLen + " retlen =" + len[0],ALL);
        // CKR_BUFFER_TOO_SMALL is not thrown, so the result is then the required size and no
        // output was written; callers tell the cases apart by comparing it with encrLen.
        if (0 != ret && Pkcs11Exception.CKR_BUFFER_TOO_SMALL != ret) { throw new Pkcs11Exception(ret); }
        trace("encrypt", OUT);
        return len[0];
    }

    public int encryptUpdate(
            byte[] data, int dataOffs, int dataLen,
            byte[] encr, int encrOffs, int encrLen)
    throws Pkcs11Exception {
        // Chunk calls trace only under traceAll, so without it they also leave the timing fields
        // untouched.
        if (traceAll) trace("encryptUpdate", IN);
        int[] len = new int[1];
        len[0] = encrLen;
       
        int ret = getImpl().encryptUpdate(handle, data, dataOffs, dataLen, encr, encrOffs, len);
        if (0 != ret && Pkcs11Exception.CKR_BUFFER_TOO_SMALL != ret) { throw new Pkcs11Exception(ret); }
        
        if (traceAll) trace("encryptUpdate", OUT);
        return len[0];
    }

    public int encryptFinal(byte[] encr, int encrOffs, int encrLen)
    throws Pkcs11Exception {
        trace("encryptFinal", IN);
       
        int[] len = new int[1];
        len[0] = encrLen;
 
        int ret = getImpl().encryptFinal(handle, encr, encrOffs, len);
        if (0 != ret && Pkcs11Exception.CKR_BUFFER_TOO_SMALL != ret) { throw new Pkcs11Exception(ret); }
        
        trace("encryptFinal", OUT);
        return len[0];
    }
    
    public byte[] encrypt(byte[] data,	int dataOffs, int dataLen) throws Pkcs11Exception {
        trace("encrypt...", ALL);
        // The output is sized by a first call with no buffer, then filled by a second call into an
        // array of exactly that length. The second call's returned length is ignored, so the array
        // keeps the first call's size. digest and sign use the same pattern; decrypt and
        // verifyRecover size the same way but shorten the array to the second call's length.
        int len = encrypt(data, dataOffs, dataLen, null, 0, 0);
        byte[] encr = new byte[len];
        encrypt(data, dataOffs, dataLen, encr, 0, len);
        return encr;
    }

    public void decryptInit(Mechanism mech, Key key) throws Pkcs11Exception {
        trace("decryptInit", IN);
        trace("  Mech: " + mech + " Key: " + key, ALL);
        byte[] p = mech.getParam();
        int ret = getImpl().decryptInit(handle, mech.getType(), p, null == p ? 0 : p.length, key.getHandle());
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        trace("decryptInit", OUT);
    }
    
    public int decrypt(byte[] encr, int encrOffs, int encrLen, byte[] data, int dataOffs, int dataLen) throws Pkcs11Exception {
        trace("decrypt", IN);
       
        int[] len = new int[1];
        // Same in/out length convention as encrypt.
        len[0] = dataLen;
        
        int ret = getImpl().decrypt(handle, encr, encrOffs, encrLen, data, dataOffs, len);
        if (0 != ret && Pkcs11Exception.CKR_BUFFER_TOO_SMALL != ret) { throw new Pkcs11Exception(ret); }
        
        trace("decrypt", OUT);
        return len[0];
    }

    public int decryptUpdate(
            byte[] encr, int encrOffs, int encrLen, 
            byte[] data, int dataOffs, int dataLen)
    throws Pkcs11Exception {
        if (traceAll) trace("decryptUpdate", IN);
       
        int[] len = new int[1];
        len[0] = dataLen;
        
        int ret = getImpl().decryptUpdate(handle, encr, encrOffs, encrLen, data, dataOffs, len);
        if (0 != ret && Pkcs11Exception.CKR_BUFFER_TOO_SMALL != ret) { throw new Pkcs11Exception(ret); }
        
        if (traceAll) trace("decryptUpdate", OUT);
        return len[0];
    }

    public int decryptFinal(byte[] data, int dataOffs, int dataLen)
    throws Pkcs11Exception
    {
        trace("decryptFinal", IN);
       
        int[] len = new int[1];
        len[0] = dataLen;
        
        int ret = getImpl().decryptFinal(handle, data, dataOffs, len);
        if (0 != ret && Pkcs11Exception.CKR_BUFFER_TOO_SMALL != ret) { throw new Pkcs11Exception(ret); }
        
        trace("decryptFinal", OUT);
        return len[0];
    }
    
    public byte[] decrypt(byte[] encr, int encrOffs, int encrLen) throws Pkcs11Exception {
        trace("decrypt...", ALL);
        int len = decrypt(encr, encrOffs, encrLen, null, 0, 0);
        byte[] data = new byte[len];
        int outLen = decrypt(encr, encrOffs, encrLen, data, 0, len);
        // Drops the unused tail when the second call writes fewer bytes than the first reported.
        // Example: a reported 256 followed by 245 written yields a 245-byte array.
        if (outLen < len) {
            byte[] t = new byte[outLen];
            System.arraycopy(data, 0, t, 0, outLen);
            data = t;
        }
        return data;
    }

    public void digestInit(Mechanism mech) throws Pkcs11Exception {
        if (traceAll) trace("digestInit (Mech: " + mech + ")", IN);

        byte[] p = mech.getParam();
        // Unlike the other init calls, no key is involved.
        int ret = getImpl().digestInit(handle, mech.getType(), p, null == p ? 0 : p.length);
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        if (traceAll) trace("digestInit", OUT);
    }
    
    public int digest(byte[] data, int dataOffs, int dataLen, byte[] digest, int digestOffs, int digestLen) throws Pkcs11Exception {
        if (traceAll) trace("digest (Offset: " + dataOffs + " Len: " + dataLen + ")", IN);

        int[] len = new int[1];
        len[0] = digestLen;
        // A null digest buffer with length 0 returns the digest size without writing it.
        int ret = getImpl().digest(handle, data, dataOffs, dataLen, digest, digestOffs, len);
        if (0 != ret && Pkcs11Exception.CKR_BUFFER_TOO_SMALL != ret) { throw new Pkcs11Exception(ret); }
        if (traceAll) trace("digest", OUT);
        return len[0];
    }

    public void digestUpdate(byte[] data, int dataOffs, int dataLen) throws Pkcs11Exception {
        if (traceAll) trace("digestUpdate (Offset: " + dataOffs + " Len: " + dataLen + ")", IN);
        
        // Adds input to the digest started by digestInit; output comes only from digestFinal.
        int ret = getImpl().digestUpdate(handle, data, dataOffs, dataLen);
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        if (traceAll) trace("digestUpdate", OUT);
    }

    public void digestKey(Key key) throws Pkcs11Exception {
        if (traceAll) trace("digestKey", IN);
        
        // The key's value is fed into the running digest by its handle, without passing through
        // Java.
        int ret = getImpl().digestKey(handle, key.getHandle());
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        if (traceAll) trace("digestKey", OUT);
    }

    public int digestFinal(byte[] digest, int digestOffs, int digestLen) throws Pkcs11Exception {
        if (traceAll) trace("digestFinal (digest.length:" + (digest == null ? "null" : new Integer(digest.length).toString()) + " digestOffset: " + digestOffs + " digestLen: " + digestLen + ")", IN);

        int[] len = new int[1];
        len[0] = digestLen;
        
        // Finishes a digest built with digestUpdate or digestKey, using the same in/out length
        // convention.
        int ret = getImpl().digestFinal(handle, digest, digestOffs, len);
        if (0 != ret && Pkcs11Exception.CKR_BUFFER_TOO_SMALL != ret) { throw new Pkcs11Exception(ret); }
        if (traceAll) trace("digestFinal", OUT);
        return len[0];
    }
    
    public byte[] digest(byte[] data, int dataOffs, int dataLen) throws Pkcs11Exception {
        if (traceAll) trace("digest ...", ALL);
        
        int len = digest(data, dataOffs, dataLen, null, 0, 0);
        byte[] digest = new byte[len];
        digest(data, dataOffs, dataLen, digest, 0, len);
        return digest;
    }
    
    public void signInit(Mechanism mech, Key key) throws Pkcs11Exception {
        trace("signInit " + mech + " " + key, IN);

        byte[] p = mech.getParam();
        int ret = getImpl().signInit(handle, mech.getType(), p, null == p ? 0 : p.length, key.getHandle());
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        trace("signInit", OUT);
    }
    
    public int sign(byte[] data, int dataOffs, int dataLen, byte[] sig, int sigOffs, int sigLen) throws Pkcs11Exception {
    	trace("sign", IN);
        int[] len = new int[1];
        len[0] = sigLen;
        
        int ret = getImpl().sign(handle, data, dataOffs, dataLen, sig, sigOffs, len);
        // Records the raw code, including CKR_BUFFER_TOO_SMALL and failures, before any throw;
        // only this overload writes it, so signFinal results never appear in getLastSignStatus.
        lastSignStatus = ret;
        if (0 != ret && Pkcs11Exception.CKR_BUFFER_TOO_SMALL != ret) { throw new Pkcs11Exception(ret); }
        
        trace("sign", OUT);
        return len[0];
    }
        
    public void signUpdate(byte[] data, int dataOffs, int dataLen) throws Pkcs11Exception {
    	trace("signUpdate", IN);
       
        int ret = getImpl().signUpdate(handle, data, dataOffs, dataLen);
        if (0 != ret && Pkcs11Exception.CKR_BUFFER_TOO_SMALL != ret) { throw new Pkcs11Exception(ret); }
        
        trace("signUpdate", OUT);
    }

    public int signFinal(byte[] sig, int sigOffs, int sigLen) throws Pkcs11Exception {
	    trace("signFinal", IN);
	  
	    int[] len = new int[1];
	    len[0] = sigLen;

	    // Finishes a multi-part signature started by signInit and fed by signUpdate.
	    int ret = getImpl().signFinal(handle, sig, sigOffs, len);
	    if (0 != ret && Pkcs11Exception.CKR_BUFFER_TOO_SMALL != ret) { throw new Pkcs11Exception(ret); }
   
	    trace("signFinal", OUT);
	    return len[0];
	}
    
    public byte[] sign(byte[] data, int dataOffs, int dataLen) throws Pkcs11Exception {
        trace("sign... " + dataLen + " bytes: " + new ByteArray(data), ALL);
        // Because both calls go through sign, the status left behind is the one from the second
        // call.
        int len = sign(data, dataOffs, dataLen, null, 0, 0);
        byte[] encr = new byte[len];
        sign(data, dataOffs, dataLen, encr, 0, len);
        return encr;
    }

    public void verifyInit(Mechanism mech, Key key) throws Pkcs11Exception {
        trace("verifyInit", IN);
        
        byte[] p = mech.getParam();
        int ret = getImpl().verifyInit(handle, mech.getType(), p, null == p ? 0 : p.length, key.getHandle());
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        trace("verifyInit", OUT);
    }
    
    public void verify(byte[] data, int dataOffs, int dataLen, byte[] sig, int sigOffs, int sigLen) throws Pkcs11Exception {
        trace("verify", IN);
        
        // An invalid signature comes back as a nonzero code and so surfaces as a Pkcs11Exception;
        // a normal return means it verified.
        int ret = getImpl().verify(handle, data, dataOffs, dataLen, sig, sigOffs, sigLen);
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        
        trace("verify", OUT);
    }

    public void verifyUpdate(byte[] data, int dataOffs, int dataLen) throws Pkcs11Exception {
        trace("verifyUpdate", IN);
       
        int ret = getImpl().verifyUpdate(handle, data, dataOffs, dataLen);
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        
        trace("verifyUpdate", OUT);
    }

    public void verifyFinal(byte[] sig, int sigOffs, int sigLen) throws Pkcs11Exception {
        trace("verifyFinal", IN);
        
        // Finishes a multi-part verification and reports failure the same way as verify.
        int ret = getImpl().verifyFinal(handle, sig, sigOffs, sigLen);
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        
        trace("verifyFinal", OUT);
    }
    
    public void verify(byte[] data, byte[] sig) throws Pkcs11Exception {
        trace("verify...", ALL);
        // Uses both whole arrays, so neither may be null.
        verify(data, 0, data.length, sig, 0, sig.length);
    }
    
    public void verifyRecoverInit(Mechanism mech, Key key) throws Pkcs11Exception {
        trace("verifyRecoverInit", IN);
        
        byte[] p = mech.getParam();
        int ret = getImpl().verifyRecoverInit(handle, mech.getType(), p, null == p ? 0 : p.length, key.getHandle());
        if (0 != ret) { throw new Pkcs11Exception(ret); }
        trace("verifyRecoverInit", OUT);
    }
    
    public int verifyRecover(byte[] sig, int sigOffs, int sigLen, byte[] data, int dataOffs, int dataLen) throws Pkcs11Exception {
        trace("verifyRecover", IN);
       
        int[] len = new int[1];
        len[0] = dataLen;
        
        // Recovers the signed data from the signature into data, with the same in/out length
        // convention.
        int ret = getImpl().verifyRecover(handle, sig, sigOffs, sigLen, data, dataOffs, len);
        if (0 != ret && Pkcs11Exception.CKR_BUFFER_TOO_SMALL != ret) { throw new Pkcs11Exception(ret); }
        
        trace("verifyRecover", OUT);
        return len[0];
    }
    
    public byte[] verifyRecover(byte[] sig, int sigOffs, int sigLen) throws Pkcs11Exception {
        trace("verifyRecover...", ALL);
        
        int len = verifyRecover(sig, sigOffs, sigLen, null, 0, 0);
        byte[] data = new byte[len];
        // Trimmed the same way as decrypt when fewer bytes are recovered than first reported.
        int outLen = verifyRecover(sig, sigOffs, sigLen, data, 0, len);
        if (outLen < len) {
            byte[] t = new byte[outLen];
            System.arraycopy(data, 0, t, 0, outLen);
            data = t;
        }
        return data;
    }
    
    /**
     * Registers a hpi card extension, like a customized applet.
     * @param step Step how much of the register command has been processed.
     * @param in Input data
     * @param out Output buffer, where returned data is written to. Maybe null even if data is returned
     * @return CKF_CONTINUE, or 0 for success 
     * @throws Pkcs11Exception In case of an error (not successful, ignores CKF_CONTINUE)
     */
    public int register(int step, byte[] in, byte[] out) throws Pkcs11Exception {
    	trace("register step " + step, IN);
    	// A null out buffer is passed with length 0.
    	int ret = getImpl().register(handle, step, in, out, null == out ? 0 : out.length);
    	// Besides 0, two further codes are returned to the caller instead of thrown, so the caller
    	// decides from the return value whether another step follows.
    	if (0 != ret && 0x80000001 != ret && 0x80000002 != ret) { throw new Pkcs11Exception(ret); }
    	trace("register step " + step, OUT);
    	
    	return ret;
    }
        
	private void trace(String s, int mode) {
		if (traceTime) {
			// Timing bookkeeping happens before the filter below, so it runs even when the message
			// itself is dropped.
			if (IN == mode) {
				start = System.currentTimeMillis();
				++seq;
			}
			else if (OUT == mode) {
				long duration = System.currentTimeMillis() - start;
				s += " duration " + duration + " ms";
			}
		}
		// Example: with trace on and timing off, IN and INF lines are logged and OUT is dropped;
		// with only timing on, OUT lines with their duration are logged but IN lines are not.
		if ((trace && ((IN == mode)||(INF==mode)))||
		    (traceAll && (ALL == mode)) ||
			(traceTime && (OUT == mode))) {
			tracer.trace(Tracer.PKCS11, "Session " + usage + "(" + slotID + "," + handle + "," + seq + ") " + s);
		}
	}
	
	private void traceErr(int ret, String msg) {
		// Errors are logged only for sessions with basic tracing on.
		if (!trace) {
			return;
		}
		Pkcs11Exception pe = new Pkcs11Exception(ret);
		tracer.trace(Tracer.PKCS11, "Session " + usage + "(" + slotID + "," + handle + ") : " + pe);
		// CKR_ATTRIBUTE_TYPE_INVALID is logged as a message only, without a stack trace.
		if (pe.getCode() != Pkcs11Exception.CKR_ATTRIBUTE_TYPE_INVALID) {
			tracer.traceError(pe);
		}
	}
	
	public String toString() {
		return "Session " + usage + "(" + slotID + "," + handle + ")";
	}
	
	/**
	 * Reads and resets: a second call returns 0 until some session signs again.
	 */
	static public int getLastSignStatus() {
		int ret = lastSignStatus;
		lastSignStatus = 0;
		return ret;
	}
	
	public boolean isClosed() {
		return closed;
	}

	public ResponseAPDU sendAPDU(byte[] apdu) throws Pkcs11Exception {
		// Bypasses tracing and return-code checking; the response is returned as produced by the
		// implementation.
		return getImpl().sendAPDU(handle, apdu);
	}
	
	public void reset() throws Pkcs11Exception {
		// Unlike sendAPDU, a nonzero code here is turned into an exception.
		int ret = getImpl().reset(handle);
		if (ret != 0) {
			throw new Pkcs11Exception(ret);
		}
	}
}
