/*
 * Checks a rule's regular expression before it is stored, throwing UnsafeRegexException, an
 * IllegalArgumentException, on the first problem found.
 */
package oracle.dbtools.baas.authz.regex;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Refuses regular expressions that are unsafe to store in a rule: too long, not compilable, or
 * with a quantified group that itself holds a quantifier, such as (a+)+, which can backtrack
 * without end.
 */
public final class RegexSafetyValidator {

	private static final int MAX_PATTERN_LENGTH = 512;
	/**
	 * Matches a group without inner parentheses that contains +, * or a closing brace and is
	 * itself followed by +, * or {, e.g. (a+)+ or (\d{2})*.
	 */
	private static final Pattern NESTED_QUANTIFIER = Pattern.compile("\\([^()]*[+*}][^()]*\\)\\s*[+*{]");

	private RegexSafetyValidator() {
	}

	public static void validateForPersistence(final String pattern) {
		// Length goes first, then syntax, so a pattern that does not compile is reported as
		// invalid rather than unsafe.
		if (pattern.length() > MAX_PATTERN_LENGTH) {
			throw new UnsafeRegexException("Invalid CEL rule : regular expression is too long");
		}
		try {
			Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new UnsafeRegexException("Invalid CEL rule : invalid regular expression");
		}
		if (NESTED_QUANTIFIER.matcher(pattern).find()) {
			throw new UnsafeRegexException("Invalid CEL rule : unsafe regular expression");
		}
	}

	public static final class UnsafeRegexException extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		UnsafeRegexException(final String message) {
			super(message);
		}
	}
}
