package com.hp.atrust.tools;

/**
 * Binary coded decimal conversion.
 */
public class BCDConvert {
	/**
	 * Two digits per byte, high nibble first: {0x12, 0x34} gives "1234". Nibbles above 9, such as
	 * the 0xF filler of an odd digit count, are skipped. Null throws NullPointerException.
	 */
	public static String BCDtoString(byte[] bcd) {
		StringBuffer sb = new StringBuffer(bcd.length * 2);
		for (int i = 0; i < bcd.length; i++) {
			int hi = (bcd[i] >> 4) & 0x0F;
			int lo = bcd[i] & 0x0F;
			if (hi <= 9) sb.append((char) ('0' + hi));
			if (lo <= 9) sb.append((char) ('0' + lo));
		}
		return sb.toString();
	}
}
