package oracle.dbtools.common.ucp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.entrypoint.Entrypoint;
import oracle.dbtools.plugin.api.types.TypeReflections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UniversalConnectionPoolsTest {
    @TempDir
    Path config;

    private final List<String> log = new ArrayList<>();
    private final Logger logger = Logger.getLogger(UniversalConnectionPools.class.getName());
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private UniversalConnectionPools pools;

    private void pool(String name, String... settings) throws IOException {
        Properties properties = new Properties();
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        Files.createDirectories(config.resolve("databases").resolve(name));
        try (var out = Files.newOutputStream(config.resolve("databases").resolve(name).resolve("pool.xml"))) {
            properties.storeToXML(out, null);
        }
    }

    private UniversalConnectionPools pools() throws IOException {
        logger.addHandler(handler);
        pools = Entrypoint.services(TypeReflections.discover(getClass().getClassLoader()), config)
                .acquire(UniversalConnectionPools.class);
        return pools;
    }

    @AfterEach
    void close() {
        logger.removeHandler(handler);
        pools.shutdown();
    }

    private static int selectOne(Connection connection) throws SQLException {
        try (connection; ResultSet rows = connection.createStatement().executeQuery("select 1 from dual")) {
            rows.next();
            return rows.getInt(1);
        }
    }

    @Test
    void aPoolOpensFromItsSettingsAndAWrongPasswordIsReported() throws Exception {
        pool("default", "db.hostname", "localhost", "db.port", "1521", "db.servicename", "FREEPDB1",
                "db.username", "APP_USER", "db.password", "secret", "jdbc.InitialLimit", "2", "jdbc.MaxLimit", "4");
        pool("wrong", "db.servicename", "FREEPDB1", "db.username", "APP_USER", "db.password", "guess");
        pools();
        try (Connection connection = pools.connection("default")) {
            connection.createStatement().execute("create table notes (id number, text varchar2(20))");
            connection.createStatement().execute("insert into notes values (1, 'kept')");
            ResultSet rows = connection.createStatement().executeQuery("select text from notes where id = 1");
            rows.next();
            assertEquals("kept", rows.getString(1));
        }
        assertTrue(log.contains("Database pool default configured: url=jdbc:oracle:thin:@//localhost:1521/FREEPDB1"
                + " user=APP_USER jdbc.InitialLimit=2 jdbc.MinLimit=1 jdbc.MaxLimit=4"), log::toString);

        ConnectionPoolException e = assertThrows(ConnectionPoolException.class, () -> pools.connection("wrong"));
        assertTrue(e.getMessage().contains("Wrong user name or password"), e::getMessage);
        assertTrue(log.contains(e.getMessage()), log::toString);
        assertEquals(1, selectOne(pools.connection("default")));
    }

    @Test
    void aServiceNameSuffixIsAppendedToTheDescriptorsServiceName() throws Exception {
        pool("default", "db.connectionType", "customurl", "db.customURL",
                "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=localhost)(PORT=1521))"
                        + "(CONNECT_DATA=(SERVICE_NAME=FREEPDB1)))",
                "db.serviceNameSuffix", "_TP", "db.username", "APP_USER", "db.password", "secret");
        assertEquals(1, selectOne(pools().connection("default")));
        assertTrue(Files.exists(config.resolve("standin").resolve("freepdb1_tp.mv.db")), log::toString);
    }

    @Test
    void aBequeathDescriptorThatSetsALoaderVariableIsRefused() throws Exception {
        Files.writeString(config.resolve("tnsnames.ora"),
                "PLAIN = (DESCRIPTION = (ADDRESS = (PROTOCOL = BEQ)(PROGRAM = oracle)(ENVS = 'ORACLE_SID=FREE'))\n"
                        + "  (CONNECT_DATA = (SID = FREE)))\n"
                        + "# sets the loader's preload list\n"
                        + "INJECTS = (DESCRIPTION = (ADDRESS = (PROTOCOL = BEQ)(PROGRAM = oracle)"
                        + "(ENVS = 'ORACLE_SID=FREE,LD_PRELOAD=/tmp/evil.so'))(CONNECT_DATA = (SID = FREE)))\n");
        for (String alias : new String[] {"PLAIN", "INJECTS"}) {
            pool(alias.toLowerCase(), "db.connectionType", "tns", "db.tnsAliasName", alias,
                    "db.tnsDirectory", config.toString(), "db.username", "APP_USER", "db.password", "secret");
        }
        assertEquals(1, selectOne(pools().connection("plain")));
        ConnectionPoolException e = assertThrows(ConnectionPoolException.class, () -> pools.connection("injects"));
        assertTrue(e.getMessage().contains("BEQ connection environment contains a native loader control setting"),
                e::getMessage);
    }
}
