/*
 * A FieldDomain bounded below and above, each side absent when unbounded; every Bound records
 * whether its own value counts.
 */
package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

/** A range with optional lower and upper bounds. */
public record RangeDomain(Optional<Bound> lower, Optional<Bound> upper) implements FieldDomain {

	public record Bound(JsonNode value, boolean inclusive) {
	}
}
