package oracle.dbtools.websocket.cqn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.websocket.MessageHandler;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.entrypoint.Entrypoint;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.aq.AQMessage;
import oracle.sql.RAW;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The live-query classes as the websocket endpoint calls them, over the default pool of the
 * database stand-in: the endpoint's messages and closes, the registration from the container, the
 * pull tasks that it schedules.
 */
class LiveQueryTest {
    @TempDir
    Path config;

    private final List<String> log = new ArrayList<>();
    private final List<String> pushed = new ArrayList<>();
    private final Logger logger = Logger.getLogger("cqn-test");
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            log.add(record.getLevel() + " " + record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };
    private Services services;
    private Callable<Connection> connections;
    private final QueryInfo query = new QueryInfo("select id from notes",
            Json.createObjectBuilder().add("queryId", 3)
                    .add("payload", Json.createObjectBuilder().add("path", Json.createArrayBuilder().add("notes"))).build());

    @BeforeEach
    void pool() throws Exception {
        Files.createDirectories(config.resolve("databases/default"));
        Files.copy(Path.of("stubs/config/databases/default/pool.xml"), config.resolve("databases/default/pool.xml"));
        services = Entrypoint.services(TypeReflections.discover(getClass().getClassLoader()), config);
        UniversalConnectionPools pools = services.acquire(UniversalConnectionPools.class);
        connections = () -> pools.connection("default");
        logger.addHandler(handler);
    }

    @AfterEach
    void close() {
        logger.removeHandler(handler);
        services.acquire(UniversalConnectionPools.class).shutdown();
    }

    private ScheduledQueryListener listener() {
        ScheduledQueryListener listener = new ScheduledQueryListener(query, closed -> { }, Log.named("cqn-test"),
                ScheduledQueryListener.CQNPullReg.parse("APP_USER", "{\"REG_ID\":7,\"QUEUE_NAME\":\"BAAS_CQN_Q\"}"),
                "{\"subscriber\":\"S7\"}");
        listener.getBroadcastService().subscribe((Session) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Session.class, RemoteEndpoint.Basic.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "isOpen" -> true;
                    case "getBasicRemote" -> proxy;
                    case "sendText" -> pushed.add((String) args[0]);
                    default -> null;
                }));
        return listener;
    }

    @Test
    void registeringAQueryFailsWithTheDatabaseErrorWhenTheBaasPackageIsMissing() {
        CQNPullRegistration registration = services.acquire(CQNPullRegistration.class);
        SQLException e = assertThrows(SQLException.class, () -> registration.registerQuery(connections, query, closed -> { }));
        assertTrue(e.getCause() instanceof SQLException && e.getMessage().contains("DBMS_BAAS"), e::getMessage);
        assertThrows(SQLException.class, () -> registration.unregisterQuery(connections, listener()));
    }

    @Test
    void everyRegisteredListenerKeepsItsPullTasksUntilItIsUnregistered() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        Connection database = (Connection) Proxy.newProxyInstance(loader, new Class<?>[] {Connection.class},
                (connection, method, args) -> switch (method.getName()) {
                    case "getSchema" -> "APP_USER";
                    case "prepareCall" -> Proxy.newProxyInstance(loader, new Class<?>[] {CallableStatement.class},
                            (statement, call, values) -> switch (call.getName()) {
                                case "getInt" -> ((String) args[0]).contains("GET_CQN_REGISTRATION") ? 200 : 0;
                                case "getString" -> ((String) args[0]).contains("GET_CQN_REGISTRATION")
                                        ? "{\"REG_ID\":7,\"QUEUE_NAME\":\"BAAS_CQN_Q\"}" : "{\"subscriber\":\"S7\"}";
                                case "execute" -> false;
                                default -> null;
                            });
                    default -> null;
                });
        List<ScheduledFuture<?>> tasks = new ArrayList<>();
        CQNPullRegistration registration = new CQNPullRegistration(new PullNotificationScheduler() {
            @Override
            ScheduledFuture<?> schedule(Runnable task, TimeDuration rate) {
                ScheduledFuture<?> future = super.schedule(task, TimeDuration.parse("1h"));
                tasks.add(future);
                return future;
            }
        }, TimeDuration.parse("1h"), 10, Log.named("cqn-test"));
        List<QueryListener> listeners = new ArrayList<>();
        for (int i = 0; i < 101; i++) {
            listeners.add(registration.registerQuery(() -> database, query, closed -> { }));
        }
        assertTrue(tasks.stream().noneMatch(Future::isCancelled));
        registration.unregisterQuery(() -> database, listeners.get(0));
        assertTrue(tasks.get(0).isCancelled() && tasks.get(1).isCancelled() && !tasks.get(2).isCancelled());
    }

    @Test
    void aPullCycleOnTheStandInDequeuesNothingAndThePingFails() {
        ScheduledQueryListener listener = listener();
        new BAASEvent.ChangeCapture(connections, listener, 10, Log.named("cqn-test")).run();
        new BAASEvent.HealthPing(connections, listener, Log.named("cqn-test")).run();
        assertEquals(List.of(), pushed);
        assertTrue(log.get(0).startsWith("WARNING dequeue is not supported by the database stand-in"), log::toString);
        assertTrue(log.get(1).startsWith("WARNING") && log.get(1).contains("DBMS_BAAS"), log::toString);
    }

    @Test
    void queuedChangesSendDeletesAtOnceAndTheOtherRowsWaitForTheSecurityRules() {
        String event = "{\"queryChanges\":[{\"tableChanges\":[{\"tableName\":\"APP_USER.NOTES\",\"rowChanges\":["
                + "{\"rowid\":\"AAAR1\",\"operations\":[\"INSERT\"]},{\"rowid\":\"AAAR2\",\"operations\":[\"UPDATE\"]},"
                + "{\"rowid\":\"AAAR2\",\"operations\":[\"DELETE\"]}]}]}]}";
        AQMessage message = () -> new RAW(event.getBytes(StandardCharsets.UTF_8));
        Callable<Connection> queued = () -> {
            Connection connection = connections.call();
            return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OracleConnection.class},
                    (proxy, method, args) -> {
                        try {
                            return method.getName().equals("dequeue") ? new AQMessage[] {message}
                                    : method.getName().equals("unwrap") ? proxy : method.invoke(connection, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        };
        new BAASEvent.ChangeCapture(queued, listener(), 10, Log.named("cqn-test")).run();
        assertEquals(List.of("{\"changedData\":{},\"operations\":[\"UPDATE\",\"DELETE\"],\"rowId\":\"AAAR2\",\"queryId\":3,\"_metadata\":{}}"),
                pushed);
        assertTrue(log.get(0).startsWith("SEVERE") && log.get(0).contains("DBMS_BAAS"), log::toString);
    }

    /**
     * A websocket session of an endpoint that keeps what is sent to it; its messages are handed to
     * the endpoint's handler.
     */
    private final class Client {
        final Map<String, Object> properties = new HashMap<>();
        final List<String> received = new ArrayList<>();
        final Session session;
        final LiveQueryEndpoint endpoint;
        MessageHandler.Whole<String> handler;

        @SuppressWarnings("unchecked")
        Client(Callable<Connection> source) {
            endpoint = new LiveQueryEndpoint(services.acquire(LiveQueries.class), "default/p1", source,
                    Json.createObjectBuilder().add("sub", "u1").build(), Log.named("cqn-test"));
            session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {Session.class, RemoteEndpoint.Async.class}, (proxy, method, args) -> switch (method.getName()) {
                        case "getUserProperties" -> properties;
                        case "addMessageHandler" -> handler = (MessageHandler.Whole<String>) args[1];
                        case "getAsyncRemote" -> proxy;
                        case "sendText" -> {
                            received.add((String) args[0]);
                            yield null;
                        }
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        default -> null;
                    });
            endpoint.onOpen(session, null);
        }

        void close() {
            endpoint.onClose(session, null);
        }
    }

    /**
     * The table NOTES(ID) with the dictionary views that the object query describes its object by.
     */
    private void notes() throws Exception {
        try (Connection connection = connections.call(); Statement statement = connection.createStatement()) {
            statement.execute("create table notes(id number primary key)");
            statement.execute("create table user_objects as select 'NOTES' object_name, 'TABLE' object_type from dual");
            statement.execute("create table user_json_duality_views(view_name varchar2(128))");
            statement.execute("create table user_tab_cols as select 'NOTES' table_name, 'ID' column_name, 'NUMBER' data_type,"
                    + " null data_type_owner, null data_precision, null data_scale, 0 char_length, 22 data_length,"
                    + " null char_used, null vector_info, 'NO' hidden_column, 1 column_id from dual");
            statement.execute("create table user_constraints(owner varchar2(128), table_name varchar2(128),"
                    + " constraint_name varchar2(128), constraint_type varchar2(1))");
            statement.execute("create table user_cons_columns(owner varchar2(128), table_name varchar2(128),"
                    + " constraint_name varchar2(128), column_name varchar2(128), position number)");
        }
    }

    /**
     * Connections of the stand-in whose registration calls are answered as the database package
     * answers them, each call's name kept in calls.
     */
    private Callable<Connection> registering(List<String> calls) {
        return () -> {
            Connection connection = connections.call();
            return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                    (proxy, method, args) -> {
                        if (!method.getName().equals("prepareCall")) {
                            return method.invoke(connection, args);
                        }
                        String call = ((String) args[0]).replaceAll("(?s).*DBMS_BAAS\\.(\\w+) .*", "$1");
                        calls.add(call);
                        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CallableStatement.class},
                                (statement, m, a) -> switch (m.getName()) {
                                    case "getInt" -> call.equals("GET_CQN_REGISTRATION") ? 200 : 0;
                                    case "getString" -> call.equals("GET_CQN_REGISTRATION") ? "{\"REG_ID\":7,\"QUEUE_NAME\":\"Q\"}"
                                            : "{\"subscriber\":\"S7\"}";
                                    case "execute" -> false;
                                    default -> null;
                                });
                    });
        };
    }

    @Test
    void sessionsOnOneQueryShareItsRegistrationUntilTheLastOfThemCloses() throws Exception {
        notes();
        String message = "{\"queryId\":3,\"payload\":{\"object\":\"NOTES\",\"columns\":[\"ID\"],\"path\":[\"notes\"]}}";
        Client standIn = new Client(connections);
        standIn.handler.onMessage(message);
        standIn.handler.onMessage("{\"queryId\":4,\"payload\":{\"object\":\"TODOS\"}}");
        assertEquals(List.of("{\"code\":\"BAAS-INTERNAL-SQL-ERROR\",\"error\":\"Unable to execute database operation\",\"queryId\":3}",
                "{\"error\":\"Object not found: TODOS\",\"queryId\":4}"), standIn.received);
        assertTrue(log.get(0).startsWith("WARNING Unable to follow a live query") && log.get(0).contains("DBMS_BAAS"), log::toString);

        List<String> calls = new ArrayList<>();
        Callable<Connection> registering = registering(calls);
        Client first = new Client(registering);
        Client second = new Client(registering);
        first.handler.onMessage(message);
        second.handler.onMessage(message);
        assertEquals(List.of("GET_CQN_REGISTRATION", "CQN_CLIENT_REGISTER"), calls);
        assertEquals(Json.createObjectBuilder().add("sub", "u1").build(), second.properties.get("Authenticated"));
        first.close();
        assertEquals(List.of("GET_CQN_REGISTRATION", "CQN_CLIENT_REGISTER"), calls);
        second.close();
        assertEquals(List.of("GET_CQN_REGISTRATION", "CQN_CLIENT_REGISTER", "CQN_CLIENT_DEREGISTER"), calls);
    }

    @Test
    void aMessageWithoutANumericQueryIdIsAnsweredWithAnErrorAndNotRegistered() throws Exception {
        notes();
        List<String> calls = new ArrayList<>();
        Client client = new Client(registering(calls));
        client.handler.onMessage("{\"payload\":{\"object\":\"NOTES\",\"columns\":[\"ID\"],\"path\":[\"notes\"]}}");
        assertEquals(List.of("{\"error\":\"Missing or invalid queryId\"}"), client.received);
        assertEquals(List.of(), calls);
    }

    @Test
    void aQbeIsFollowedOnlyWhenItsSqlNeedsNoBindValues() throws Exception {
        notes();
        List<String> calls = new ArrayList<>();
        Client client = new Client(registering(calls));
        client.handler.onMessage("{\"queryId\":5,\"payload\":{\"object\":\"NOTES\",\"columns\":[\"ID\"],"
                + "\"qbe\":{\"$query\":{\"ID\":{\"$eq\":1}}},\"path\":[\"notes\"]}}");
        assertEquals(List.of("{\"error\":\"Live queries register SQL text only, and this qbe needs bind values"
                + " ($query values, $asof, $limit, $offset)\",\"queryId\":5}"), client.received);
        assertEquals(List.of(), calls);
        client.handler.onMessage("{\"queryId\":6,\"payload\":{\"object\":\"NOTES\",\"columns\":[\"ID\"],"
                + "\"qbe\":{\"$query\":{\"ID\":{\"$exists\":true}},\"$orderby\":[{\"column\":\"ID\"}]},\"path\":[\"notes\"]}}");
        assertEquals(1, client.received.size());
        assertEquals(List.of("GET_CQN_REGISTRATION", "CQN_CLIENT_REGISTER"), calls);
    }
}
