package com.hp.atrust.common;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A byte array wrapper.
 */
public class ByteArray {
	private byte[] v;

	/**
	 * Constructor.
	 * @param v The underlying byte array. Not copied.
	 */
	public ByteArray(byte[] v) {
		this.v=v;
	}

	/**
	 * Constructor to create a byte array from the lowest values of the integer.
	 * @param val The value.
	 * @param len The returned length. This integer will be truncated or expanded using leading 0 bytes.
	 */
	public ByteArray(int val, int len) {
		// Big-endian, low bytes kept: val=0x1234, len=3 gives {0x00,0x12,0x34}. The cast keeps the
		// low 8 bits, so negative values work too.
		v=new byte[len];
		for(int i=0; i<len; i++) {
			v[len-1-i]=(byte)((val>>(i*8))%256);
		}
	}

	/**
	 * Create from hex string. String length must be even.
	 */
	@SuppressWarnings("deprecation")
	public ByteArray(String str) {
		// Throws Error, not Exception, so ordinary catch blocks won't catch it.
		if( 0 != str.length()%2 ) { throw new Error("Odd string length"); }

		v=new byte[str.length()/2];
		for(int i=0; i<v.length; i++) {
			// Each pair parses 0..255, e.g. "ff" gives 255, stored as byte -1. Non-hex text throws
			// NumberFormatException.
			Integer ix=Integer.valueOf(str.substring(i*2, i*2+2), 16);
			v[i]=ix.byteValue();
		}
	}

	/**
	 * Get the underlying byte array. A copy is not returned. Don't change it.
	 */
	public byte[] getValue() { return v; }

	/**
	 * Get the length of the byte array.
	 */
	public int length()
	{ return v.length; }

	/**
	 * Get a sub-array. Silently truncates length if needed.
	 */
	public byte[] extract(int offset, int len) {
		if( null==v ) { return null; }
		// An offset past the end gives null; a short tail is returned as is.
		int myLen=Math.min(len, v.length-offset);
		if( myLen<0 ) { return null; }

		byte[] ret=new byte[myLen];
		System.arraycopy(v, offset, ret, 0, myLen);

		return ret;
	}

	/**
	 * Is the same as another byte array? nulls are OK.
	 */
	public boolean equals(ByteArray other) {
		return equals(v, other.getValue());
	}

	/**
	 * Are these 2 arrays the same? nulls are OK.
	 */
	public static boolean equals(byte[] b1, byte[] b2) {
		if( null==b1 && null==b2 ) {
			return true;
		}
		else if( null==b1 && null!=b2 ) {
			return false;
		}
		else if( null!=b1 && null==b2 ) {
			return false;
		}
		else if( b1.length!=b2.length ) {
			return false;
		}
		else {
			for(int i=0; i<b1.length; i++) {
				if( b1[i]!=b2[i] ) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Convert to an integer. If this represents a longer integer, this method
	 * returns only the the lowest bytes.
	 * @param offset The offset to start at.
	 * @param len The max number of bytes to check. The returned length is truncated
	 *	to the actual value.
	 * @return The int value or -1 if nothing there.
	 */
	public int toInt(int offset, int len) {
		if( null==v ) { return -1; }
		int myLen=Math.min(len, v.length-offset);
		if( myLen<0 ) { return -1; }

		int ret=0;
		for(int i=0; i<myLen; i++) {
			// (b+256)%256 reads each byte as unsigned: {0x01,0xFF} gives 511.
			ret+=(((v[i+offset]+256)%256)<<((myLen-i-1)*8));
		}

		return ret;
	}

	/**
	 * Get string representation.
	 */
	public String toString() {
		return toString(0, -1, true);
	}

	/**
	 * Get string representation.
	 */
	public String toString(boolean showlen) {
		return toString(0, -1, showlen);
	}

	/**
	 * Get string representation.
	 */
	public String toString(int maxlen) {
		return toString(0, maxlen, true);
	}

	/**
	 * Get string representation.
	 */
	public String toString(int offset, int maxlen) {
		return toString(offset, maxlen, false);
	}

	/**
	 * Get string representation.
	 */
	@SuppressWarnings("deprecation")
	public String toString(int offset, int maxlen, boolean showlen) {
		if( null==v ) { return "(null)"; }
		int len=Math.min(maxlen, Math.max(0, v.length-offset));
		// maxlen -1 means everything from offset to the end.
		if( -1==maxlen ) { len=Math.max(0, v.length-offset); }

		StringBuffer buf=new StringBuffer(len*2+20);
		for(int i=offset; i<offset+len; i++) {
			Integer ix = new Byte(v[i]).intValue();
			int di=(ix.intValue()+256)%256;
			buf.append(StringFormat.padZeroes(Integer.toHexString(di),2));
		}
		// "..." appears only when output was cut and showlen is set.
		if( -1!=maxlen && maxlen+offset<v.length && showlen ) {
			buf.append("...");
		}

		if( showlen ) {
			buf.append(" ("+v.length+" bytes)");
		}
		return buf.toString();
	}

	/**
	 * Save to a file.
	 */
	public void save(String fn)
		throws IOException {

		// A null array writes nothing and creates no file.
		if( null==v ) { return; }

		FileOutputStream fos=null;
		try {
			fos=new FileOutputStream(fn);
			fos.write(v);
		}
		finally {
			// The stream is closed even when the write fails.
			if( null!=fos ) {
				fos.close();
			}
		}
	}
}
