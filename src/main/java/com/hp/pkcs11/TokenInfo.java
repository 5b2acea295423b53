/*
 * Turns the eighteen-entry info array from a token query into immutable fields. Text fields are
 * trimmed, except utcTime, which is kept as given. Flags and the two versions are parsed as
 * hexadecimal, and the session, PIN-length and memory figures as decimal. toString, equals and
 * hashCode all share one summary string, and hasPinPad reads a single flag bit.
 */
package com.hp.pkcs11;

public class TokenInfo {
	public final int slotID;

	public final String label;

	public final String manufacturerID;

	public final String model;

	public final String serialNumber;

	public final int flags;

	public final int maxSessionCount;

	public final int sessionCount;

	public final int maxRwSessionCount;

	public final int rwSessionCount;

	public final int maxPinLen;

	public final int minPinLen;

	public final int totalPublicMemory;

	public final int freePublicMemory;

	public final int totalPrivateMemory;

	public final int freePrivateMemory;

	public final short hardwareVersion;

	public final short firmwareVersion;

	public final String utcTime;

	public static final int CKF_RNG = 0x00000001;

	public static final int CKF_WRITE_PROTECTED = 0x00000002;

	public static final int CKF_LOGIN_REQUIRED = 0x00000004;

	public static final int CKF_USER_PIN_INITIALIZED = 0x00000008;

	public static final int CKF_RESTORE_KEY_NOT_NEEDED = 0x00000020;

	public static final int CKF_CLOCK_ON_TOKEN = 0x00000040;

	public static final int CKF_PROTECTED_AUTHENTICATION_PATH = 0x00000100;

	public static final int CKF_DUAL_CRYPTO_OPERATIONS = 0x00000200;

	public static final int CKF_TOKEN_INITIALIZED = 0x00000400;

	public static final int CKF_SECONDARY_AUTHENTICATION = 0x00000800;

	TokenInfo(final int slotID, final Object[] info) {
		this.slotID = slotID;
		this.label = ((String) info[0]).trim();
		this.manufacturerID = ((String) info[1]).trim();
		this.model = ((String) info[2]).trim();
		this.serialNumber = ((String) info[3]).trim();
		int iv = 0;
		try {
			// Each field is parsed in its own try, so a bad or null entry leaves only that field
			// at 0 while the rest still load.
			iv = Integer.parseInt((String) info[4], 16);
		} catch (final Exception e) {
		}
		this.flags = iv;
		iv = 0;
		try {
			// Parsed as decimal, unlike flags: "10" gives 10 here, but would give 16 as hex.
			iv = Integer.parseInt((String) info[5]);
		} catch (final Exception e) {
		}
		this.maxSessionCount = iv;
		iv = 0;
		try {
			iv = Integer.parseInt((String) info[6]);
		} catch (final Exception e) {
		}
		this.sessionCount = iv;
		iv = 0;
		try {
			iv = Integer.parseInt((String) info[7]);
		} catch (final Exception e) {
		}
		this.maxRwSessionCount = iv;
		iv = 0;
		try {
			iv = Integer.parseInt((String) info[8]);
		} catch (final Exception e) {
		}
		this.rwSessionCount = iv;
		iv = 0;
		try {
			iv = Integer.parseInt((String) info[9]);
		} catch (final Exception e) {
		}
		this.maxPinLen = iv;
		iv = 0;
		try {
			iv = Integer.parseInt((String) info[10]);
		} catch (final Exception e) {
		}
		this.minPinLen = iv;
		iv = 0;
		try {
			iv = Integer.parseInt((String) info[11]);
		} catch (final Exception e) {
		}
		this.totalPublicMemory = iv;
		iv = 0;
		try {
			iv = Integer.parseInt((String) info[12]);
		} catch (final Exception e) {
		}
		this.freePublicMemory = iv;
		iv = 0;
		try {
			iv = Integer.parseInt((String) info[13]);
		} catch (final Exception e) {
		}
		this.totalPrivateMemory = iv;
		iv = 0;
		try {
			iv = Integer.parseInt((String) info[14]);
		} catch (final Exception e) {
		}
		this.freePrivateMemory = iv;
		short sv = 0;
		try {
			// Parsed as hex into a short: values above 7FFF throw and leave 0.
			sv = Short.parseShort((String) info[15], 16);
		} catch (final Exception e) {
		}
		this.hardwareVersion = sv;
		sv = 0;
		try {
			sv = Short.parseShort((String) info[16], 16);
		} catch (final Exception e) {
		}
		this.firmwareVersion = sv;
		// Kept without trimming; a null entry stays null.
		this.utcTime = (String) info[17];
	}

	@Override
	public String toString() {
		// The summary holds slot, label, serial, manufacturer, model, versions and pinpad state,
		// so equality ignores the session counts, PIN lengths, memory sizes, time and all other
		// flags.
		String s = "Token " + this.slotID + ": " + this.label + ";" + this.serialNumber + ";"
				+ this.manufacturerID + ";" + this.model + ";";
		String hw = Integer.toHexString(this.hardwareVersion);
		hw = "0000" + hw;
		// Pads and keeps the last four hex digits: 0x0102 gives "102", then "0000102", then
		// "0x0102".
		hw = "0x" + hw.substring(hw.length() - 4);

		String fw = Integer.toHexString(this.firmwareVersion);
		fw = "0000" + fw;
		fw = "0x" + fw.substring(fw.length() - 4);

		s += hw + "," + fw + ";";
		s += hasPinPad() ? "pinpad" : "no pinpad";

		return s;
	}

	@Override
	public boolean equals(final Object o) {
		if ((null != o) && (o instanceof TokenInfo)) {
			return toString().equals(o.toString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	public boolean hasPinPad() {
		// Flags parsed from "40D" give 0x40D, which lacks the 0x100 bit, so the result is false;
		// "500" would give true.
		return (this.flags & TokenInfo.CKF_PROTECTED_AUTHENTICATION_PATH) != 0;
	}

}
