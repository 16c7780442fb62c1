package oracle.dbtools.baas.authz.policy;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

import oracle.dbtools.baas.authz.model.Condition;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.parser.RuleParser;
import oracle.dbtools.baas.authz.util.Logs;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The operator policy for queries.
 * <p>
 * The allowed operator list:
 * {@code ==, !=, in, not in, >, >=, <, <=, array-contains, array-contains-all, array-contains-any}
 * <p>
 * {@code in}, {@code not in}, {@code array-contains-any} and {@code array-contains-all} require an array value;
 * {@code in}/{@code not in} and {@code array-contains-any} allow at most 10 elements.
 * {@code !=} and {@code array-contains} require a non-null scalar value.
 * At most 20 conditions are allowed per query.
 * <p>
 * See {@link #queryOperatorsAllowed(Query, Log)}.
 */
public final class OperatorPolicy {

	private OperatorPolicy () {
	}

	private static final Set<String> ALLOWED = Set.of(
		"==", "!=", "in", "not in", ">", ">=", "<", "<=",
		"array-contains", "array-contains-all", "array-contains-any"
	);

	/**
	 * Determines whether the query's operators are allowed.
	 */
	public static boolean queryOperatorsAllowed (Query q) { return queryOperatorsAllowed(q, null); }

	/**
	 * Determines whether the query's operators are allowed (with optional log).
	 */
	public static boolean queryOperatorsAllowed (Query q, Log log) {
		// A null query is rejected rather than treated as having no conditions.
		if (q == null) return false;
		// Protective threshold: too many predicates in the same query
		if (q.conditions().size() > 20) {
			if (log != null) log.info("operator policy: too many predicates");
			return false;
		}
		// The first failing condition ends the check, so later conditions are never examined or
		// logged.
		for (Condition c : q.conditions()) {
			// Matching is exact and case-sensitive, so "IN" or "not  in" is rejected.
			if (!ALLOWED.contains(c.op())) {
				if (log != null) {
					log.fine(Logs.fmt("operator not allowed: field={} op={}", c.field(), c.op()));
				}
				return false;
			}
			JsonNode v = c.value();
			switch (c.op()) {
				case "!=":
					// Both a missing value and a JSON null fail here. Objects pass, because only
					// arrays and nulls are excluded.
					if (v == null || v.isArray() || v.isNull()) {
						if (log != null)
							log.fine(Logs.fmt("operator {} requires scalar value for field {}", c.op(), c.field()));
						return false;
					}
					break;
				// Membership operators take an array; some have a size limit of 10
				case "in", "not in", "array-contains-any", "array-contains-all":
					if (v == null || !v.isArray()) {
						if (log != null)
							log.fine(Logs.fmt("operator {} requires array value for field {}", c.op(), c.field()));
						return false;
					}
					// Empty arrays pass, and exactly 10 elements pass. array-contains-all has no
					// size limit here.
					int size = v.size();
					if ((c.op().equals("in") || c.op().equals("not in")) && size > 10) {
						if (log != null) log.info("policy: membership list too large");
						return false;
					}
					if (c.op().equals("array-contains-any") && size > 10) {
						if (log != null) log.info("policy: CONTAINS_ANY too large");
						return false;
					}
					break;
				case "array-contains":
					if (v == null || v.isArray() || v.isNull()) {
						if (log != null)
							log.fine(Logs.fmt("operator array-contains requires scalar for field {}", c.field()));
						return false;
					}
					break;
				default:
					break; // ==, >, >=, <, <=: no restrictions on the value
			}
		}
		return true;
	}

	/**
	 * Determines whether the Rule operators are supported.
	 */
	public static boolean ruleOperatorsSupported (RuleParser.ParsedRule r) { return ruleOperatorsSupported(r, null); }

	/**
	 * A null rule counts as unsupported.
	 */
	public static boolean ruleOperatorsSupported (RuleParser.ParsedRule r, Log log) {
		boolean ok = r != null && !r.unsupported();
		if (!ok && log != null) {
			log.fine("rule operators not supported: branch marked unsupported");
		}
		return ok;
	}
}
