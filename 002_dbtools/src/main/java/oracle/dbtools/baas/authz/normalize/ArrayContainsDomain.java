/*
 * A FieldDomain holding two JSON value sets, requireAll and allowAny, plus a single flag.
 */
package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

public record ArrayContainsDomain(Set<JsonNode> requireAll, Set<JsonNode> allowAny, boolean single) implements FieldDomain {
}
