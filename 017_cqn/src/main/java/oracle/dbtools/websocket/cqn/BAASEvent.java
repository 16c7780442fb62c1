/*
 * Runs the two jobs that CQNPullRegistration schedules for each pull-model query listener.
 * ChangeCapture dequeues the change notifications queued for the listener's subscriber and folds
 * them into one RowChangeDetail per table row. It pushes deleted rows straight to every subscriber
 * session and has the listener evaluate the remaining rows while the connection is still open. It
 * then broadcasts each matched row only to the sessions that the evaluation result marks as
 * allowed. HealthPing calls the database ping procedure with the registration id and subscriber
 * id. Both jobs take a fresh connection from the supplied source on each run and share the
 * listener's registration, whose monitor guards the dequeue.
 */
package oracle.dbtools.websocket.cqn;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.websocket.Session;

import oracle.dbtools.common.ucp.JDBCTypes;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQMessage;
import oracle.jdbc.dcn.DatabaseChangeEvent;
import oracle.jdbc.dcn.QueryChangeDescription;
import oracle.jdbc.dcn.RowChangeDescription;
import oracle.jdbc.dcn.TableChangeDescription;

class BAASEvent {

    static class ChangeCapture implements Runnable {
        private final Callable<Connection> connectionSource;
        private final Log log;
        private final ScheduledQueryListener listener;
        /**
         * Upper bound on the notifications pulled by one dequeue call; it is passed as the array
         * size to OracleConnection.dequeue.
         */
        private final Integer max_messages;

        ChangeCapture(Callable<Connection> connSource, ScheduledQueryListener listener, int maxMsgsToPull, Log log) {
            this.connectionSource = connSource;
            this.listener = listener;
            this.max_messages = maxMsgsToPull;
            this.log = log;
        }

        /**
         * Everything that needs the database runs inside the try-with-resources, including CEL
         * evaluation; the final broadcast runs after the connection is closed. Every early return
         * (downcast failure, empty queue, only deletes, null evaluation result, any exception)
         * skips that broadcast. That is why rowDetails and results are read only after the first
         * block has finished normally.
         */
        public void run() {
            log.fine("PULLMODEL: startThread: %s".formatted(Thread.currentThread().toString()));
            // The subscriber list is read once, so delete pushes, evaluation and the
            // allowed-clients lookup in broadcastToClients all use the same sessions in the same
            // order.
            List<Session> subscribers = listener.getBroadcastService().getSubscribers();
            JsonObject results;
            Collection<RowChangeDetail> rowDetails;
            try (Connection connection = connectionSource.call()){
                Instant startTime = Instant.now();
                OracleConnection conn;
                try {
                    // Dequeue is an Oracle-specific call, so the pooled connection must unwrap to
                    // OracleConnection; if it can't, the run ends with a warning.
                    conn = JDBCTypes.downcast(connection, OracleConnection.class);
                } catch (Exception e) {
                    log.warning(e);
                    return;
                }

                Instant t1 = Instant.now();
                List<AQMessage> messages = gatherNotifications(conn);
                Instant t2 = Instant.now();
                log.fine("PULLMODEL: GatherNotifications: messages:%d timeElapsed:%d".formatted(messages.size(), Duration.between(t1, t2).toMillis()));
                if(messages.isEmpty()){
                    //No messages in queue
                    return;
                }
                Instant t3 = Instant.now();
                // Repeated notifications for one table row collapse into a single entry here, so
                // numRows counts distinct rows, not messages.
                Map<RowChangeDetail.Row, RowChangeDetail> changedRows = identifyChangedRows(messages);
                Integer numRows = changedRows.size();
                Instant t4 = Instant.now();
                log.fine("PULLMODEL: identifyChangedRows: numRows:%d timeElapsed:%d".formatted(numRows, Duration.between(t3, t4).toMillis()));
                Instant t5 = Instant.now();
                rowDetails = changedRows.values();
                List<RowChangeDetail>  celRowDetails = new ArrayList<>();
                List<RowChangeDetail> deleteRowDetails = new ArrayList<>();
                // A row counts as deleted if any of its queued operations is DELETE, even when an
                // INSERT or UPDATE came first; for example, [UPDATE, DELETE] goes to the delete
                // list and is never evaluated.
                for(RowChangeDetail detail : rowDetails){
                    boolean delete = detail.hasOperation(RowChangeDescription.RowOperation.DELETE);
                    if(delete) {
                        deleteRowDetails.add(detail);
                    }else{
                        celRowDetails.add(detail);
                    }
                }
                // Deletes are pushed before evaluation because there is no row left to query, and
                // they go out even if a later step fails.
                broadcastDeleteToClients(subscribers, deleteRowDetails);
                if(celRowDetails.isEmpty()){
                    //Only deletes, which have already been sent
                    return;
                }
                // Evaluation uses the still-open connection, so it has to stay inside this block;
                // its result must carry the arrays that broadcastToClients reads.
                results = listener.evaluateRowChangesWithCel(connection, subscribers, celRowDetails);
                if(results == null){
                    return;
                }
                Instant endTime = Instant.now();
                log.fine("PULLMODEL: onRowChanges: numRows=%d timeElapsed=%d".formatted(numRows, Duration.between(t5, endTime).toMillis()));
                log.fine("PULLMODEL: Notifications processed:[thread=%s numRows=%d timeElapsed=%d]".formatted(Thread.currentThread().toString(),numRows,Duration.between(startTime, endTime).toMillis()));
            } catch (Exception e) {
                log.severe(e);
                log.severe("issue closing connection");
                return;
            }
            try{
                // Rebuilds the non-delete list from rowDetails with the same DELETE test, because
                // the earlier list only exists inside the first try block; a failure here is
                // logged and ends the run.
                List<RowChangeDetail>  celRowDetails = new ArrayList<>();
                for(RowChangeDetail detail : rowDetails){
                    if(!detail.hasOperation(RowChangeDescription.RowOperation.DELETE)) {
                        celRowDetails.add(detail);
                    }
                }
                broadcastToClients(subscribers, results, celRowDetails);
            } catch (Exception e) {
                log.severe(e);
            }
        }

        /**
         * Sends one push per deleted row to every subscriber, with no per-row permission check and
         * with empty changedData and _metadata objects. The queryId comes from the listener's
         * query payload, which must be a JsonObject holding an int queryId.
         */
        private void broadcastDeleteToClients(List<Session> clients, Collection<RowChangeDetail> details) {
            if(details.isEmpty()){
                return;
            }
            ArrayList<Session> allowedClients = new ArrayList<>(clients);
            Integer queryId = ((JsonObject)listener.queryInfo.getPayload()).getInt("queryId");

            for(RowChangeDetail detail : details){
                JsonObject pushData = Json.createObjectBuilder()
                        .add("changedData", Json.createObjectBuilder().build())
                        .add("operations", Json.createArrayBuilder(detail.getOperations()))
                        .add("rowId", detail.getRow().getRowId())
                        .add("queryId", queryId)
                        .add("_metadata", Json.createObjectBuilder().build())
                        .build();
                listener.getBroadcastService().broadcast(allowedClients, pushData);
            }
        }


        /**
         * Pulls at most max_messages notifications for this subscriber without blocking. An empty
         * queue, a null dequeue result or any failure yields an empty list, so run simply ends.
         */
        private List<AQMessage> gatherNotifications(OracleConnection conn) {
            ScheduledQueryListener.CQNPullReg reg = listener.getReg();
            List<AQMessage> messages = new ArrayList<>();
            int numMsgs = 0;
            AQDequeueOptions deqOpt;
            try {
                try{
                    deqOpt = new AQDequeueOptions();
                    deqOpt.setRetrieveMessageId(true);
                    deqOpt.setVisibility(AQDequeueOptions.VisibilityOption.IMMEDIATE);
                    // A wait of 0 makes dequeue return at once instead of holding the scheduled
                    // thread. IMMEDIATE visibility removes the messages in their own transaction,
                    // independent of the connection's. The consumer name limits the dequeue to
                    // this subscriber's messages.
                    deqOpt.setWait(0);
                    deqOpt.setConsumerName(this.listener.getSubscriberId());
                    AQMessage[] aqm;
                    //Dequeue while holding the registration's lock
                    synchronized (reg) {
                        aqm = conn.dequeue(reg.getQueueName(), deqOpt, "RAW", max_messages);
                    }

                    if (aqm != null && aqm.length != 0) {
                        // Arrays.asList wraps the array, so the returned list is fixed-size;
                        // callers only read it.
                        messages = Arrays.asList(aqm);
                    }
                    return messages;

                }catch (SQLException e) {
                    //ORA-25228: dequeue timed out with no message available
                    if (e.getErrorCode() != 25228) {
                        log.warning(e);
                    }
                }
            }catch (Throwable e){
                //Any other failure yields an empty result
            }
            return messages;
        }

        /**
         * Walks each message down through query changes, table changes and row changes, skipping
         * any level that is null and any message whose event can't be built. Only the first
         * operation of each row change is recorded.
         */
        private  Map<RowChangeDetail.Row,RowChangeDetail>  identifyChangedRows(List<AQMessage> messages){
            Map<RowChangeDetail.Row,RowChangeDetail> map = new HashMap<>();
            for(AQMessage aqm: messages){
                DatabaseChangeEvent dce;
                try{
                    dce = generateEvent(aqm);
                } catch (SQLException e) {
                    log.warning(e.getMessage());
                    continue;
                }
                QueryChangeDescription[] queryChanges = dce.getQueryChangeDescription();
                if(queryChanges == null){
                    continue;
                }
                for (QueryChangeDescription queryChange : queryChanges) {
                    TableChangeDescription[] tableChanges = queryChange.getTableChangeDescription();
                    if(tableChanges == null){
                        continue;
                    }
                    for (TableChangeDescription tableChange : tableChanges) {
                        String tableName = tableChange.getTableName();
                        RowChangeDescription[] rowChanges = tableChange.getRowChangeDescription();
                        if (rowChanges == null) {
                            continue;
                        }
                        for (RowChangeDescription rowChange : rowChanges) {
                            String rowID = rowChange.getRowid().stringValue();
                            RowChangeDetail.Row row = new RowChangeDetail.Row(rowID, tableName);
                            // Later changes to the same table row append in arrival order; for
                            // example, two messages that each update rowid r1 of table T give one
                            // entry whose operations are [UPDATE, UPDATE].
                            if(map.containsKey(row)){
                                RowChangeDetail rowChangeDetail = map.get(row);
                                rowChangeDetail.enqueueOperation(rowChange.getRowOperations().iterator().next());
                            }else{
                                RowChangeDetail rowChangeDetail = new RowChangeDetail(row);
                                rowChangeDetail.enqueueOperation(rowChange.getRowOperations().iterator().next());
                                map.put(row, rowChangeDetail);
                            }
                        }
                    }
                }

            }
            return map;
        }

        /**
         * Fans the evaluation result out row by row. Index rowNum refers to the same row in
         * rowIds, changedData.items, metadata and allowedClients. Column i of an allowedClients
         * row refers to clients.get(i), so clients must be in the order used for evaluation.
         */
        private void broadcastToClients(List<Session> clients, JsonObject result, Collection<RowChangeDetail> details){
            Integer queryId = ((JsonObject)listener.queryInfo.getPayload()).getInt("queryId");

            JsonArray allData = result.getJsonObject("changedData").getJsonArray("items");
            JsonArray allMetadata = result.getJsonArray("metadata");
            JsonArray allowedClientsMatrix = result.getJsonArray("allowedClients");
            JsonArray matchedRowIds = result.getJsonArray("rowIds");
            // Lookup is by rowid alone; matched rowids with no entry here are skipped below.
            Map<String, RowChangeDetail> detailsByRowId = new HashMap<>();
            for(RowChangeDetail detail : details){
                detailsByRowId.put(detail.getRow().getRowId(), detail);
            }
            if(allData == null){
                log.fine("Failed to fetch data for the query! Check Security Rules!");
                return;
            }
            for(int rowNum = 0; rowNum < matchedRowIds.size(); rowNum++){
                String rowId = matchedRowIds.getString(rowNum);
                RowChangeDetail detail = detailsByRowId.get(rowId);
                if(detail == null){
                    continue;
                }
                ArrayList<Session> allowedSubscribers = new ArrayList<>();
                JsonArray boolClients = allowedClientsMatrix.getJsonArray(rowNum);
                JsonObject newData = allData.getJsonObject(rowNum);
                // A missing metadata array gives each pushed row an empty _metadata object.
                JsonObject metadata = allMetadata == null ? Json.createObjectBuilder().build() :allMetadata.getJsonObject(rowNum);
                // For example, a matrix row of [1, 0, 1] sends the push to subscribers 0 and 2
                // only; any value other than 1 leaves that subscriber out.
                for(int i = 0; i < boolClients.size(); i++){
                    if(boolClients.getInt(i) == 1){
                        allowedSubscribers.add(clients.get(i));
                    }
                }

                JsonObject pushData = Json.createObjectBuilder()
                        .add("changedData", newData)
                        .add("operations", Json.createArrayBuilder(detail.getOperations()))
                        .add("rowId", rowId)
                        .add("queryId", queryId)
                        .add("_metadata", metadata)
                        .build();
                listener.getBroadcastService().broadcast(allowedSubscribers, pushData);
            }
        }

        /**
         * Parses the message's RAW payload as a single JSON object and wraps it in
         * JsonDatabaseChangeEvent, which identifyChangedRows then walks.
         */
        static DatabaseChangeEvent generateEvent(AQMessage aqm) throws SQLException {
            JsonObject object = Json.createReader(aqm.getRAWPayload().getStream()).readObject();
            return new JsonDatabaseChangeEvent(object);
        }
    }

    static class HealthPing implements Runnable {
        private final Callable<Connection> connectionSource;
        private final Log log;
        private final ScheduledQueryListener listener;

        HealthPing(Callable<Connection> connSource, ScheduledQueryListener listener, Log log) {
            this.connectionSource = connSource;
            this.listener = listener;
            this.log = log;
        }
        /**
         * Each run opens its own connection and calls the ping block once. SQL errors log only
         * their message; anything else, including a failing connection source, logs the full
         * exception.
         */
        public void run() {
            ScheduledQueryListener.CQNPullReg reg = listener.getReg();
            String subscriberId = listener.getSubscriberId();
            try(Connection connection = connectionSource.call();) {
                try (CallableStatement stmt = connection.prepareCall(PING_DB)) {
                    stmt.setInt(1, reg.getRegId());
                    stmt.setString(2, subscriberId);
                    stmt.execute();
                }
                log.finest("RegId: %d Subscriber: %s pingTime: %s".formatted(reg.getRegId(), subscriberId, Instant.now().toString()));
            } catch (SQLException e) {
                log.warning(e.getMessage());
            } catch(Exception e) {
                log.severe(e);
            }
        }
        /**
         * Anonymous PL/SQL block with two positional binds: the registration id first, then the
         * subscriber id.
         */
        static final private String PING_DB =
                new StringBuilder()
                        .append(" BEGIN \n")
                        .append("   BAASSYS.DBMS_BAAS.CQN_CLIENT_PING \n")
                        .append("   ( \n")
                        .append("     ? , ? \n")
                        .append("   ); \n")
                        .append(" END; ")
                        .toString();
    }
}
