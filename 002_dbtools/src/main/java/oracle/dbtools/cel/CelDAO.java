/*
 * Stores and fetches CEL security rules in an Oracle database through JDBC. It builds plain SQL
 * insert text for the baas_securityrule_metadata table and runs anonymous PL/SQL blocks that call
 * BAASSYS.DBMS_BAAS procedures, each of which hands back a numeric status and a stringified JSON
 * response. It also queries the rule views for stored AST bytes that match a request path. The
 * private builder methods produce the block text, and each exec method binds its placeholders by
 * position, so the two must stay in step. A fetch first turns an operation name into a method code
 * with secRuleGetMethodCode, then passes that code to execSecRuleGet, which picks the AST column
 * and the view.
 */
package oracle.dbtools.cel;

import jakarta.json.JsonArray;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Holds no state besides the logger, and every method takes the Connection it should use. The code
 * never closes that connection; only the statements and result sets it opens are closed, by
 * try-with-resources.
 */
public class CelDAO {

    /**
     * Receives only fine and warning messages. The shown calls log counts, status codes, SQLState
     * and vendor code, never rule text or paths.
     */
    private final Log logger;

    public CelDAO(Log logger) {
        this.logger = logger;
    }

    /**
     * Doubles single quotes so the value can be embedded in a SQL string literal.
     */
    private static String escapeSqlLiteral(String value) {
        // String.valueOf turns a null value into the four-character text null instead of throwing.
        // Example: it turns a'b into a''b, which Oracle reads back as a'b inside quotes.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns one insert statement per path without executing it, in the map's key iteration
     * order, which HashMap leaves unspecified. Example: {"/a": {"read_baas": "x'y"}} gives insert
     * ...
     * values('/a','x''y',empty_clob(),empty_clob(),empty_clob(),empty_clob(),empty_clob(),empty_clob()).
     * An empty map gives an empty list.
     */
    public ArrayList<String> formSecRuleMetadataTabInsStmt(HashMap<String, HashMap<String, String>> path2ActionObj) {
        ArrayList<String> retList = new ArrayList<>();
        char LPAREN = '(';
        char RPAREN = ')';
        char COMMA = ',';
        String SINGAL_QUOTE = "'";
        /**
         * path2ActionObj structure
         * {"path1" : {"read_baas" : "ruleExpr1", "write_baas" : "ruleExpr2", "get_baas" : "ruleExpr3", "list_baas" : "ruleExpr4", "update_baas" : "ruleExpr5", "delete_baas" : "ruleExpr6", "create_baas" : "ruleExpr7"},
         * "path2" : {"read_baas" : "ruleExpr8", "write_baas" : "ruleExpr9", "get_baas" : "ruleExpr10", "list_baas" : "ruleExpr11", "update_baas" : "ruleExpr12", "delete_baas" : "ruleExpr13", "create_baas" : "ruleExpr14"}
         * .
         * .
         * .
         * }
         */
        for (String path : path2ActionObj.keySet()) {
            HashMap<String, String> actionObj = path2ActionObj.get(path);
            // An action key that is absent becomes the bare SQL call empty_clob(), left unquoted,
            // so the column gets an empty CLOB rather than NULL. A key that is present with a null
            // value is quoted as null text instead.
            String readStr = actionObj.containsKey("read_baas")? SINGAL_QUOTE + escapeSqlLiteral(actionObj.get("read_baas")) + SINGAL_QUOTE: "empty_clob()";
            String writeStr = actionObj.containsKey("write_baas")? SINGAL_QUOTE + escapeSqlLiteral(actionObj.get("write_baas")) + SINGAL_QUOTE: "empty_clob()";
            String getStr = actionObj.containsKey("get_baas")? SINGAL_QUOTE + escapeSqlLiteral(actionObj.get("get_baas")) + SINGAL_QUOTE: "empty_clob()";
            String listStr = actionObj.containsKey("list_baas")? SINGAL_QUOTE + escapeSqlLiteral(actionObj.get("list_baas")) + SINGAL_QUOTE: "empty_clob()";
            String updateStr = actionObj.containsKey("update_baas")? SINGAL_QUOTE + escapeSqlLiteral(actionObj.get("update_baas")) + SINGAL_QUOTE: "empty_clob()";
            String deleteStr = actionObj.containsKey("delete_baas")? SINGAL_QUOTE + escapeSqlLiteral(actionObj.get("delete_baas")) + SINGAL_QUOTE: "empty_clob()";
            String createStr = actionObj.containsKey("create_baas")? SINGAL_QUOTE + escapeSqlLiteral(actionObj.get("create_baas")) + SINGAL_QUOTE: "empty_clob()";
            StringBuilder sb = new StringBuilder();
            // The values below must follow this column list: the update, delete and create rules
            // go to RUPDATE, RDELETE and RCREATE, in that order.
            sb.append("insert into baas_securityrule_metadata (PATH, READ, WRITE, RGET, RLIST, RUPDATE, RDELETE, RCREATE) values");
            sb.append(LPAREN).append(SINGAL_QUOTE).append(escapeSqlLiteral(path)).append(SINGAL_QUOTE).append(COMMA);
            sb.append(readStr).append(COMMA);
            sb.append(writeStr).append(COMMA);
            sb.append(getStr).append(COMMA);
            sb.append(listStr).append(COMMA);
            sb.append(updateStr).append(COMMA);
            sb.append(deleteStr).append(COMMA);
            sb.append(createStr).append(RPAREN);
            // Only the number of actions is logged, not the rule expressions.
            logger.fine("Prepared CEL security rule metadata insert statement actionCount=" + actionObj.size());
            retList.add(sb.toString());
        }
        return retList;
    }

    /**
     * Placeholder order: 1 project id, 2 stype, 3 path, 4 to 10 the CLOB rules in the order read,
     * write, rget, rlist, wcreate, wupdate, wdelete, 11 the status out bind, 12 the response. The
     * response is stringified because a json_object_t cannot itself be returned through a JDBC
     * bind.
     */
    private String buildSecRuleInsStmt() {
        StringBuilder plsqlBlock = new StringBuilder();
        plsqlBlock.append(" declare ");
        plsqlBlock.append("   projectid    varchar2(60) := ?; ");
        plsqlBlock.append("   stype        number := ?; ");
        plsqlBlock.append("   path         varchar2(5000) := ?; ");
        plsqlBlock.append("   read         clob := ?; ");
        plsqlBlock.append("   write        clob := ?; ");
        plsqlBlock.append("   rget         clob := ?; ");
        plsqlBlock.append("   rlist        clob := ?; ");
        plsqlBlock.append("   wcreate      clob := ?; ");
        plsqlBlock.append("   wupdate      clob := ?; ");
        plsqlBlock.append("   wdelete      clob := ?; ");
        plsqlBlock.append("   status       number; ");
        plsqlBlock.append("   p_response   json_object_t; ");
        plsqlBlock.append(" begin ");
        plsqlBlock.append("   BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_SECRULEINS(projectid, ");
        plsqlBlock.append("                                  stype, ");
        plsqlBlock.append("                                  path, ");
        plsqlBlock.append("                                  read, ");
        plsqlBlock.append("                                  write, ");
        plsqlBlock.append("                                  rget, ");
        plsqlBlock.append("                                  rlist, ");
        plsqlBlock.append("                                  wcreate, ");
        plsqlBlock.append("                                  wupdate, ");
        plsqlBlock.append("                                  wdelete, ");
        plsqlBlock.append("                                  status, ");
        plsqlBlock.append("                                  p_response); ");
        plsqlBlock.append("   ? := status; ");
        plsqlBlock.append("   ? := p_response.stringify; ");
        plsqlBlock.append(" end; ");
        return plsqlBlock.toString();
    }

    /**
     * Runs the insert procedure once per path and stops at the first status other than 200,
     * returning that status and its message. Earlier paths have already been executed by then, and
     * this method issues no rollback for them. An empty map skips the loop and reports status 200
     * with an empty message.
     */
    public HashMap<String, Object> execSecRuleIns(Connection con,
                                                  String projectId,
                                                  int stype,
                                                  HashMap<String, HashMap<String, String>> path2ActionObj)
            throws SQLException, IOException {
        HashMap<String, Object> retMap = new HashMap<>();
        /**
         * colNameMap represents <columnNameInJson, positionInCallableStatement>
         * */
        HashMap<String, Integer> colNameMap = new HashMap<>(){
            {
                // The positions follow the variable order in buildSecRuleInsStmt, so create,
                // update and delete go to 8, 9 and 10. That differs from the column order of the
                // metadata insert, and changing either the map or the block means changing the
                // other.
                put("read_baas", 4);
                put("write_baas", 5);
                put("get_baas", 6);
                put("list_baas", 7);
                put("create_baas", 8);
                put("update_baas", 9);
                put("delete_baas", 10);
            }
        };
        for(String path: path2ActionObj.keySet()) {
            HashMap<String, String> actionObj = path2ActionObj.get(path);
            // The block text does not depend on the path, but a new CallableStatement is prepared
            // for each path, and try-with-resources closes it before the next one.
            String plsqlBlock = buildSecRuleInsStmt();
            try (CallableStatement cstmt = con.prepareCall(plsqlBlock)) {
                cstmt.setString(1, projectId);
                cstmt.setInt(2, stype);
                cstmt.setString(3, path);
                // A zero-length CLOB is made from the connection for each path. It fills every
                // rule position whose action key is missing, so every position from 4 to 10 gets a
                // value.
                Clob emptyClob = con.createClob();
                emptyClob.setString(1, "");
                // HashMap iteration order does not matter here, because each entry binds its own
                // fixed position.
                for(Map.Entry<String, Integer> entry: colNameMap.entrySet()) {
                    String fromName = entry.getKey();
                    int toPos = entry.getValue();
                    if (actionObj.containsKey(fromName)) {
                        String clobData = actionObj.get(fromName);
                        // The rule text is streamed through a Reader, so it is not limited to the
                        // size of a VARCHAR2 bind.
                        StringReader reader = new StringReader(clobData);
                        cstmt.setClob(toPos, reader);
                    } else {
                        cstmt.setClob(toPos, emptyClob);
                    }
                }
                // Positions 11 and 12 are the two out placeholders that receive status and
                // p_response.stringify at the end of the block.
                cstmt.registerOutParameter(11, Types.INTEGER);
                cstmt.registerOutParameter(12, Types.CHAR);
                cstmt.execute();
                int status = cstmt.getInt(11);
                String p_response = cstmt.getString(12);
                // A status of 200 is taken as success for this path, and the loop moves on to the
                // next one.
                if(status == 200) {
                    continue;
                }
                // Example: if the second of three paths returns 400, the map holds status 400 with
                // that path's response, and the third path is never sent.
                retMap.put("status", status);
                retMap.put("msg", p_response);
                return retMap;
            }
        }
        retMap.put("status", 200);
        retMap.put("msg", "");
        return retMap;
    }

    /**
     * Placeholder order: 1 project id, 2 stype, 3 path, 4 payload, 5 rule expression, 6 to 12 the
     * AST BLOBs read, write, rget, rlist, wcreate, wupdate, wdelete, 13 status, 14 response. Note
     * that create, update and delete come in that order here too.
     */
    private String buildSecRuleAstInsStmt() {
        StringBuilder plsqlBlock = new StringBuilder();
        plsqlBlock.append(" declare ");
        plsqlBlock.append("   projectid    varchar2(60) := ?; ");
        plsqlBlock.append("   stype        number := ?; ");
        plsqlBlock.append("   path         varchar2(5000) := ?; ");
        plsqlBlock.append("   payload      varchar2(32767) := ?; ");
        plsqlBlock.append("   rule_expr    varchar2(32767) := ?; ");
        plsqlBlock.append("   read_ast     blob := ?; ");
        plsqlBlock.append("   write_ast    blob := ?; ");
        plsqlBlock.append("   rget_ast     blob := ?; ");
        plsqlBlock.append("   rlist_ast    blob := ?; ");
        plsqlBlock.append("   wcreate_ast  blob := ?; ");
        plsqlBlock.append("   wupdate_ast  blob := ?; ");
        plsqlBlock.append("   wdelete_ast  blob := ?; ");
        plsqlBlock.append("   status       number; ");
        plsqlBlock.append("   p_response   json_object_t; ");
        plsqlBlock.append(" begin ");
        plsqlBlock.append("   BAASSYS.DBMS_BAAS.OBAAS_SECRULE_INS(projectid, ");
        plsqlBlock.append("                                  stype, ");
        plsqlBlock.append("                                  path, ");
        plsqlBlock.append("                                  payload, ");
        plsqlBlock.append("                                  rule_expr, ");
        plsqlBlock.append("                                  read_ast, ");
        plsqlBlock.append("                                  write_ast, ");
        plsqlBlock.append("                                  rget_ast, ");
        plsqlBlock.append("                                  rlist_ast, ");
        plsqlBlock.append("                                  wcreate_ast, ");
        plsqlBlock.append("                                  wupdate_ast, ");
        plsqlBlock.append("                                  wdelete_ast, ");
        plsqlBlock.append("                                  status, ");
        plsqlBlock.append("                                  p_response); ");
        plsqlBlock.append("   ? := status; ");
        plsqlBlock.append("   ? := p_response.stringify; ");
        plsqlBlock.append(" end; ");
        return plsqlBlock.toString();
    }

    /**
     * Inserts one path's payload, rule expression and the seven compiled ASTs in a single call. It
     * returns whatever status and message the procedure reports, without checking for 200.
     */
    public HashMap<String, Object> execSecRuleAstIns(Connection con,
                                                     String projectId,
                                                     int stype,
                                                     String path,
                                                     String payload,
                                                     String ruleExpr,
                                                     byte[] readAst,
                                                     byte[] writeAst,
                                                     byte[] getAst,
                                                     byte[] listAst,
                                                     byte[] createAst,
                                                     byte[] updateAst,
                                                     byte[] deleteAst) throws SQLException {
        HashMap<String, Object> retMap = new HashMap<>();
        String plsqlBlock = buildSecRuleAstInsStmt();
        try {
            try(CallableStatement cstmt = con.prepareCall(plsqlBlock)) {
                cstmt.setString(1, projectId);
                cstmt.setInt(2, stype);
                cstmt.setString(3, path);
                cstmt.setString(4, payload);
                cstmt.setString(5, ruleExpr);
                // A null AST is bound as a zero-length byte array rather than SQL NULL. The same
                // empty array is shared by all seven positions, which is harmless because it holds
                // no bytes.
                byte[] emptyBytes = new byte[0];
                cstmt.setBytes(6, readAst == null ? emptyBytes : readAst);
                cstmt.setBytes(7, writeAst == null ? emptyBytes : writeAst);
                cstmt.setBytes(8, getAst == null ? emptyBytes : getAst);
                cstmt.setBytes(9, listAst == null ? emptyBytes : listAst);
                cstmt.setBytes(10, createAst == null ? emptyBytes : createAst);
                cstmt.setBytes(11, updateAst == null ? emptyBytes : updateAst);
                cstmt.setBytes(12, deleteAst == null ? emptyBytes : deleteAst);
                cstmt.registerOutParameter(13, Types.INTEGER);
                cstmt.registerOutParameter(14, Types.CHAR);
                cstmt.execute();
                // Positions 13 and 14 are the two out placeholders at the end of the block.
                retMap.put("status", cstmt.getInt(13));
                retMap.put("msg", cstmt.getString(14));
                return retMap;
            }
        } catch (SQLException e) {
            // The log line records only the SQLState and vendor code. The exception is then
            // rethrown unchanged for the caller to handle.
            logger.warning("Security rule AST insert failed: SQLState=" + e.getSQLState()
                    + ", vendorCode=" + e.getErrorCode());
            throw e;
        }
    }


    /**
     * Uses stype 1, the document rule view, for this fetch.
     */
    public List<HashMap<String, Object>> execSecRuleGet(Connection con, String projectId, JsonArray path, int smethod) throws SQLException {
        return execSecRuleGet(con, projectId, 1, path, smethod);
    }

    /**
     * Looks up the rules stored under the collection-group path //name with stype 1, matched the
     * same way as any other path.
     */
    public List<HashMap<String, Object>> execSecRuleGetForCollectionGroup(Connection con,
                                                                          String projectId,
                                                                          String collectionGroup,
                                                                          int smethod) throws SQLException {
        return execSecRuleGetBySecurityPath(con, projectId, 1, collectionGroupLookupPath(collectionGroup), smethod, false);
    }

    /**
     * Turns the JSON path into the rule path form first, then fetches the rules matching it.
     */
    public List<HashMap<String, Object>> execSecRuleGet(Connection con, String projectId, int stype, JsonArray path, int smethod) throws SQLException {
        return execSecRuleGetBySecurityPath(con, projectId, stype, secRulePathString(path, stype), smethod, false);
    }

    /**
     * Returns one map per matching stored rule, longest stored path first. Each map holds path,
     * payload, ruleExpr and result, the result being the AST bytes for the requested method. The
     * list is empty when nothing matches.
     */
    private List<HashMap<String, Object>> execSecRuleGetBySecurityPath(Connection con,
                                                                      String projectId,
                                                                      int stype,
                                                                      String pathString,
                                                                      int smethod,
                                                                      boolean exactPath) throws SQLException {
        ArrayList<HashMap<String, Object>> retList = new ArrayList<>();
        // The column and view names come only from the fixed strings in the two lookup methods. An
        // unknown code throws IllegalArgumentException before any statement is prepared, and the
        // column lookup runs before the view lookup.
        String astColumn = secRuleAstColumnName(smethod, stype);
        String viewName = secRuleViewName(stype);
        // When exactPath is false, each stored PATH is used as a regular expression anchored at
        // both ends and tested against the bound request path. Both callers shown pass false.
        String pathPredicate = exactPath ? "PATH = ?" : "REGEXP_LIKE(?, '^' || PATH || '$')";
        // Rows whose AST column is NULL are skipped, so only rules that define this method are
        // returned. Sorting by path length puts the most specific pattern first.
        String sql = "SELECT PATH, PAYLOAD, " + astColumn + " FROM " + viewName +
                " WHERE " + astColumn + " IS NOT NULL" +
                " AND " + pathPredicate +
                " ORDER BY LENGTH(PATH) DESC";
        try {
            try(PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setString(1, pathString);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        HashMap<String, Object> retMap = new HashMap<>();
                        retMap.put("path", rs.getString(1));
                        retMap.put("payload", rs.getString(2));
                        // The rule expression is not selected, so this key is always null in
                        // fetched rows.
                        retMap.put("ruleExpr", null);
                        retMap.put("result", blobBytes(rs.getBlob(3)));
                        retList.add(retMap);
                    }
                }
                return retList;
            }
        } catch (SQLException e) {
            logger.warning("Security rule AST view fetch failed: SQLState=" + e.getSQLState()
                    + ", vendorCode=" + e.getErrorCode());
            throw e;
        }
    }

    /**
     * Rejects null, blank and slash-containing names, because a slash would add path segments.
     * Example: orders becomes //orders.
     */
    static String collectionGroupLookupPath(String collectionGroup) {
        if (collectionGroup == null || collectionGroup.isBlank() ||
                collectionGroup.indexOf('/') >= 0) {
            throw new IllegalArgumentException("Invalid collection-group name");
        }
        return "//" + collectionGroup;
    }

    /**
     * For stype 1, the elements at even indexes are collection names, and each one is followed by
     * /_docId. Example: ["users","u1","orders","o9"] becomes /users/_docId/orders/_docId, and so
     * does ["users","u1","orders"]. For any other stype, every element is kept except the last,
     * which becomes _docId. Example: ["b","a","f.txt"] becomes /b/a/_docId. An empty array gives
     * /.
     */
    static String secRulePathString(JsonArray path, int stype) {
        StringBuilder builder = new StringBuilder();
        if (stype == 1) {
            for (int i = 0; i < path.size(); i += 2) {
                builder.append('/').append(path.getString(i)).append("/_docId");
            }
        } else {
            for (int i = 0; i < path.size(); i++) {
                builder.append('/').append(i == path.size() - 1 ? "_docId" : path.getString(i));
            }
        }
        return builder.length() == 0 ? "/" : builder.toString();
    }

    /**
     * Maps a method code to the view column holding its AST: 2 list, 3 get, 4 create, 5 update, 6
     * delete. For stype 2 there is no update column, so code 5 throws.
     */
    private static String secRuleAstColumnName(int smethod, int stype) {
        if (stype == 2) {
            switch (smethod) {
                case 2: return "RLIST";
                case 3: return "RGET";
                case 4: return "RCREATE";
                case 6: return "RDELETE";
                default:
                    throw new IllegalArgumentException("Unsupported object-storage security rule method: " + smethod);
            }
        }
        // Any stype other than 2 reaches this switch, even one that secRuleViewName later rejects.
        switch (smethod) {
            case 2: return "RLIST";
            case 3: return "RGET";
            case 4: return "RCREATE";
            case 5: return "RUPDATE";
            case 6: return "RDELETE";
            default:
                throw new IllegalArgumentException("Unsupported security rule view method: " + smethod);
        }
    }

    /**
     * Only stypes 1 and 2 have a view; any other value throws.
     */
    private static String secRuleViewName(int stype) {
        switch (stype) {
            case 1: return "BAASSYS.USER_BAAS_SECRULE";
            case 2: return "BAASSYS.USER_BAAS_SECRULE_OBJ";
            default:
                throw new IllegalArgumentException("Unsupported security rule view type: " + stype);
        }
    }

    /**
     * Uses stype 1, the document rules, to pick the method code.
     */
    public int secRuleGetMethodCode(String operation, int pathSize, boolean mergeTrue) {
        return secRuleGetMethodCode(operation, pathSize, mergeTrue, 1);
    }

    public int secRuleGetMethodCode(String operation, int pathSize, boolean mergeTrue, int stype) {
        // Trimming and lowercasing with Locale.ROOT make " RunQuery" match runquery in any default
        // locale. A null operation throws NullPointerException here.
        String normalized = operation.trim().toLowerCase(Locale.ROOT);
        if (stype == 2) {
            switch (normalized) {
                case "listallobj":
                    return 2;
                case "getmetadata":
                    return 3;
                case "putobject":
                    return 4;
                case "deleteobject":
                    return 6;
                default:
                    throw new IllegalArgumentException("Unsupported object-storage security rule fetch operation: " + operation);
            }
        }
        switch (normalized) {
            case "runquery":
                // An even path size gives 3, which selects RGET, and an odd one gives 2, which
                // selects RLIST. Example: ["users","u1"] has size 2 and maps to 3; ["users"] has
                // size 1 and maps to 2.
                return pathSize % 2 == 0 ? 3 : 2;
            case "setdocument":
                // Setting a document with merge counts as an update (RUPDATE); setting it without
                // merge counts as a create (RCREATE).
                return mergeTrue ? 5 : 4;
            case "updatedocument":
                return 5;
            case "deletedocument":
                return 6;
            default:
                throw new IllegalArgumentException("Unsupported security rule fetch operation: " + operation);
        }
    }

    /**
     * Reads the whole BLOB starting at position 1, since JDBC Blob positions start at 1. A NULL
     * column gives null.
     */
    private byte[] blobBytes(Blob blob) throws SQLException {
        return blob == null ? null : blob.getBytes(1, (int) blob.length());
    }


    /**
     * Placeholder order: 1 project id, 2 stype, 3 status, 4 stringified response. The block passes
     * no path, so the procedure receives only the project id and stype.
     */
    private String buildSecRuleDelStmt() {
        StringBuilder plsqlBlock = new StringBuilder();
        plsqlBlock.append(" declare ");
        plsqlBlock.append("   projectid    varchar2(60) := ?; ");
        plsqlBlock.append("   stype         number := ?; ");
        plsqlBlock.append("   status        number; ");
        plsqlBlock.append("   p_response    json_object_t; ");
        plsqlBlock.append(" begin ");
        plsqlBlock.append("   BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_SECRULEDEL(projectid, ");
        plsqlBlock.append("                                  stype, ");
        plsqlBlock.append("                                  status, ");
        plsqlBlock.append("                                  p_response); ");
        plsqlBlock.append("   ? := status; ");
        plsqlBlock.append("   ? := p_response.stringify; ");
        plsqlBlock.append(" end; ");
        return plsqlBlock.toString();
    }

    /**
     * Returns whatever status and message the delete procedure reports, without checking for 200.
     */
    public HashMap<String, Object> execSecRuleDel(Connection con,
                                               String projectId,
                                               int stype)
            throws SQLException, IOException {
        HashMap<String, Object> retMap = new HashMap<>();
        String plsqlBlock = buildSecRuleDelStmt();
        try(CallableStatement cstmt = con.prepareCall(plsqlBlock)) {
            cstmt.setString(1, projectId);
            cstmt.setInt(2, stype);
            cstmt.registerOutParameter(3, Types.INTEGER);
            cstmt.registerOutParameter(4, Types.CHAR);
            cstmt.execute();
            int status = cstmt.getInt(3);
            String p_response = cstmt.getString(4);
            logger.fine("CEL security rule delete completed status=" + status);
            retMap.put("status", status);
            retMap.put("msg", p_response);
            return retMap;
        }
    }

    /**
     * Uses JDBC call escape syntax and binds by parameter name, so the names PROJECTID, STYPE,
     * PUBLISH, RULE, STATUS and P_RESPONSE must match the procedure's formal parameters.
     */
    public HashMap<String, Object> execConsoleCel(Connection con,
                                               String projectId,
                                               int stype,
                                               int publish,
                                               String ruleStr)
            throws SQLException {
        HashMap<String, Object> retMap = new HashMap<>();
        try(CallableStatement cstmt = con.prepareCall("{ call BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_CEL(?, ?, ?, ?, ?, ?) }")) {
            cstmt.setString("PROJECTID", projectId);
            cstmt.setInt("STYPE", stype);
            cstmt.setInt("PUBLISH", publish);
            cstmt.setString("RULE", ruleStr);
            cstmt.registerOutParameter("STATUS", Types.INTEGER);
            // The response is read as VARCHAR here, while the anonymous-block methods read theirs
            // as CHAR.
            cstmt.registerOutParameter("P_RESPONSE", Types.VARCHAR);
            cstmt.execute();
            int status = cstmt.getInt("STATUS");
            String p_response = cstmt.getString("P_RESPONSE");
            logger.fine("CEL console rule operation completed status=" + status);
            retMap.put("status", status);
            retMap.put("msg", p_response);
            return retMap;
        }
    }

}
