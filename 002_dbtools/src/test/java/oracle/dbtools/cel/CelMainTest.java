package oracle.dbtools.cel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.logging.Log;

import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.jupiter.api.Test;

class CelMainTest {

    private static final String RULES = """
        rules_version = '2';
        match /users/{uid} {
          function isOwner(id) { return request.auth.uid == id; }
          allow read, update: if isOwner(uid) && request.auth.email.matches('.*@example[.]com');
          match /posts/{pid} {
            allow list: if resource.data.likes >= 10;
            allow list: if request.auth.admin == true;
          }
        }
        """;

    @Test
    @SuppressWarnings("unchecked")
    void rulesCompileToStoredAstsAndListActionObjects() throws Exception {
        CelMain cel = new CelMain();
        ParseTree tree = (ParseTree) cel.runParser(RULES).get("tree");
        HashMap<String, Object> raw = cel.runRawConditionExtraction(tree);
        assertEquals(200, raw.get("status"));
        Map<String, Map<String, Object>> rules = (Map<String, Map<String, Object>>) raw.get("path2SerializedRule");
        Map<String, Object> users = rules.get("/users/_docId");
        assertEquals("(request.auth.uid == (uid)) && request.auth.email.matches('.*@example[.]com')", users.get("read"));
        assertNotNull(users.get("updateAst"));
        assertNotNull(rules.get("/users/_docId/posts/_docId").get("listAst"));

        HashMap<String, Object> legacy = cel.runVisitors(tree, 1, false, false, Log.get(CelMainTest.class));
        assertEquals(200, legacy.get("status"));
        Map<String, Map<String, String>> actions = (Map<String, Map<String, String>>) legacy.get("path2actionObj");
        assertEquals("{\"conditions\":\"(:1 >= 10) OR (:2 = true)\",\"type\":[\"resource.data\",\"request\"],\"field\":[\"likes\",\"auth.admin\"]}",
            actions.get("/users/{uid}/posts/{pid}").get("list_baas"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void anArgumentThatNamesALaterParameterIsPutInAsWritten() throws Exception {
        CelMain cel = new CelMain();
        ParseTree tree = (ParseTree) cel.runParser("""
            match /a/{y} {
              function same(x, y) { return x == y; }
              allow read: if same(y, 'k');
            }
            """).get("tree");
        Map<String, Map<String, Object>> rules =
            (Map<String, Map<String, Object>>) cel.runRawConditionExtraction(tree).get("path2SerializedRule");
        assertEquals("((y) == ('k'))", rules.get("/a/_docId").get("read"));
    }

    @Test
    void badSyntaxAndUnsafePatternsAreRefused() throws Exception {
        CelMain cel = new CelMain();
        assertEquals(401, cel.runParser("match /a/{b} { allow read: if ( }").get("status"));
        ParseTree tree = (ParseTree) cel.runParser("match /a/{b} { allow read: if REGEXP_LIKE(request.auth.name, '(a+)+b'); }").get("tree");
        HashMap<String, Object> raw = cel.runRawConditionExtraction(tree);
        assertEquals(400, raw.get("status"));
        assertTrue(raw.get("path2SerializedRule") == null);
    }
}
