package oracle.dbtools.baas.authz.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * What a rule can read about the request: the caller's auth object and the query as sent.
 */
public record AuthContext(JsonNode auth, JsonNode query) {
}
