/*
 * Serves the CEL security-rule endpoint for a project. POST is for developers: it takes exactly
 * one storage parameter from 1 to 3 and a size-capped rule body, then parses the rule and extracts
 * its conditions through CelMain. It then deletes the existing entries, inserts the serialized
 * rules and saves the full rule text. GET is for viewers and lists BAAS_CEL_METADATA rows for the
 * storage type, oldest first. Each failure writes an error status and message, then ends the
 * handler.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.cel.CelMain;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

import org.antlr.v4.runtime.tree.ParseTree;

/*
 * Handles the 'cel' endpoint
 *
 */
@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/project/cel/:project_id"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BAASCelServlet extends BAASOperationServlet {
    /**
     * The cap is in bytes and applies both to the declared Content-Length and to the bytes
     * actually read.
     */
    static final int MAX_CEL_RULE_BYTES = 24576; // 24 kB
    static final int MAX_CEL_PARSE_ERROR_LOG_CHARS = 512;
    static final String CEL_RULE_BODY_TOO_LARGE = "CEL rule body exceeds maximum size of " + MAX_CEL_RULE_BYTES + " bytes";
    static final String CEL_RULE_PARSE_ERROR = "Invalid CEL rule";
    /**
     * Selects by storage type only and sorts by creation time ascending.
     */
    private static final String BAAS_CEL_METADATA = "select RULE, CTIME, PUBLISH from BAAS_CEL_METADATA where STYPE = ? order by CTIME";
    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";
    private static final long serialVersionUID = -7147812646598104519L;

    @Inject
    BAASCelServlet(Log log, Connection conn, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BAASCelServlet doPost");
        // The role check runs before any input parsing, so an unauthorized caller gets 403 even
        // when the parameters are also bad.
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) { //post requires developer
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }

        if (!req.getParameterMap().containsKey("storage")) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "request should contain key 'storage'");
            return;
        }
        // Exactly one parameter is allowed. For example, ?storage=2&x=1 is rejected with 400,
        // reporting 2 parameters.
        if (req.getParameterMap().size() != 1) {
            BAAS.Response.onError(resp, 400, "there are " + req.getParameterMap().size() + " request parameter(s). (should be 1)");
            return;
        }
        //extract project id and check option
        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        // The project id from the matched path template keys the delete, insert and save calls
        // below.
        String projectId = matched.parameters().get("project_id");

        int storage;
        try {
            String strStype = req.getParameter("storage");
            // Non-numeric and out-of-range values end in the same 400, for example storage=abc or
            // storage=0.
            storage = Integer.parseInt(strStype);
            if (storage > 3 || storage < 1)
                throw new Exception("Invalid storage option!");
        } catch (Exception e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "request should contain 'storage' as: [1, 3]");
            return;
        }

        String celStr = readCelRuleBody(req, resp);
        // A null here means a 413 response has already been written.
        if (celStr == null) return;

        HashMap<String, Object> m;

        //parsing
        CelMain myCel = new CelMain();
        // Each CelMain step returns a map whose "status" entry is an HTTP code, with 200 meaning
        // success. The parse step also puts the ANTLR tree under "tree".
        m = myCel.runParser(celStr);

        if ((Integer) m.get("status") != 200) {

            log.fine("CEL parse failed status=" + m.get("status"));
            // The CelMain "msg" is sent when it is a non-empty string; otherwise the generic
            // invalid-rule text is sent.
            BAAS.Response.onError(resp, (Integer) m.get("status"), resolveCelRuleError(m));
            return;
        } else {
            ParseTree tree = (ParseTree) m.get("tree");
            m = myCel.runRawConditionExtraction(tree);
        }
        if ((Integer) m.get("status") != 200) {
            log.fine("CEL visitor failed status=" + m.get("status"));
            BAAS.Response.onError(resp, (Integer) m.get("status"), resolveCelRuleError(m));
            return;
        }
        // Holds the serialized rules keyed by path, which the insert step writes to the database.
        HashMap<String, HashMap<String, Object>> path2SerializedRule = (HashMap<String, HashMap<String, Object>>) m.get("path2SerializedRule");
        boolean dmlViaSqlStatement = false;
        boolean validateRequestResource = false;

        if ((Integer) m.get("status") == 400) {
            BAAS.Response.onError(resp, 400, CEL_RULE_PARSE_ERROR);
            return;
        }
        boolean legacyTranslationSucceeded = (Integer) m.get("status") == 200;
        if (legacyTranslationSucceeded) {
            HashMap<String, HashMap<String, String>> path2ActionObj = (HashMap<String, HashMap<String, String>>) m.get("path2actionObj");
        } else {
            CelMain.legacyDenyActions(path2SerializedRule.keySet());
        }
        //delete existing rule entries
        m = myCel.deleteSecurityRules(conn, projectId, storage, log);
        if ((Integer) m.get("status") != 200) {
            log.fine("CEL DML execution failed status=" + m.get("status"));
            BAAS.Response.onError(resp, (Integer) m.get("status"), "Failed to add security rule");
            return;
        }

        //insert new rules
        m = myCel.execSerializedRuleDMLs(conn, projectId, storage, path2SerializedRule, log);
        if ((Integer) m.get("status") != 200) {
            log.fine("CEL DML execution failed status=" + m.get("status"));
            BAAS.Response.onError(resp, (Integer) m.get("status"), "Failed to add security rule");
            return;
        }

        if ((Integer) m.get("status") != 200) {
            log.fine("CEL DML execution failed status=" + m.get("status"));
            BAAS.Response.onError(resp, (Integer) m.get("status"), "Failed to add security rule");
            return;
        }
        // save the complete rule
        if (legacyTranslationSucceeded) {
            int rule = 1;
            // Saves the whole rule body, with the rule argument fixed at 1.
            m = myCel.execConsoleCel(conn, projectId, storage, rule, celStr, log);
            if ((Integer) m.get("status") != 200) {
                log.fine("CEL DML execution failed status=" + m.get("status"));
                BAAS.Response.onError(resp, (Integer) m.get("status"), "Failed to add security rule");
                return;
            }
        }
        // A successful write returns the literal body {"success":1}.
        BAAS.Response.onSuccess(resp, "{\"success\":1}");
    }

    /**
     * Read the CEL rule body while enforcing the byte limit before and during
     * consumption so oversized or mis-declared uploads cannot force an
     * unbounded in-memory allocation.
     */
    static String readCelRuleBody(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Reject early when the client declares an oversized Content-Length.
        if (req.getContentLengthLong() > MAX_CEL_RULE_BYTES) {
            rejectCelRuleBodyTooLarge(resp);
            return null;
        }
        // Stream the body with a hard byte cap so requests with missing or
        // inaccurate Content-Length still cannot grow without bound.
        ServletInputStream in = req.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int totalBytes = 0;
        int bytesRead;
        // Each read adds at most 4096 bytes, so totalBytes stays under the cap plus one buffer and
        // cannot overflow an int. With full reads, a 30000-byte body passes six reads (24576
        // bytes) and is rejected on the seventh (28672). A body of exactly 24576 bytes is
        // accepted.
        while ((bytesRead = in.read(buffer)) != -1) {
            totalBytes += bytesRead;
            if (totalBytes > MAX_CEL_RULE_BYTES) {
                rejectCelRuleBodyTooLarge(resp);
                return null;
            }
            // Bytes are written only after the check, so the stored body never exceeds the cap.
            body.write(buffer, 0, bytesRead);
        }
        // The body is always decoded as UTF-8, whatever the request declares, and the cap counts
        // bytes, not characters.
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void rejectCelRuleBodyTooLarge(HttpServletResponse resp) throws IOException {
        BAAS.Response.onError(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, CEL_RULE_BODY_TOO_LARGE);
    }

    private static String resolveCelRuleError(HashMap<String, Object> result) {
        Object msg = result.get("msg");
        return msg instanceof String && !((String) msg).isEmpty() ? (String) msg : CEL_RULE_PARSE_ERROR;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BAASCelServlet doGet");
        // GET needs only viewer rights and, unlike POST, allows other parameters besides storage.
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) { //get requires viewer
            BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }

        if (!req.getParameterMap().containsKey("storage")) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "request should contain key 'storage'");
            return;
        }

        int storage;
        try {
            String strStype = req.getParameter("storage");
            storage = Integer.parseInt(strStype);
            if (storage > 3 || storage < 1)
                throw new Exception("Invalid storage option!");
        } catch (Exception e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "request should contain 'storage' as: [1, 3]");
            return;
        }

        try (PreparedStatement stmt = conn.prepareStatement(BAAS_CEL_METADATA)) {
            stmt.setInt(1, storage);
            JsonArrayBuilder resBuilder = Json.createArrayBuilder();
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String rule = rs.getString("RULE");
                    int publish = rs.getInt("PUBLISH");
                    Timestamp created = rs.getTimestamp("CTIME");

                    // Each row becomes an object with the rule text, the creation time in
                    // Timestamp.toString form (yyyy-mm-dd hh:mm:ss.fffffffff), and the publish
                    // flag.
                    resBuilder.add(Json.createObjectBuilder().add("rule", rule).add("created_at", created.toString()).add("publish", publish));
                }
            }
            // The response has the form {"rules":[...]}, with an empty array when no rows match.
            JsonObject finalRes = Json.createObjectBuilder().add("rules", resBuilder).build();
            BAAS.Response.onSuccess(resp, finalRes);
        } catch (SQLException e) {
            // The SQL error detail is neither logged nor returned; the caller gets a generic 500.
            log.warning("Error fetching CEL metadata");
            BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to fetch security rules");
        }
    }
}
