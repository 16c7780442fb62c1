/*
 * Helpers for comparing rule values: number canonicalization for set membership, and resolution of
 * request.auth or request.query references against an AuthContext.
 */
package oracle.dbtools.baas.authz.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.DecimalNode;

import java.util.Optional;

import oracle.dbtools.baas.authz.model.AuthContext;

/**
 * JSON helpers for the authorization engine.
 */
public final class JsonUtil {

	private JsonUtil() {
	}

	/**
	 * Numbers become one decimal form without trailing zeros, so 1, 1.0 and 1.00 are the same set
	 * member. Other values are returned as they are.
	 */
	public static JsonNode canonicalizeEqualityValue(final JsonNode value) {
		if (value != null && value.isNumber()) {
			// BigDecimal equality counts scale, so 1.0 and 1 differ until stripped; 1.50 becomes
			// 1.5 and 100 becomes 1E+2.
			return DecimalNode.valueOf(value.decimalValue().stripTrailingZeros());
		}
		return value;
	}

	/**
	 * Replaces a "request.auth.a.b" or "request.query.a" reference by the value it names. Missing
	 * or null values give empty.
	 */
	public static Optional<JsonNode> substituteAuth(final JsonNode reference, final AuthContext ctx) {
		final String ref = reference.asText();
		// Any reference not starting with request.auth is read from the query.
		JsonNode node = ref.startsWith("request.auth") ? ctx.auth() : ctx.query();
		final String rest = ref.substring(ref.startsWith("request.auth") ? "request.auth".length() : "request.query".length());
		// The rest keeps its leading dot, so .profile.name splits into an empty segment, which is
		// skipped, then profile and name; a missing field makes get return null and ends the walk.
		for (final String segment : rest.split("\\.")) {
			if (!segment.isEmpty()) {
				node = node == null ? null : node.get(segment);
			}
		}
		return node == null || node.isNull() || node.isMissingNode() ? Optional.empty() : Optional.of(node);
	}
}
