/*
 * Turns a compiled rule clause into branches the engine can check. tokenize splits the clause
 * text, Parser builds an And/Or/Not/Atom tree with OR binding loosest and NOT tightest, and dnf
 * pushes negations down to the atoms and expands the tree into OR-of-AND branches. Each branch is
 * then fed atom by atom into a Branch, which sorts it into request-side preconditions, per-field
 * resource terms, a constant false, or an unsupported mark. Any runtime failure while tokenizing
 * or parsing makes the whole rule one unsupported branch.
 */
package oracle.dbtools.baas.authz.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.util.PathResolver;
import oracle.dbtools.baas.authz.util.RuleStringLiterals;

/**
 * Parses a compiled list rule (its clause and the type/field tokens of its placeholders) into one
 * {@link ParsedRule} per OR-branch: the request-side preconditions and the constraints the rule
 * puts on resource fields. A branch holding anything else is marked unsupported.
 */
public final class RuleParser {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private RuleParser() {
	}

	/** A precondition in the string forms that PreconditionsEvaluator reads, e.g. "ctx_cmp:request.auth.uid|==|'u1'". */
	public record ContextPrecondition(String expr) {
	}

	/** One term on a resource field; the per-field entry is a CONJUNCTION whose terms are the field's terms. */
	public record FieldConstraint(String fieldPath, Kind kind, List<JsonNode> values, List<FieldConstraint> terms) {
		/**
		 * IN keeps every set member in values; the comparison kinds and ARRAY_HAS_ALL keep exactly
		 * one value; CONJUNCTION keeps none and lists terms instead; nothing in this class builds
		 * ARRAY_HAS_ANY.
		 */
		public enum Kind {
			IN, EQ_LITERAL, EQ_BOOL_TRUE, NEQ_LITERAL, ARRAY_HAS_ALL, ARRAY_HAS_ANY, GT, GTE, LT, LTE, CONJUNCTION
		}
	}

	/**
	 * A branch stays in the output even when unsupported is set; its lists still hold every
	 * precondition and term gathered from its other atoms.
	 */
	public record ParsedRule(List<ContextPrecondition> preconditions, Map<String, FieldConstraint> resourceConstraints,
			boolean unsupported) {
	}

	/**
	 * The clause in disjunctive normal form, one ParsedRule per branch. A branch with a constant
	 * false term is dropped. A clause that does not parse gives one unsupported branch.
	 */
	public static List<ParsedRule> parse(final RuleJson rule) {
		final List<ParsedRule> out = new ArrayList<>();
		final List<List<Atom>> branches;
		try {
			final Parser p = new Parser(tokenize(rule.conditions()), rule);
			final Node n = p.or();
			// or() stops at the first token it cannot use, so leftover tokens, such as the second
			// word of "a b", mean the clause did not parse as a whole.
			if (p.pos != p.tokens.size()) {
				throw new IllegalArgumentException("trailing input");
			}
			branches = dnf(n, false);
		} catch (RuntimeException e) {
			// Reached on an unterminated literal, a bad number, an unexpected token, or a
			// placeholder index that is not a number or lies past the token lists.
			out.add(new ParsedRule(List.of(), Map.of(), true));
			return out;
		}
		for (final List<Atom> branch : branches) {
			final Branch b = new Branch();
			for (final Atom a : branch) {
				b.add(a);
			}
			// A branch with a literal comparison that cannot hold is dropped, so when every branch
			// is false the result is an empty list.
			if (!b.alwaysFalse) {
				final Map<String, FieldConstraint> constraints = new LinkedHashMap<>();
				// Each field's terms become one CONJUNCTION; fields keep first-seen order because
				// the map is a LinkedHashMap.
				b.terms.forEach((f, terms) -> constraints.put(f, new FieldConstraint(f, FieldConstraint.Kind.CONJUNCTION, List.of(), terms)));
				out.add(new ParsedRule(b.preconditions, constraints, b.unsupported));
			}
		}
		return out;
	}

	// ---- clause tree ----

	private sealed interface Node permits And, Or, Not, Atom {
	}

	private record And(List<Node> parts) implements Node {
	}

	private record Or(List<Node> parts) implements Node {
	}

	private record Not(Node part) implements Node {
	}

	/** op is a comparison, "IN", "IS NULL", "IS NOT NULL", or null for a bare operand. */
	private record Atom(Operand left, String op, Operand right, boolean negated) implements Node {
	}

	/** A placeholder (binding set), a literal (raw text set), or a function call. */
	private record Operand(String binding, String template, String raw, JsonNode value, String function, List<Operand> args) {
	}

	/**
	 * neg says whether an odd number of NOTs lies above n. Under neg, And acts as a disjunction
	 * and Or as a conjunction, and each atom's negated flag is toggled, so two NOTs cancel.
	 * Example: NOT (A AND B) gives [[not A], [not B]].
	 */
	private static List<List<Atom>> dnf(final Node n, final boolean neg) {
		if (n instanceof Not not) {
			return dnf(not.part(), !neg);
		}
		if (n instanceof Atom a) {
			return List.of(List.of(neg ? new Atom(a.left(), a.op(), a.right(), !a.negated()) : a));
		}
		final boolean conjunction = (n instanceof And) != neg;
		final List<Node> parts = n instanceof And and ? and.parts() : ((Or) n).parts();
		// A conjunction starts from one empty branch so the first part's branches pass through the
		// cross product unchanged; a disjunction starts with none and collects them.
		List<List<Atom>> acc = conjunction ? List.of(List.of()) : new ArrayList<>();
		for (final Node part : parts) {
			final List<List<Atom>> sub = dnf(part, neg);
			if (conjunction) {
				// Every branch so far is joined with every branch of this part, so (A OR B) AND (C
				// OR D) yields four branches.
				final List<List<Atom>> next = new ArrayList<>();
				for (final List<Atom> x : acc) {
					for (final List<Atom> y : sub) {
						final List<Atom> both = new ArrayList<>(x);
						both.addAll(y);
						next.add(both);
					}
				}
				acc = next;
			} else {
				acc.addAll(sub);
			}
		}
		return acc;
	}

	// ---- one branch ----

	private static final class Branch {
		final List<ContextPrecondition> preconditions = new ArrayList<>();
		final Map<String, List<FieldConstraint>> terms = new LinkedHashMap<>();
		/**
		 * Set by any atom this class cannot express; later atoms are still processed.
		 */
		boolean unsupported;
		boolean alwaysFalse;

		void add(final Atom a) {
			// negate gives null for bare, IN and IS operators, so a negated one of those makes the
			// branch unsupported; a negated == becomes !=.
			final String op = a.negated() ? negate(a.op()) : a.op();
			final Operand l = a.left();
			final Operand r = a.right();
			if (op == null) {
				unsupported = true;
			} else if (op.equals("")) {
				bare(l);
			} else if (op.startsWith("IS")) {
				// Only request IS NOT NULL has a form, an exists precondition; any IS NULL, and IS
				// NOT NULL on a resource field, is unsupported.
				if (isRequest(l) && op.equals("IS NOT NULL")) {
					pre("exists:" + l.binding());
				} else {
					unsupported = true;
				}
			} else if (op.equals("IN")) {
				in(l, r);
			} else if (isLiteral(l) && isLiteral(r)) {
				final boolean equal = l.value().equals(r.value());
				// Uses JsonNode equality, so 'a' == 'a' holds and 1 == 'a' does not; the last arm
				// marks every ordering comparison between two literals as false.
				if (op.equals("==") ? !equal : op.equals("!=") ? equal : true) {
					alwaysFalse = true;
				}
			} else if (isLiteral(l) && !isLiteral(r)) {
				// Example: 5 < resource.data.n becomes resource.data.n > 5, so compare only sees a
				// literal on the right.
				compare(r, flip(op), l);
			} else {
				compare(l, op, r);
			}
		}

		/**
		 * A bare operand is read by itself; only an EXISTS_OBAAS call on one placeholder with a
		 * document template, or a request binding taken as == true, is understood.
		 */
		private void bare(final Operand o) {
			if ("EXISTS_OBAAS".equals(o.function()) && o.args().size() == 1 && o.args().get(0).template() != null) {
				pre("exists_template:" + o.args().get(0).template());
			} else if (isRequest(o)) {
				pre("ctx_cmp:" + o.binding() + "|==|true");
			} else {
				unsupported = true;
			}
		}

		/**
		 * Cases are tried in order: request against literal gives ctx_cmp with the literal's raw
		 * text, quotes kept as in 'u1'; a top-level document id against a string gives
		 * path_docid_cmp; a resource field against a literal or request value gives a term; a
		 * request value against a resource field is swapped.
		 */
		private void compare(final Operand l, final String op, final Operand r) {
			if (isRequest(l) && isLiteral(r)) {
				pre("ctx_cmp:" + l.binding() + "|" + op + "|" + r.raw());
			} else if (isDocId(l) && isLiteral(r) && r.value().isTextual()) {
				// Drops the trailing ._docId: users._docId == 'u1' gives
				// path_docid_cmp:users|==|'u1'.
				pre("path_docid_cmp:" + l.binding().substring(0, l.binding().length() - "._docId".length()) + "|" + op + "|" + r.raw());
			} else if (isResource(l) && (isLiteral(r) || isRequest(r))) {
				// A request operand is kept as its binding text, the reference form
				// JsonUtil.substituteAuth reads.
				final JsonNode v = isLiteral(r) ? r.value() : TextNode.valueOf(r.binding());
				final FieldConstraint.Kind kind = switch (op) {
					case "==" -> v.isBoolean() && v.asBoolean() ? FieldConstraint.Kind.EQ_BOOL_TRUE : FieldConstraint.Kind.EQ_LITERAL;
					case "!=" -> FieldConstraint.Kind.NEQ_LITERAL;
					case ">" -> FieldConstraint.Kind.GT;
					case ">=" -> FieldConstraint.Kind.GTE;
					case "<" -> FieldConstraint.Kind.LT;
					// The operators reaching here are ==, !=, >, >=, < and <=, so default stands
					// for <=.
					default -> FieldConstraint.Kind.LTE;
				};
				term(l.binding(), kind, List.of(v));
			} else if (isResource(r) && isRequest(l)) {
				compare(r, flip(op), l);
			} else {
				unsupported = true;
			}
		}

		/**
		 * The right side acts as a set only when it is a string literal whose unescaped text
		 * parses as a JSON array, such as '["a","b"]'. A request value in it gives ctx_in with the
		 * array's JSON text, a resource field gives an IN term, and a literal or request value IN
		 * a resource field gives ARRAY_HAS_ALL on that array field.
		 */
		private void in(final Operand l, final Operand r) {
			final JsonNode set = isLiteral(r) && r.value().isTextual() ? readArray(r.value().asText()) : null;
			if (isRequest(l) && set != null) {
				pre("ctx_in:" + l.binding() + "|" + set);
			} else if (isResource(l) && set != null) {
				final List<JsonNode> values = new ArrayList<>();
				set.forEach(values::add);
				term(l.binding(), FieldConstraint.Kind.IN, values);
			} else if (isResource(r) && (isLiteral(l) || isRequest(l))) {
				term(r.binding(), FieldConstraint.Kind.ARRAY_HAS_ALL, List.of(isLiteral(l) ? l.value() : TextNode.valueOf(l.binding())));
			} else {
				unsupported = true;
			}
		}

		private void pre(final String expr) {
			preconditions.add(new ContextPrecondition(expr));
		}

		private void term(final String field, final FieldConstraint.Kind kind, final List<JsonNode> values) {
			terms.computeIfAbsent(field, f -> new ArrayList<>()).add(new FieldConstraint(field, kind, values, List.of()));
		}
	}

	private static JsonNode readArray(final String text) {
		try {
			final JsonNode n = MAPPER.readTree(text);
			return n != null && n.isArray() ? n : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean isLiteral(final Operand o) {
		return o.raw() != null;
	}

	private static boolean isRequest(final Operand o) {
		return o.binding() != null && (o.binding().startsWith("request.auth") || o.binding().startsWith("request.query"));
	}

	private static boolean isResource(final Operand o) {
		return o.binding() != null && o.binding().startsWith("resource.data.");
	}

	/**
	 * Exactly one dot, directly before _docId, which is 7 characters with its dot: users._docId
	 * matches, resource.data._docId does not.
	 */
	private static boolean isDocId(final Operand o) {
		return o.binding() != null && o.binding().endsWith("._docId") && o.binding().indexOf('.') == o.binding().length() - 7;
	}

	/** The operator that holds when the one given does not; IN and IS NULL have none here. */
	private static String negate(final String op) {
		if (op == null || op.isEmpty() || op.equals("IN") || op.equals("IS NULL") || op.equals("IS NOT NULL")) {
			return null;
		}
		return switch (op) {
			case "==" -> "!=";
			case "!=" -> "==";
			// The complement of a strict bound includes its boundary: not (a > b) is a <= b.
			case ">" -> "<=";
			case ">=" -> "<";
			case "<" -> ">=";
			default -> ">";
		};
	}

	/** The operator with its operands swapped: a > b is b < a. */
	private static String flip(final String op) {
		return switch (op) {
			case ">" -> "<";
			case ">=" -> "<=";
			case "<" -> ">";
			case "<=" -> ">=";
			default -> op;
		};
	}

	// ---- tokens and grammar ----

	private static List<String> tokenize(final String s) {
		final List<String> out = new ArrayList<>();
		int i = 0;
		// Example: a==:1 splits into a, == and :1.
		while (i < s.length()) {
			final char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				// A literal ends at the first single quote that is not doubled; the token keeps
				// its outer quotes and doubled quotes, and an unterminated one makes the rule
				// unsupported.
				int j = i + 1;
				while (true) {
					if (j >= s.length()) {
						throw new IllegalArgumentException("unterminated literal");
					}
					if (s.charAt(j) == '\'') {
						if (j + 1 < s.length() && s.charAt(j + 1) == '\'') {
							j += 2;
							continue;
						}
						break;
					}
					j++;
				}
				out.add(s.substring(i, j + 1));
				i = j + 1;
			} else if ("(),".indexOf(c) >= 0) {
				out.add(String.valueOf(c));
				i++;
			} else if ("=!<>".indexOf(c) >= 0) {
				// Takes a second character only when it is = or >, giving ==, !=, <=, >= and <>.
				final int j = i + 1 < s.length() && "=>".indexOf(s.charAt(i + 1)) >= 0 ? i + 2 : i + 1;
				out.add(s.substring(i, j));
				i = j;
			} else {
				int j = i + 1;
				while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_.-:".indexOf(s.charAt(j)) >= 0)) {
					j++;
				}
				out.add(s.substring(i, j));
				i = j;
			}
		}
		return out;
	}

	private static final class Parser {
		final List<String> tokens;
		final RuleJson rule;
		int pos;

		Parser(final List<String> tokens, final RuleJson rule) {
			this.tokens = tokens;
			this.rule = rule;
		}

		/**
		 * At the end it yields an empty string, which matches no keyword, so operand() then throws
		 * for an unexpected token.
		 */
		private String peek() {
			return pos < tokens.size() ? tokens.get(pos) : "";
		}

		private boolean accept(final String t) {
			if (peek().equalsIgnoreCase(t)) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(final String t) {
			if (!accept(t)) {
				throw new IllegalArgumentException("expected " + t);
			}
		}

		Node or() {
			final List<Node> parts = new ArrayList<>(List.of(and()));
			while (accept("OR")) {
				parts.add(and());
			}
			return parts.size() == 1 ? parts.get(0) : new Or(parts);
		}

		private Node and() {
			final List<Node> parts = new ArrayList<>(List.of(unary()));
			while (accept("AND")) {
				parts.add(unary());
			}
			return parts.size() == 1 ? parts.get(0) : new And(parts);
		}

		/**
		 * NOT binds tighter than AND, so NOT a AND b means (NOT a) AND b.
		 */
		private Node unary() {
			if (accept("NOT")) {
				return new Not(unary());
			}
			if (accept("(")) {
				final Node n = or();
				expect(")");
				return n;
			}
			final Operand left = operand();
			if (accept("IS")) {
				final boolean not = accept("NOT");
				expect("NULL");
				return new Atom(left, not ? "IS NOT NULL" : "IS NULL", null, false);
			}
			if (accept("IN")) {
				return new Atom(left, "IN", operand(), false);
			}
			final String op = peek();
			if (List.of("=", "==", "!=", "<>", ">", ">=", "<", "<=").contains(op)) {
				pos++;
				final String norm = op.equals("=") ? "==" : op.equals("<>") ? "!=" : op;
				return new Atom(left, norm, operand(), false);
			}
			return new Atom(left, "", null, false);
		}

		private Operand operand() {
			final String t = peek();
			pos++;
			if (t.startsWith(":")) {
				// Placeholders are 1-based: :1 reads index 0 of both the type and field lists.
				final int i = Integer.parseInt(t.substring(1)) - 1;
				final RuleToken type = rule.type().get(i);
				final RuleToken field = rule.field().get(i);
				return new Operand(PathResolver.resolve(type, field), template(type, field), null, null, null, null);
			}
			if (t.startsWith("'")) {
				// raw keeps the quoted token for precondition strings; value holds the unescaped
				// inner text.
				return literal(t, TextNode.valueOf(RuleStringLiterals.unescapeParserString(t.substring(1, t.length() - 1))));
			}
			if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
				return literal(t.toLowerCase(), BooleanNode.valueOf(Boolean.parseBoolean(t)));
			}
			if (t.equalsIgnoreCase("NULL")) {
				return literal("null", NullNode.getInstance());
			}
			if (!t.isEmpty() && (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-')) {
				try {
					return literal(t, MAPPER.readTree(t));
				} catch (Exception e) {
					throw new IllegalArgumentException("bad number");
				}
			}
			if (!t.isEmpty() && Character.isLetter(t.charAt(0)) && accept("(")) {
				final List<Operand> args = new ArrayList<>();
				if (!accept(")")) {
					do {
						args.add(operand());
					} while (accept(","));
					expect(")");
				}
				return new Operand(null, null, null, null, t.toUpperCase(), args);
			}
			throw new IllegalArgumentException("unexpected token");
		}

		private static Operand literal(final String raw, final JsonNode value) {
			return new Operand(null, null, raw, value, null, null);
		}

		/**
		 * The document path a placeholder stands for in exists(), e.g. "users/{request.auth.uid}";
		 * null for any other token shape.
		 */
		private static String template(final RuleToken type, final RuleToken field) {
			if (!(field instanceof RuleToken.Path path) || path.segments().contains("_docId")) {
				return null;
			}
			final List<String> segs = new ArrayList<>(path.segments());
			// A request type turns the last segment into a reference: segments [users, auth.uid]
			// give users/{request.auth.uid}; an empty segment list throws, making the rule
			// unsupported.
			if (type instanceof RuleToken.Path tp && tp.segments().equals(List.of("", "request"))) {
				segs.set(segs.size() - 1, "{request." + segs.get(segs.size() - 1) + "}");
			} else if (!(type instanceof RuleToken.Scalar s && s.value().isEmpty())) {
				return null;
			}
			return String.join("/", segs);
		}
	}
}
