package com.hp.atrust.tools;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Own message format that allows the replacement of "\n" sequences
 * with "\n" before formatting. A text component for display is created that
 * wraps based on the new lines automatically.
 *
 */
public class MessageFormat extends java.text.MessageFormat {
	/**
	 * Standard constructor.
	 *
	 * @param pattern text
	 */
	public MessageFormat(String pattern) {
		super(pattern);
	}

	/**
	 * Special enhancement. Sets any occurrence of "\n" with a
	 * single "\n".
	 *
	 * @param pattern text to be fixed
	 * @return text
	 */
	public static String fixNewLine(String pattern) {
		StringBuffer buf = new StringBuffer();
		int oldIndx = 0, indx = 0;
		// This looks for the two characters backslash and n. For example, "Hej\\nAlla" becomes
		// "Hej", a line break, then "Alla".
		while (-1 != (indx = pattern.indexOf("\\n", oldIndx))) {
			buf.append(pattern.substring(oldIndx, indx));
			buf.append('\n');
			oldIndx = indx + 2;
		}
		buf.append(pattern.substring(oldIndx));
		return buf.toString();
	}

	/**
	 * Formats the string, replacing all occurrence of "\n" with a
	 * single "\n".
	 *
	 * @param pattern text with {n} placeholders
	 */
	public static String format(String pattern, Object[] arguments) {
		pattern = fixNewLine(pattern);
		return java.text.MessageFormat.format(pattern, arguments);
	}

	/**
	 * Splits a string to fit into a text box. It treats '\n' as real
	 * new lines and wraps others.
	 *
	 * @param str text
	 */
	public static Object getTextComponent(String str) {
		// A null input gives a single empty line.
		if (null == str) return new String[] { "" };
		int j;
		// StringTokenizer drops empty tokens, so blank lines disappear.
		StringTokenizer tok = new StringTokenizer(fixNewLine(str), "\n");
		Vector v = new Vector();
		int num = tok.countTokens();
		for(int i = 0; i < num; i++) {
			String s = tok.nextToken().trim();
			while (s.length() > 60) {
				// Lines break at the last whitespace at or before index 60 and above index 20, or
				// else hard at 20. A 70-character run with no spaces gives 20 and then 50
				// characters.
				for(j = 60; (j > 20) && (!Character.isWhitespace(s.charAt(j))); j--);
				v.add(s.substring(0, j));
				s = s.substring(j).trim();
			}
			v.add(s);
		}
		return v.toArray();
	}

	/**
	 * Formats the string, replacing all occurrence of "\n" with a
	 * single "\n" before converting into a text component.
	 *
	 * @param pattern text with {n} placeholders
	 */
	public static Object getTextComponent(String pattern, Object[] arguments) {
		// The standard formatter is used here, and fixNewLine() runs afterwards inside
		// getTextComponent().
		String msg = java.text.MessageFormat.format(pattern, arguments);
		return getTextComponent(msg);
	}

	/**
	 * Test.
	 */
	public static void main(String[] args) {
		String str;

	    str = "Hej\\nAlla\\n";
	    System.out.print(fixNewLine(str));

	    str = "\\nTjo";
	    System.out.print(fixNewLine(str));

	    str = "Tjo\\nHo";
	    System.out.print(fixNewLine(str));

	    str = "Empty";
	    System.out.print(fixNewLine(str));

	    System.out.println("-----");
	} //end main
} // end of class
