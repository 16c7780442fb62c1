/*
 * Decides whether a request may proceed by checking a list of precondition strings, each tagged by
 * a prefix and split by '|', against the request's auth and query JSON, the segments of the
 * resource path, and documents read from a DataSource. The three main check overloads differ in
 * what they can see: context only, context plus path, or context, path and DataSource. Each walks
 * the list in order, returns at the first failing entry and passes an empty or null list. Shared
 * helpers handle dotted JSON navigation, literal parsing, typed comparison and the expansion of
 * '{…}' templates into DataSource keys.
 */
package oracle.dbtools.baas.authz.eval;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.baas.authz.model.AuthContext;
import oracle.dbtools.baas.authz.model.Reason;
import oracle.dbtools.baas.authz.parser.RuleParser;
import oracle.dbtools.baas.authz.util.RuleStringLiterals;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Evaluates REQUEST and RESOURCE-scoped preconditions produced by {@link oracle.dbtools.baas.authz.parser.RuleParser}.
 * <p>
 * Precondition types:
 * <ul>
 *   <li>{@code ctx_cmp|ctx_in|fn_cmp} – Request context predicates (REQUEST scope)</li>
 *   <li>{@code get_obj/get_obj_cmp/slice/chain} – Resource data predicates (RESOURCE scope)</li>
 *   <li>Collection/path predicates (e.g., {@code path_docid_*}) – Path segment access</li>
 *   <li>{@code get_template[_cmp]} – Template-based document fetch/validation</li>
 * </ul>
 * <p>
 * This class performs pure evaluation and returns a {@link PreconditionsResult}.
 */
public final class PreconditionsEvaluator {

	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private PreconditionsEvaluator() {
	}

	/**
	 * Normalize a resolved resource path from template by stripping any leading '/' so it can
	 * be used as a DataSource key.
	 */
	private static String normalizeResolvedPath(String resolved) {
		// Null or empty input is returned unchanged. Only one leading slash is removed:
		// "/users/42" becomes "users/42", while "//x" becomes "/x".
		if (resolved == null || resolved.isEmpty()) {
			return resolved;
		}
		return resolved.startsWith("/") ? resolved.substring(1) : resolved;
	}

	// ---------------------------------------------------------------------------------------
	// Result
	// ---------------------------------------------------------------------------------------

	/**
	 * Evaluation result for a precondition set.
	 * <p>
	 * Contains a boolean {@link #ok()} flag and an optional {@link Reason}
	 * when evaluation fails.
	 */
	public static final class PreconditionsResult {
		/**
		 * True only when every precondition in the evaluated list passed.
		 */
		private final boolean ok;
		/**
		 * Never null: the constructor replaces a null argument with Optional.empty().
		 */
		private final Optional<Reason> reason;

		/**
		 * Some failure paths pass Optional.empty() as the reason, so a failed result may carry no
		 * reason at all.
		 */
		public PreconditionsResult(final boolean ok, final Optional<Reason> reason) {
			this.ok = ok;
			this.reason = reason == null ? Optional.empty() : reason;
		}

		public boolean ok() {
			return ok;
		}

		public Optional<Reason> reason() {
			return reason;
		}
	}

	/**
	 * Evaluate REQUEST-only preconditions using the {@link AuthContext}.
	 * Any evaluation error maps to {@link Reason#context_precondition_failed}.
	 *
	 * @param preconds list of REQUEST-scoped preconditions; may be null or empty
	 * @param ctx      immutable authorization context
	 * @return result indicating success or failure with reason
	 */
	public static PreconditionsResult check(final List<RuleParser.ContextPrecondition> preconds, final AuthContext ctx) {
		// A missing or empty list has nothing to check and therefore passes.
		if (preconds == null || preconds.isEmpty()) {
			return new PreconditionsResult(true, Optional.empty());
		}
		// Entries are checked in list order, and the first failure returns at once, so the later
		// entries are never evaluated.
		for (final RuleParser.ContextPrecondition p : preconds) {
			// A null entry or a null expression counts as a failure, so a malformed list is never
			// treated as a pass.
			if (p == null) {
				return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
			}
			final String expr = p.expr();
			if (expr == null) {
				return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
			}
			if (expr.startsWith("fn_cmp:")) {
				if (!evaluateFnCmp(expr, ctx)) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			if (expr.startsWith("ctx_in:")) {
				if (!evaluateCtxIn(expr, ctx)) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			// The format is ctx_cmp:<bind>|<op>|<literal>, split with limit 3 so the literal may
			// itself contain '|'. For example, "ctx_cmp:request.auth.role|=|'admin'" gives bind
			// "request.auth.role", op "==" and literal "'admin'".
			if (expr.startsWith("ctx_cmp:")) {
				final String rest = expr.substring("ctx_cmp:".length());
				final String[] parts = rest.split("\\|", 3);
				if (parts.length < 3) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String bind = parts[0];
				final String op = normalizeOp(parts[1]);
				final String lit = parts[2];
				// Only the auth and query objects can be bound; any other base fails.
				if (!(bind.startsWith("request.auth") || bind.startsWith("request.query"))) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				// The bare binding "request.auth" maps to "", and navigate then returns the whole
				// object. Otherwise "request.auth.role" becomes "auth.role" here and "role" after
				// the prefix below is stripped.
				final String sub = (bind.equals("request.auth") || bind.equals("request.query"))
						? ""
						: bind.substring("request.".length());
				final JsonNode base = bind.startsWith("request.auth") ? ctx.auth() : ctx.query();
				final String prefix = bind.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?";
				// A missing key yields null, which compareOp always rejects, so comparing an
				// absent value never passes, even for "!=".
				final JsonNode actual = navigate(base, sub.replaceFirst(prefix, ""));
				final JsonNode rhs = parseLiteralNode(lit);
				if (!compareOp(actual, rhs, op)) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			// Passes only if the bound value exists and is not JSON null. A present value that is
			// false or an empty string still passes.
			if (expr.startsWith("exists:")) {
				final String ctxPath = expr.substring("exists:".length());
				if (!(ctxPath.startsWith("request.auth") || ctxPath.startsWith("request.query"))) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String sub = ctxPath.equals("request.auth") || ctxPath.equals("request.query")
						? ""
						: ctxPath.substring("request.".length());
				final JsonNode base = ctxPath.startsWith("request.auth") ? ctx.auth() : ctx.query();
				final String prefix = ctxPath.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?";
				final JsonNode node = navigate(base, sub.replaceFirst(prefix, ""));
				if (node == null || node.isNull()) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			// Any non-REQUEST predicate → fail-closed for REQUEST-only context
			return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
		}
		// Reached only when every entry matched one of the request predicates and passed.
		return new PreconditionsResult(true, Optional.empty());
	}

	/**
	 * REQUEST-only preconditions with an additional ability to evaluate collection/path predicates using the current request path.
	 * Implements: path_docid_exists:<coll>, path_docid_cmp:<coll>|<op>|'<lit>', path_docid_cmp2:<A>|<op>|<B>.
	 * Unsupported predicates fail without a reason.
	 */
	public static PreconditionsResult check(final List<RuleParser.ContextPrecondition> preconds, final AuthContext ctx, final String path) {
		// This variant also receives the request path, so it can check document ids taken from
		// path segments. It still cannot read resource data.
		if (preconds == null || preconds.isEmpty()) {
			return new PreconditionsResult(true, Optional.empty());
		}
		for (final RuleParser.ContextPrecondition p : preconds) {
			if (p == null) {
				return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
			}
			final String expr = p.expr();
			if (expr == null) {
				return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
			}
			if (expr.startsWith("fn_cmp:")) {
				if (!evaluateFnCmp(expr, ctx)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				continue;
			}
			if (expr.startsWith("ctx_in:")) {
				if (!evaluateCtxIn(expr, ctx)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				continue;
			}
			if (expr.startsWith("ctx_cmp:")) {
				final String rest = expr.substring("ctx_cmp:".length());
				final String[] parts = rest.split("\\|", 3);
				if (parts.length < 3) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				final String bind = parts[0];
				final String op = normalizeOp(parts[1]);
				final String lit = parts[2];
				if (!(bind.startsWith("request.auth") || bind.startsWith("request.query"))) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				final String sub = (bind.equals("request.auth") || bind.equals("request.query")) ? "" : bind.substring("request.".length());
				final JsonNode base = bind.startsWith("request.auth") ? ctx.auth() : ctx.query();
				final String prefix = bind.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?";
				final JsonNode actual = navigate(base, sub.replaceFirst(prefix, ""));
				final JsonNode rhs = parseLiteralNode(lit);
				if (!compareOp(actual, rhs, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				continue;
			}
			if (expr.startsWith("exists:")) {
				final String ctxPath = expr.substring("exists:".length());
				// Unlike the other overloads, an exists: binding outside auth and query fails here
				// with an empty reason.
				if (!(ctxPath.startsWith("request.auth") || ctxPath.startsWith("request.query"))) return new PreconditionsResult(false, Optional.empty());
				final String sub = (ctxPath.equals("request.auth") || ctxPath.equals("request.query")) ? "" : ctxPath.substring("request.".length());
				final JsonNode base = ctxPath.startsWith("request.auth") ? ctx.auth() : ctx.query();
				final String prefix = ctxPath.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?";
				final JsonNode node = navigate(base, sub.replaceFirst(prefix, ""));
				if (node == null || node.isNull()) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				continue;
			}
			// Path-based collection predicates (need request path)
			if (expr.startsWith("path_docid_exists:")) {
				// Passes when extractDocIdFromPath finds a non-empty segment after the named
				// collection, or at the "#n" index.
				final String coll = expr.substring("path_docid_exists:".length());
				final String id = extractDocIdFromPath(path, coll);
				if (id == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				continue;
			}
			if (expr.startsWith("path_docid_cmp:")) {
				final String rest = expr.substring("path_docid_cmp:".length());
				// p1 <= 0 rejects a missing first pipe or an empty collection name. indexOf
				// returns -1 when the second pipe is missing, which p2 <= p1 catches.
				final int p1 = rest.indexOf('|');
				final int p2 = rest.indexOf('|', p1 + 1);
				if (p1 <= 0 || p2 <= p1) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				final String coll = rest.substring(0, p1);
				final String op = normalizeOp(rest.substring(p1 + 1, p2));
				final String lit = rest.substring(p2 + 1);
				final String id = extractDocIdFromPath(path, coll);
				if (id == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				// Both sides are compared as text, so ordering is lexicographic. With path
				// "users/42" and "users|==|'42'", the id "42" equals the unquoted "42", but "10" <
				// "9" is also true.
				final JsonNode actual = TextNode.valueOf(id);
				final String rhsStr = stripQuotes(lit);
				final JsonNode rhs = TextNode.valueOf(rhsStr);
				if (!compareOp(actual, rhs, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				continue;
			}
			// Compares two ids from the same path. With path "users/7/friends/7",
			// "users|==|friends" compares "7" with "7" and passes.
			if (expr.startsWith("path_docid_cmp2:")) {
				final String rest = expr.substring("path_docid_cmp2:".length());
				final String[] parts = rest.split("\\|", 3);
				if (parts.length < 3) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				final String collA = parts[0];
				final String op = normalizeOp(parts[1]);
				final String collB = parts[2];
				final String idA = extractDocIdFromPath(path, collA);
				final String idB = extractDocIdFromPath(path, collB);
				if (idA == null || idB == null) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				final JsonNode left = TextNode.valueOf(idA);
				final JsonNode right = TextNode.valueOf(idB);
				if (!compareOp(left, right, op)) return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				continue;
			}
			// Resource data predicates need a DataSource; fail without a reason here
			if (expr.startsWith("get_obj_chain_eq:") || expr.startsWith("get_obj_chain_cmp:") || expr.startsWith("get_template:") || expr.startsWith("get_template_cmp:") || expr.startsWith("exists_template:")) {
				// These data predicates need a DataSource that this overload lacks, so they fail
				// with no reason, as do the unrecognised expressions below.
				return new PreconditionsResult(false, Optional.empty());
			}
			return new PreconditionsResult(false, Optional.empty());
		}
		return new PreconditionsResult(true, Optional.empty());
	}

	/**
	 * Evaluate RESOURCE-scoped preconditions with logging. On failure, emit a FINE log and return the same reason as {@link #check(List, AuthContext, DataSource, String)}.
	 */
	public static PreconditionsResult check(final List<RuleParser.ContextPrecondition> preconds, final AuthContext ctx, final DataSource ds, final String path, final Log log) {
		// Delegates to the DataSource overload and only adds logging. The fixed message is written
		// only on failure and only when a log is supplied.
		final PreconditionsResult r = check(preconds, ctx, ds, path);
		if (!r.ok() && log != null) {
			log.fine("preconditions failed: context_precondition_failed");
		}
		return r;
	}

	/**
	 * Evaluate RESOURCE-scoped preconditions (REQUEST predicates + resource data/path/template predicates).
	 * Any failure maps to {@link Reason#context_precondition_failed}.
	 *
	 * @param preconds list of preconditions; may be null or empty
	 * @param ctx      immutable authorization context
	 * @param ds       data source for resource access
	 * @param path     current target resource path (key)
	 * @return result indicating success or failure with reason
	 */
	public static PreconditionsResult check(final List<RuleParser.ContextPrecondition> preconds, final AuthContext ctx, final DataSource ds, final String path) {
		// The most complete evaluator. It covers the request and path predicates of the other
		// overloads plus predicates that read documents through ds. Every failure here, including
		// an unknown prefix, carries context_precondition_failed.
		if (preconds == null || preconds.isEmpty()) {
			return new PreconditionsResult(true, Optional.empty());
		}
		for (final RuleParser.ContextPrecondition p : preconds) {
			if (p == null) {
				return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
			}
			final String expr = p.expr();
			if (expr == null) {
				return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
			}

			// REQUEST-scoped predicates handled in-memory
			if (expr.startsWith("fn_cmp:")) {
				if (!evaluateFnCmp(expr, ctx)) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			if (expr.startsWith("ctx_in:")) {
				if (!evaluateCtxIn(expr, ctx)) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			if (expr.startsWith("ctx_cmp:")) {
				final String rest = expr.substring("ctx_cmp:".length());
				final String[] parts = rest.split("\\|", 3);
				if (parts.length < 3) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String bind = parts[0];
				final String op = normalizeOp(parts[1]);
				final String lit = parts[2];
				if (!(bind.startsWith("request.auth") || bind.startsWith("request.query"))) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String sub = (bind.equals("request.auth") || bind.equals("request.query"))
						? ""
						: bind.substring("request.".length());
				final JsonNode base = bind.startsWith("request.auth") ? ctx.auth() : ctx.query();
				final String prefix = bind.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?";
				final JsonNode actual = navigate(base, sub.replaceFirst(prefix, ""));
				final JsonNode rhs = parseLiteralNode(lit);
				if (!compareOp(actual, rhs, op)) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}

			// Path/docId predicates
			if (expr.startsWith("path_docid_exists:")) {
				// Path predicates behave the same as in the path-only overload.
				final String coll = expr.substring("path_docid_exists:".length());
				final String id = extractDocIdFromPath(path, coll);
				if (id == null) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			if (expr.startsWith("path_docid_cmp:")) {
				final String rest = expr.substring("path_docid_cmp:".length());
				final int p1 = rest.indexOf('|');
				final int p2 = rest.indexOf('|', p1 + 1);
				if (p1 <= 0 || p2 <= p1) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String coll = rest.substring(0, p1);
				final String op = normalizeOp(rest.substring(p1 + 1, p2));
				final String lit = rest.substring(p2 + 1);
				final String id = extractDocIdFromPath(path, coll);
				if (id == null) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final JsonNode actual = TextNode.valueOf(id);
				final String rhsStr = stripQuotes(lit);
				final JsonNode rhs = TextNode.valueOf(rhsStr);
				if (!compareOp(actual, rhs, op)) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			if (expr.startsWith("path_docid_cmp2:")) {
				final String rest = expr.substring("path_docid_cmp2:".length());
				final String[] parts = rest.split("\\|", 3);
				if (parts.length < 3) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String collA = parts[0];
				final String op = normalizeOp(parts[1]);
				final String collB = parts[2];
				final String idA = extractDocIdFromPath(path, collA);
				final String idB = extractDocIdFromPath(path, collB);
				if (idA == null || idB == null) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final JsonNode left = TextNode.valueOf(idA);
				final JsonNode right = TextNode.valueOf(idB);
				if (!compareOp(left, right, op)) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}

			// Const-object comparison: get_const_cmp:<tmpl>|<inDocPath>|<op>|<rhsBinding>
			if (expr.startsWith("get_const_cmp:")) {
				// Split with limit 4 so the binding in the last part may contain '|'. The compared
				// value x comes from the binding and is placed on the left of op, and the document
				// value y is on the right.
				final String rest = expr.substring("get_const_cmp:".length());
				final String[] parts = rest.split("\\|", 4);
				if (parts.length < 4) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String tmpl = parts[0];
				final String inDocPath = parts[1];
				final String op = normalizeOp(parts[2]);
				final String rhsBind = parts[3]; // e.g., resource.data.<prop> | request.auth.* | request.query.* | docId:<COLL>
				// The template resolves to the key of a second document. Any unresolved token
				// gives null and fails here before the DataSource is touched.
				final String resolved = resolveTemplate(tmpl, ctx, path);
				if (resolved == null || resolved.isEmpty()) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final JsonNode doc = ds.get(resolved);
				if (doc == null) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				// An empty inDocPath returns the whole document as y.
				final JsonNode y = navigate(doc, inDocPath);
				if (y == null || y.isNull()) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				// Resolve x based on binding
				if (rhsBind.startsWith("resource.data")) {
					// "resource.data.owner" becomes "data.owner" and is navigated from the root of
					// the current document, so that document is expected to hold a "data" member.
					final JsonNode cur = ds.get(path);
					if (cur == null) {
						return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
					}
					final String prop = rhsBind.replaceFirst("^resource\\.", ""); // keep leading 'data.'...
					final JsonNode actual = navigate(cur, prop);
					if (!compareOp(actual, y, op)) {
						return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
					}
					continue;
				}
				if (rhsBind.startsWith("request.auth") || rhsBind.startsWith("request.query")) {
					final JsonNode base = rhsBind.startsWith("request.auth") ? ctx.auth() : ctx.query();
					// Here the bare "request.auth" becomes "auth", which the prefix regex strips
					// to "", so it resolves to the whole auth object.
					final String sub = rhsBind.substring("request.".length());
					final String prefix = rhsBind.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?";
					final JsonNode actual = navigate(base, sub.replaceFirst(prefix, ""));
					if (!compareOp(actual, y, op)) {
						return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
					}
					continue;
				}
				if (rhsBind.startsWith("docId:")) {
					final String coll = rhsBind.substring("docId:".length());
					// A docId binding compares the path segment as text, so it only equals a
					// textual y, never a numeric one.
					final String id = extractDocIdFromPath(path, coll);
					if (id == null) {
						return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
					}
					final JsonNode actual = TextNode.valueOf(id);
					if (!compareOp(actual, y, op)) {
						return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
					}
					continue;
				}
				// An empty binding and any binding that is not recognised both fail.
				if (rhsBind.isEmpty()) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
			}

			// Trigger resource data-only predicate (exists of current path)
			if (expr.equals("exists_resource")) {
				// Matches the exact expression "exists_resource" and checks that the current path
				// itself exists in ds.
				final boolean ok = ds.exists(path);
				if (!ok) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}

			// Shared pass-through predicate: exists:<ctxPath> with request.* base → evaluate; else unsupported
			if (expr.startsWith("exists:")) {
				final String ctxPath = expr.substring("exists:".length());
				if (!(ctxPath.startsWith("request.auth") || ctxPath.startsWith("request.query"))) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String sub = ((ctxPath.equals("request.auth") || ctxPath.equals("request.query"))
						? ""
						: ctxPath.substring("request.".length()));
				final JsonNode base = ctxPath.startsWith("request.auth") ? ctx.auth() : ctx.query();
				final String prefix = ctxPath.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?";
				final JsonNode node = navigate(base, sub.replaceFirst(prefix, ""));
				if (node == null || node.isNull()) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}

			// Template resource predicates minimal
			if (expr.startsWith("exists_template:")) {
				// The template is resolved and stripped of a leading '/', then only existence is
				// checked; the document is not read.
				final String tmpl = expr.substring("exists_template:".length());
				final String resolved = resolveTemplate(tmpl, ctx, path);
				if (resolved == null || resolved.isEmpty()) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				// Interpret resolved as a resource path/ID and verify existence via DataSource
				final boolean ok = ds.exists(normalizeResolvedPath(resolved));
				if (!ok) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			if (expr.startsWith("get_template:")) {
				final String tmpl = expr.substring("get_template:".length());
				final String resolved = resolveTemplate(tmpl, ctx, path);
				if (resolved == null || resolved.isEmpty()) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				// If DataSource cannot provide data, fail closed
				final JsonNode doc = ds.get(normalizeResolvedPath(resolved));
				if (doc == null) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			if (expr.startsWith("get_template_cmp:")) {
				final String rest = expr.substring("get_template_cmp:".length());
				// The format is get_template_cmp:<tmpl>|<propPath>|<op>|<literal>. The literal is
				// parsed by parseLiteralNode, so 5 is numeric and '5' is text.
				final String[] parts = rest.split("\\|", 4);
				if (parts.length < 4) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String tmpl = parts[0];
				final String propPath = parts[1];
				final String op = normalizeOp(parts[2]);
				final String lit = parts[3];
				final String resolved = resolveTemplate(tmpl, ctx, path);
				if (resolved == null || resolved.isEmpty()) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final JsonNode doc = ds.get(normalizeResolvedPath(resolved));
				if (doc == null) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final JsonNode actual = navigate(doc, propPath);
				final JsonNode rhs = parseLiteralNode(lit);
				if (!compareOp(actual, rhs, op)) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}

			// Resource data object predicates (non-template)
			if (expr.startsWith("get_obj_eq:")) {
				// Format: get_obj_eq:<JSON path starting with resource.>=<literal>
				final String rest = expr.substring("get_obj_eq:".length());
				// lastIndexOf lets the path contain '=' but not the literal. For example,
				// "resource.data.status=active" gives target "resource.data.status" and literal
				// "active", which is navigated as "data.status". eq <= 0 rejects a missing '=' or
				// an empty target.
				final int eq = rest.lastIndexOf('=');
				if (eq <= 0) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String target = rest.substring(0, eq);
				final String literal = rest.substring(eq + 1);
				final String propPath = target.replaceFirst("^resource\\.", "");
				// The current resource is read at the raw path, with no template and no
				// normalisation.
				final JsonNode doc = ds.get(path);
				if (doc == null) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final JsonNode actual = navigate(doc, propPath);
				if (!equalsLiteral(actual, literal)) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			if (expr.startsWith("get_obj_chain_eq:")) {
				// Format: get_obj_chain_eq:<templateBase>|<propPath>=<literal>
				final String rest = expr.substring("get_obj_chain_eq:".length());
				// The template ends at the first '|' and the literal starts after the last '='. eq
				// <= p1 requires the '=' to come after the pipe, so neither the template nor the
				// property path may be empty.
				final int p1 = rest.indexOf('|');
				final int eq = rest.lastIndexOf('=');
				if (p1 <= 0 || eq <= p1) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String baseTmpl = rest.substring(0, p1);
				final String propPath = rest.substring(p1 + 1, eq);
				final String literal = rest.substring(eq + 1);
				final String resolved = resolveTemplate(baseTmpl, ctx, path);
				if (resolved == null || resolved.isEmpty()) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final JsonNode doc = ds.get(normalizeResolvedPath(resolved));
				if (doc == null) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final JsonNode actual = navigate(doc, propPath);
				if (!equalsLiteral(actual, literal)) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			if (expr.startsWith("get_obj_cmp:")) {
				// Format: get_obj_cmp:<JSON path>|<op>|'<literal>'
				final String rest = expr.substring("get_obj_cmp:".length());
				// Parsed with indexOf like path_docid_cmp, so the literal after the second '|' may
				// contain further pipes.
				final int p1 = rest.indexOf('|');
				final int p2 = rest.indexOf('|', p1 + 1);
				if (p1 <= 0 || p2 <= p1) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String target = rest.substring(0, p1);
				String op = rest.substring(p1 + 1, p2);
				final String lit = rest.substring(p2 + 1);
				op = normalizeOp(op);
				// The document is read before the target is stripped of "resource.", and a missing
				// document fails before any comparison.
				final JsonNode doc = ds.get(path);
				if (doc == null) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String propPath = target.replaceFirst("^resource\\.", "");
				final JsonNode actual = navigate(doc, propPath);
				final JsonNode rhs = parseLiteralNode(lit);
				if (!compareOp(actual, rhs, op)) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			if (expr.startsWith("get_obj_chain_cmp:")) {
				// Format: get_obj_chain_cmp:<templateBase>|<propPath>|<op>|<value>
				final String rest = expr.substring("get_obj_chain_cmp:".length());
				// The format is get_obj_chain_cmp:<templateBase>|<propPath>|<op>|<value>. It is
				// the chained form of get_obj_cmp, with the document located through a resolved
				// template.
				final String[] parts = rest.split("\\|", 4);
				if (parts.length < 4) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String baseTmpl = parts[0];
				final String propPath = parts[1];
				final String op = normalizeOp(parts[2]);
				final String lit = parts[3];
				final String resolved = resolveTemplate(baseTmpl, ctx, path);
				if (resolved == null || resolved.isEmpty()) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final JsonNode doc = ds.get(normalizeResolvedPath(resolved));
				if (doc == null) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final JsonNode actual = navigate(doc, propPath);
				final JsonNode rhs = parseLiteralNode(lit);
				if (!compareOp(actual, rhs, op)) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			if (expr.startsWith("slice_cmp:")) {
				// Format: slice_cmp:<LHS>|<START>|<LEN>|<OP>|'<RHS-JSON-ARRAY>'
				final String rest = expr.substring("slice_cmp:".length());
				// A start or length that fails to parse defaults to 0, and a length of 0 always
				// produces an empty slice.
				final String[] parts = rest.split("\\|", 5);
				if (parts.length < 5) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String lhsTok = parts[0];
				final int start = parseIntSafe(parts[1], 0);
				final int len = parseIntSafe(parts[2], 0);
				final String op = normalizeOp(parts[3]);
				final String rhsTok = parts[4];
				final JsonNode lhsArr;
				// A left side beginning with '[' is an inline JSON array. Anything else is a path
				// into the current document, such as "resource.data.tags".
				if (lhsTok.startsWith("[")) {
					lhsArr = parseJson(lhsTok);
				} else {
					// Treat as resource data JSON path (e.g., data.tags)
					final JsonNode doc = ds.get(path);
					if (doc == null) {
						return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
					}
					final String propPath = lhsTok.replaceFirst("^resource\\.", "");
					lhsArr = navigate(doc, propPath);
				}
				if (lhsArr == null || !lhsArr.isArray()) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				final String rhsJson = stripQuotes(rhsTok);
				final JsonNode rhsArr = parseJson(rhsJson);
				if (rhsArr == null || !rhsArr.isArray()) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				// Compute slice deterministically: items from index s..e-1
				final JsonNode sliced = sliceArray(lhsArr, start, len);
				boolean ok;
				if (op.equals("==")) {
					ok = sliced.equals(rhsArr);
				} else if (op.equals("!=")) {
					ok = !sliced.equals(rhsArr);
				} else {
					// Ordering operators have no meaning for arrays here, so any op other than ==
					// or != fails.
					ok = false; // only == or != supported
				}
				if (!ok) {
					return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
				}
				continue;
			}
			if (expr.equals("get_obj_true")) {
				// Not supported; always fails
				return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
			}

			// Unknown predicate → fail-closed
			return new PreconditionsResult(false, Optional.of(Reason.context_precondition_failed));
		}
		// Only reached when every entry was recognised and passed.
		return new PreconditionsResult(true, Optional.empty());
	}

	// ---------------------------------------------------------------------------------------
	// Private helpers
	// ---------------------------------------------------------------------------------------

	/** REQUEST-only: ctx_in:<ctxPath>|<jsonArray> */
	private static boolean evaluateCtxIn(final String expr, final AuthContext ctx) {
		// The format is ctx_in:<bind>|<jsonArray>. sep <= 0 rejects a missing pipe or an empty
		// binding. Only '|' is a separator, so commas belong to the array.
		final String rest = expr.substring("ctx_in:".length());
		final int sep = rest.indexOf('|');
		if (sep <= 0) {
			return false;
		}
		final String bind = rest.substring(0, sep);
		final String arrayJson = rest.substring(sep + 1);

		if (!(bind.startsWith("request.auth") || bind.startsWith("request.query"))) {
			return false;
		}

		final JsonNode actual = contextValue(bind, ctx);
		// An absent or null context value fails before the list is parsed, so null can never be
		// "in" a list.
		if (actual == null || actual.isNull()) {
			return false;
		}

		// The list must be strict JSON, with no lenient fallback. For example, role "editor"
		// matches ["admin","editor"], and the number 1 matches [1.0] because numbers are compared
		// by value.
		final JsonNode values = parseJson(arrayJson);
		if (values == null || !values.isArray()) {
			return false;
		}

		for (final JsonNode value : values) {
			if (compareOp(actual, value, "==")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves a request binding to a node by the same steps as the inline code in the check
	 * methods. It returns null for bases other than auth or query and also when a key is missing.
	 */
	private static JsonNode contextValue(final String bind, final AuthContext ctx) {
		if (!(bind.startsWith("request.auth") || bind.startsWith("request.query"))) {
			return null;
		}
		final String sub = (bind.equals("request.auth") || bind.equals("request.query"))
				? ""
				: bind.substring("request.".length());
		final JsonNode root = bind.startsWith("request.auth") ? ctx.auth() : ctx.query();
		final String prefix = bind.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?";
		return navigate(root, sub.replaceFirst(prefix, ""));
	}

	/**
	 * REQUEST-only: fn_cmp:<FUNC>|<ARG1>|<ARGTAIL>|<OP>|<RHS>
	 * - ARG1 may be a binding (request.auth|request.query … or number/string literal)
	 * - ARGTAIL is optional (e.g., for REPLACE(findSingle, replaceSingle))
	 */
	private static boolean evaluateFnCmp(final String expr, final AuthContext ctx) {
		// The format is fn_cmp:<FUNC>|<ARG1>|<ARGTAIL>|<OP>|<RHS>. Limit -1 keeps empty fields, so
		// "LOWER|request.auth.name||==|'bob'" still yields 5 parts with an empty argTail. Parts
		// after the fifth are ignored. For example, name "Bob" lowers to "bob", which equals the
		// right side.
		final String rest = expr.substring("fn_cmp:".length());
		final String[] parts = rest.split("\\|", -1);
		if (parts.length < 5) {
			return false;
		}
		final String fn = parts[0];
		final String base = parts[1];
		final String argTail = parts[2] == null ? "" : parts[2];
		final String op = normalizeOp(parts[3]);
		final String rhsTok = parts[4];
		// The right side is parsed once here, and only SPLIT replaces it with an array.
		JsonNode rhs = parseLiteralNode(rhsTok);
		JsonNode baseNode = null;
		// A base that is not an auth or query binding is read as a literal, so "'abc'" is text and
		// 3 is a number.
		if (base.startsWith("request.auth") || base.startsWith("request.query")) {
			final String sub = (base.equals("request.auth") || base.equals("request.query"))
					? ""
					: base.substring("request.".length());
			final JsonNode root = base.startsWith("request.auth") ? ctx.auth() : ctx.query();
			final String prefix = base.startsWith("request.auth") ? "^auth\\.?" : "^query\\.?";
			baseNode = navigate(root, sub.replaceFirst(prefix, ""));
		} else {
			// literal base path
			baseNode = parseLiteralNode(base);
		}
		// A missing binding stops here. A JSON null base passes this check but fails later in
		// requireText, or in the type checks of SIZE and HAS_OBAAS.
		if (baseNode == null) {
			return false;
		}

		JsonNode value;
		// Any exception, including the one from requireText for non-text input, makes the
		// predicate false instead of propagating.
		try {
			switch (fn) {
				case "LOWER":
					value = TextNode.valueOf(FunctionEval.lower(requireText(baseNode)));
					break;
				case "UPPER":
					value = TextNode.valueOf(FunctionEval.upper(requireText(baseNode)));
					break;
				case "TRIM":
					value = TextNode.valueOf(FunctionEval.trim(requireText(baseNode)));
					break;
				case "REPLACE": {
					// With max 2, "'-','_'" splits into "'-'" and "'_'". The quotes are stripped
					// before the replacement is applied.
					final String[] args = splitArgs(argTail, 2);
					if (args.length < 2) {
						return false;
					}
					final String a1 = stripQuotes(args[0]);
					final String a2 = stripQuotes(args[1]);
					value = TextNode.valueOf(FunctionEval.replace(requireText(baseNode), a1, a2));
					break;
				}
				case "SIZE":
					// Text is measured by FunctionEval.size, arrays and objects by their element
					// count, and any other node type fails.
					if (baseNode.isTextual()) {
						value = IntNode.valueOf(FunctionEval.size(baseNode.asText()));
					} else if (baseNode.isArray() || baseNode.isObject()) {
						value = IntNode.valueOf(baseNode.size());
					} else {
						return false;
					}
					break;
				case "SPLIT": {
					// Only support returning array and comparing to JSON array RHS
					final String[] args = splitArgs(argTail, 1);
					if (args.length < 1) {
						return false;
					}
					final String delim = stripQuotes(args[0]);
					value = FunctionEval.split(requireText(baseNode), delim);
					// The right side is reparsed as an array. First a strict parse is tried, then
					// the lenient parser, so "['a','b']" is also accepted.
					final String rhsJson = stripQuotes(rhsTok);
					JsonNode rhsArr = parseJson(rhsJson);
					if (rhsArr == null || !rhsArr.isArray()) {
						// Try a lenient parser for JSON-like arrays with single quotes, unquoted tokens
						rhsArr = parseJsonArrayLenient(rhsJson);
					}
					if (rhsArr == null || !rhsArr.isArray()) {
						return false;
					}
					rhs = rhsArr;
					break;
				}
				case "REGEXP_LIKE": {
					final String[] args = splitArgs(argTail, 1);
					if (args.length < 1) {
						return false;
					}
					// The pattern is passed on as written, without stripQuotes.
					final String pattern = args[0];
					final boolean ok = FunctionEval.regexLike(requireText(baseNode), pattern);
					value = BooleanNode.valueOf(ok);
					break;
				}
				case "TO_BOOLEAN":
					// The result is a BooleanNode, so it only equals a true or false literal on
					// the right side.
					value = BooleanNode.valueOf(FunctionEval.toBoolean(baseNode));
					break;
				case "ABS":
					// The numeric functions return a DecimalNode, and equalScalars compares by
					// value, so a result of 5.0 equals a right side of 5.
					value = new DecimalNode(FunctionEval.abs(FunctionEval.requireNumber(baseNode)));
					break;
				case "CEIL":
					value = new DecimalNode(FunctionEval.ceil(FunctionEval.requireNumber(baseNode)));
					break;
				case "FLOOR":
					value = new DecimalNode(FunctionEval.floor(FunctionEval.requireNumber(baseNode)));
					break;
				case "ROUND":
					value = new DecimalNode(FunctionEval.round(FunctionEval.requireNumber(baseNode)));
					break;
				case "SQRT":
					value = new DecimalNode(FunctionEval.sqrt(FunctionEval.requireNumber(baseNode)));
					break;
				case "POWER": {
					final String[] args = splitArgs(argTail, 1);
					if (args.length < 1) {
						return false;
					}
					// The exponent must be a numeric literal; a binding or quoted text fails.
					final JsonNode expNode = parseLiteralNode(args[0]);
					if (expNode == null || !expNode.isNumber()) {
						return false;
					}
					final BigDecimal res = FunctionEval.power(FunctionEval.requireNumber(baseNode), expNode.decimalValue());
					value = new DecimalNode(res);
					break;
				}
				case "HAS_OBAAS": {
					// fn_cmp:HAS_OBAAS|request.query.attributes|<argTail: op, [list]>|==|boolean
					final String[] args = splitArgs(argTail, 1);
					// With max 1, splitArgs yields the mode plus the untouched remainder, so the
					// list keeps its inner commas. For example, base ["a","b"] with "hasAny,
					// ['b','c']" and right side true gives hasAny true, which equals true.
					if (args.length < 2) {
						return false;
					}
					// The mode is read from the first argument and the list from the rest.
					final String arrTok = args[1];
					// The mode is lowercased and matched by contains, in the order hasall, hasany,
					// hasonly. A text naming several modes takes the first of these.
					final String modeTok = args[0] == null ? "" : args[0].trim();
					if (!baseNode.isArray()) {
						return false;
					}
					// RHS is boolean literal, enforce equality
					final String rhsBoolStr = stripQuotes(rhsTok);
					// The right side must be a boolean literal; the comparison at the end then
					// checks the set result against it.
					final JsonNode rhsNode = parseLiteralNode(rhsBoolStr);
					if (rhsNode == null || !rhsNode.isBoolean()) {
						return false;
					}
					final boolean required = rhsNode.asBoolean();
					// Parse right-side JSON-ish array (strict/lenient)
					final String json = stripQuotes(arrTok);
					JsonNode arrB = parseJson(json);
					if (arrB == null || !arrB.isArray()) {
						arrB = parseJsonArrayLenient(json);
					}
					if (arrB == null || !arrB.isArray()) {
						return false;
					}
					// The sets use JsonNode equality, so the text "1" and the number 1 are
					// different members, and duplicates collapse.
					final Set<JsonNode> nodeSet = new HashSet<>();
					baseNode.forEach(nodeSet::add);
					final Set<JsonNode> arrSet = new HashSet<>();
					arrB.forEach(arrSet::add);
					final String m = modeTok.toLowerCase();
					final boolean result;
					if (m.contains("hasall")) {
						result = nodeSet.containsAll(arrSet);
					} else if (m.contains("hasany")) {
						boolean any = false;
						for (final JsonNode v : arrSet) {
							if (nodeSet.contains(v)) {
								any = true;
								break;
							}
						}
						result = any;
					} else if (m.contains("hasonly")) {
						boolean allInset = true;
						for (final JsonNode v : nodeSet) {
							if (!arrSet.contains(v)) {
								allInset = false;
								break;
							}
						}
						// hasonly passes when every base element is in the list. An empty base
						// passes, and the list may hold extra items.
						result = allInset || nodeSet.isEmpty();
					} else {
						// Unknown mode → fail-closed
						return false;
					}
					value = BooleanNode.valueOf(result);
					break;
				}
				default:
					return false;
			}
		} catch (Exception ex) {
			return false;
		}

		// The computed value is the left operand. SPLIT results are arrays, so they are compared
		// structurally with the right-side array.
		return compareOp(value, rhs, op);
	}

	/**
	 * Throws for null or non-text input. evaluateFnCmp catches the exception and turns it into a
	 * failed predicate.
	 */
	private static String requireText(final JsonNode value) {
		if (value == null || !value.isTextual()) {
			throw new IllegalArgumentException("not a string");
		}
		return value.asText();
	}

	/** Split arguments by top-level commas, honoring single-quoted strings. */
	private static String[] splitArgs(final String tail, final int max) {
		// A null or empty tail gives zero arguments, which every caller treats as missing
		// arguments.
		if (tail == null || tail.isEmpty()) {
			return new String[0];
		}
		final List<String> out = new ArrayList<>();
		final StringBuilder cur = new StringBuilder();
		boolean inSingle = false;
		for (int i = 0; i < tail.length(); i++) {
			final char ch = tail.charAt(i);
			// Quotes stay in the output and are removed later by stripQuotes. Inside a quoted
			// string, '' is kept as the two characters, and quoting stays on.
			if (ch == '\'') {
				if (inSingle && i + 1 < tail.length() && tail.charAt(i + 1) == '\'') {
					cur.append("''");
					i++;
					continue;
				}
				inSingle = !inSingle;
				cur.append(ch);
				continue;
			}
			if (ch == ',' && !inSingle) {
				out.add(cur.toString().trim());
				cur.setLength(0);
				// max limits the number of splits, not the number of results. After max commas,
				// the rest of the tail becomes one final argument, so up to max+1 values are
				// returned. For example, "a,b,c" with max 1 gives ["a", "b,c"].
				if (max > 0 && out.size() >= max) {
					// take remainder as last arg
					if (i + 1 < tail.length()) {
						cur.append(tail.substring(i + 1).trim());
					}
					break;
				}
				continue;
			}
			cur.append(ch);
		}
		// A trailing comma adds nothing, but an empty middle argument such as "a,,b" is kept as
		// "".
		if (cur.length() > 0) {
			out.add(cur.toString().trim());
		}
		return out.toArray(String[]::new);
	}

	/** Extract single docId segment under collection from a path. */
	private static String extractDocIdFromPath(final String path, final String collection) {
		// Splitting "/users/42" gives ["", "users", "42"]. With "#n", segment n is returned, so
		// "#2" gives "42" and "#0" gives null because segment 0 is empty.
		if (path == null || path.isEmpty() || collection == null || collection.isEmpty()) {
			return null;
		}
		final String[] segs = path.split("/");
		if (collection.startsWith("#")) {
			final int index = parseIntSafe(collection.substring(1), -1);
			return (index >= 0 && index < segs.length && !segs[index].isEmpty()) ? segs[index] : null;
		}
		String found = null;
		// Without '#', the segment after the last occurrence of the collection name wins. For
		// "a/users/1/users/2" and "users", the result is "2". A name in the final segment has no
		// successor and is skipped.
		for (int i = 0; i + 1 < segs.length; i++) {
			if (collection.equals(segs[i])) {
				found = segs[i + 1];
			}
		}
		return (found == null || found.isEmpty()) ? null : found;
	}

	/** Navigate JsonNode using dot path, supporting array indexes like a[0]. */
	private static JsonNode navigate(final JsonNode root, final String path) {
		// A null or empty path returns the root unchanged. That is how bare bindings such as
		// "request.auth" resolve to the whole object.
		if (root == null || path == null || path.isEmpty()) {
			return root;
		}
		// Each dot segment is a key, optionally followed by one or more [i] indexes. For example,
		// "items[1].tags[0]" reads key items, index 1, key tags, index 0.
		final String[] parts = path.split("\\.");
		JsonNode cur = root;
		for (String p : parts) {
			if (cur == null) {
				return null;
			}
			final int idxStart = p.indexOf('[');
			if (idxStart != -1) {
				final String base = p.substring(0, idxStart);
				if (!base.isEmpty()) {
					// "[0]" with no key indexes the current node directly.
					cur = cur.get(base);
				}
				int pos = idxStart;
				while (cur != null && pos < p.length() && p.charAt(pos) == '[') {
					final int end = p.indexOf(']', pos);
					if (end == -1) {
						break;
					}
					final String num = p.substring(pos + 1, end);
					final int i = parseIntSafe(num, -1);
					// An index on a non-array, a negative index, an index out of range or a
					// non-numeric index makes the whole result null.
					if (!cur.isArray() || i < 0 || i >= cur.size()) {
						cur = null;
						break;
					}
					cur = cur.get(i);
					pos = end + 1;
				}
			} else {
				// Jackson's get(String) returns null for a missing key or for a node that is not
				// an object, and the next loop pass then returns null.
				cur = cur.get(p);
			}
		}
		return cur;
	}

	/**
	 * Whitespace is trimmed before parsing. Null or malformed input returns def, because the
	 * exception is swallowed.
	 */
	private static int parseIntSafe(final String s, final int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception ignored) {
			return def;
		}
	}

	/**
	 * A null op becomes "==". Only "=" and "<>" are rewritten, so any other unknown operator
	 * reaches compareOp and fails there.
	 */
	private static String normalizeOp(final String op) {
		if (op == null) {
			return "==";
		}
		return switch (op) {
			case "=" -> "==";
			case "<>" -> "!=";
			default -> op;
		};
	}

	/**
	 * Removes exactly one pair of outer single quotes after trimming. Double quotes are left
	 * alone, and a lone "'" is returned as is.
	 */
	private static String stripQuotes(final String s) {
		if (s == null) {
			return null;
		}
		final String t = s.trim();
		if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) {
			return t.substring(1, t.length() - 1);
		}
		return t;
	}

	/**
	 * Returns null instead of throwing on malformed or null input, so callers can test for null or
	 * non-array results.
	 */
	private static JsonNode parseJson(final String json) {
		try {
			final ObjectMapper mapper = new ObjectMapper();
			return mapper.readTree(json);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Lenient parser for JSON-like arrays where elements may be single-quoted or unquoted tokens.
	 * Returns a JSON array if the input looks like an array; otherwise null.
	 */
	private static ArrayNode parseJsonArrayLenient(final String jsonish) {
		// Input is accepted only when it is wrapped in brackets. Any exception during parsing
		// yields null.
		final ObjectMapper mapper = new ObjectMapper();
		try {
			if (jsonish == null) {
				return null;
			}
			final String t = jsonish.trim();
			if (!(t.startsWith("[") && t.endsWith("]"))) {
				return null;
			}
			// First, try strict with single→double conversion
			// Every single quote is turned into a double quote before the strict parse, so
			// ['a','b'] becomes ["a","b"].
			final String normalized = t.replace('\'', '"');
			final JsonNode n = parseJson(normalized);
			if (n != null && n.isArray()) {
				return (ArrayNode) n;
			}
			// Lenient token parse; tokens are added as strings
			final ArrayNode out = mapper.createArrayNode();
			final String body = t.substring(1, t.length() - 1);
			if (body.isEmpty()) {
				return out;
			}
			final StringBuilder cur = new StringBuilder();
			boolean inDq = false, inSq = false;
			for (int i = 0; i < body.length(); i++) {
				final char ch = body.charAt(i);
				if (ch == '"' && !inSq) {
					inDq = !inDq;
					cur.append(ch);
					continue;
				}
				if (ch == '\'' && !inDq) {
					inSq = !inSq;
					cur.append(ch);
					continue;
				}
				// Commas split tokens only outside quotes. An empty token between two commas is
				// added as "".
				if (ch == ',' && !inDq && !inSq) {
					// flush token
					String tok = cur.toString().trim();
					cur.setLength(0);
					if (tok.startsWith("\"") && tok.endsWith("\"")) {
						tok = tok.substring(1, tok.length() - 1);
					} else if (tok.startsWith("'") && tok.endsWith("'")) {
						tok = tok.substring(1, tok.length() - 1);
					}
					out.add(tok);
					continue;
				}
				cur.append(ch);
			}
			// flush last token
			String tok = cur.toString().trim();
			if (!tok.isEmpty()) {
				if (tok.startsWith("\"") && tok.endsWith("\"")) {
					tok = tok.substring(1, tok.length() - 1);
				} else if (tok.startsWith("'") && tok.endsWith("'")) {
					tok = tok.substring(1, tok.length() - 1);
				}
				out.add(tok);
			}
			return out;
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Literals are typed in this order: quoted text, then true or false in any case, then a JSON
	 * number when the literal starts with a digit or '-', and plain text otherwise. For example,
	 * '42' is text, 42 is a number and admin is the text "admin".
	 */
	private static JsonNode parseLiteralNode(final String lit) {
		if (lit == null) {
			return null;
		}
		final String raw = lit.trim();
		// String literal in single or double quotes
		final boolean singleQuoted = raw.length() >= 2 && raw.startsWith("'") && raw.endsWith("'");
		final boolean doubleQuoted = raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"");
		if (singleQuoted || doubleQuoted) {
			final String s = stripQuotes(raw);
			// Quoted content goes through RuleStringLiterals.unescapeParserString after the outer
			// quotes are removed.
			return TextNode.valueOf(RuleStringLiterals.unescapeParserString(s));
		}
		final String t = raw;
		if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
			return BooleanNode.valueOf(Boolean.parseBoolean(t));
		}
		// Safe numeric parse
		try {
			// A number is tried only when the first character is a digit or '-'. A failed parse,
			// such as for "-abc", falls through to plain text.
			if (!t.isEmpty() && (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-')) {
				final JsonNode n = parseJson(t);
				if (n != null && n.isNumber()) {
					return n;
				}
			}
		} catch (Exception ignored) {
		}
		// Fallback: treat as plain text
		return TextNode.valueOf(t);
	}

	/**
	 * Fails whenever either side is missing or JSON null. For non-arrays, "!=" is the negation of
	 * equalScalars, so the number 1 != the text "1" is true. An operator that is not recognised is
	 * false.
	 */
	private static boolean compareOp(final JsonNode a, final JsonNode b, final String op) {
		if (a == null || a.isNull() || b == null || b.isNull()) {
			return false;
		}
		return switch (op) {
			case "==" -> a.isArray() ? a.equals(b) : equalScalars(a, b);
			case "!=" -> a.isArray() ? !a.equals(b) : !equalScalars(a, b);
			case ">", ">=", "<", "<=" -> {
				final int cmp = compare(a, b);
				// MIN_VALUE marks a pair of values with no common type for ordering, such as a
				// number and text, and makes the ordering fail.
				if (cmp == Integer.MIN_VALUE) yield false;
				yield switch (op) {
					case ">" -> cmp > 0;
					case ">=" -> cmp >= 0;
					case "<" -> cmp < 0;
					case "<=" -> cmp <= 0;
					default -> false;
				};
			}
			default -> false;
		};
	}

	/**
	 * Numbers compare by decimal value, so 1 equals 1.00. Values of different types are never
	 * equal.
	 */
	private static boolean equalScalars(final JsonNode a, final JsonNode b) {
		if (a.isNumber() && b.isNumber()) {
			return a.decimalValue().compareTo(b.decimalValue()) == 0;
		}
		if (a.isTextual() && b.isTextual()) {
			return a.asText().equals(b.asText());
		}
		if (a.isBoolean() && b.isBoolean()) {
			return a.asBoolean() == b.asBoolean();
		}
		return false;
	}

	/**
	 * Numbers are ordered by value, text lexicographically by String.compareTo, and booleans with
	 * false below true. Any other pairing returns the MIN_VALUE sentinel.
	 */
	private static int compare(final JsonNode a, final JsonNode b) {
		if (a == null || b == null) {
			return Integer.MIN_VALUE;
		}
		if (a.isNumber() && b.isNumber()) {
			final BigDecimal da = a.decimalValue();
			final BigDecimal db = b.decimalValue();
			return da.compareTo(db);
		}
		if (a.isTextual() && b.isTextual()) {
			return a.asText().compareTo(b.asText());
		}
		if (a.isBoolean() && b.isBoolean()) {
			return Boolean.compare(a.asBoolean(), b.asBoolean());
		}
		return Integer.MIN_VALUE;
	}

	// Deterministic ARRAY_SLICE(start,length): start is 0-based, clamp to [0, n]; length >= 0, clamp to n - start.
	private static JsonNode sliceArray(final JsonNode arr, final int start, final int len) {
		final ObjectMapper mapper = new ObjectMapper();
		final ArrayNode out = mapper.createArrayNode();
		if (arr == null || !arr.isArray() || len <= 0) {
			return out;
		}
		final int n = arr.size();
		final int s = Math.max(0, start);
		final int e = Math.max(s, Math.min(n, s + len));
		for (int i = s; i < e; i++) {
			out.add(arr.get(i));
		}
		return out;
	}

	/**
	 * Literal text is copied as is, and each {…} token is replaced. For example,
	 * "orgs/{request.auth.org}/users/{docId:users}" with auth {"org":"o1"} and path "users/42"
	 * gives "orgs/o1/users/42".
	 */
	private static String resolveTemplate(final String tmpl, final AuthContext ctx, final String requestPath) {
		if (tmpl == null) {
			return null;
		}
		final StringBuilder out = new StringBuilder();
		for (int i = 0; i < tmpl.length();) {
			final int open = tmpl.indexOf('{', i);
			if (open == -1) {
				out.append(tmpl.substring(i));
				break;
			}
			out.append(tmpl, i, open);
			final int close = tmpl.indexOf('}', open + 1);
			// An unclosed '{' rejects the whole template, while a stray '}' with no '{' before it
			// is copied literally.
			if (close == -1) {
				return null; // unbalanced braces
			}
			final String token = tmpl.substring(open + 1, close).trim();
			if (token.startsWith("request.")) {
				final String sub = token.substring("request.".length());
				JsonNode base = null;
				// A request token must continue with auth or query. Any other continuation leaves
				// base null and rejects the template.
				if (sub.startsWith("auth")) {
					final String authPath = sub.replaceFirst("^auth\\.?", "");
					base = navigate(ctx.auth(), authPath);
				} else if (sub.startsWith("query")) {
					final String qPath = sub.replaceFirst("^query\\.?", "");
					base = navigate(ctx.query(), qPath);
				}
				if (base == null || base.isNull()) {
					return null;
				}
				// Only text, number and boolean values can be inserted. Objects, arrays, missing
				// values and null reject the whole template.
				if (!(base.isTextual() || base.isNumber() || base.isBoolean())) {
					return null;
				}
				out.append(base.asText());
			} else if (token.startsWith("docId:")) {
				final String coll = token.substring("docId:".length());
				final String id = extractDocIdFromPath(requestPath, coll);
				if (id == null) {
					return null;
				}
				out.append(id);
			} else {
				return null; // unsupported token
			}
			i = close + 1;
		}
		return out.toString();
	}

	/**
	 * Unlike parseLiteralNode, a double-quoted literal is not unquoted, and the unquoted text gets
	 * no unescaping.
	 */
	private static boolean equalsLiteral(final JsonNode actual, final String lit) {
		if (actual == null || actual.isNull() || lit == null) {
			return false;
		}
		// Booleans
		if ("true".equalsIgnoreCase(lit) || "false".equalsIgnoreCase(lit)) {
			// A boolean literal matches only a boolean node: "true" does not equal the text
			// "true".
			return actual.isBoolean() && actual.asBoolean() == Boolean.parseBoolean(lit);
		}
		// Numbers
		try {
			if (!lit.isEmpty() && (Character.isDigit(lit.charAt(0)) || lit.charAt(0) == '-')) {
				// For example, "5" matches the number 5 or 5.0 but not the text "5". A malformed
				// number such as "-x" falls through to text comparison.
				final BigDecimal expected = new BigDecimal(lit);
				return actual.isNumber() && actual.decimalValue().compareTo(expected) == 0;
			}
		} catch (NumberFormatException ignored) {
		}
		// Strings (accept if quoted or plain token fallback)
		String s = lit;
		if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
			s = s.substring(1, s.length() - 1);
		}
		// At most one pair of outer single quotes is removed, and the text must then match
		// exactly, case-sensitive.
		return actual.isTextual() && actual.asText().equals(s);
	}
}
