/*
 * Translates a serialized CEL list rule into a SQL-style boolean clause with numbered placeholders
 * (":1", ":2", …), plus parallel type and field token lists that describe each placeholder,
 * packaged as a RuleJson. adapt deserializes the AST, builds a RenderingContext from the payload
 * metadata's literal and wildcard segments, and renders the root expression recursively. Each
 * render step returns a RenderedValue tagged with a RenderKind, and callers enforce the kind they
 * need through the require* helpers. Anything outside the supported subset raises
 * UnsupportedListRuleException. Subexpressions made only of constants, such as set equality,
 * hasOnly, split of literals and negated literals, are folded to literals while rendering.
 */
package oracle.dbtools.baas.authz;

import dev.cel.common.CelAbstractSyntaxTree;
import dev.cel.common.ast.CelConstant;
import dev.cel.common.ast.CelExpr;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import oracle.dbtools.baas.BAASServiceDocumentCelAuthorizer;
import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.parser.RuleToken;

/**
 * Adapts persisted CEL list-rule ASTs into the {@link RuleJson} shape.
 */
public final class PersistedCelListRuleAdapter {
	/**
	 * Sentinel stored in wildcardBindings for a recursive wildcard and for any wildcard that
	 * follows one; resolveIdent throws when an identifier maps to it.
	 */
	private static final String RECURSIVE_WILDCARD_BINDING = "__recursive_wildcard__";

	private PersistedCelListRuleAdapter() {}

	/**
	 * payloadMetadata may be null or blank, in which case no wildcard identifier resolves. The
	 * root must render to a clause, a placeholder or a true/false literal (becoming "1 = 1" or "1
	 * = 0"), otherwise the call throws. Each call uses a fresh RenderingContext, so placeholder
	 * numbering starts again at :1.
	 */
	public static RuleJson adapt(final byte[] serializedAst, final String payloadMetadata) {
		final CelAbstractSyntaxTree ast = BAASServiceDocumentCelAuthorizer.deserializeAst(serializedAst);
		final RenderingContext renderingContext = new RenderingContext(payloadMetadata);
		final RenderedValue rendered = renderingContext.render(ast.getExpr());
		// types and fields are read only after render, because rendering fills them as a side
		// effect of registering bindings.
		return new RuleJson(rendered.requireClause(), renderingContext.types, renderingContext.fields);
	}

	/**
	 * Unchecked signal for every unsupported construct; wildcardBindings rethrows it unchanged so
	 * its specific message is not replaced by the generic metadata error.
	 */
	public static final class UnsupportedListRuleException extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		UnsupportedListRuleException(final String message) {
			super(message);
		}
	}

	/**
	 * Mutable state for one adapt call; the placeholder map and the two token lists grow together
	 * as bindings are registered during rendering.
	 */
	private static final class RenderingContext {
		/**
		 * Parallel to fields: entry k describes placeholder :(k+1), because every new registration
		 * adds exactly one entry to each list and takes its index from the map size plus one.
		 */
		private final ArrayList<RuleToken> types = new ArrayList<>();
		private final ArrayList<RuleToken> fields = new ArrayList<>();
		/**
		 * Keys are plain bindings such as "request.auth.uid", or "path:" and "template:" prefixed
		 * keys; a repeated key reuses its number instead of adding tokens.
		 */
		private final HashMap<String, Integer> placeholderByBinding = new HashMap<>();
		/**
		 * Wildcard identifier name mapped to "docId:#i", where i is the wildcard's position in the
		 * metadata segments, or to the recursive sentinel.
		 */
		private final HashMap<String, String> wildcardBindings;
		/**
		 * Segment position of each non-recursive wildcard mapped to the most recent literal before
		 * it, used to turn "docId:#i" into a collection name.
		 */
		private final HashMap<Integer, String> wildcardCollections;

		private RenderingContext(final String payloadMetadata) {
			this.wildcardBindings = wildcardBindings(payloadMetadata);
			this.wildcardCollections = wildcardCollections(payloadMetadata);
		}

		/**
		 * Identifiers and field selections both become placeholders; a bare identifier such as
		 * request registers the binding "request", which toRuleTokenPair rejects, so only deeper
		 * selections survive.
		 */
		private RenderedValue render(final CelExpr expr) {
			switch (expr.getKind()) {
				case CONSTANT:
					return renderConstant(expr.constant());
				case IDENT:
					return RenderedValue.placeholder(registerBinding(resolveIdent(expr.ident().name())));
				case SELECT:
					return RenderedValue.placeholder(registerBinding(resolveSelect(expr)));
				case LIST:
					return RenderedValue.set(renderList(expr.list().elements()));
				case CALL:
					return renderCall(expr.call());
				default:
					throw unsupported("Unsupported list CEL expression kind: " + expr.getKind());
			}
		}

		/**
		 * Target-bearing calls go to renderMemberCall; the rest are matched by CEL's operator and
		 * function names. Operands are rendered left to right, which fixes the order in which
		 * placeholders are numbered.
		 */
		private RenderedValue renderCall(final CelExpr.CelCall call) {
			final String function = call.function();
			if (call.target().isPresent()) {
				return renderMemberCall(function, call.target().get(), call.args());
			}
			// Each side must satisfy requireClause and is wrapped in parentheses, so nesting keeps
			// its grouping, e.g. a && (b || c) renders as "(A) AND ((B) OR (C))".
			if ("_&&_".equals(function)) {
				return RenderedValue.clause(parenthesize(call.args().get(0).id(), render(call.args().get(0)).requireClause())
						+ " AND " + parenthesize(call.args().get(1).id(), render(call.args().get(1)).requireClause()));
			}
			if ("_||_".equals(function)) {
				return RenderedValue.clause(parenthesize(call.args().get(0).id(), render(call.args().get(0)).requireClause())
						+ " OR " + parenthesize(call.args().get(1).id(), render(call.args().get(1)).requireClause()));
			}
			// A literal operand is folded at render time, e.g. !false becomes the literal "true";
			// any other operand must be clause-like and is wrapped as NOT (...).
			if ("!_".equals(function)) {
				final RenderedValue operand = render(call.args().get(0));
				if (operand.kind == RenderKind.LITERAL) {
					return RenderedValue.literal(Boolean.toString(!Boolean.parseBoolean(unquoteLiteral(operand.text))));
				}
				return RenderedValue.clause("NOT (" + operand.requireClause() + ")");
			}
			if ("_==_".equals(function)) {
				return renderComparison("==", call.args().get(0), call.args().get(1));
			}
			if ("_!=_".equals(function)) {
				return renderComparison("!=", call.args().get(0), call.args().get(1));
			}
			if ("_>_".equals(function)) {
				return renderComparison(">", call.args().get(0), call.args().get(1));
			}
			if ("_>=_".equals(function)) {
				return renderComparison(">=", call.args().get(0), call.args().get(1));
			}
			if ("_<_".equals(function)) {
				return renderComparison("<", call.args().get(0), call.args().get(1));
			}
			if ("_<=_".equals(function)) {
				return renderComparison("<=", call.args().get(0), call.args().get(1));
			}
			// Both spellings of the membership operator are accepted and handled the same way.
			if ("@in".equals(function) || "_in_".equals(function)) {
				return renderMembership(call.args().get(0), call.args().get(1));
			}
			// exists and get take a path-like argument that is turned into a placeholder; exists
			// yields a standalone clause, while get yields a function value that can appear in a
			// comparison.
			if ("exists".equals(function)) {
				return RenderedValue.clause("EXISTS_OBAAS(" + renderExistsGetArgument(call.args().get(0)).requirePlaceholder() + ")");
			}
			if ("get".equals(function)) {
				return RenderedValue.function("GET_OBAAS(" + renderExistsGetArgument(call.args().get(0)).requirePlaceholder() + ")");
			}
			if ("path".equals(function)) {
				return renderPathFunction(call.args());
			}
			// Numeric functions accept any operand that requireValue allows: placeholder, literal,
			// null or another function, but not a clause or a set.
			if ("abs".equals(function)) {
				return RenderedValue.function("ABS(" + render(call.args().get(0)).requireValue() + ")");
			}
			if ("ceil".equals(function)) {
				return RenderedValue.function("CEIL(" + render(call.args().get(0)).requireValue() + ")");
			}
			if ("floor".equals(function)) {
				return RenderedValue.function("FLOOR(" + render(call.args().get(0)).requireValue() + ")");
			}
			if ("math.pow".equals(function)) {
				return RenderedValue.function("POWER(" + render(call.args().get(0)).requireValue()
						+ ", " + render(call.args().get(1)).requireValue() + ")");
			}
			if ("round".equals(function)) {
				return RenderedValue.function("ROUND(" + render(call.args().get(0)).requireValue() + ")");
			}
			if ("sqrt".equals(function)) {
				return RenderedValue.function("SQRT(" + render(call.args().get(0)).requireValue() + ")");
			}
			throw unsupported("Unsupported list CEL function: " + function);
		}

		/**
		 * Each target goes through requireValueArg, which admits only placeholders and literals,
		 * so chained calls such as x.trim().lower() throw because the inner call renders as a
		 * function.
		 */
		private RenderedValue renderMemberCall(
				final String function,
				final CelExpr target,
				final List<CelExpr> args) {
			if ("lower".equals(function)) {
				return RenderedValue.function("LOWER(" + render(target).requireValueArg() + ")");
			}
			if ("upper".equals(function)) {
				return RenderedValue.function("UPPER(" + render(target).requireValueArg() + ")");
			}
			// The pattern must be a literal and is passed through in its single-quoted rendered
			// form.
			if ("matches".equals(function)) {
				return RenderedValue.function("REGEXP_LIKE(" + render(target).requireValueArg() + ", " + render(args.get(0)).requireLiteral() + ")");
			}
			if ("size".equals(function)) {
				return RenderedValue.function("SIZE_OBAAS(" + render(target).requireValueArg() + ")");
			}
			// With two literals the split is evaluated now: Pattern.quote treats the separator as
			// plain text, and limit -1 keeps trailing empties, so 'a,'.split(',') yields ["a",""].
			if ("split".equals(function)) {
				final RenderedValue renderedTarget = render(target);
				final RenderedValue renderedSeparator = render(args.get(0));
				if (renderedTarget.kind == RenderKind.LITERAL && renderedSeparator.kind == RenderKind.LITERAL) {
					final String value = unquoteLiteral(renderedTarget.text);
					final String separator = unquoteLiteral(renderedSeparator.text);
					final JsonArrayBuilder values = Json.createArrayBuilder();
					for (final String item : value.split(Pattern.quote(separator), -1)) {
						values.add(item);
					}
					// Wrapped in single quotes so the text has the same form as renderList output,
					// which parseSetLiteral expects.
					return RenderedValue.set(quoted(values.build().toString()));
				}
				return RenderedValue.function("SPLIT_OBAAS(" + renderedTarget.requireValueArg()
						+ ", " + renderedSeparator.requireValueArg() + ")");
			}
			// Only evaluated when both sides are literal sets, testing each target element against
			// the allowed array by JSON value equality; an empty target yields true.
			if ("hasOnly".equals(function)) {
				final RenderedValue renderedTarget = render(target);
				final RenderedValue renderedAllowed = render(args.get(0));
				if (renderedTarget.kind == RenderKind.SET && renderedAllowed.kind == RenderKind.SET) {
					final JsonArray targetValues = parseSetLiteral(renderedTarget.text);
					final JsonArray allowedValues = parseSetLiteral(renderedAllowed.text);
					for (final Object value : targetValues) {
						if (!allowedValues.contains(value)) {
							return RenderedValue.literal("false");
						}
					}
					return RenderedValue.literal("true");
				}
				throw unsupported("Dynamic hasOnly list evaluation is not supported");
			}
			if ("trim".equals(function)) {
				return RenderedValue.function("TRIM(" + render(target).requireValueArg() + ")");
			}
			// The search and replacement strings must both be literals, kept in their quoted form.
			if ("replace".equals(function)) {
				return RenderedValue.function("REPLACE(" + render(target).requireValueArg()
						+ ", " + render(args.get(0)).requireLiteral()
						+ ", " + render(args.get(1)).requireLiteral() + ")");
			}
			throw unsupported("Unsupported list CEL member function: " + function);
		}

		/**
		 * Checks run in a fixed order: null tests, then clauses compared with boolean literals,
		 * then constant folding, then rejected combinations, and finally the general binary
		 * comparison.
		 */
		private RenderedValue renderComparison(final String operator, final CelExpr leftExpr, final CelExpr rightExpr) {
			final RenderedValue left = render(leftExpr);
			final RenderedValue right = render(rightExpr);
			// A placeholder compared with null becomes a null test, e.g. request.query.tag == null
			// → ":1 IS NULL" and != gives ":1 IS NOT NULL".
			if (left.kind == RenderKind.PLACEHOLDER && right.kind == RenderKind.NULL_LITERAL) {
				return RenderedValue.clause(left.text + ("==".equals(operator) ? " IS NULL" : " IS NOT NULL"));
			}
			if (right.kind == RenderKind.PLACEHOLDER && left.kind == RenderKind.NULL_LITERAL) {
				return RenderedValue.clause(right.text + ("==".equals(operator) ? " IS NULL" : " IS NOT NULL"));
			}
			// A clause compared with a true literal collapses to the clause itself, e.g. exists(p)
			// == true → "EXISTS_OBAAS(:1)"; a false literal throws.
			if (left.kind == RenderKind.CLAUSE && right.kind == RenderKind.LITERAL
					&& ("true".equalsIgnoreCase(unquoteLiteral(right.text)) || "false".equalsIgnoreCase(unquoteLiteral(right.text)))) {
				final boolean expected = Boolean.parseBoolean(unquoteLiteral(right.text));
				if (!expected) {
					throw unsupported("Negated list boolean clauses are not supported");
				}
				return left;
			}
			if (right.kind == RenderKind.CLAUSE && left.kind == RenderKind.LITERAL
					&& ("true".equalsIgnoreCase(unquoteLiteral(left.text)) || "false".equalsIgnoreCase(unquoteLiteral(left.text)))) {
				final boolean expected = Boolean.parseBoolean(unquoteLiteral(left.text));
				if (!expected) {
					throw unsupported("Negated list boolean clauses are not supported");
				}
				return right;
			}
			// Two literal sets are parsed and compared as JSON arrays, so element order matters:
			// [1,2] == [2,1] folds to "false".
			if (left.kind == RenderKind.SET && right.kind == RenderKind.SET
					&& ("==".equals(operator) || "!=".equals(operator))) {
				final boolean equal = parseSetLiteral(left.text).equals(parseSetLiteral(right.text));
				return RenderedValue.literal(Boolean.toString("==".equals(operator) ? equal : !equal));
			}
			// Folding compares rendered text and kind, so 1 == 1.0 folds to "true" because both
			// constants render as "1", while null == 'NULL' is false because the kinds differ.
			if ((left.kind == RenderKind.LITERAL || left.kind == RenderKind.NULL_LITERAL)
					&& (right.kind == RenderKind.LITERAL || right.kind == RenderKind.NULL_LITERAL)
					&& ("==".equals(operator) || "!=".equals(operator))) {
				final boolean equal = left.kind == right.kind && left.text.equals(right.text);
				return RenderedValue.literal(Boolean.toString("==".equals(operator) ? equal : !equal));
			}
			// Combinations that cannot be expressed as one SQL comparison are rejected before the
			// general case.
			if (left.kind == RenderKind.SET || right.kind == RenderKind.SET) {
				throw unsupported("List comparison cannot compare array literals directly");
			}
			if (left.kind == RenderKind.CLAUSE || right.kind == RenderKind.CLAUSE) {
				throw unsupported("List comparison cannot compare boolean clauses");
			}
			if (left.kind == RenderKind.FUNCTION && right.kind == RenderKind.FUNCTION) {
				throw unsupported("List comparison cannot compare two computed functions");
			}
			// CEL == becomes SQL "=", and other operators are kept, e.g. request.auth.uid ==
			// resource.data.owner → ":1 = :2".
			final String renderedOperator = "==".equals(operator) ? "=" : operator;
			return RenderedValue.clause(left.requireValue() + " " + renderedOperator + " " + right.requireValue());
		}

		/**
		 * The left side is a single value and the right side is an array binding or a literal set,
		 * e.g. resource.data.role in ['a','b'] → ":1 IN '[\"a\",\"b\"]'".
		 */
		private RenderedValue renderMembership(final CelExpr leftExpr, final CelExpr rightExpr) {
			final RenderedValue left = render(leftExpr);
			final RenderedValue right = render(rightExpr);
			if (left.kind != RenderKind.PLACEHOLDER && left.kind != RenderKind.LITERAL) {
				throw unsupported("Unsupported left operand for list membership");
			}
			if (right.kind != RenderKind.PLACEHOLDER && right.kind != RenderKind.SET) {
				throw unsupported("Unsupported right operand for list membership");
			}
			return RenderedValue.clause(left.requireValue() + " IN " + right.requireMembershipRight());
		}

		/**
		 * Strings are single-quoted with embedded quotes doubled. Doubles are normalized through
		 * BigDecimal, so 2.50 renders as "2.5" and 1000.0 as "1000". Bytes and other kinds throw.
		 */
		private RenderedValue renderConstant(final CelConstant constant) {
			switch (constant.getKind()) {
				case NULL_VALUE:
					return RenderedValue.nullLiteral();
				case BOOLEAN_VALUE:
					return RenderedValue.literal(Boolean.toString(constant.booleanValue()));
				case INT64_VALUE:
					return RenderedValue.literal(Long.toString(constant.int64Value()));
				case UINT64_VALUE:
					return RenderedValue.literal(constant.uint64Value().toString());
				case DOUBLE_VALUE:
					return RenderedValue.literal(BigDecimal.valueOf(constant.doubleValue()).stripTrailingZeros().toPlainString());
				case STRING_VALUE:
					return RenderedValue.literal(quoted(constant.stringValue()));
				default:
					throw unsupported("Unsupported list CEL literal kind: " + constant.getKind());
			}
		}

		/**
		 * Builds JSON array text from literal elements only, converting quoted CEL strings to JSON
		 * strings, e.g. ['a', 3, null] → '[\"a\",3,null]' wrapped in single quotes.
		 */
		private String renderList(final List<CelExpr> elements) {
			final StringBuilder builder = new StringBuilder();
			builder.append('[');
			for (int i = 0; i < elements.size(); i++) {
				if (i > 0) {
					builder.append(',');
				}
				final RenderedValue element = render(elements.get(i));
				if (element.kind == RenderKind.NULL_LITERAL) {
					builder.append("null");
				} else if (element.kind == RenderKind.LITERAL) {
					builder.append(jsonLiteral(element.text));
				} else {
					throw unsupported("Only literal array elements are supported for list evaluation");
				}
			}
			builder.append(']');
			return quoted(builder.toString());
		}

		/**
		 * Walks a selection chain down to its root identifier and rebuilds a dotted name, e.g.
		 * request.auth.uid → "request.auth.uid".
		 */
		private String resolveSelect(final CelExpr expr) {
			if (expr.getKind() == CelExpr.ExprKind.Kind.IDENT) {
				return resolveIdent(expr.ident().name());
			}
			if (expr.getKind() == CelExpr.ExprKind.Kind.SELECT) {
				final String base = resolveSelect(expr.select().operand());
				return base + "." + expr.select().field();
			}
			throw unsupported("Unsupported list binding expression");
		}

		/**
		 * Wildcard names are checked first and map to their stored binding; request and resource
		 * pass through as themselves; any other identifier throws.
		 */
		private String resolveIdent(final String ident) {
			if (this.wildcardBindings.containsKey(ident)) {
				final String binding = this.wildcardBindings.get(ident);
				if (RECURSIVE_WILDCARD_BINDING.equals(binding)) {
					throw unsupported("Recursive wildcard list bindings are not supported");
				}
				return binding;
			}
			if ("request".equals(ident) || "resource".equals(ident)) {
				return ident;
			}
			throw unsupported("Unsupported list identifier: " + ident);
		}

		/**
		 * Returns ":n". A repeated binding reuses its number, so request.auth.uid used twice gives
		 * :1 both times with a single token pair. The map entry is stored before toRuleTokenPair,
		 * which may still throw and abort the whole adapt call.
		 */
		private String registerBinding(final String binding) {
			final Integer existing = this.placeholderByBinding.get(binding);
			if (existing != null) {
				return ":" + existing.intValue();
			}
			final int index = this.placeholderByBinding.size() + 1;
			this.placeholderByBinding.put(binding, Integer.valueOf(index));
			final RuleTokenPair tokenPair = toRuleTokenPair(binding);
			this.types.add(tokenPair.type);
			this.fields.add(tokenPair.field);
			return ":" + index;
		}

		/**
		 * Registers a constant path, used by path() and by leading-slash literals; the key
		 * "path:a/b" lets path('/a/b') and path(['a','b']) share one placeholder.
		 */
		private String registerPathBinding(final List<String> segments) {
			final String bindingKey = "path:" + String.join("/", segments);
			final Integer existing = this.placeholderByBinding.get(bindingKey);
			if (existing != null) {
				return ":" + existing.intValue();
			}
			final int index = this.placeholderByBinding.size() + 1;
			this.placeholderByBinding.put(bindingKey, Integer.valueOf(index));
			this.types.add(new RuleToken.Scalar(""));
			this.fields.add(new RuleToken.Path(List.copyOf(segments)));
			return ":" + index;
		}

		/**
		 * Accepts exactly one argument: a constant string split on "/", or a list of constant
		 * string segments.
		 */
		private RenderedValue renderPathFunction(final List<CelExpr> args) {
			if (args.size() != 1) {
				throw unsupported("List path() expects exactly one argument");
			}
			final CelExpr arg = args.get(0);
			if (arg.getKind() == CelExpr.ExprKind.Kind.CONSTANT && arg.constant().getKind() == CelConstant.Kind.STRING_VALUE) {
				return RenderedValue.placeholder(registerPathBinding(parseConstantPath(arg.constant().stringValue())));
			}
			if (arg.getKind() == CelExpr.ExprKind.Kind.LIST) {
				return RenderedValue.placeholder(registerPathBinding(parsePathSegments(arg.list().elements())));
			}
			throw unsupported("List path() only supports constant string or string-list arguments");
		}

		/**
		 * Accepted forms: a string concatenation, which becomes a path template; an expression
		 * rendering to a placeholder; or a string literal starting with "/", which becomes a
		 * constant path. Anything else throws.
		 */
		private RenderedValue renderExistsGetArgument(final CelExpr arg) {
			if (arg.getKind() == CelExpr.ExprKind.Kind.CALL && "_+_".equals(arg.call().function())) {
				return RenderedValue.placeholder(registerPathTemplateBinding(renderPathTemplate(arg)));
			}
			final RenderedValue rendered = render(arg);
			if (rendered.kind == RenderKind.PLACEHOLDER) {
				return rendered;
			}
			if (rendered.kind == RenderKind.LITERAL) {
				final String value = unquoteLiteral(rendered.text);
				if (value != null && value.startsWith("/")) {
					return RenderedValue.placeholder(registerPathBinding(parseConstantPath(value)));
				}
			}
			throw unsupported("Expected a placeholder binding for list rule evaluation");
		}

		/**
		 * Flattens a concatenation into template text, e.g. '/users/' + string(request.auth.uid) →
		 * "/users/{request.auth.uid}". Non-constant parts must be wrapped in string().
		 */
		private String renderPathTemplate(final CelExpr expr) {
			if (expr.getKind() == CelExpr.ExprKind.Kind.CONSTANT && expr.constant().getKind() == CelConstant.Kind.STRING_VALUE) {
				return expr.constant().stringValue();
			}
			if (expr.getKind() == CelExpr.ExprKind.Kind.CALL) {
				final CelExpr.CelCall call = expr.call();
				if ("_+_".equals(call.function()) && call.args().size() == 2) {
					return renderPathTemplate(call.args().get(0)) + renderPathTemplate(call.args().get(1));
				}
				if ("string".equals(call.function()) && call.args().size() == 1) {
					return renderPathTemplateValue(call.args().get(0));
				}
			}
			throw unsupported("Unsupported dynamic list path expression");
		}

		/**
		 * A selection becomes {dotted.binding}; an identifier must be a non-recursive wildcard and
		 * is rewritten with its collection, e.g. segments [literal users, wildcard u] turn
		 * string(u) into "{docId:users}".
		 */
		private String renderPathTemplateValue(final CelExpr expr) {
			if (expr.getKind() == CelExpr.ExprKind.Kind.SELECT) {
				return "{" + resolveSelect(expr) + "}";
			}
			if (expr.getKind() == CelExpr.ExprKind.Kind.IDENT) {
				final String binding = this.wildcardBindings.get(expr.ident().name());
				if (binding == null || !binding.startsWith("docId:#")) {
					throw unsupported("Unsupported dynamic list path binding");
				}
				final int payloadIndex = Integer.parseInt(binding.substring("docId:#".length()));
				final String collection = this.wildcardCollections.get(Integer.valueOf(payloadIndex));
				if (collection == null || collection.isEmpty()) {
					throw unsupported("Unable to resolve dynamic list path wildcard");
				}
				return "{docId:" + collection + "}";
			}
			throw unsupported("Unsupported dynamic list path value");
		}

		/**
		 * Splits the template on "/" and drops empty parts; {request.x.y} expands to request, x,
		 * y, {docId:c} becomes _docId and remembers c, and other braced parts throw. The whole
		 * template text is the reuse key, so it is parsed before the lookup.
		 */
		private String registerPathTemplateBinding(final String template) {
			final ArrayList<String> pathSegments = new ArrayList<>();
			String docIdCollection = null;
			boolean hasRequestBinding = false;
			for (final String segment : template.split("/")) {
				if (segment.isEmpty()) {
					continue;
				}
				if (segment.startsWith("{") && segment.endsWith("}")) {
					final String binding = segment.substring(1, segment.length() - 1);
					if (binding.startsWith("request.")) {
						hasRequestBinding = true;
						pathSegments.add("request");
						pathSegments.addAll(List.of(binding.substring("request.".length()).split("\\.")));
					} else if (binding.startsWith("docId:")) {
						docIdCollection = binding.substring("docId:".length());
						pathSegments.add("_docId");
					} else {
						throw unsupported("Unsupported dynamic list path binding");
					}
				} else {
					pathSegments.add(segment);
				}
			}
			if (pathSegments.isEmpty()) {
				throw unsupported("Dynamic list path must contain at least one segment");
			}
			final String bindingKey = "template:" + template;
			final Integer existing = this.placeholderByBinding.get(bindingKey);
			if (existing != null) {
				return ":" + existing.intValue();
			}
			final int index = this.placeholderByBinding.size() + 1;
			this.placeholderByBinding.put(bindingKey, Integer.valueOf(index));
			// With both binding kinds, the field keeps the segments before "request" plus the
			// joined request tail: "/users/{docId:users}/{request.auth.uid}" gives field [users,
			// _docId, auth.uid] and type ["", users, "", request].
			if (docIdCollection != null && hasRequestBinding) {
				final ArrayList<String> fieldSegments = new ArrayList<>(pathSegments);
				final int requestIndex = fieldSegments.indexOf("request");
				if (requestIndex >= 0) {
					while (fieldSegments.size() > requestIndex) {
						fieldSegments.remove(requestIndex);
					}
					fieldSegments.add(String.join(".", pathSegments.subList(requestIndex + 1, pathSegments.size())));
				}
				this.types.add(new RuleToken.Path(List.of("", docIdCollection, "", "request")));
				this.fields.add(new RuleToken.Path(fieldSegments));
			} else {
				// Request-only templates, e.g. "/profiles/{request.auth.uid}", give field
				// [profiles, auth.uid] and type ["", request].
				if (hasRequestBinding) {
					final int requestIndex = pathSegments.indexOf("request");
					final ArrayList<String> fieldSegments = new ArrayList<>(pathSegments.subList(0, requestIndex));
					fieldSegments.add(String.join(".", pathSegments.subList(requestIndex + 1, pathSegments.size())));
					this.types.add(new RuleToken.Path(List.of("", "request")));
					this.fields.add(new RuleToken.Path(fieldSegments));
					return ":" + index;
				}
				// Constant or docId-only templates store the full segment list as the field, with
				// an empty scalar type.
				this.types.add(new RuleToken.Scalar(""));
				this.fields.add(new RuleToken.Path(pathSegments));
			}
			return ":" + index;
		}

		/**
		 * Splits a binding into type and field tokens: request.auth.uid → (request, auth.uid),
		 * allowed only under auth and query; resource.data.owner → (resource.data, owner);
		 * docId:#1 → (collection at segment 1, _docId).
		 */
		private RuleTokenPair toRuleTokenPair(final String binding) {
			if (binding.startsWith("request.")) {
				if (!isRequestContextBinding(binding)) {
					throw unsupported("Unsupported list request binding: " + binding);
				}
				return new RuleTokenPair(
						new RuleToken.Scalar("request"),
						new RuleToken.Scalar(binding.substring("request.".length())));
			}
			if ("resource.data".equals(binding)) {
				throw unsupported("Direct resource.data list comparison is not supported");
			}
			if (binding.startsWith("resource.data.")) {
				return new RuleTokenPair(
						new RuleToken.Scalar("resource.data"),
						new RuleToken.Scalar(binding.substring("resource.data.".length())));
			}
			// The collection token follows "docId:". A "#" index is resolved to the collection
			// literal that came before that wildcard segment.
			if (binding.startsWith("docId:")) {
				final String token = binding.substring("docId:".length());
				final String coll = token.startsWith("#")
						? this.wildcardCollections.get(Integer.valueOf(token.substring(1)))
						: token;
				return new RuleTokenPair(
						new RuleToken.Scalar(coll),
						new RuleToken.Scalar("_docId"));
			}
			throw unsupported("Unsupported list binding: " + binding);
		}
	}

	/**
	 * Reads metadata shaped as {"segments":[{"literal":…},{"wildcard":…,"recursive":…}]}. Each
	 * non-recursive wildcard name maps to "docId:#i" using its array position, so [literal users,
	 * wildcard uid] gives {uid: docId:#1}. A recursive wildcard, and any wildcard after it, maps
	 * to the sentinel. A non-recursive wildcard with no earlier non-empty literal throws, and any
	 * other parse or type error becomes the generic metadata error.
	 */
	private static HashMap<String, String> wildcardBindings(final String payloadMetadata) {
		final HashMap<String, String> bindings = new HashMap<>();
		if (payloadMetadata == null || payloadMetadata.trim().isEmpty()) {
			return bindings;
		}
		try (JsonReader reader = Json.createReader(new StringReader(payloadMetadata))) {
			final JsonObject payload = reader.readObject();
			if (!payload.containsKey("segments")) {
				return bindings;
			}
			final JsonArray segments = payload.getJsonArray("segments");
			String lastLiteral = null;
			boolean followsRecursiveWildcard = false;
			for (int i = 0; i < segments.size(); i++) {
				final JsonObject segment = segments.getJsonObject(i);
				if (segment.containsKey("literal")) {
					lastLiteral = segment.getString("literal");
					continue;
				}
				if (segment.containsKey("wildcard")) {
					if (segment.getBoolean("recursive", false)) {
						bindings.put(segment.getString("wildcard"), RECURSIVE_WILDCARD_BINDING);
						followsRecursiveWildcard = true;
						continue;
					}
					if (lastLiteral == null || lastLiteral.isEmpty()) {
						throw unsupported("Wildcard list binding requires a preceding collection literal");
					}
					bindings.put(
							segment.getString("wildcard"),
							followsRecursiveWildcard ? RECURSIVE_WILDCARD_BINDING : ("docId:#" + i));
				}
			}
		} catch (final UnsupportedListRuleException e) {
			throw e;
		} catch (final Exception e) {
			throw unsupported("Invalid persisted list payload metadata");
		}
		return bindings;
	}

	/**
	 * Same walk as wildcardBindings, keyed by the same array positions so "docId:#i" lookups line
	 * up. lastLiteral is not reset, so [literal a, wildcard x, wildcard y] maps positions 1 and 2
	 * both to a.
	 */
	private static HashMap<Integer, String> wildcardCollections(final String payloadMetadata) {
		final HashMap<Integer, String> collections = new HashMap<>();
		if (payloadMetadata == null || payloadMetadata.trim().isEmpty()) {
			return collections;
		}
		try (JsonReader reader = Json.createReader(new StringReader(payloadMetadata))) {
			final JsonObject payload = reader.readObject();
			final JsonArray segments = payload.getJsonArray("segments");
			if (segments == null) {
				return collections;
			}
			String lastLiteral = null;
			for (int i = 0; i < segments.size(); i++) {
				final JsonObject segment = segments.getJsonObject(i);
				if (segment.containsKey("literal")) {
					lastLiteral = segment.getString("literal");
					continue;
				}
				if (segment.containsKey("wildcard") && !segment.getBoolean("recursive", false) && lastLiteral != null) {
					collections.put(Integer.valueOf(i), lastLiteral);
				}
			}
		} catch (final RuntimeException ignored) {
			// Unreadable metadata yields whatever collections were collected so far.
		}
		return collections;
	}

	/**
	 * Drops empty pieces, so "/a//b/" gives [a, b]; null or empty input returns an empty list,
	 * while "/" alone throws.
	 */
	private static List<String> parseConstantPath(final String pathValue) {
		final ArrayList<String> segments = new ArrayList<>();
		if (pathValue == null || pathValue.isEmpty()) {
			return segments;
		}
		for (final String segment : pathValue.split("/")) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		if (segments.isEmpty()) {
			throw unsupported("List path() constant path must contain at least one segment");
		}
		return segments;
	}

	/**
	 * Each element must be a non-empty constant string without "/"; an empty list throws.
	 */
	private static List<String> parsePathSegments(final List<CelExpr> elements) {
		final ArrayList<String> segments = new ArrayList<>();
		for (final CelExpr element : elements) {
			if (element.getKind() != CelExpr.ExprKind.Kind.CONSTANT
					|| element.constant().getKind() != CelConstant.Kind.STRING_VALUE) {
				throw unsupported("List path() only supports constant string-list segments");
			}
			final String segment = element.constant().stringValue();
			if (segment == null || segment.isEmpty() || segment.contains("/")) {
				throw unsupported("List path() string-list segments must be non-empty path atoms");
			}
			segments.add(segment);
		}
		if (segments.isEmpty()) {
			throw unsupported("List path() string-list must contain at least one segment");
		}
		return segments;
	}

	private static String parenthesize(final long ignoredExprId, final String clause) {
		return "(" + clause + ")";
	}

	/**
	 * Produces SQL-style quoted text, e.g. it's → 'it''s'.
	 */
	private static String quoted(final String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Turns a rendered literal into a JSON token: true, false, null and numbers pass through, and
	 * 'it''s' becomes "it's" with embedded double quotes backslash-escaped.
	 */
	private static String jsonLiteral(final String value) {
		if ("true".equals(value) || "false".equals(value) || "null".equals(value)) {
			return value;
		}
		if (value.startsWith("'") && value.endsWith("'")) {
			final String inner = value.substring(1, value.length() - 1).replace("''", "'");
			return "\"" + inner.replace("\"", "\\\"") + "\"";
		}
		return value;
	}

	/**
	 * Reverses quoted: strips the outer single quotes and undoes doubling; text shorter than two
	 * characters or without surrounding quotes is returned unchanged.
	 */
	private static String unquoteLiteral(final String literal) {
		if (literal == null || literal.length() < 2) {
			return literal;
		}
		if (literal.startsWith("'") && literal.endsWith("'")) {
			return literal.substring(1, literal.length() - 1).replace("''", "'");
		}
		return literal;
	}

	/**
	 * Only the auth and query subtrees of request are accepted as list bindings.
	 */
	private static boolean isRequestContextBinding(final String binding) {
		return "request.auth".equals(binding)
				|| binding.startsWith("request.auth.")
				|| "request.query".equals(binding)
				|| binding.startsWith("request.query.");
	}

	private static UnsupportedListRuleException unsupported(final String message) {
		return new UnsupportedListRuleException(message);
	}

	private record RuleTokenPair(RuleToken type, RuleToken field) {}

	/**
	 * PLACEHOLDER holds ":n"; LITERAL a rendered constant, with strings single-quoted;
	 * NULL_LITERAL the text "NULL"; FUNCTION a computed SQL expression; CLAUSE a boolean
	 * condition; SET single-quoted JSON array text.
	 */
	private enum RenderKind {
		PLACEHOLDER,
		LITERAL,
		NULL_LITERAL,
		FUNCTION,
		CLAUSE,
		SET
	}

	private static final class RenderedValue {
		private final RenderKind kind;
		private final String text;

		private RenderedValue(final RenderKind kind, final String text) {
			this.kind = kind;
			this.text = text;
		}

		private static RenderedValue placeholder(final String text) {
			return new RenderedValue(RenderKind.PLACEHOLDER, text);
		}

		private static RenderedValue literal(final String text) {
			return new RenderedValue(RenderKind.LITERAL, text);
		}

		private static RenderedValue nullLiteral() {
			return new RenderedValue(RenderKind.NULL_LITERAL, "NULL");
		}

		private static RenderedValue function(final String text) {
			return new RenderedValue(RenderKind.FUNCTION, text);
		}

		private static RenderedValue clause(final String text) {
			return new RenderedValue(RenderKind.CLAUSE, text);
		}

		private static RenderedValue set(final String text) {
			return new RenderedValue(RenderKind.SET, text);
		}

		/**
		 * Boolean literals, compared case-insensitively, become "1 = 1" or "1 = 0"; clauses and
		 * placeholders pass through as they are; every other kind throws.
		 */
		private String requireClause() {
			if (this.kind == RenderKind.LITERAL) {
				if ("true".equalsIgnoreCase(this.text)) {
					return "1 = 1";
				}
				if ("false".equalsIgnoreCase(this.text)) {
					return "1 = 0";
				}
			}
			if (this.kind == RenderKind.CLAUSE) {
				return this.text;
			}
			if (this.kind == RenderKind.PLACEHOLDER) {
				return this.text;
			}
			throw unsupported("Expected a boolean clause for list rule evaluation");
		}

		private String requirePlaceholder() {
			if (this.kind != RenderKind.PLACEHOLDER) {
				throw unsupported("Expected a placeholder binding for list rule evaluation");
			}
			return this.text;
		}

		/**
		 * Returns the text with its quotes intact, so callers embed it directly in the generated
		 * SQL.
		 */
		private String requireLiteral() {
			if (this.kind != RenderKind.LITERAL && this.kind != RenderKind.NULL_LITERAL) {
				throw unsupported("Expected a literal for list rule evaluation");
			}
			return this.text;
		}

		private String requireMembershipRight() {
			if (this.kind != RenderKind.PLACEHOLDER && this.kind != RenderKind.SET) {
				throw unsupported("Expected an array binding or literal set");
			}
			return this.text;
		}

		/**
		 * Stricter than requireValue: excludes null, functions, clauses and sets.
		 */
		private String requireValueArg() {
			if (this.kind == RenderKind.PLACEHOLDER || this.kind == RenderKind.LITERAL) {
				return this.text;
			}
			throw unsupported("Expected a value argument for list rule evaluation");
		}

		/**
		 * Accepts placeholders, literals, null and functions.
		 */
		private String requireValue() {
			if (this.kind == RenderKind.CLAUSE || this.kind == RenderKind.SET) {
				throw unsupported("Expected a scalar value for list rule evaluation");
			}
			return this.text;
		}
	}

	/**
	 * Strips the outer single quotes and parses the rest as a JSON array; any parse failure
	 * becomes UnsupportedListRuleException.
	 */
	private static JsonArray parseSetLiteral(final String literal) {
		try (JsonReader reader = Json.createReader(new StringReader(unquoteLiteral(literal)))) {
			return reader.readArray();
		} catch (final RuntimeException e) {
			throw unsupported("Invalid literal list for list evaluation");
		}
	}
}
