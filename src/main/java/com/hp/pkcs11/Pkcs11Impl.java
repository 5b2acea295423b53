/*
 * Binds Java to a native PKCS#11 library through JNI. Each native method forwards to the library
 * and returns its integer status, and outputs come back through arrays that the caller allocates
 * and the native side fills. sendAPDU is the only Java-side wrapper: it turns cardTransmit's raw
 * reply into a ResponseAPDU. main and its helpers exercise the binding in order: initialize, wait
 * for slot events, list slots, then for each slot print its info, open a session, search for
 * certificates, print their label and value, and end the search and session.
 */
package com.hp.pkcs11;

import javax.smartcardio.ResponseAPDU;

public class Pkcs11Impl {
	static {
		// Runs once when the class loads; if no platform library with this name can be found,
		// class initialization fails and no native method can be called.
		System.loadLibrary("HpJPkcs11");
	}

	/**
	 * Reply capacity for sendAPDU, passed to cardTransmit as the available length of its response
	 * buffer.
	 */
	private static int MAX_BUFFER_SIZE = 2048;

	// CK_ constants
	public static int CKF_RW_SESSION = 0x00000002;
	/**
	 * testSlot opens sessions with this flag alone, without CKF_RW_SESSION, so they are read-only
	 * sessions.
	 */
	public static int CKF_SERIAL_SESSION = 0x00000004;

	public static int CKA_CLASS = 0;
	public static int CKA_LABEL = 0x00000003;
	public static int CKA_VALUE = 0x00000011;
	public static int CKA_ID = 0x00000102;

	public static int CKO_DATA = 0;
	public static int CKO_CERTIFICATE = 1;

	/**
	 * For waitForSlotEvent: this flag asks the call to return at once, and CKR_NO_EVENT is the
	 * status PKCS#11 returns when no event is pending.
	 */
	public static int CKF_DONT_BLOCK = 1;
	public static int CKR_NO_EVENT = 8;

	/**
	 * Under PKCS#11 this must precede the other calls, and main calls it first; the Java code here
	 * treats a status of 0 as success.
	 */
	public native int initialize(String initArgs);

	public native int cFinalize();

	public native int getInfo(Object info[]);

	/**
	 * count[0] carries the capacity of slotList in and, as main reads it, the number of slots
	 * filled out.
	 */
	public native int getSlotList(boolean tokenPresent, int[] slotList, int count[]);

	public native int getSlotInfo(int slotID, Object info[]);

	public native int getTokenInfo(int slotID, Object info[]);

	public native int waitForSlotEvent(int flags, int slotID[]);

	public native int getMechanismList(int slotID, int mechanismList[], int count[]);

	public native int getMechanismInfo(int slotID, int type, int info[]);

	public native int setPIN(int session, byte[] oldPin, int oldLen, byte[] newPin, int newLen);

	public native int openSession(int slotID, int flags, int session[]);

	public native int closeSession(int session);

	public native int closeAllSessions(int slotID);

	public native int getSessionInfo(int session, int info[]);

	public native int login(int session, int userType, byte pin[], int pinLen);

	public native int logout(int session);

	public native int createObject(int session, Object template[], int count, int object[]);

	public native int destroyObject(int session, int object);

	public native int getObjectSize(int session, int object, int size[]);

	/**
	 * temp follows the layout testSlot builds: attribute types at 0, one byte buffer per type at
	 * 1, and at 2 an int[] of buffer lengths that the call overwrites with the lengths returned;
	 * count is the number of attributes.
	 */
	public native int getAttributeValue(int session, int object, Object temp[], int count);

	public native int setAttributeValue(int session, int object, Object temp[], int count);

	/**
	 * Starts a search matching the template, which uses the same types-then-values layout;
	 * findObjects then reads the handles, and findObjectsFinal ends the search.
	 */
	public native int findObjectsInit(int session, Object template[], int count);

	public native int findObjects(int session, int objects[], int maxCount, int count[]);

	public native int findObjectsFinal(int session);

	/**
	 * Each cryptographic operation follows PKCS#11 order: its Init call on the session, then
	 * either the single-call form or any number of Update calls followed by Final.
	 */
	public native int encryptInit(int session, int mechanism, byte parameter[], int parameterLen, int key);

	public native int encrypt(int session, byte data[], int dataOffset, int dataLen, byte encrypted[],
			int encryptedOffset, int encryptedLen[]);

	public native int encryptUpdate(int session, byte data[], int dataOffset, int dataLen, byte encrypted[],
			int encryptedOffset, int encryptedLen[]);

	public native int encryptFinal(int session, byte last[], int lastOffset, int lastLen[]);

	public native int decryptInit(int session, int mechanism, byte parameter[], int parameterLen, int key);

	public native int decrypt(int session, byte data[], int dataOffset, int dataLen, byte decrypted[],
			int decryptedOffset, int decryptedLen[]);

	public native int decryptUpdate(int session, byte data[], int dataOffset, int dataLen, byte decrypted[],
			int decryptedOffset, int decryptedLen[]);

	public native int decryptFinal(int session, byte last[], int lastOffset, int lastLen[]);

	public native int digestInit(int session, int mechanism, byte parameter[], int parameterLen);

	public native int digest(int session, byte data[], int dataOffset, int dataLen, byte digest[], int digestOffset,
			int digestLen[]);

	public native int digestUpdate(int session, byte data[], int dataOffset, int dataLen);

	public native int digestKey(int session, int key);

	public native int digestFinal(int session, byte digest[], int digestOffset, int digestLen[]);

	public native int signInit(int session, int mechanism, byte parameter[], int parameterLen, int key);

	public native int sign(int session, byte data[], int dataOffset, int dataLen, byte signature[],
			int signatureOffset, int signatureLen[]);

	public native int signUpdate(int session, byte data[], int dataOffset, int dataLen);

	public native int signFinal(int session, byte signature[], int signatureOffset, int signatureLen[]);

	public native int signRecoverInit(int session, int mechanism, byte parameter[], int parameterLen, int key);

	public native int signRecover(int session, byte data[], int dataOffset, int dataLen, byte signature[],
			int signatureOffset, int[] signatureLen);

	public native int verifyInit(int session, int mechanism, byte parameter[], int parameterLen, int key);

	public native int verify(int session, byte data[], int dataOffset, int dataLen, byte signature[],
			int signatureOffset, int signatureLen);

	public native int verifyUpdate(int session, byte data[], int dataOffset, int dataLen);

	public native int verifyFinal(int session, byte signature[], int signatureOffset, int signatureLen);

	public native int verifyRecoverInit(int session, int mechanism, byte parameter[], int parameterLen, int key);

	public native int verifyRecover(int session, byte signature[], int signatureOffset, int signatureLen, byte data[],
			int dataOffset, int dataLen[]);

	public native int reset(int slotID);

	public native int register(int slotID, int type, byte caps[], byte label[], int labelLen);

	/**
	 * responseLen[0] gives the capacity of response going in and, as sendAPDU relies on, the reply
	 * length coming out.
	 */
	public native int cardTransmit(int session, byte[] apdu, int apduLen, byte[] response,
			int responseLen[]);

	/**
	 * Returns the card's reply with its status bytes included, or null when cardTransmit reports a
	 * nonzero code, which is printed to standard error.
	 */
	public ResponseAPDU sendAPDU(int session, byte[] apdu) {
		ResponseAPDU resp = null;

		byte[] out = new byte[MAX_BUFFER_SIZE];
		int[] ol = new int[] { MAX_BUFFER_SIZE };
		int res = cardTransmit(session, apdu, apdu.length, out, ol);
		if (res == 0) {
			// Copies exactly the reported length, because ResponseAPDU treats the whole array as
			// data plus two status bytes and throws IllegalArgumentException on fewer than two
			// bytes.
			byte[] ba = new byte[ol[0]];
			System.arraycopy(out, 0, ba, 0, ol[0]);
			resp = new ResponseAPDU(ba);
		} else {
			System.err.println("Received error code " + res);
		}
		return resp;
	}

	/**
	 * Any exception, from any slot, is printed and ends the whole run.
	 */
	public static void main(String[] args) {

		try {
			Pkcs11Impl pkcs11 = new Pkcs11Impl();
			int ret;

			// init library
			ret = pkcs11.initialize("asignp11");

			// wait for slot events
			for (int x = 0; x < 4; x++) {
				int[] slotID = new int[1];
				// Flags 0 leaves CKF_DONT_BLOCK clear, so under PKCS#11 each of the four calls
				// waits until a slot event occurs.
				ret = pkcs11.waitForSlotEvent(0, slotID);
				System.out.println("wait: " + ret + ", slot: " + slotID[0]);
			}
			// get list of slots
			int[] slotList = new int[32];
			int count[] = { slotList.length };
			// false asks for every slot, with or without a token; count[0] goes in as 32.
			ret = pkcs11.getSlotList(false, slotList, count);
			System.out.println("getSlotList: " + ret);
			for (int i = 0; i < count[0]; i++) {
				testSlot(pkcs11, slotList[i]);

			}
			System.out.println("FINISHED ALL SLOTS");
		} catch (Exception x) {
			x.printStackTrace();
		}

	}

	/**
	 * Status codes are printed as each step runs, and the next step follows whatever the previous
	 * one returned.
	 */
	private static void testSlot(Pkcs11Impl pkcs11, int slotI) {

		System.out.println("*********** " + slotI + " ***********");

		// gather details about this slot
		printSlotInfo(pkcs11, slotI);

		int[] sessionArray = new int[1];
		int ret = pkcs11.openSession(slotI, CKF_SERIAL_SESSION, sessionArray);
		int session = sessionArray[0];
		System.out.println("openSession: " + ret + ", s: " + session);

		// find certificates
		Object[] f = new Object[2];
		f[0] = new int[] { CKA_CLASS };
		// CKO_CERTIFICATE becomes four bytes, least significant first, so 1 gives {1, 0, 0, 0};
		// the count of 1 passed below limits the match to this single attribute.
		f[1] = new Object[] { toByteArray(CKO_CERTIFICATE) };

		ret = pkcs11.findObjectsInit(session, f, 1);
		System.out.println("findObjectsInit: " + ret);

		int[] obj = new int[32];
		int[] cnt = new int[1];

		// One call, so at most 32 certificates are read per slot.
		ret = pkcs11.findObjects(session, obj, obj.length, cnt);
		System.out.println("findObjects: " + ret + ", cnt: " + cnt[0]);

		Object[] templ = new Object[3];
		templ[0] = new int[] { CKA_LABEL, CKA_VALUE };
		templ[1] = new Object[] { new byte[128], new byte[128] };

		if (slotI == 0) {
			// select file DF71, then read binary
			byte[] apdu = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x0C, (byte) 0xDF, 0x71 };
			pkcs11.sendAPDU(session, apdu);
			byte[] apdu2 = new byte[] { 0x00, (byte) 0xb0, (byte) 0x86, 0x00, 0x00 };
			pkcs11.sendAPDU(session, apdu2);
		}

		for (int m = 0; m < cnt[0]; m++) {
			// Both lengths are reset to the buffer size on every pass, because getAttributeValue
			// overwrote them with the previous object's lengths.
			templ[2] = new int[] { 128, 128 };

			ret = pkcs11.getAttributeValue(session, obj[m], templ, 2);
			System.out.println("getAttributeValue: " + ret);

			for (int n = 0; n < 2; n++) {
				Object[] oa = (Object[]) templ[1];
				int[] ln = (int[]) templ[2];
				byte[] bt = (byte[]) oa[n];

				// Decoded with the platform default charset; ln[n] limits it to the bytes actually
				// returned. A value longer than its 128-byte buffer comes back with length -1 and
				// prints empty.
				System.out.println("    [" + m + "][" + n + "] = " + (new String(bt, 0, Math.max(0, ln[n]))));
			}
		}

		ret = pkcs11.findObjectsFinal(session);

		ret = pkcs11.closeSession(session);

		System.out.println("*********** " + slotI + " ***********");
	}

	/**
	 * Asks for the 18 token fields that TokenInfo's constructor reads by index and prints each
	 * entry, printing null for any entry left empty.
	 */
	private static void printTokenInfo(Pkcs11Impl pkcs11, int slotI) {
		Object[] o2 = new Object[18];
		pkcs11.getTokenInfo(slotI, o2);
		for (int k = 0; k < o2.length; k++) {
			System.out.println("    [" + k + "] = " + o2[k]);
		}
	}

	private static void printSlotInfo(Pkcs11Impl pkcs11, int slotI) {
		Object[] o = new Object[5];
		pkcs11.getSlotInfo(slotI, o);
		for (int k = 0; k < o.length; k++) {
			System.out.println("    [" + k + "] = " + o[k]);
		}
	}

	/**
	 * Splits v into four bytes, least significant first: 0x01020304 gives {0x04, 0x03, 0x02,
	 * 0x01}. The byte cast keeps only the low eight bits, so the sign-extending shift of the top
	 * byte has no effect on the result.
	 */
	public static byte[] toByteArray(int v) {
		byte[] b = new byte[4];

		b[0] = (byte) (v & 0x000000ff);
		b[1] = (byte) ((v & 0x0000ff00) >> 8);
		b[2] = (byte) ((v & 0x00ff0000) >> 16);
		b[3] = (byte) ((v & 0xff000000) >> 24);

		return b;
	}

}
