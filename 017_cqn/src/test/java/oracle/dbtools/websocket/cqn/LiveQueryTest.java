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
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.entrypoint.Entrypoint;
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
 * No websocket endpoint of the program registers queries yet, so these call the live-query classes
 * as it would: the registration from the container, the pull tasks that it schedules, over the
 * default pool of the database stand-in.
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
}
