package com.hp.atrust.tools;

/**
 * A dotted version number such as "4.7.2", compared component by component as numbers.
 */
public class Version implements Comparable<Version> {
	private final String text;

	/**
	 * Accepts any text, null included, because versions are built in static initialisers and from
	 * server values. The text is only parsed by compareTo.
	 */
	public Version(String text) {
		this.text = text;
	}

	/**
	 * Compares numerically, so "12.62" is above "12.7". Missing trailing components count as 0,
	 * so "4.7" is below "4.7.2" and "4.7.2" equals "4.7.2.0".
	 *
	 * @throws NumberFormatException if a component of either version is not a number
	 * @throws NullPointerException if either version text is null
	 */
	public int compareTo(Version other) {
		int[] a = parse(this.text);
		int[] b = parse(other.text);
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? a[i] : 0;
			int y = i < b.length ? b[i] : 0;
			if (x != y) return x < y ? -1 : 1;
		}
		return 0;
	}

	/**
	 * Splits at '.'; an empty component such as in "4..2" is not a number.
	 */
	private static int[] parse(String s) {
		if (null == s) throw new NullPointerException("Version missing");
		String[] c = s.split("\\.", -1);
		int[] ret = new int[c.length];
		for (int i = 0; i < c.length; i++) ret[i] = Integer.parseInt(c[i].trim());
		return ret;
	}

	/**
	 * Returns the text given to the constructor.
	 */
	public String toString() {
		return String.valueOf(this.text);
	}
}
