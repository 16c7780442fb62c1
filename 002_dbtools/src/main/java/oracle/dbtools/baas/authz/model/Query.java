/*
 * Describes a list query to be authorized: collection path segments, where-conditions, explicit
 * ordering as OrderBy pairs, a boxed limit and optional cursors.
 */
package oracle.dbtools.baas.authz.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Optional;

/** A list query: the collection path, its conditions, order, limit and cursors. */
public record Query(List<String> path, List<Condition> conditions, List<OrderBy> explicitOrder, Integer limit,
		Optional<JsonNode> cursors) {

	public record OrderBy(String field, String direction) {
	}
}
