package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import org.junit.jupiter.api.Test;

/**
 * Document rules evaluated without a database: the rule helpers and a '%' over calls.
 */
class BAASServiceDocumentCelAuthorizerTest {

    @Test
    void ruleHelpersAndModuloOverCallsEvaluate() {
        BAASServiceDocumentCelAuthorizer authorizer = BAASServiceDocumentCelAuthorizer.fromRuleExpression(
                "size(request.auth.name) % 2 == 0 && 10 % size(request.auth.name) == 0 && request.auth.name.lower() == 'ab'");
        JsonObject body = Json.createObjectBuilder().add("data", Json.createObjectBuilder()).build();
        assertTrue(authorizer.authorize(Json.createObjectBuilder().add("name", "AB").build(), body));
        assertFalse(authorizer.authorize(Json.createObjectBuilder().add("name", "ABC").build(), body));
    }
}
