package com.hp.atrust.regex;

/**
 * A compiled regular expression with the syntax of java.util.regex, which it delegates to.
 */
public class Pattern {
	private final java.util.regex.Pattern pattern;

	private Pattern(java.util.regex.Pattern pattern) {
		this.pattern = pattern;
	}

	/**
	 * A null expression counts as "", which callers treat as "no check". A bad expression throws
	 * java.util.regex.PatternSyntaxException.
	 */
	public static Pattern compile(String regex) {
		return new Pattern(java.util.regex.Pattern.compile(null == regex ? "" : regex));
	}

	/**
	 * Returns the source expression.
	 */
	public String pattern() {
		return pattern.pattern();
	}

	public Matcher matcher(CharSequence input) {
		return new Matcher(pattern.matcher(input));
	}
}
