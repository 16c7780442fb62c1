package oracle.dbtools.baas.authz.model;

import java.util.List;

import oracle.dbtools.baas.authz.parser.RuleToken;

/**
 * A compiled list rule: a boolean clause whose placeholders :1, :2, ... name the type and field
 * tokens at the same position.
 */
public record RuleJson(String conditions, List<RuleToken> type, List<RuleToken> field) {
}
