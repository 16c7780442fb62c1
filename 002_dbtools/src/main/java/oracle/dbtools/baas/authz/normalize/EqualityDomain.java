/*
 * A FieldDomain that holds one set of JSON values, named allowed.
 */
package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

public record EqualityDomain(Set<JsonNode> allowed) implements FieldDomain {
}
