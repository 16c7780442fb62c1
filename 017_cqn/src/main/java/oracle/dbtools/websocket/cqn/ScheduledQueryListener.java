/*
 * Pushes row-change notifications for a pull-type continuous query to websocket subscribers,
 * filtering each row per subscriber through persisted CEL security rules. onRowChanges takes a
 * snapshot of the broadcast subscribers and passes it to evaluateRowChangesWithCel. That method
 * fetches the changed rows with one PL/SQL call and evaluates every rule for every session. It
 * returns parallel arrays (items, metadata, allowedClients, rowIds), and onRowChanges uses them to
 * send each row only to sessions flagged 1. Both steps must see the same subscriber order, because
 * the allowed flags refer to sessions by position.
 */
package oracle.dbtools.websocket.cqn;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.websocket.Session;

import oracle.dbtools.baas.BAASServiceDocumentCelAuthorizer;
import oracle.dbtools.cel.CelDAO;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.websocket.baas.BAASPushBroadcast;

public class ScheduledQueryListener extends QueryListener{

    /**
     * Registration details supplied by the caller and returned by getReg.
     */
    private final CQNPullReg reg;

    private final String subscriberId;
    
    /**
     * subscriberInfo must be JSON object text with a string "subscriber" member, or the reader or
     * getString throws and construction fails; the broadcast service is a new BAASPushBroadcast
     * bound to this query.
     */
    public ScheduledQueryListener(QueryInfo query, Consumer<QueryListener> onSocketClose, oracle.dbtools.plugin.api.logging.Log log, CQNPullReg reg, String  subscriberInfo){
        super(query, new BAASPushBroadcast(query, log), onSocketClose, QueryListener.Type.PULL, log);
        this.reg = reg;
        JsonObject info = Json.createReader(new StringReader(subscriberInfo)).readObject();
        this.subscriberId = info.getString("subscriber");
    }


    @Override
    public void onRowChanges(Connection conn, Collection<RowChangeDetail> details) throws SQLException {
        // One fixed list is used for both evaluation and delivery: flag i of a row's allowed array
        // means subscribers.get(i).
        ArrayList<Session> subscribers = new ArrayList<>();
        
        for (Session sess: getBroadcastService().getSubscribers()){
            subscribers.add(sess);
        }
        
        JsonObject result = this.evaluateRowChangesWithCel(conn, subscribers, details);
        // Null means there were no details, no persisted rules, or no changed row with object
        // data, so nothing is pushed.
        if(result == null) return;
        // queryId comes from the top level of the query payload, while rule evaluation uses its
        // nested "payload" object.
        Integer queryId = ((JsonObject) queryInfo.getPayload()).getInt("queryId");

        JsonArray allData = result.getJsonObject("changedData").getJsonArray("items");
        JsonArray allMetadata = result.getJsonArray("metadata");
        JsonArray permResult = result.getJsonArray("allowedClients");
        // rowIds lists only matched rows, in the same order as items, metadata and allowedClients,
        // so one rowNum indexes all four arrays.
        JsonArray rowIds = result.getJsonArray("rowIds");
        
        // If two details share a row id, the later one wins the map entry.
        Map<String, RowChangeDetail> detailsByRowId = new HashMap<>();
        for (RowChangeDetail detail : details){
            detailsByRowId.put(detail.getRow().getRowId(), detail);
        }

        for (int rowNum = 0; rowNum < rowIds.size(); rowNum++) {
            String rowId = rowIds.getString(rowNum);
            RowChangeDetail rowChanges = detailsByRowId.get(rowId);
            
            if(rowChanges != null){
                ArrayList<Session> subscribersToBroadcast = new ArrayList<>();
                JsonArray boolClients = permResult.getJsonArray(rowNum);
                JsonObject newData = allData.getJsonObject(rowNum);
                // Evaluation always supplies metadata, but an empty object is used if the array is
                // absent.
                JsonObject metadata = allMetadata == null ? Json.createObjectBuilder().build() : allMetadata.getJsonObject(rowNum);
                // Collect the clients allowed to see this row
                for (int i = 0; i < boolClients.size(); i++) {
                    // A flag of 1 means at least one rule allowed the session; for example, flags
                    // [1,0,1] over three sessions select sessions 0 and 2.
                    if (boolClients.getInt(i) == 1) {
                        subscribersToBroadcast.add(subscribers.get(i));
                    }
                }

                JsonObject pushData = Json.createObjectBuilder()
                        .add("changedData", newData)
                        .add("operations", Json.createArrayBuilder(rowChanges.getOperations()))
                        .add("rowId", rowId)
                        .add("queryId", queryId)
                        .add("_metadata", metadata)
                        .build();

                // Each row is sent as its own message to its own list of allowed sessions.
                this.getBroadcastService().broadcast(subscribersToBroadcast, pushData);
            }
        }
    }

    /**
     * Returns null when there are no details, no rules, or no row with object data; otherwise
     * returns the parallel-array result that onRowChanges consumes.
     */
    public JsonObject evaluateRowChangesWithCel(Connection conn, List<Session> subscribers, Collection<RowChangeDetail> details) throws SQLException {
        if (details.isEmpty()) return null;

        JsonObject reqPayload = (JsonObject)this.queryInfo.getPayload();
        JsonObject requestBody = reqPayload.getJsonObject("payload");
        // Throws IllegalArgumentException when the nested payload lacks an array "path".
        JsonArray path = requestPath(requestBody);
        // Throws SQLException when no project with the OWNER role is listed.
        String projectId = lookupProjectId(conn);
        List<PersistedCelRule> persistedRules = fetchPersistedCelRule(conn, projectId, path);
        if (persistedRules.isEmpty()) return null;

        // A single database round-trip fetches data for all row ids; the result is an object keyed
        // by row id.
        JsonObject changedDataByRowId = fetchChangedData(conn, requestBody, rowIds(details));
        JsonArrayBuilder items = Json.createArrayBuilder();
        JsonArrayBuilder metadataItems = Json.createArrayBuilder();
        JsonArrayBuilder allowedClients = Json.createArrayBuilder();
        // An even path length means a single-document "get" and an odd one a "list":
        // ["orders","o1"] gives get, ["orders"] gives list.
        String method = path.size() % 2 == 0 ? "get" : "list";
        // One timestamp is shared by every rule evaluation in this batch.
        String requestTime = Instant.now().toString();
        List<RowChangeDetail> matchedDetails = new ArrayList<>();

        for (RowChangeDetail detail : details) {
            String rowId = detail.getRow().getRowId();
            // Rows with no entry or non-object data get no slot in any output array, and are also
            // left out of the returned rowIds.
            if (!changedDataByRowId.containsKey(rowId) || !JsonValue.ValueType.OBJECT.equals(changedDataByRowId.get(rowId).getValueType())) {
                continue;
            }
            matchedDetails.add(detail);

            JsonObject rowPayload = changedDataByRowId.getJsonObject(rowId);
            JsonObject changedItem;
            JsonObject metadata;
            // An object DOCUMENT becomes the pushed item and the remaining keys become metadata:
            // {"DOCUMENT":{"a":1},"ETAG":"x"} yields item {"a":1} and metadata {"ETAG":"x"}.
            if (rowPayload.containsKey("DOCUMENT") && JsonValue.ValueType.OBJECT.equals(rowPayload.get("DOCUMENT").getValueType())) {
                changedItem = rowPayload.getJsonObject("DOCUMENT");
                JsonObjectBuilder metadataBuilder = Json.createObjectBuilder();
                for (Map.Entry<String, JsonValue> entry : rowPayload.entrySet()) {
                    if ("DOCUMENT".equals(entry.getKey())) {
                        continue;
                    }
                    metadataBuilder.add(entry.getKey(), entry.getValue());
                }
                metadata = metadataBuilder.build();
            } else {
                changedItem = rowPayload;
                metadata = Json.createObjectBuilder().build();
            }
            items.add(changedItem);
            metadataItems.add(metadata);

            // The rule sees the DOCUMENT value whatever its JSON type, or a JSON null "data" when
            // the key is missing.
            JsonObject resourceBody = rowPayload.containsKey("DOCUMENT")
                    ? Json.createObjectBuilder().add("data", rowPayload.get("DOCUMENT")).build()
                    : Json.createObjectBuilder().addNull("data").build();
            JsonArrayBuilder allowedRow = Json.createArrayBuilder();
            // Produces exactly one 0/1 flag per session, in subscriber-list order.
            for (Session session : subscribers) {
                JsonObject auth = (JsonObject) session.getUserProperties().get(LiveQueryEndpoint.AUTHENTICATED);
                boolean ruleAllowed = false;
                // Rules are combined with OR: the first allowing rule stops the loop, and the flag
                // stays 0 only if every rule denies. An authorizer is rebuilt from the serialized
                // AST for each session and rule pair.
                for (PersistedCelRule persistedRule : persistedRules) {
                    BAASServiceDocumentCelAuthorizer authorizer = BAASServiceDocumentCelAuthorizer.fromSerializedAst(
                            conn,
                            "persisted-cqn",
                            persistedRule.payload(),
                            persistedRule.serializedAst());
                    Map<String, Object> celContext = BAASServiceDocumentCelAuthorizer.buildContext(
                            auth,
                            requestBody,
                            resourceBody,
                            persistedRule.payload(),
                            path,
                            method,
                            requestTime);
                    ruleAllowed = BAASServiceDocumentCelAuthorizer.evaluateProgram(
                            authorizer.program(projectId),
                            celContext);
                    if (ruleAllowed) {
                        break;
                    }
                }
                allowedRow.add(ruleAllowed ? 1 : 0);
            }
            allowedClients.add(allowedRow);
        }

        // Reached when every detail was skipped by the data check above.
        if (matchedDetails.isEmpty()) {
            return null;
        }

        // Result shape: changedData.items, metadata, allowedClients (one flag array per row) and
        // rowIds, all in the same row order.
        return Json.createObjectBuilder()
                .add("changedData", Json.createObjectBuilder()
                        .add("items", items)
                        .build())
                .add("metadata", metadataItems)
                .add("allowedClients", allowedClients)
                .add("rowIds", rowIds(matchedDetails))
                .build();
    }

    /**
     * Resolves the OWNER project inside an anonymous PL/SQL block and calls OBAAS_NOTIFY_SECRULE
     * with the request body and row ids as JSON text. It returns the response CLOB parsed as a
     * JSON object. Bind positions: 1 request body, 2 row ids, 3 CLOB out, 4 status out.
     */
    public static JsonObject fetchChangedData(Connection conn, JsonObject custom, JsonArray rowIds) throws SQLException{
        StringBuilder plsqlBlock = new StringBuilder();
        plsqlBlock.append("declare\n");
        plsqlBlock.append("    l_response JSON_OBJECT_T;\n");
        plsqlBlock.append("    l_status NUMBER;\n");
        plsqlBlock.append("    l_project VARCHAR2(100);\n");
        plsqlBlock.append("begin\n");
        // SELECT INTO raises a PL/SQL error when zero or several OWNER projects match, and that
        // error surfaces here as SQLException.
        plsqlBlock.append("    SELECT project_id into l_project FROM \n");
        plsqlBlock.append("table(BAASSYS.DBMS_BAAS.list_projects) where role = 'OWNER';\n");
        plsqlBlock.append("    BAASSYS.DBMS_BAAS.OBAAS_NOTIFY_SECRULE(\n");
        plsqlBlock.append("        PROJECT_ID => l_project,\n");
        plsqlBlock.append("        CUSTOM => JSON_OBJECT_T(?),\n");
        plsqlBlock.append("        ROWID => JSON_ARRAY_T(?),\n");
        plsqlBlock.append("        DATA => l_response,\n");
        plsqlBlock.append("        STATUS => l_status\n");
        plsqlBlock.append("    );\n");
        plsqlBlock.append("    ? := l_response.to_Clob;\n");
        plsqlBlock.append("    ? := l_status;\n");
        plsqlBlock.append("end;\n");

        try(
            CallableStatement statement = conn.prepareCall(plsqlBlock.toString());
        ){
            statement.setString(1, custom.toString());
            statement.setString(2, rowIds.toString());
            statement.registerOutParameter(3, Types.CLOB);
            statement.registerOutParameter(4, Types.INTEGER);
            statement.execute();

            Clob dataClob = statement.getClob(3);
            int status = statement.getInt(4);
            // The CLOB is parsed before the status is checked, so malformed JSON throws even on a
            // failing status.
            JsonObject responseBody = dataClob == null
                    ? Json.createObjectBuilder().build()
                    : Json.createReader(dataClob.getCharacterStream()).readObject();

            // Success requires status 0 or 200 and a non-null CLOB; any other case returns an
            // empty object, which makes the caller skip every row.
            if ((status == 0 || status == 200) && dataClob != null) {
                return responseBody;
            }

            return Json.createObjectBuilder().build();
        }
    }

    private List<PersistedCelRule> fetchPersistedCelRule(Connection conn, String projectId, JsonArray path) throws SQLException {
        CelDAO dao = new CelDAO(log);
        // The method code is derived from the "runQuery" operation and the path depth, so the rule
        // lookup depends on how many segments the path has.
        int smethod = dao.secRuleGetMethodCode("runQuery", path.size(), false, 1);
        List<HashMap<String, Object>> daoResult = dao.execSecRuleGet(conn, projectId, 1, path, smethod);
        ArrayList<PersistedCelRule> persistedRules = new ArrayList<>();
        for (HashMap<String, Object> row : daoResult) {
            byte[] serializedAst = (byte[]) row.get("result");
            // Rows with no compiled AST bytes cannot become authorizers and are dropped.
            if (serializedAst == null || serializedAst.length == 0) {
                continue;
            }
            persistedRules.add(new PersistedCelRule(
                    (String)row.get("path"),
                    (String)row.get("payload"),
                    (String)row.get("ruleExpr"),
                    serializedAst));
        }
        return persistedRules;
    }

    /**
     * Only the first OWNER row is used; having none is an error.
     */
    private static String lookupProjectId(Connection conn) throws SQLException {
        final String sql = "select project_id from table(BAASSYS.DBMS_BAAS.list_projects) where role = 'OWNER'";
        try (PreparedStatement statement = conn.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            if (!resultSet.next()) {
                throw new SQLException("Unable to resolve BAAS project id for websocket listener");
            }
            return resultSet.getString(1);
        }
    }

    private static JsonArray requestPath(JsonObject requestBody) {
        if (requestBody != null && requestBody.containsKey("path") && JsonValue.ValueType.ARRAY.equals(requestBody.get("path").getValueType())) {
            return requestBody.getJsonArray("path");
        }
        throw new IllegalArgumentException("Websocket query payload must contain array path");
    }

    /**
     * Keeps the iteration order and any duplicates of the given details; onRowChanges relies on
     * this order matching the evaluation loop.
     */
    private static JsonArray rowIds(Collection<RowChangeDetail> details) {
        JsonArrayBuilder ids = Json.createArrayBuilder();
        for (RowChangeDetail detail : details){
            ids.add(detail.getRow().getRowId());
        }
        return ids.build();
    }

    /**
     * Immutable holder for a pull registration's schema, registration id and queue name.
     */
    public static class CQNPullReg{
        private final Integer regId;
        private final String queueName;
        private final String schema;

        public CQNPullReg(String schema, Integer regId, String queueName) {
            this.regId = regId;
            this.queueName = queueName;
            this.schema = schema;
        }

        public String getSchema() {
            return schema;
        }

        public Integer getRegId() {
            return regId;
        }

        public String getQueueName() {
            return queueName;
        }

        /**
         * reg must be JSON with an integer REG_ID and a string QUEUE_NAME, or parsing throws.
         */
        public static final CQNPullReg parse(String schema, String reg){
            JsonObject object = Json.createReader(new StringReader(reg)).readObject();
            return new CQNPullReg(schema, object.getInt("REG_ID"), object.getString("QUEUE_NAME"));
        }
    }

    public CQNPullReg getReg(){
        return reg;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    /**
     * payload and serializedAst feed the authorizer and its context; path and ruleExpr are kept
     * from the DAO row as they were read.
     */
    private record PersistedCelRule(String path, String payload, String ruleExpr, byte[] serializedAst) {}
}
