/*
 * Turns the inner text of a quoted rule literal back into the string it stands for.
 */
package oracle.dbtools.baas.authz.util;

/**
 * String literals as the rule compiler writes them.
 */
public final class RuleStringLiterals {

	private RuleStringLiterals() {
	}

	/**
	 * Undoes the escapes of a literal's inner text: doubled single quotes and backslash escapes
	 * (\n, \t, \r, and any other escaped character as itself).
	 */
	public static String unescapeParserString(final String s) {
		final StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			// Example: it''s becomes it's, and a\qb becomes aqb.
			if (c == '\'' && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
				out.append('\'');
				i++;
			} else if (c == '\\' && i + 1 < s.length()) {
				final char n = s.charAt(++i);
				// A backslash as the very last character has nothing to escape and is kept as it
				// is.
				out.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
