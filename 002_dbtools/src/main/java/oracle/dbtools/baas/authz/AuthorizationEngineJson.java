/*
 * Parses the JSON query and rules into model objects, then tries each rule's parsed branches in
 * order until one allows the query. A branch is skipped when it uses unsupported operators or
 * fails its preconditions; otherwise it is normalized against the auth context and compared with
 * the normalized query. When no branch allows, the failure reason records what was seen: any
 * unsupported branch gives UNSUPPORTED, else a failed precondition, else no rule matched.
 */
package oracle.dbtools.baas.authz;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.baas.authz.eval.DataSource;
import oracle.dbtools.baas.authz.eval.PreconditionsEvaluator;
import oracle.dbtools.baas.authz.eval.SubsetChecker;
import oracle.dbtools.baas.authz.model.AuthContext;
import oracle.dbtools.baas.authz.model.AuthorizationDecision;
import oracle.dbtools.baas.authz.model.AuthorizationDecision.Status;
import oracle.dbtools.baas.authz.model.Condition;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.model.Reason;
import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.normalize.NormalizedQuery;
import oracle.dbtools.baas.authz.normalize.NormalizedRule;
import oracle.dbtools.baas.authz.normalize.QueryNormalizer;
import oracle.dbtools.baas.authz.normalize.RuleNormalizer;
import oracle.dbtools.baas.authz.parser.RuleParser;
import oracle.dbtools.baas.authz.parser.RuleToken;
import oracle.dbtools.baas.authz.policy.OperatorPolicy;
import oracle.dbtools.baas.authz.util.Logs;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Decides whether a list query may run under the list rules. Rules are not filters: a rule
 * allows the query only when its preconditions hold for the request and every field it
 * constrains is constrained by the query at least as tightly. One allowing rule branch is enough.
 */
public final class AuthorizationEngineJson {

	private final DataSource ds;
	private final Log log;

	public AuthorizationEngineJson(final DataSource ds, final Log log) {
		this.ds = ds;
		this.log = log;
	}

	/**
	 * The query is {"path": [..], "conditions": [{"field", "op", "value"}], "orderBy": [{"field",
	 * "direction"}], "limit": n, "cursors": ..}; each rule is {"conditions", "type", "field"}.
	 */
	public AuthorizationDecision authorize(final JsonNode queryJson, final ArrayNode rulesJson, final JsonNode authJson) {
		final Query q = toQuery(queryJson);
		if (q == null) {
			return AuthorizationDecision.of(Status.FAIL, Reason.invalid_query);
		}
		// Only the Logs helpers' forms of the query and auth data are logged, never the raw
		// objects.
		log.fine(Logs.fmt("authorize {} auth={}", Logs.safeQuery(q), Logs.safeAuth(authJson)));
		// Query operators are vetted before any rule is read, so a disallowed operator fails even
		// when some rule would allow the query.
		if (!OperatorPolicy.queryOperatorsAllowed(q, log)) {
			return AuthorizationDecision.of(Status.FAIL, Reason.operator_not_allowed);
		}
		final AuthContext ctx = new AuthContext(authJson, queryJson);
		// Path segments are joined with slashes, so ["orders", "42"] becomes orders/42, the form
		// the precondition check receives.
		final String path = String.join("/", q.path());
		final NormalizedQuery nq = QueryNormalizer.normalize(q, log);
		// These flags only choose the failure reason; a passing branch returns at once, whatever
		// they hold.
		boolean sawUnsupported = false;
		boolean preconditionFailed = false;
		for (final JsonNode ruleNode : rulesJson) {
			final RuleJson rule = toRule(ruleNode);
			log.fine(Logs.safeRule(rule));
			for (final RuleParser.ParsedRule branch : RuleParser.parse(rule)) {
				if (!OperatorPolicy.ruleOperatorsSupported(branch, log)) {
					sawUnsupported = true;
					continue;
				}
				if (!PreconditionsEvaluator.check(branch.preconditions(), ctx, ds, path, log).ok()) {
					preconditionFailed = true;
					continue;
				}
				final NormalizedRule nr = RuleNormalizer.normalize(branch, ctx, log);
				// The checks short-circuit: an unsatisfiable normalized rule allows nothing, and
				// the rule's fields must be present and type-compatible before the subset test
				// runs.
				if (!RuleNormalizer.isUnsat(nr)
						&& SubsetChecker.requiredFieldsPresent(nr, nq, log)
						&& SubsetChecker.typesMatch(nr, nq, log)
						&& SubsetChecker.isSubset(nq, nr, log)) {
					return AuthorizationDecision.pass();
				}
			}
		}
		// Unsupported outranks a failed precondition, so a rule set with both reports UNSUPPORTED.
		if (sawUnsupported) {
			return AuthorizationDecision.of(Status.UNSUPPORTED, Reason.rule_unsupported);
		}
		return AuthorizationDecision.of(Status.FAIL, preconditionFailed ? Reason.context_precondition_failed : Reason.no_rule_matched);
	}

	/** Null when the query is not an object with a path array and well-formed conditions. */
	private static Query toQuery(final JsonNode json) {
		// A missing path, or one that is not an array, rejects the whole query.
		if (json == null || !json.isObject() || !json.path("path").isArray()) {
			return null;
		}
		final List<String> path = new ArrayList<>();
		// Path entries are taken as text, so a number becomes its decimal string.
		json.get("path").forEach(p -> path.add(p.asText()));
		final List<Condition> conditions = new ArrayList<>();
		// A missing conditions member iterates as empty, giving a query without conditions; any
		// entry without a textual field and op rejects the whole query.
		for (final JsonNode c : json.path("conditions")) {
			if (!c.path("field").isTextual() || !c.path("op").isTextual()) {
				return null;
			}
			// The value is kept as the raw JsonNode and is null when absent.
			conditions.add(new Condition(c.get("field").asText(), c.get("op").asText(), c.get("value")));
		}
		final List<Query.OrderBy> order = new ArrayList<>();
		// The direction defaults to asc when absent.
		json.path("orderBy").forEach(o -> order.add(new Query.OrderBy(o.path("field").asText(), o.path("direction").asText("asc"))));
		// limit must be a JSON int; a long, a string or an absent member gives null.
		final Integer limit = json.path("limit").isInt() ? json.get("limit").intValue() : null;
		return new Query(path, conditions, order, limit, Optional.ofNullable(json.get("cursors")));
	}

	private static RuleJson toRule(final JsonNode json) {
		// The conditions member is taken as text, and a missing type or field gives an empty token
		// list.
		return new RuleJson(json.path("conditions").asText(), tokens(json.path("type")), tokens(json.path("field")));
	}

	private static List<RuleToken> tokens(final JsonNode array) {
		final List<RuleToken> out = new ArrayList<>();
		for (final JsonNode t : array) {
			// Nested arrays become path tokens, so ["a","b"] is a two-segment Path; every other
			// element becomes a Scalar holding its text.
			if (t.isArray()) {
				final List<String> segs = new ArrayList<>();
				t.forEach(s -> segs.add(s.asText()));
				out.add(new RuleToken.Path(segs));
			} else {
				out.add(new RuleToken.Scalar(t.asText()));
			}
		}
		return out;
	}
}
