package com.hp.atrust.regex;

/**
 * Matches one input against a Pattern; delegates to java.util.regex.Matcher.
 */
public class Matcher {
	private final java.util.regex.Matcher matcher;

	Matcher(java.util.regex.Matcher matcher) {
		this.matcher = matcher;
	}

	/**
	 * True if the whole input matches.
	 */
	public boolean matches() {
		return matcher.matches();
	}

	/**
	 * Replaces every match; $n in replacement stands for group n.
	 */
	public String replaceAll(String replacement) {
		return matcher.replaceAll(replacement);
	}
}
