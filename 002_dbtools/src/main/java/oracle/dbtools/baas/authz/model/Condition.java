package oracle.dbtools.baas.authz.model;

import com.fasterxml.jackson.databind.JsonNode;

/** One where-condition of a query: field, operator and value. */
public record Condition(String field, String op, JsonNode value) {
}
