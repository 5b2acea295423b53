/*
 * Builds hex-string change-reference-data APDUs for a PIN or PUK: a header carrying the key id and
 * a data length of 08, followed by the secret encoded into 8 bytes by getPinPukFormat2.
 */
package com.hp.atrust.crs.smartcard;

import javax.xml.bind.DatatypeConverter;

public class ApduUtil {
	public static String getSetSigPinAPDU(String newPIN) {
		return getChangeReferenceData("81", newPIN);
	}

	public static String getSetSigPukAPDU(String sig_puk) {
		return getChangeReferenceData("83", sig_puk);
	}

	public static String getChangeReferenceData(String keyId, String sig_puk) {
		return "002401" + keyId + "08" + getPinPukFormat2(sig_puk);

	}

	/**
	 * Byte 0 is 0x20 OR the length; digits are then packed two per byte as their value minus '0',
	 * an odd last digit gets low nibble F and unused bytes are FF, e.g. "12345" gives
	 * 2512345FFFFFFFFF. At least four characters are needed or indexing throws, and characters
	 * past the fourteenth are ignored.
	 */
	public static String getPinPukFormat2(String newPIN) {
		byte[] ba = new byte[8];
		ba[0] = (byte) (0x20 | newPIN.length());
		char[] ca = newPIN.toCharArray();
		ba[1] = (byte) (((ca[0] - 0x30) << 4) | (ca[1] - 0x30));
		ba[2] = (byte) (((ca[2] - 0x30) << 4) | (ca[3] - 0x30));
		if (newPIN.length() >= 6) {
			ba[3] = (byte) (((ca[4] - 0x30) << 4) | (ca[5] - 0x30));
		} else if (newPIN.length() == 5) {
			ba[3] = (byte) (((ca[4] - 0x30) << 4) | 0x0F);
		} else {
			ba[3] = (byte) 0xFF;
		}
		if (newPIN.length() >= 8) {
			ba[4] = (byte) (((ca[6] - 0x30) << 4) | (ca[7] - 0x30));
		} else if (newPIN.length() == 7) {
			ba[4] = (byte) (((ca[6] - 0x30) << 4) | 0x0F);
		} else {
			ba[4] = (byte) 0xFF;
		}
		if (newPIN.length() >= 10) {
			ba[5] = (byte) (((ca[8] - 0x30) << 4) | (ca[9] - 0x30));
		} else if (newPIN.length() == 9) {
			ba[5] = (byte) (((ca[8] - 0x30) << 4) | 0x0F);
		} else {
			ba[5] = (byte) 0xFF;
		}
		if (newPIN.length() >= 12) {
			ba[6] = (byte) (((ca[10] - 0x30) << 4) | (ca[11] - 0x30));
		} else if (newPIN.length() == 11) {
			ba[6] = (byte) (((ca[10] - 0x30) << 4) | 0x0F);
		} else {
			ba[6] = (byte) 0xFF;
		}
		if (newPIN.length() >= 14) {
			ba[7] = (byte) (((ca[12] - 0x30) << 4) | (ca[13] - 0x30));
		} else if (newPIN.length() == 13) {
			ba[7] = (byte) (((ca[12] - 0x30) << 4) | 0x0F);
		} else {
			ba[7] = (byte) 0xFF;
		}
		return DatatypeConverter.printHexBinary(ba);
	}

}
