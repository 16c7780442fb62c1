/*
 * The causes a denied AuthorizationDecision can carry as its reason.
 */
package oracle.dbtools.baas.authz.model;

/** Why a query was not allowed. */
public enum Reason {
	invalid_query,
	operator_not_allowed,
	context_precondition_failed,
	rule_unsupported,
	no_rule_matched
}
