package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.Test;

/**
 * List rules evaluated for queries: the rule's CEL is compiled to the stored AST, kept in a plain
 * table in place of the BAAS rules view, and read back by the evaluator.
 */
class BAASRuleEvaluatorTest {

    private static final String PAYLOAD = "{\"segments\":[{\"literal\":\"users\"},{\"wildcard\":\"uid\"},{\"literal\":\"posts\"},{\"wildcard\":\"pid\"}]}";

    private static int evaluate(String rule, String query, String auth) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:rules;MODE=Oracle")) {
            try (Statement s = conn.createStatement()) {
                s.execute("CREATE SCHEMA IF NOT EXISTS BAASSYS");
                s.execute("DROP TABLE IF EXISTS BAASSYS.USER_BAAS_SECRULE");
                s.execute("CREATE TABLE BAASSYS.USER_BAAS_SECRULE (PATH VARCHAR(200), PAYLOAD VARCHAR(2000), RLIST BLOB)");
            }
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO BAASSYS.USER_BAAS_SECRULE VALUES (?, ?, ?)")) {
                ps.setString(1, "/users/_docId/posts/_docId");
                ps.setString(2, PAYLOAD);
                ps.setBytes(3, BAASServiceDocumentCelAuthorizer.serializeAst(rule, PAYLOAD));
                ps.execute();
            }
            return new BAASRuleEvaluator(conn, Log.get(BAASRuleEvaluatorTest.class)).evaluate("p1", query, auth);
        }
    }

    @Test
    void queryConstrainedAsTheRuleAsksIsAllowed() throws Exception {
        String rule = "uid == 'u1' && request.auth.role in ['editor', 'owner'] && resource.data.status in ['open', 'closed'] && resource.data.likes >= 10";
        String query = "{\"path\":[\"users\",\"u1\",\"posts\"],\"conditions\":["
                + "{\"field\":\"status\",\"op\":\"==\",\"value\":\"open\"},{\"field\":\"likes\",\"op\":\">\",\"value\":20}]}";
        String editor = "{\"role\":\"editor\"}";
        assertEquals(1, evaluate(rule, query, editor));
        // Another user's collection, or a caller without the role: a precondition fails.
        assertEquals(-1, evaluate(rule, query.replace("u1", "u2"), editor));
        assertEquals(-1, evaluate(rule, query, "{\"role\":\"reader\"}"));
        // Rules are not filters: a query wider than the rule is denied.
        assertEquals(-1, evaluate(rule, query.replace("20", "5"), editor));
    }

    @Test
    void ownerFieldMustBePinnedToTheCaller() throws Exception {
        String rule = "resource.data.owner == request.auth.uid || request.auth.admin == true";
        String query = "{\"path\":[\"users\",\"u1\",\"posts\"],\"conditions\":[{\"field\":\"owner\",\"op\":\"==\",\"value\":\"u9\"}]}";
        assertEquals(1, evaluate(rule, query, "{\"uid\":\"u9\"}"));
        assertEquals(-1, evaluate(rule, query, "{\"uid\":\"u8\"}"));
        assertEquals(1, evaluate(rule, query, "{\"uid\":\"u8\",\"admin\":true}"));
    }

    @Test
    void unusablePathOrOperatorDenies() throws Exception {
        String rule = "true";
        assertEquals(1, evaluate(rule, "{\"path\":[\"users\",\"u1\",\"posts\"]}", null));
        assertEquals(-1, evaluate(rule, "{\"path\":[\"users\",\"u1\"]}", null));
        assertEquals(-1, evaluate(rule, "{\"path\":[\"users\",\"u1\",\"posts\"],\"conditions\":[{\"field\":\"a\",\"op\":\"like\",\"value\":1}]}", null));
    }
}
