/*
 * Turns the five-entry info array from a slot query into immutable fields. Description and
 * manufacturer are trimmed, while flags and both versions are parsed from hexadecimal. The flag
 * helpers each test one bit, and equality and hashing both go through toString.
 */
package com.hp.pkcs11;

public class SlotInfo {
	public final int slotID;

	public final String slotDescription;

	public final String manufacturerID;

	public final int flags;

	public final short hardwareVersion;

	public final short firmwareVersion;

	public static final int CKF_TOKEN_PRESENT = 0x00000001;

	public static final int CKF_REMOVABLE_DEVICE = 0x00000002;

	public static final int CKF_HW_SLOT = 0x00000004;

	SlotInfo(final int slotID, final Object[] info) {
		this.slotID = slotID;
		this.slotDescription = ((String) info[0]).trim();
		this.manufacturerID = ((String) info[1]).trim();
		int iv = 0;
		try {
			// Any parse failure, such as a non-hex string or a null entry, leaves 0. For the
			// versions, hex values above 7FFF don't fit a short and also leave 0.
			iv = Integer.parseInt((String) info[2], 16);
		} catch (final Exception e) {
		}
		this.flags = iv;
		short sv = 0;
		try {
			sv = Short.parseShort((String) info[3], 16);
		} catch (final Exception e) {
		}
		this.hardwareVersion = sv;
		sv = 0;
		try {
			sv = Short.parseShort((String) info[4], 16);
		} catch (final Exception e) {
		}
		this.firmwareVersion = sv;
	}

	public boolean isTokenPresent() {
		return (this.flags & SlotInfo.CKF_TOKEN_PRESENT) != 0;
	}

	public boolean isRemovable() {
		return (this.flags & SlotInfo.CKF_REMOVABLE_DEVICE) != 0;
	}

	public boolean isHwSlot() {
		return (this.flags & SlotInfo.CKF_HW_SLOT) != 0;
	}

	@Override
	public String toString() {
		String s = "Slot " + this.slotID + ": " + this.slotDescription + ";" + this.manufacturerID + ";";
		// The version is padded to at least four hex digits and the last four are kept: 0x0102
		// gives "102", then "0000102", then "0x0102".
		String hw = Integer.toHexString(this.hardwareVersion);
		hw = "0000" + hw;
		hw = "0x" + hw.substring(hw.length() - 4);

		String fw = Integer.toHexString(this.firmwareVersion);
		fw = "0000" + fw;
		fw = "0x" + fw.substring(fw.length() - 4);

		s += hw + "," + fw;
		return s;
	}

	@Override
	public boolean equals(final Object o) {
		if ((null != o) && (o instanceof SlotInfo)) {
			// Flags are not part of toString, so two slots that differ only in flags compare
			// equal.
			return toString().equals(o.toString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

}
