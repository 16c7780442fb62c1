package oracle.dbtools.rest.par.cache;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.util.concurrent.UncheckedExecutionException;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.par.state.PARStateDecoder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PARCacheTest {
    @Test
    void aParIsLookedUpOnlyWhenTheSchemaIsAvailable(@TempDir Path config) throws Exception {
        Properties login = new Properties();
        login.setProperty("user", "APP_USER");
        login.setProperty("password", "app_user");
        login.setProperty("oracle.net.tns_admin", config.toString());
        PARStateDecoder decoder = (state, secondsLeft) -> null;
        PARCache cache = new PARCache(Log.get(PARCacheTest.class), new CacheConfigurations(ConfigurationMap.empty()));
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/FREEPDB1", login);
                Statement stmt = conn.createStatement()) {
            // the stand-in lacks the status view: the database's error answers
            assertInstanceOf(ServletResponseException.class,
                    assertThrows(UncheckedExecutionException.class, () -> cache.getPAR(conn, decoder, "t1")).getCause());
            stmt.execute("create schema ords_metadata");
            stmt.execute("create table ords_metadata.ords_status (status varchar2(20))");
            stmt.execute("insert into ords_metadata.ords_status values ('UPGRADING')");
            assertInstanceOf(PARCacheException.class,
                    assertThrows(UncheckedExecutionException.class, () -> cache.getPAR(conn, decoder, "t1")).getCause());
            stmt.execute("update ords_metadata.ords_status set status = 'AVAILABLE'");
            // the stand-in lacks the PAR package: no PAR
            assertNull(cache.getPAR(conn, decoder, "t1"));
        }
    }
}
