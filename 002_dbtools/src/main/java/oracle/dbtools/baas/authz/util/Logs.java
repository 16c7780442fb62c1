package oracle.dbtools.baas.authz.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.StringJoiner;
import java.util.stream.Collectors;

import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.model.RuleJson;

/**
 * Lightweight log helpers. Includes: placeholder formatting (parameterized log), privacy-safe, and condensed summaries.
 */
public final class Logs {

	private Logs () {
	}

	/**
	 * {@code fmt("A={}, B={}", a, b)} → {@code "A=..."}.
	 * A null template returns "". No arguments, or a template without '{', directly returns the template.
	 * Line breaks in arguments are escaped.
	 * For efficiency, the string splicing is done using StringBuilder.
	 */
	@SuppressWarnings("java:S4165")
	public static String fmt (String template, Object... args) {
		// A null template yields "" even when arguments are given.
		if (template == null) return "";
		// Extra arguments are dropped on this path, e.g. fmt("x", 1) gives "x". A lone '{' without
		// "}" still enters the loop, e.g. fmt("a{b", 1) gives "a{b 1".
		if (args == null || args.length == 0 || template.indexOf('{') < 0) return template;

		// Allows about 8 characters per argument. This is only a starting capacity; the builder
		// grows as needed.
		StringBuilder sb = new StringBuilder(template.length() + args.length * 8);
		int argIdx = 0;
		for (int i = 0; i < template.length(); i++) {
			char ch = template.charAt(i);
			// Only an adjacent "{}" is a placeholder, so "{ }" is copied as it stands.
			if (ch == '{' && i + 1 < template.length() && template.charAt(i + 1) == '}') {
				if (argIdx < args.length) {
					// String.valueOf turns a null argument into "null".
					sb.append(escapeLineBreaks(String.valueOf(args[argIdx++])));
					i++; // skip '}'
				} else {
					// No arguments left: retain the placeholder as is
					sb.append("{}");
					i++; // skip '}'
				}
			} else {
				sb.append(ch);
			}
		}
		// If there are redundant arguments, append to the end.
		while (argIdx < args.length) {
			sb.append(' ').append(escapeLineBreaks(String.valueOf(args[argIdx++])));
		}
		return sb.toString();
	}

	private static String escapeLineBreaks (String value) {
		// Keeps each argument from starting a new log line.
		return value.replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Redacted summary of an auth object. Do not print the details of authorizations to avoid sensitive information leakage.
	 */
	public static String safeAuth (JsonNode auth) {
		// Any present node, even an empty object, is printed only as "{redacted:true}".
		return (auth == null || auth.isMissingNode() || auth.isNull()) ? "null" : "{redacted:true}";
	}

	/**
	 * One-line summary of query (avoid large log blocking).
	 */
	public static String safeQuery (Query q) {
		if (q == null) return "null";
		String path = String.join("/", q.path());
		int condCount = q.conditions() == null ? 0 : q.conditions().size();
		// Each field name is listed once and sorted. Condition values are never printed.
		String fields = q.conditions() == null ? "" : q.conditions().stream()
			.map(c -> c.field()).distinct().sorted()
			.collect(Collectors.joining(","));
		String order = q.explicitOrder() == null ? "" : q.explicitOrder().stream()
			.map(ob -> ob.field()).collect(Collectors.joining(","));
		StringJoiner sj = new StringJoiner(", ", "Query[", "]");
		sj.add("path=/" + path);
		sj.add("conds=" + condCount + (fields.isEmpty() ? "" : "(" + fields + ")"));
		if (!order.isEmpty()) sj.add("orderBy=" + order);
		if (q.limit() != null) sj.add("limit=" + q.limit());
		// Only the presence of cursors is logged, not their contents.
		if (q.cursors() != null && q.cursors().isPresent()) sj.add("cursors=yes");
		return sj.toString();
	}

	/**
	 * One line summary of rules (including counts of type/field). Do not print the original field names/types to avoid sensitive data accumulation.
	 */
	public static String safeRule (RuleJson r) {
		if (r == null) return "null";
		String cond = r.conditions() == null ? "" : r.conditions();
		int typeCount = r.type() == null ? 0 : r.type().size();
		int fieldCount = r.field() == null ? 0 : r.field().size();
		StringJoiner sj = new StringJoiner(", ", "Rule[", "]");
		// The condition text is cut to 60 characters. Types and fields are reported only as
		// counts.
		sj.add("cond=" + preview(cond, 60));
		sj.add("types=" + typeCount);
		sj.add("fields=" + fieldCount);
		return sj.toString();
	}

	/**
	 * Truncated preview of JSON node. null/missing → "null".
	 * The string is truncated when exceeding maxLen character.
	 */
	public static String jsonPreview (JsonNode n, int maxLen) {
		if (n == null || n.isNull() || n.isMissingNode()) return "null";
		String s = n.toString();
		// A negative maxLen is treated as 0, so any non-empty text becomes "...".
		return preview(s, Math.max(0, maxLen));
	}

	// ---------------------------------------------
	// Internal Tools
	// ---------------------------------------------

	private static String preview (String s, int maxLen) {
		if (s == null) return "";
		if (s.length() <= maxLen) return s;
		// For example, a 100-character string with maxLen 60 becomes its first 57 characters plus
		// "...", 60 in total. When maxLen is below 3, the result is "..." and is longer than
		// maxLen.
		return s.substring(0, Math.max(0, maxLen - 3)) + "...";
	}
}
